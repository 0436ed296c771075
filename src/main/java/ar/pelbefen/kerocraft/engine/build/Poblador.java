package ar.pelbefen.kerocraft.engine.build;

/**
 * Puebla las afueras de un edificio generado: árboles, faroles y un pozo
 * en el suelo libre de alrededor. Es geometría cruda —el tallo, la copa,
 * el farol, el brocal— hecha por código.
 */
public final class Poblador {

    /** Qué poner y con qué bloques. */
    public record Options(boolean faroles, boolean arboles, boolean pozo,
                          String farolPoste, String farolLuz,
                          String tronco, String hojas, String piedra) {

        public static Options aldea() {
            return new Options(true, true, true,
                    "minecraft:oak_fence", "minecraft:lantern",
                    "minecraft:oak_log", "minecraft:oak_leaves",
                    "minecraft:cobblestone");
        }
    }

    public record Report(int faroles, int arboles, int pozos) {
        public boolean vacio() { return faroles == 0 && arboles == 0 && pozos == 0; }

        @Override public String toString() {
            return faroles + " faroles, " + arboles + " arboles, " + pozos + " pozo";
        }
    }

    /** Altura sobre la calle desde la que una columna cuenta como edificio. */
    private static final int ALTURA_EDIFICIO = 3;

    private Poblador() {}

    /** Pone todo lo pedido y avisa qué puso. */
    public static Report apply(Build build, Options o) {
        int w = build.width;
        int l = build.length;

        // Altura del bloque más alto de cada columna, y el piso de la calle (el más bajo).
        int[] techo = new int[w * l];
        int pisoCalle = Integer.MAX_VALUE;
        for (int z = 0; z < l; z++) {
            for (int x = 0; x < w; x++) {
                int alto = -1;
                for (int y = build.height - 1; y >= 0; y--) {
                    if (build.at(build.index(x, y, z)) != 0) { alto = y; break; }
                }
                techo[x + z * w] = alto;
                if (alto >= 0) pisoCalle = Math.min(pisoCalle, alto);
            }
        }
        if (pisoCalle == Integer.MAX_VALUE) return new Report(0, 0, 0);

        // Suelo libre: a lo sumo un bloque por encima de la calle.
        boolean[] libre = new boolean[w * l];
        for (int i = 0; i < libre.length; i++) {
            libre[i] = techo[i] >= 0 && techo[i] <= pisoCalle + 1;
        }
        // Distancia al edificio mas cercano: cerca van los faroles,
        // bien lejos, el pozo.
        int[] distancia = distanciaAEdificio(techo, pisoCalle, w, l);

        int pozos = o.pozo() ? ponerPozo(build, libre, distancia, techo, w, l, o) : 0;
        int faroles = o.faroles() ? ponerFaroles(build, libre, distancia, techo, w, l, o) : 0;
        int arboles = o.arboles() ? ponerArboles(build, libre, distancia, techo, w, l, o) : 0;
        return new Report(faroles, arboles, pozos);
    }

