package ar.pelbefen.kerocraft.engine.build;

import ar.pelbefen.kerocraft.engine.palette.BlockEntry;
import ar.pelbefen.kerocraft.engine.palette.Palette;

import java.util.ArrayDeque;
import java.util.Map;

/**
 * Vuelve las construcciones en espacios transitables.
 *
 * <p>Detecta el VACÍO INTERIOR de la estructura (flood-fill del aire exterior desde los bordes; el aire
 * que no se alcanza es interior) y aplica, sobre exactamente esas celdas, un {@link Options conjunto}
 * de reglas para "convertir una cáscara en una casa":
 * <ul>
 *   <li><b>pisos</b>: barrido por alturas — cada cierta altura, si ese nivel del interior es amplio,
 *       se coloca una losa con el tono oscurecido del material dominante;</li>
 *   <li><b>puerta</b>: hueco de hasta 3 de alto y 3 de ancho a través del muro exterior más delgado;</li>
 *   <li><b>escalera</b>: diagonal de escalones junto a la pared interior más cercana al borde;</li>
 *   <li><b>luces</b>: farolillos colgados del techo en una rejilla, o apoyados en el suelo si no hay techo.</li>
 * </ul>
 * No inventa material: todo sale del dominante y el vecino de la {@link Palette}.</p>
 */
public final class Habitador {

    private Habitador() {}

    /** Altura típica de planta en bloques (piso a piso ≈ 1 nivel de casa clásica). */
    public static final int ALTO_PISO = 4;

    public record Options(boolean pisos, boolean puerta, boolean escalera, boolean luces) {
        public static Options completo() {
            return new Options(true, true, true, true);
        }
    }

    /** Resumen de lo añadido. */
    public record Report(int niveles, int losas, boolean abrioPuerta, int peldanos, int luces,
                         int alturaInterior) {}

    /** Aplica las reglas sobre {@code build} in situ. Seguro contra edificios sin interior. */
    public static Report apply(Build build, Palette palette, Options opts) {
        boolean[] interior = interior(build);
        int[] rango = rangoInterior(build, interior);
        if (rango == null) return new Report(0, 0, false, 0, 0, 0); // no hay hueco: es macizo

        int yMin = rango[0], yMax = rango[1], alturaInterior = yMax - yMin + 1;
        String losa = materialPiso(build, palette);

        int niveles = 0, puestas = 0;
        if (opts.pisos()) {
            // ¿Qué tan ancha es la base interior? Un piso alto cubre ≥ 40% de ella.
            int areaBase = areaEn(build, interior, yMin);
            int minArea = Math.max(6, (int) (areaBase * 0.4));
            // Se detiene en cuanto el interior se estrecha: no más pisos.
            for (int y = yMin + ALTO_PISO; y <= yMax - 2 && areaEn(build, interior, y) >= minArea;
                 y += ALTO_PISO + 1) {
                int enEsteNivel = 0;
                for (int z = 0; z < build.length; z++)
                    for (int x = 0; x < build.width; x++) {
                        int i = build.index(x, y, z);
                        if (interior[i]) { build.set(x, y, z, losa); enEsteNivel++; }
                    }
                if (enEsteNivel > 0) { niveles++; puestas += enEsteNivel; }
            }
        }

        boolean abrio = opts.puerta() && abrirPuerta(build, interior, yMin);
        int peldanos = opts.escalera() ? escalera(build, interior, yMin, yMax, palette) : 0;
        int luces = opts.luces() ? luces(build, interior, yMin, yMax) : 0;

        return new Report(niveles, puestas, abrio, peldanos, luces, alturaInterior);
    }

