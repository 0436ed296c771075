package ar.pelbefen.kerocraft.mod.net;

import ar.pelbefen.kerocraft.engine.build.Build;

import java.util.LinkedHashMap;
import java.util.Map;

/** Rota y refleja una {@link Build}: {@code orient(b,0,false)} devuelve {@code b}. */
public final class BuildTransform {

    private BuildTransform() {}

    /** Refleja en X (si {@code mirror}) y después rota {@code turns} cuartos de giro en el plano horizontal. */
    public static Build orient(Build src, int turns, boolean mirror) {
        return orient(src, turns, mirror, 0);
    }

    /**
     * Primero vuelca {@code vuelco} cuartos de giro sobre el eje X, después
     * refleja y rota como {@link #orient(Build, int, boolean)}.
     */
    public static Build orient(Build src, int turns, boolean mirror, int vuelco) {
        int v = ((vuelco % 4) + 4) % 4;
        if (v != 0) src = tumbar(src, v);
        int t = ((turns % 4) + 4) % 4;
        if (t == 0 && !mirror) return src;

        boolean swap = t == 1 || t == 3;
        int nw = swap ? src.length : src.width;
        int nl = swap ? src.width : src.length;
        Build out = new Build(nw, src.height, nl);
        Map<Integer, Integer> remap = new LinkedHashMap<>();

        for (int y = 0; y < src.height; y++) {
            for (int z = 0; z < src.length; z++) {
                for (int x = 0; x < src.width; x++) {
                    int i = src.index(x, y, z);
                    int id = src.at(i);
                    if (id == 0) continue;

                    int sx = mirror ? src.width - 1 - x : x;
                    int rx, rz;
                    switch (t) {
                        case 1 -> { rx = src.length - 1 - z; rz = sx; }
                        case 2 -> { rx = src.width - 1 - sx; rz = src.length - 1 - z; }
                        case 3 -> { rx = z; rz = src.width - 1 - sx; }
                        default -> { rx = sx; rz = z; }
                    }

                    String state = src.stateAt(src.index(x, y, z));
                    int newId = remap.computeIfAbsent(id, k ->
                            out.stateId(transformState(state, t, mirror)));
                    out.setId(out.index(rx, y, rz), newId);
                }
            }
        }
        return out;
    }

    /** Gira la Build en el plano Y-Z; x no cambia y los estados se copian tal cual. */
    private static Build tumbar(Build src, int v) {
        boolean swap = v == 1 || v == 3;
        int nh = swap ? src.length : src.height;
        int nl = swap ? src.height : src.length;
        Build out = new Build(src.width, nh, nl);
        Map<Integer, Integer> remap = new LinkedHashMap<>();
        for (int y = 0; y < src.height; y++) {
            for (int z = 0; z < src.length; z++) {
                for (int x = 0; x < src.width; x++) {
                    int id = src.at(src.index(x, y, z));
                    if (id == 0) continue;
                    int ny, nz;
                    switch (v) {
                        case 1 -> { ny = z; nz = src.height - 1 - y; }
                        case 2 -> { ny = src.height - 1 - y; nz = src.length - 1 - z; }
                        case 3 -> { ny = src.length - 1 - z; nz = y; }
                        default -> { ny = y; nz = z; }
                    }
                    String state = src.stateAt(src.index(x, y, z));
                    int newId = remap.computeIfAbsent(id, k -> out.stateId(state));
                    out.setId(out.index(x, ny, nz), newId);
                }
            }
        }
        return out;
    }

    private static final String[] CLOCKWISE = {"north", "east", "south", "west"};

    /**
     * Rota el facing de un state "minecraft:stairs[facing=east,half=top]".
     * Solo mira la primera propiedad que termina en {@code facing=} — así
     * también cubre horizontal_facing; el resto pasa idéntico.
     */
    static String transformState(String state, int turns, boolean mirror) {
        int open = state.indexOf("facing=");
        if (open < 0) return state;
        int start = open + "facing=".length();
        int end = start;
        while (end < state.length() && state.charAt(end) != ',' && state.charAt(end) != ']') end++;
        String facing = state.substring(start, end);
        int index = -1;
        for (int i = 0; i < CLOCKWISE.length; i++) if (CLOCKWISE[i].equals(facing)) index = i;
        if (index < 0) return state;

        if (mirror) {
            // Reflejo en la columna (x): invierte east/west, conserva north/south.
            if (index == 1) index = 3;
            else if (index == 3) index = 1;
        }
        // Cada quarter-turn a favor de reloj mueve el facing un lugar.
        index = (index + turns) % 4;
        return state.substring(0, start) + CLOCKWISE[index] + state.substring(end);
    }
}
