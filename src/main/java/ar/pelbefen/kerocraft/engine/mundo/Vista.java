package ar.pelbefen.kerocraft.engine.mundo;

import java.awt.image.BufferedImage;
import java.util.function.ToIntFunction;

/**
 * Mapas raster del mundo y de las islas, pedidos por tamaño de píxel.
 */
public final class Vista {

    private Vista() {}

    /** Vista aérea del mundo: color por tipo de terreno con sombreado por pendiente. */
    public static BufferedImage de(Mapa m, int lado) {
        int w = lado;
        int h = Math.max(1, Math.round((float) w * m.largo / m.ancho));
        double paso = (double) m.ancho / w;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = (int) (x * paso);
                int f = Math.min(m.largo - 1, (int) (y * paso));
                int c1 = Math.min(m.ancho - 1, c + Math.max(1, (int) paso));
                int f1 = Math.min(m.largo - 1, f + Math.max(1, (int) paso));
                float a = m.altura(c, f);
                double dx = (m.altura(c1, f) - a) / paso;
                double dz = (m.altura(c, f1) - a) / paso;
                double luz = Math.max(0.35, Math.min(1.25, 0.85 - dx * 0.9 - dz * 0.9));
                Suelo s = m.suelo(c, f);
                int rgb = color(s, a);
                // agua: un poco más profunda = más al oscuro
                if (s.agua()) luz = 0.75 + (a - 30) / 160.0f;
                img.setRGB(x, y, sombrear(rgb, luz));
            }
        }
        return img;
    }

    /**
     * Vista aérea de las islas. {@code color} convierte un id de bloque en rgb, así el render no
     * depende del catálogo.
     */
    public static BufferedImage islas(Islas m, ToIntFunction<String> color, int lado) {
        BufferedImage img = new BufferedImage(lado, lado, BufferedImage.TYPE_INT_RGB);
        double paso = (double) m.ancho / lado;
        for (int y = 0; y < lado; y++) {
            for (int x = 0; x < lado; x++) {
                int c = Math.min(m.ancho - 1, (int) (x * paso));
                int f = Math.min(m.largo - 1, (int) (y * paso));
                if (m.vacia(c, f)) { img.setRGB(x, y, 0x101018); continue; }
                double luz = 0.55 + Math.max(0, Math.min(1, (m.arriba(c, f) - 40) / 220.0)) * 0.6;
                img.setRGB(x, y, sombrear(color.applyAsInt(m.tapa(c, f)), luz));
            }
        }
        return img;
    }

    /**
     * Corte lateral de las islas: eje X horizontal y altura vertical. El alto se calcula del
     * aspecto del mundo (ancho x 384 bloques de altura).
     */
    public static BufferedImage islasCostado(Islas m, ToIntFunction<String> color, int lado) {
        int alto = lado * 384 / Math.max(384, m.ancho);
        alto = Math.max(200, Math.min(lado, alto));
        BufferedImage img = new BufferedImage(lado, alto, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < alto; y++) for (int x = 0; x < lado; x++) img.setRGB(x, y, 0x101018);
        double paso = (double) m.ancho / lado;
        double escalaY = alto / 384.0; // altura del mundo (y de -64 a 320)
        for (int x = 0; x < lado; x++) {
            int c = Math.min(m.ancho - 1, (int) (x * paso));
            for (int f = 0; f < m.largo; f += Math.max(1, m.paso)) {
                if (m.vacia(c, f)) continue;
                int y0 = (int) ((320 - m.arriba(c, f)) * escalaY);
                int y1 = (int) ((320 - m.abajo(c, f)) * escalaY);
                double luz = 0.5 + 0.5 * f / m.largo;
                int rgb = sombrear(color.applyAsInt(m.cuerpo(c, f)), luz);
                for (int y = Math.max(0, y0); y <= Math.min(alto - 1, y1); y++) img.setRGB(x, y, rgb);
            }
        }
        return img;
    }

    private static int color(Suelo s, float altura) {
        return switch (s) {
            case AGUA_PROFUNDA -> 0x24477f;
            case AGUA -> 0x3f76c4;
            case RIO -> 0x3f86d4;
            case PLAYA -> 0xdccb8e;
            case PRADERA -> 0x7fb24a;
            case BOSQUE -> 0x3d7a33;
            case DESIERTO -> 0xd9be78;
            case MONTANA -> altura > 150 ? 0x9a9a9a : 0x808578;
            case NIEVE -> 0xf0f4f8;
        };
    }

    private static int sombrear(int rgb, double luz) {
        int r = (int) Math.min(255, ((rgb >> 16) & 0xff) * luz);
        int g = (int) Math.min(255, ((rgb >> 8) & 0xff) * luz);
        int b = (int) Math.min(255, (rgb & 0xff) * luz);
        return r << 16 | g << 8 | b;
    }
}