    /** Celdas de aire enterradas en la estructura (cerradas), excluyendo el aire exterior. */
    private static boolean[] interior(Build build) {
        boolean[] fuera = new boolean[build.volume()];
        ArrayDeque<Integer> cola = new ArrayDeque<>();
        for (int y = 0; y < build.height; y++)
            for (int z = 0; z < build.length; z++)
                for (int x = 0; x < build.width; x++) {
                    boolean borde = x == 0 || y == 0 || z == 0
                            || x == build.width - 1 || y == build.height - 1 || z == build.length - 1;
                    if (!borde) continue;
                    int i = build.index(x, y, z);
                    if (build.at(i) == 0 && !fuera[i]) { fuera[i] = true; cola.add(i); }
                }
        while (!cola.isEmpty()) {
            int i = cola.poll();
            int x = i % build.width, z = (i / build.width) % build.length, y = i / (build.width * build.length);
            for (int d = 0; d < 6; d++) {
                int nx = x + DX[d], ny = y + DY[d], nz = z + DZ[d];
                if (nx < 0 || ny < 0 || nz < 0 || nx >= build.width || ny >= build.height || nz >= build.length) continue;
                int n = build.index(nx, ny, nz);
                if (!fuera[n] && build.at(n) == 0) { fuera[n] = true; cola.add(n); }
            }
        }
        boolean[] dentro = new boolean[build.volume()];
        for (int i = 0; i < build.volume(); i++)
            dentro[i] = build.at(i) == 0 && !fuera[i];
        return dentro;
    }

    private static int[] rangoInterior(Build build, boolean[] interior) {
        int min = Integer.MAX_VALUE, max = -1;
        for (int y = 0; y < build.height; y++)
            for (int z = 0; z < build.length; z++)
                for (int x = 0; x < build.width; x++)
                    if (interior[build.index(x, y, z)]) {
                        if (y < min) min = y;
                        if (y > max) max = y;
                    }
        return max < 0 ? null : new int[]{min, max};
    }

    /** Abre un hueco de hasta 3 de alto en la pared exterior donde el muro hasta el interior es más corto. */
    private static boolean abrirPuerta(Build build, boolean[] interior, int yPiso) {
        int cx = build.width / 2, cz = build.length / 2;
        int alto = Math.min(3, build.height - yPiso - 1);
        if (alto < 2) return false;

        // Rayo desde el centro de cada fachada hacia dentro; gana el más corto que llega al interior.
        int[][] direcciones = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
        int mejorLargo = Integer.MAX_VALUE; int[] mejor = null;
        for (int[] d : direcciones) {
            int x = d[0] == 0 ? cx : (d[0] > 0 ? 0 : build.width - 1);
            int z = d[1] == 0 ? cz : (d[1] > 0 ? 0 : build.length - 1);
            int largo = 0, px = x, pz = z;
            while (px >= 0 && pz >= 0 && px < build.width && pz < build.length && largo < 12) {
                if (interior[build.index(px, yPiso, pz)]) {
                    // llegó al interior: candidato si atravesó algo de muro
                    if (largo > 0 && largo < mejorLargo) { mejorLargo = largo; mejor = new int[]{x, z, d[0], d[1], largo}; }
                    break;
                }
                px += d[0]; pz += d[1]; largo++;
            }
        }
        if (mejor == null) return false;
        int x = mejor[0], z = mejor[1], dx = mejor[2], dz = mejor[3], largo = mejor[4];

        for (int paso = 0; paso <= largo; paso++) {
            int px = x + dx * paso, pz = z + dz * paso;
            for (int dy = 0; dy < alto; dy++)
                for (int lado = -1; lado <= 1; lado++) {
                    // Ensancha la abertura perpendicular a la dirección del hueco (no solo el centro).
                    int qx = dx == 0 ? px + lado : px;
                    int qz = dz == 0 ? pz + lado : pz;
                    if (qx < 0 || qz < 0 || qx >= build.width || qz >= build.length) continue;
                    build.set(qx, yPiso + dy, qz, "minecraft:air");
                }
        }
        return true;
    }

