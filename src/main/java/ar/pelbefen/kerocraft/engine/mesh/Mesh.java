package ar.pelbefen.kerocraft.engine.mesh;

import java.util.List;

/**
 * Malla estatica decodificada.
 *
 * <p>Una lista de <b>triangulos indexados</b>, cada uno con su slot de textura: {@link #uvs uvs}
 * en pares por vertice, {@link #indices indices} en tandas de 3 (un triangulo cada una). Cada
 * triangulo i (entradas indices[3i..3i+2]) usa la textura cuyo indice esta en triTexture[i].
 * {@code uvs} puede ser {@code null} si el modelo no traia UV. El indice de textura -1 significa
 * sin textura.
 *
 * @param textures imagenes crudas del modelo (bytes JPEG/PNG...), referenciadas por indice desde
 *        {@code triTexture}.
 */
public record Mesh(float[] positions, float[] uvs, int[] indices, int[] triTexture, List<byte[]> textures) {

    public int triangleCount() {
        return indices.length / 3;
    }

    public int vertexCount() {
        return positions.length / 3;
    }

    public boolean hasUvs() {
        return uvs != null && uvs.length > 0;
    }

    /** Caja envolvente {@code {minX, minY, minZ, maxX, maxY, maxZ}}. */
    public float[] bounds() {
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int v = 0; v < positions.length; v += 3) {
            for (int a = 0; a < 3; a++) {
                float c = positions[v + a];
                if (c < b[a]) {
                    b[a] = c;
                }
                if (c > b[a + 3]) {
                    b[a + 3] = c;
                }
            }
        }
        return b;
    }
}