    /** Distancia en celdas (8 vecinos) a la columna de edificio mas cercana; 99 si no hay ninguna. */
    private static int[] distanciaAEdificio(int[] techo, int pisoCalle, int w, int l) {
        int[] d = new int[w * l];
        java.util.ArrayDeque<Integer> cola = new java.util.ArrayDeque<>();
        for (int i = 0; i < d.length; i++) {
            if (techo[i] >= pisoCalle + ALTURA_EDIFICIO) {
                d[i] = 0;
                cola.add(i);
            } else {
                d[i] = Integer.MAX_VALUE;
            }
        }
        if (cola.isEmpty()) { java.util.Arrays.fill(d, 99); return d; }
        while (!cola.isEmpty()) {
            int i = cola.poll();
            int x = i % w, z = i / w;
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = x + dx, nz = z + dz;
                    if (nx < 0 || nz < 0 || nx >= w || nz >= l) continue;
                    int j = nx + nz * w;
                    if (d[j] > d[i] + 1) { d[j] = d[i] + 1; cola.add(j); }
                }
            }
        }
        return d;
    }

    /** ¿El volumen (x, z, suelo+1 .. suelo+alto) está completamente vacío? */
    private static boolean cabe(Build b, int x, int z, int suelo, int alto) {
        if (suelo + alto >= b.height) return false;
        for (int y = suelo + 1; y <= suelo + alto; y++) {
            if (b.at(b.index(x, y, z)) != 0) return false;
        }
        return true;
    }

    // ------------------------------- faroles -----------------------------

    private static int ponerFaroles(Build b, boolean[] libre, int[] distancia,
                                    int[] techo, int w, int l, Options o) {
        java.util.List<int[]> puestosXZ = new java.util.ArrayList<>();
        int puestos = 0;
        for (int z = 1; z < l - 1; z++) {
            for (int x = 1; x < w - 1; x++) {
                int i = x + z * w;
                if (!libre[i] || distancia[i] < 2 || distancia[i] > 3) continue;
                if (cerca(puestosXZ, x, z, 8)) continue; // separados al menos 8 bloques

                int suelo = techo[i];
                if (!cabe(b, x, z, suelo, 4)) continue;
                puestosXZ.add(new int[]{x, z});

                // dos de poste y la linterna arriba
                b.set(x, suelo + 1, z, o.farolPoste());
                b.set(x, suelo + 2, z, o.farolPoste());
                b.set(x, suelo + 3, z, o.farolLuz());
                puestos++;
            }
        }
        return puestos;
    }

    // ------------------------------- arboles -----------------------------

    private static int ponerArboles(Build b, boolean[] libre, int[] distancia,
                                    int[] techo, int w, int l, Options o) {
        java.util.List<int[]> puestosXZ = new java.util.ArrayList<>();
        int puestos = 0;
        // Decoracion, no bosque: como mucho uno cada 320 celdas, y al menos 3.
        int tope = Math.max(3, (w * l) / 320);
        for (int z = 2; z < l - 2 && puestos < tope; z++) {
            for (int x = 2; x < w - 2 && puestos < tope; x++) {
                int i = x + z * w;
                if (!libre[i] || distancia[i] < 3) continue;
                if (cerca(puestosXZ, x, z, 6)) continue; // separados al menos 6 bloques
                int suelo = techo[i];
                int alto = 3 + (x + z) % 2; // alturas variadas sin aleatorio
                if (!cabe(b, x, z, suelo, alto + 2)) continue;
                if (vecinoOcupado(b, x, z, suelo, 3)) continue;
                puestosXZ.add(new int[]{x, z});

                for (int y = suelo + 1; y <= suelo + alto; y++) {
                    b.set(x, y, z, o.tronco());
                }
                copa(b, x, suelo + alto, z, o.hojas());
                puestos++;
            }
        }
        return puestos;
    }

    /** Copa de hojas: dos capas de 5x5 sin esquinas, una de 3x3 y la punta. */
    private static void copa(Build b, int cx, int cy, int cz, String hojas) {
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                if (Math.abs(dx) == 2 && Math.abs(dz) == 2) continue; // esquinas fuera
                poner(b, cx + dx, cy, cz + dz, hojas);
                poner(b, cx + dx, cy - 1, cz + dz, hojas);
            }
        }
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                poner(b, cx + dx, cy + 1, cz + dz, hojas);
            }
        }
        poner(b, cx, cy + 2, cz, hojas);
    }

    // --------------------------------- pozo ------------------------------

    private static int ponerPozo(Build b, boolean[] libre, int[] distancia,
                                 int[] techo, int w, int l, Options o) {
        // El punto libre mas lejos de los edificios (a mas de 3).
        int mejor = -1, mejorD = 3;
        for (int z = 2; z < l - 2; z++) {
            for (int x = 2; x < w - 2; x++) {
                int i = x + z * w;
                if (libre[i] && distancia[i] > mejorD) { mejorD = distancia[i]; mejor = i; }
            }
        }
        if (mejor < 0) return 0;
        int cx = mejor % w, cz = mejor / w, suelo = techo[mejor];
        if (!cabe(b, cx, cz, suelo, 5)) return 0;

        // brocal, agua, dos postes en esquinas opuestas y el techito
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) continue;
                poner(b, cx + dx, suelo + 1, cz + dz, o.piedra());
            }
        }
        b.set(cx, suelo + 1, cz, "minecraft:water");
        for (int y = suelo + 2; y <= suelo + 3; y++) {
            poner(b, cx - 1, y, cz - 1, o.farolPoste());
            poner(b, cx + 1, y, cz + 1, o.farolPoste());
        }
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                poner(b, cx + dx, suelo + 4, cz + dz, o.tronco());
            }
        }
        return 1;
    }

    // -------------------------------- utils ------------------------------

    private static boolean cerca(java.util.List<int[]> puestos, int x, int z, int minimo) {
        for (int[] p : puestos) {
            if (Math.abs(p[0] - x) < minimo && Math.abs(p[1] - z) < minimo) return true;
        }
        return false;
    }

    private static boolean vecinoOcupado(Build b, int x, int z, int suelo, int radio) {
        for (int dz = -radio; dz <= radio; dz++) {
            for (int dx = -radio; dx <= radio; dx++) {
                if (dx == 0 && dz == 0) continue;
                int nx = x + dx, nz = z + dz;
                if (nx < 0 || nz < 0 || nx >= b.width || nz >= b.length) continue;
                if (b.at(b.index(nx, suelo + 2, nz)) != 0) return true;
            }
        }
        return false;
    }

    private static void poner(Build b, int x, int y, int z, String estado) {
        if (x < 0 || y < 0 || z < 0 || x >= b.width || y >= b.height || z >= b.length) return;
        if (b.at(b.index(x, y, z)) != 0) return; // el edificio manda
        b.set(x, y, z, estado);
    }
}
