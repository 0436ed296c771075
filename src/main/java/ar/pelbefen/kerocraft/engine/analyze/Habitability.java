package ar.pelbefen.kerocraft.engine.analyze;

import ar.pelbefen.kerocraft.engine.voxel.VoxelGrid;

import java.util.ArrayDeque;

/**
 * Lo que encuentra un jugador en la grilla: dónde entra parado, cuántos
 * ambientes hay, si alguno da afuera y qué tan alto es el techo.
 */
public final class Habitability {

    /** Alto libre con el que un ambiente no se siente un sótano. */
    private static final int ALTO_HABITABLE = 3;

    private Habitability() {}

    /**
     * @param standing  celdas donde entra un jugador parado: dos libres sobre una
     *                  llena, bajo techo
     * @param rooms     ambientes: grupos de esas celdas unidos caminando
     * @param enterable alguno se alcanza desde afuera
     * @param tallest   mayor alto libre sobre una de esas celdas
     */
    public record Report(int standing, int rooms, boolean enterable, int tallest) {
        /** Con entrada y con al menos {@link #ALTO_HABITABLE} de techo. */
        public boolean livable() {
            return enterable && tallest >= ALTO_HABITABLE;
        }
    }

    public static Report analyze(VoxelGrid g) {
        // alto[i]: celdas libres desde i hasta el techo; 0 si no hay techo encima.
        int[] alto = new int[g.volume()];
        for (int z = 0; z < g.sz; z++)
            for (int x = 0; x < g.sx; x++) {
                int libres = 0;
                boolean techo = false;
                for (int y = g.sy - 1; y >= 0; y--) {
                    int i = g.index(x, y, z);
                    if (g.kind(i) != VoxelGrid.EMPTY) {
                        techo = true;
                        libres = 0;
                    } else if (techo) {
                        alto[i] = ++libres;
                    }
                }
            }

        boolean[] parado = new boolean[g.volume()];
        int standing = 0, tallest = 0;
        for (int y = 1; y < g.sy; y++)
            for (int z = 0; z < g.sz; z++)
                for (int x = 0; x < g.sx; x++) {
                    int i = g.index(x, y, z);
                    if (alto[i] < 2 || !g.filled(x, y - 1, z)) continue;
                    parado[i] = true;
                    standing++;
                    tallest = Math.max(tallest, alto[i]);
                }

        // Ambientes: se camina a los cuatro costados, subiendo o bajando un escalón.
        boolean[] fuera = afuera(g);
        boolean[] visto = new boolean[g.volume()];
        boolean enterable = false;
        int rooms = 0;
        ArrayDeque<Integer> cola = new ArrayDeque<>();
        for (int s = 0; s < parado.length; s++) {
            if (!parado[s] || visto[s]) continue;
            rooms++;
            visto[s] = true;
            cola.add(s);
            while (!cola.isEmpty()) {
                int i = cola.poll();
                enterable |= fuera[i];
                int x = i % g.sx, resto = i / g.sx, z = resto % g.sz, y = resto / g.sz;
                for (int d = 0; d < 4; d++)
                    for (int dy = -1; dy <= 1; dy++) {
                        int nx = x + DX[d], ny = y + dy, nz = z + DZ[d];
                        if (!g.inside(nx, ny, nz)) continue;
                        int n = g.index(nx, ny, nz);
                        if (!parado[n] || visto[n]) continue;
                        visto[n] = true;
                        cola.add(n);
                    }
            }
        }
        return new Report(standing, rooms, enterable, tallest);
    }

    /** Celdas vacías a las que se llega desde el borde de la grilla sin atravesar nada lleno. */
    public static boolean[] afuera(VoxelGrid g) {
        boolean[] fuera = new boolean[g.volume()];
        ArrayDeque<Integer> cola = new ArrayDeque<>();
        for (int y = 0; y < g.sy; y++)
            for (int z = 0; z < g.sz; z++)
                for (int x = 0; x < g.sx; x++) {
                    boolean borde = x == 0 || y == 0 || z == 0
                            || x == g.sx - 1 || y == g.sy - 1 || z == g.sz - 1;
                    int i = g.index(x, y, z);
                    if (borde && g.kind(i) == VoxelGrid.EMPTY) {
                        fuera[i] = true;
                        cola.add(i);
                    }
                }
        while (!cola.isEmpty()) {
            int i = cola.poll();
            int x = i % g.sx, resto = i / g.sx, z = resto % g.sz, y = resto / g.sz;
            for (int d = 0; d < 6; d++) {
                int nx = x + DX[d], ny = y + DY[d], nz = z + DZ[d];
                if (!g.inside(nx, ny, nz)) continue;
                int n = g.index(nx, ny, nz);
                if (fuera[n] || g.kind(n) != VoxelGrid.EMPTY) continue;
                fuera[n] = true;
                cola.add(n);
            }
        }
        return fuera;
    }

    private static final int[] DX = {1, -1, 0, 0, 0, 0};
    private static final int[] DZ = {0, 0, 1, -1, 0, 0};
    private static final int[] DY = {0, 0, 0, 0, 1, -1};
}
