package ar.pelbefen.kerocraft.engine.voxel;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Decide qué llena cada celda de la grilla de vóxeles.
 *
 * <ul>
 *   <li><b>SURFACE</b> - no toca nada: solo queda el borde.</li>
 *   <li><b>SOLID</b> - rellena las celdas vacías a las que no se llega desde el
 *   borde de la grilla.</li>
 *   <li><b>HOLLOW</b> - rellena como SOLID y después vacía todo lo que queda a
 *   más de {@code shell} pasos de la superficie expuesta.</li>
 * </ul>
 *
 * El relleno toma el color del vóxel de superficie más cercano (BFS desde todos
 * los vóxeles de superficie a la vez), y gris neutro si no alcanza a ninguno.
 */
public final class Interior {

    public enum Mode {
        /** Solo el borde, sin relleno. */
        SURFACE,
        /** Interior cerrado lleno. */
        SOLID,
        /** Interior lleno y luego vaciado, dejando una pared de {@code shell} vóxeles. */
        HOLLOW,
    }

    private Interior() {}

    /**
     * Lo informado por {@link #apply}.
     *
     * @param interiorFilled voxels agregados adentro del borde de color
     * @param carvedAway     voxels quitados en la cáscara (solo HOLLOW)
     * @param watertight     se encontró interior cerrado (se rellenó al menos una celda)
     */
    public record Result(int interiorFilled, int carvedAway, boolean watertight) {}

    /**
     * Aplica el modo elegido sobre la grilla.
     * {@code shell} solo importa en modo HOLLOW: grosor de la pared en vóxeles;
     * con menos de 1 no se vacía nada.
     */
    public static Result apply(VoxelGrid g, Mode mode, int shell) {
        // SURFACE skips the flood, so watertight is reported false without checking whether the
        // shape closes.
        if (mode == Mode.SURFACE) return new Result(0, 0, false);

        // SOLID y HOLLOW parten de lo mismo: saber si la forma cerró.
        boolean[] outside = floodOutside(g);
        // This must run after floodOutside on the same grid state: every empty cell not marked
        // outside becomes INTERIOR.
        int filled = fillInterior(g, outside);
        // No filled cell means every empty cell connects to the grid boundary, so there is no
        // closed cavity.
        boolean watertight = filled > 0;

        int carved = 0;
        // Carving runs after filling, so filled cells count as solid when exposure is measured.
        // With shell 1 only the exposed layer stays.
        if (mode == Mode.HOLLOW && shell >= 1) carved = carveShell(g, shell);

        return new Result(filled, carved, watertight);
    }

    /**
     * Devuelve qué celdas vacías NO son interior: las que se alcanzan desde el
     * borde de la grilla, inundando en seis direcciones.
     */
    private static boolean[] floodOutside(VoxelGrid g) {
        boolean[] outside = new boolean[g.volume()];
        ArrayDeque<Integer> queue = new ArrayDeque<>();

        for (int y = 0; y < g.sy; y++)
        for (int z = 0; z < g.sz; z++)
        for (int x = 0; x < g.sx; x++) {
            boolean border = x == 0 || y == 0 || z == 0
                          || x == g.sx - 1 || y == g.sy - 1 || z == g.sz - 1;
            // Only boundary cells seed the flood. Steps use six neighbours, so empty cells that
            // touch only at an edge or corner are not connected.
            if (!border) continue;
            int i = g.index(x, y, z);
            // Un borde ya ocupado tapa esa cara, no la abre.
            if (g.kind(i) == VoxelGrid.EMPTY && !outside[i]) {
                outside[i] = true;
                queue.add(i);
            }
        }

        while (!queue.isEmpty()) {
            int i = queue.poll();
            // This inverts index(). With sx 4 and sz 3, i 25 gives x 1, z 0, y 2.
            int x = i % g.sx, rest = i / g.sx, z = rest % g.sz, y = rest / g.sz;
            for (int d = 0; d < 6; d++) {
                int nx = x + DX[d], ny = y + DY[d], nz = z + DZ[d];
                if (!g.inside(nx, ny, nz)) continue;
                int n = g.index(nx, ny, nz);
                // Solo atravesamos vacío: un voxel ocupado frena la marcha.
                if (outside[n] || g.kind(n) != VoxelGrid.EMPTY) continue;
                outside[n] = true;
                queue.add(n);
            }
        }
        return outside;
    }