    /** Escalera diagonal por dentro, junto a la pared interior más cercana a un borde. */
    private static int escalera(Build build, boolean[] interior, int yMin, int yMax, Palette palette) {
        if (yMax - yMin < ALTO_PISO + 1) return 0;
        // Busca la columna interior del piso más cercana a cualquier borde del volumen.
        int mejorX = -1, mejorZ = -1, mejorDist = Integer.MAX_VALUE;
        for (int z = 1; z < build.length - 1; z++)
            for (int x = 1; x < build.width - 1; x++)
                if (interior[build.index(x, yMin, z)]) {
                    int dist = Math.min(Math.min(x, build.width - 1 - x), Math.min(z, build.length - 1 - z));
                    if (dist < mejorDist) { mejorDist = dist; mejorX = x; mejorZ = z; }
                }
        if (mejorX < 0) return 0;

        String material = materialPiso(build, palette);
        int puestos = 0;
        // Cada nivel sube un escalón avanzando en +x, volviendo al inicio cada 4 niveles.
        int z = mejorZ;
        for (int y = yMin; y <= yMax; y++) {
            int x = mejorX + ((y - yMin) % 4);
            if (x < 0 || x >= build.width) continue;
            int i = build.index(x, y, z);
            if (!interior[i]) continue;
            build.set(x, y, z, material);
            // Dos niveles de aire sobre el escalón.
            for (int dy = 1; dy <= 2 && y + dy < build.height; dy++) {
                int j = build.index(x, y + dy, z);
                if (interior[j]) build.set(x, y + dy, z, "minecraft:air");
            }
            puestos++;
        }
        return puestos;
    }

    /** Farolillos colgados del techo de cada piso, separados ~9 bloques en planta. */
    private static int luces(Build build, boolean[] interior, int yMin, int yMax) {
        int puestas = 0;
        for (int y = yMin + ALTO_PISO - 1; y <= yMax; y += ALTO_PISO + 1)
            for (int z = 3; z < build.length - 3; z += 9)
                for (int x = 3; x < build.width - 3; x += 9) {
                    int i = build.index(x, y, z);
                    if (!interior[i]) continue;
                    // Necesita un bloque sólido arriba para colgar.
                    if (y + 1 >= build.height || build.at(build.index(x, y + 1, z)) == 0) continue;
                    build.set(x, y, z, "minecraft:lantern[hanging=true]");
                    puestas++;
                }
        if (puestas == 0) // sin techo donde colgar: luz suelta sobre el suelo/escalón
            for (int y = yMin; y <= yMax; y += ALTO_PISO + 1)
                for (int z = 3; z < build.length - 3; z += 9)
                    for (int x = 3; x < build.width - 3; x += 9) {
                        int i = build.index(x, y, z);
                        if (!interior[i]) continue;
                        boolean piso = y == 0 || build.at(build.index(x, y - 1, z)) != 0;
                        if (!piso) continue;
                        build.set(x, y, z, "minecraft:lantern[hanging=false]");
                        puestas++;
                    }
        return puestas;
    }

    private static int areaEn(Build build, boolean[] interior, int y) {
        int n = 0;
        for (int z = 0; z < build.length; z++)
            for (int x = 0; x < build.width; x++)
                if (interior[build.index(x, y, z)]) n++;
        return n;
    }

    /** Piso = material dominante oscurecido un 30% (más oscuro que las paredes). */
    private static String materialPiso(Build build, Palette palette) {
        String dominante = build.materials().entrySet().stream()
                .max(Map.Entry.comparingByValue()).map(Map.Entry::getKey)
                .orElse("minecraft:oak_planks");
        // Quita estados ([facing=..]) para operar sobre el bloque base.
        int corchete = dominante.indexOf('[');
        if (corchete > 0) dominante = dominante.substring(0, corchete);
        // Si el dominante está en la paleta, oscurece su color un 30% y pide el vecino más cercano;
        // si no, usa el dominante tal cual.
        for (BlockEntry e : palette.entries()) {
            if (e.id().equals(dominante)) {
                int rgb = e.rgb();
                int oscuro = (((int) (((rgb >> 16) & 0xFF) * 0.7)) << 16)
                        | (((int) (((rgb >> 8) & 0xFF) * 0.7)) << 8)
                        | (int) ((rgb & 0xFF) * 0.7);
                return palette.matchEntry(oscuro).id();
            }
        }
        return dominante;
    }

    private static final int[] DX = {1, -1, 0, 0, 0, 0};
    private static final int[] DY = {0, 0, 1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 0, 0, 1, -1};
}
