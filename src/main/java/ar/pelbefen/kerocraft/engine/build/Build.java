package ar.pelbefen.kerocraft.engine.build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * El volumen de bloques que pasa de mano en mano: ancho (X), alto (Y) y largo (Z).
 * Cada celda guarda un id de la paleta de estados, en el orden {@code x + width*(z + length*y)}
 * (el mismo de VoxelGrid y del "Data" de Sponge). El id 0 es siempre "minecraft:air".
 * No redefine equals/hashCode: se compara por identidad.
 */
public final class Build {

    public static final String AIR = "minecraft:air";

    public final int width, height, length;
    private final int[] cells;
    private final List<String> palette = new ArrayList<>();
    private final Map<String, Integer> ids = new HashMap<>();

    public Build(int width, int height, int length) {
        this.width = width;
        this.height = height;
        this.length = length;
        this.cells = new int[width * height * length];
        stateId(AIR);
    }

    public int index(int x, int y, int z) {
        return x + width * (z + length * y);
    }

    public int volume() {
        return cells.length;
    }

    /** Id de paleta de la celda (0 = aire). */
    public int at(int index) {
        return cells[index];
    }

    public String stateAt(int index) {
        return palette.get(cells[index]);
    }

    public void set(int x, int y, int z, String blockState) {
        setId(index(x, y, z), stateId(blockState));
    }

    public void setId(int index, int paletteId) {
        cells[index] = paletteId;
    }

    /** Id del estado en la paleta; lo agrega si todavía no estaba. */
    public int stateId(String blockState) {
        Integer id = ids.get(blockState);
        if (id != null) return id;
        palette.add(blockState);
        ids.put(blockState, palette.size() - 1);
        return palette.size() - 1;
    }

    public List<String> palette() {
        return Collections.unmodifiableList(palette);
    }

    public int paletteSize() {
        return palette.size();
    }

    /** Celdas que no son aire, contadas en el momento. */
    public int blockCount() {
        int n = 0;
        for (int c : cells) if (c != 0) n++;
        return n;
    }

    /** Estado completo a cantidad de celdas, sin el aire. */
    public Map<String, Integer> materials() {
        int[] cuenta = new int[palette.size()];
        for (int c : cells) cuenta[c]++;
        Map<String, Integer> out = new LinkedHashMap<>();
        for (int i = 1; i < cuenta.length; i++) if (cuenta[i] > 0) out.put(palette.get(i), cuenta[i]);
        return out;
    }
}
