package ar.pelbefen.kerocraft.engine.mesh;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Decodificador de las imagenes crudas de un modelo a pixeles ARGB (0xAARRGGBB).
 *
 * <p>Mantiene un slot por cada entrada, incluso si una no se pudo decodificar: la textura
 * inutilizable queda como raster nulo y {@link #usable(int)} la reporta en falso, asi que quien
 * recorre por indice nunca se desplaza.
 */
public final class Textures {

    private final List<int[]> pixels = new ArrayList<>();
    private final List<int[]> dims = new ArrayList<>(); // {w, h}
    private final boolean flipV;

    private Textures(boolean flipV) {
        this.flipV = flipV;
    }

    /**
     * Decodifica las imagenes crudas (una por slot) a pixeles ARGB.
     *
     * @param flipV espejar la coordenada V ({@code 1 - v}) al muestrear
     */
    public static Textures decode(List<byte[]> encoded, boolean flipV) {
        Textures t = new Textures(flipV);
        for (byte[] data : encoded) {
            try {
                // ImageIO decodifica JPEG/PNG/BMP/GIF; un formato no soportado deja el slot en nulo.
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                if (img == null) {
                    t.pixels.add(null);
                    t.dims.add(new int[]{0, 0});
                    continue;
                }
                int w = img.getWidth(), h = img.getHeight();
                int[] buf = img.getRGB(0, 0, w, h, null, 0, w); // copia garantizada como ARGB
                t.pixels.add(buf);
                t.dims.add(new int[]{w, h});
            } catch (IOException e) {
                t.pixels.add(null);
                t.dims.add(new int[]{0, 0});
            }
        }
        return t;
    }

    /** true si no hay ningun slot. */
    public boolean isEmpty() {
        return pixels.isEmpty();
    }
    public int count() {
        return pixels.size();
    }
    public boolean usable(int slot) {
        return slot >= 0 && slot < pixels.size() && pixels.get(slot) != null;
    }

    /**
     * Muestrea la textura del slot en (u, v) con filtrado bilineal y repeticion en los bordes.
     * Devuelve el color en RGB (0xRRGGBB, sin alpha), o -1 si el slot es invalido o no decodifico.
     *
     * @param slot indice de textura (el de Mesh#triTexture)
     * @param u    coordenada U; se envuelve (repeat)
     * @param v    coordenada V; se espeja si flipV y se envuelve (repeat)
     */
    public int sample(int slot, float u, float v) {
        if (!usable(slot)) {
            return -1;
        }
        int[] buf = pixels.get(slot);
        int w = dims.get(slot)[0], h = dims.get(slot)[1];
        if (w <= 0 || h <= 0) {
            return -1;
        }

        float vv = flipV ? (1f - v) : v;
        float fx = wrap(u) * w - 0.5f;
        float fy = wrap(vv) * h - 0.5f;
        int x0 = (int) Math.floor(fx);
        int y0 = (int) Math.floor(fy);
        float tx = fx - x0, ty = fy - y0;
        int x1 = Math.floorMod(x0 + 1, w), y1 = Math.floorMod(y0 + 1, h);
        x0 = Math.floorMod(x0, w);
        y0 = Math.floorMod(y0, h);

        int c00 = buf[y0 * w + x0], c10 = buf[y0 * w + x1];
        int c01 = buf[y1 * w + x0], c11 = buf[y1 * w + x1];
        int r = lerp2((c00 >> 16) & 0xFF, (c10 >> 16) & 0xFF, (c01 >> 16) & 0xFF, (c11 >> 16) & 0xFF, tx, ty);
        int g = lerp2((c00 >> 8) & 0xFF, (c10 >> 8) & 0xFF, (c01 >> 8) & 0xFF, (c11 >> 8) & 0xFF, tx, ty);
        int b = lerp2(c00 & 0xFF, c10 & 0xFF, c01 & 0xFF, c11 & 0xFF, tx, ty);
        return (r << 16) | (g << 8) | b;
    }

    /** Envuelve una coordenada al rango [0, 1). */
    private static float wrap(float t) {
        float f = t - (float) Math.floor(t);
        return f < 0 ? f + 1f : f;
    }

    /**
     * Interpolacion bilineal de un canal: lerp en X entre (c00, c10) y (c01, c11), luego en Y.
     * El resultado se limita a [0, 255].
     */
    private static int lerp2(int c00, int c10, int c01, int c11, float tx, float ty) {
        float top = c00 + (c10 - c00) * tx;
        float bot = c01 + (c11 - c01) * tx;
        int v = Math.round(top + (bot - top) * ty);
        return v < 0 ? 0 : Math.min(255, v);
    }
}
