package ar.pelbefen.kerocraft.engine.palette;

import java.util.Map;
import java.util.Set;

/**
 * Una entrada de la paleta. IDs namespaced (<code>minecraft:stone</code>), el mismo formato que el
 * registro de Minecraft.
 *
 * <p>Campos:
 * <ul>
 *   <li>id: identificador con namespace del bloque.</li>
 *   <li>family: agrupación del bloque.</li>
 *   <li>rgb: color representativo del bloque (empaquetado 24 bits).</li>
 *   <li>lab: el mismo color en Lab, para las comparaciones perceptuales.</li>
 *   <li>noise: ruido de la textura.</li>
 *   <li>light: nivel de luz emitida por el bloque.</li>
 *   <li>flags: conjunto de marcas; consultar con {@link #has(String)}.</li>
 *   <li>variants: id de la variante para cada forma.</li>
 *   <li>faces: color por cara, para matching por vista en vez de promedio.</li>
 * </ul>
 *
 * <p>{@link #faceRgb(String)} devuelve el color de una cara (o {@code rgb} si esa cara no tiene color).
 */
public record BlockEntry(String id, String family, int rgb, double[] lab, double noise, int light,
                         Set<String> flags, Map<String, String> variants, Map<String, int[]> faces) {

    /** Color visto por una cara; cae hacia el rgb promedio si esa cara no tiene color. */
    public int faceRgb(String face) {
        int[] c = faces.get(face);
        if (c == null || c.length != 3) return rgb;
        return ((c[0] & 255) << 16) | ((c[1] & 255) << 8) | (c[2] & 255);
    }

    public boolean has(String flag) {
        return flags.contains(flag);
    }

    /** Variante para una forma, o null si no la hay. */
    public String variant(String shape) {
        return variants.get(shape);
    }

    public boolean hasVariant(String shape) {
        return variants.containsKey(shape);
    }

    @Override
    public String toString() {
        return id;
    }
}