    /**
     * Rellena las celdas vacías que no son {@code outside}. BFS multi-fuente
     * desde los vóxeles de superficie: cada celda de relleno toma el color del
     * borde más cercano.
     */
    private static int fillInterior(VoxelGrid g, boolean[] outside) {
        int filled = 0;
        for (int i = 0; i < g.volume(); i++) {
            if (g.kind(i) != VoxelGrid.EMPTY || outside[i]) continue;
            g.setKind(i, VoxelGrid.INTERIOR);
            // -1 marca "todavía sin color" para la propagación de abajo.
            g.setColor(i, -1);
            filled++;
        }
        if (filled == 0) return 0;

        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int i = 0; i < g.volume(); i++) {
            // All surface cells seed the queue together, so each fill cell takes the colour of a
            // surface cell the fewest six-neighbour steps away. Ties go to whichever is dequeued
            // first.
            if (g.kind(i) == VoxelGrid.SURFACE) queue.add(i);
        }
        while (!queue.isEmpty()) {
            int i = queue.poll();
            int src = g.color(i);
            int x = i % g.sx, rest = i / g.sx, z = rest % g.sz, y = rest / g.sz;
            for (int d = 0; d < 6; d++) {
                int nx = x + DX[d], ny = y + DY[d], nz = z + DZ[d];
                if (!g.inside(nx, ny, nz)) continue;
                int n = g.index(nx, ny, nz);
                // The -1 check colours each fill cell only once, by the first wave that reaches
                // it.
                if (g.kind(n) != VoxelGrid.INTERIOR || g.color(n) != -1) continue;
                g.setColor(n, src);
                queue.add(n);
            }
        }
        // Relleno al que no llegó ningún voxel de superficie: gris neutro, nunca -1.
        for (int i = 0; i < g.volume(); i++) {
            if (g.kind(i) == VoxelGrid.INTERIOR && g.color(i) == -1) g.setColor(i, 0x808080);
        }
        return filled;
    }

    /**
     * Deja ocupadas solo las celdas a {@code shell} pasos (vecindad de seis) o
     * menos de una celda expuesta, y vacía el resto.
     */
    private static int carveShell(VoxelGrid g, int shell) {
        // dist[i] = pasos hasta una celda expuesta (las expuestas valen 1).
        int[] dist = new int[g.volume()];
        // MAX_VALUE marks unreached cells. dist[i]+1 is only taken for dequeued cells, which
        // always hold a finite distance.
        Arrays.fill(dist, Integer.MAX_VALUE);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int y = 0; y < g.sy; y++)
        for (int z = 0; z < g.sz; z++)
        for (int x = 0; x < g.sx; x++) {
            int i = g.index(x, y, z);
            // Una celda ocupada está expuesta si al menos una cara mira al
            // vacío o al exterior de la grilla.
            if (g.kind(i) == VoxelGrid.EMPTY) continue;
            boolean exposed = false;
            for (int d = 0; d < 6 && !exposed; d++) {
                int nx = x + DX[d], ny = y + DY[d], nz = z + DZ[d];
                exposed = !g.inside(nx, ny, nz) || g.kind(nx, ny, nz) == VoxelGrid.EMPTY;
            }
            if (exposed) {
                dist[i] = 1;
                queue.add(i);
            }
        }
        while (!queue.isEmpty()) {
            int i = queue.poll();
            int x = i % g.sx, rest = i / g.sx, z = rest % g.sz, y = rest / g.sz;
            for (int d = 0; d < 6; d++) {
                int nx = x + DX[d], ny = y + DY[d], nz = z + DZ[d];
                if (!g.inside(nx, ny, nz)) continue;
                int n = g.index(nx, ny, nz);
                if (g.kind(n) == VoxelGrid.EMPTY || dist[n] <= dist[i] + 1) continue;
                dist[n] = dist[i] + 1;
                queue.add(n);
            }
        }
        int carved = 0;
        for (int i = 0; i < g.volume(); i++) {
            // Any occupied kind deeper than shell is cleared, SURFACE included. For example, a
            // solid 10-wide cube with shell 2 keeps a two-cell wall and loses its 6x6x6 core.
            if (g.kind(i) == VoxelGrid.EMPTY || dist[i] <= shell) continue;
            g.setKind(i, VoxelGrid.EMPTY);
            g.setColor(i, 0);
            carved++;
        }
        return carved;
    }

    private static final int[] DX = { 1, -1, 0, 0, 0, 0 };
    private static final int[] DY = { 0, 0, 1, -1, 0, 0 };
    private static final int[] DZ = { 0, 0, 0, 0, 1, -1 };
}
