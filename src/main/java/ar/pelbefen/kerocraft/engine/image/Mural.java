package ar.pelbefen.kerocraft.engine.image;

import ar.pelbefen.kerocraft.engine.build.Build;
import ar.pelbefen.kerocraft.engine.color.ColorMath;
import ar.pelbefen.kerocraft.engine.color.Fondo;
import ar.pelbefen.kerocraft.engine.palette.BlockEntry;
import ar.pelbefen.kerocraft.engine.palette.Palette;

import java.awt.image.BufferedImage;

/**
 * Modo Mural: convierte una imagen en una superficie de bloques de un solo
 * bloque de espesor, pegada en una pared vertical o extendida sobre el suelo.
 *
 * Los pixeles transparentes no se vuelven bloques. El recorte del fondo es
 * opcional: el negro tambien puede ser contenido real de la imagen.
 */
public final class Mural {

    /** Plano donde quedara la imagen. */
    public enum Plano { VERTICAL, HORIZONTAL }

    /**
     * @param plano         pared o suelo
     * @param anchoBloques  ancho de la imagen en bloques
     * @param dither        si, aplica un tramado ordenado antes de elegir el bloque
     * @param fuerzaDither  amplitud del tramado; 0 lo desactiva
     * @param quitarFondo   recorta SOLO el fondo conectado al borde. Apagado,
     *                      el negro real de una imagen se conserva; prenderlo
     *                      podria borrar ese negro si toca el borde.
     *
     * Por defecto NO recorta el fondo: el negro real de la imagen se conserva.
     */
    public record Options(Plano plano, int anchoBloques, boolean dither, int fuerzaDither, boolean quitarFondo) {
        public Options(Plano plano, int anchoBloques, boolean dither, int fuerzaDither) {
            this(plano, anchoBloques, dither, fuerzaDither, false);
        }
        public static Options pared(int ancho) { return new Options(Plano.VERTICAL, ancho, true, 16); }
        public static Options piso(int ancho) { return new Options(Plano.HORIZONTAL, ancho, true, 16); }
    }

    /** Resumen de la ultima construccion para mostrarlo en la interfaz. */
    public record Report(int ancho, int alto, int bloques, int transparentes, int estados) {}

    /** Resumen del ultimo mural construido (null si nunca se corrio nada). */
    private static Report lastReport;
    public static Report lastReport() { return lastReport; }

    private Mural() {}

    /** Matriz ordenada 4x4 para el tramado. */
    private static final int[][] BAYER = {
            { 0, 8, 2, 10 },
            { 12, 4, 14, 6 },
            { 3, 11, 1, 9 },
            { 15, 7, 13, 5 }
    };

    /**
     * Vuelve transparentes (alfa 0) los pixeles que Fondo detecta como fondo
     * conectado al borde de la imagen. No toca los pixeles del sujeto, y es
     * seguro: si la deteccion dejara menos de un 5% de la imagen, no la aplica.
     */
    private static void quitarFondo(int[][] pixeles, int ancho, int alto) {
        int[] plano = new int[ancho * alto];
        for (int f = 0; f < alto; f++)
            for (int c = 0; c < ancho; c++)
                plano[f * ancho + c] = pixeles[f][c] & 0xFFFFFF;
        boolean[] fondo = Fondo.desdeElBorde(plano, ancho, alto);
        if (Fondo.cuantosQuedan(fondo) < plano.length / 20) return;   // guardia: no vaciar la imagen
        for (int f = 0; f < alto; f++)
            for (int c = 0; c < ancho; c++)
                if (fondo[f * ancho + c]) pixeles[f][c] &= 0x00FFFFFF;
    }

    /** Construye la imagen como una sola cara expuesta de bloques. */
    public static Build build(BufferedImage image, Palette palette, Options opts) {
        int ancho = Math.max(1, opts.anchoBloques());
        int alto = Math.max(1, Math.round((float) (ancho * image.getHeight()) / image.getWidth()));
        int[][] pixeles = reducir(image, ancho, alto);
        // Opcional: limpiar el borde exterior ANTES de mapear a bloques, asi el fondo
        // nunca se vuelve bloques.
        if (opts.quitarFondo()) quitarFondo(pixeles, ancho, alto);

        String cara = opts.plano() == Plano.VERTICAL ? "side" : "up";
        Build build = opts.plano() == Plano.VERTICAL
                ? new Build(ancho, alto, 1)
                : new Build(ancho, 1, alto);

        int colocados = 0;
        int transparentes = 0;
        for (int fila = 0; fila < alto; fila++) {
            for (int col = 0; col < ancho; col++) {
                int argb = pixeles[fila][col];
                if ((argb >>> 24) < 128) {
                    transparentes++;
                    continue;
                }
                int rgb = argb & 0xFFFFFF;
                if (opts.dither() && opts.fuerzaDither() > 0) {
                    rgb = dither(rgb, col, fila, opts.fuerzaDither());
                }
                BlockEntry entry = palette.matchEntryFace(rgb, cara);
                if (opts.plano() == Plano.VERTICAL) {
                    // Las filas de la imagen bajan y el eje Y del build sube: se invierte.
                    build.set(col, alto - 1 - fila, 0, entry.id());
                } else {
                    // En el suelo cada fila de la imagen pasa a ser una Z.
                    build.set(col, 0, fila, entry.id());
                }
                colocados++;
            }
        }
        lastReport = new Report(ancho, alto, colocados, transparentes, build.paletteSize() - 1);
        return build;
    }

    /** Promedio premultiplicado: los bordes de un recorte no se vuelven negros. */
    private static int[][] reducir(BufferedImage src, int ancho, int alto) {
        int[][] out = new int[alto][ancho];
        float pasoX = src.getWidth() / (float) ancho;
        float pasoY = src.getHeight() / (float) alto;
        for (int fila = 0; fila < alto; fila++) {
            int y0 = (int) (fila * pasoY);
            int y1 = Math.max(y0 + 1, Math.min(src.getHeight(), (int) Math.ceil((fila + 1) * pasoY)));
            for (int col = 0; col < ancho; col++) {
                int x0 = (int) (col * pasoX);
                int x1 = Math.max(x0 + 1, Math.min(src.getWidth(), (int) Math.ceil((col + 1) * pasoX)));
                long r = 0, g = 0, b = 0, a = 0;
                int n = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        int argb = src.getRGB(x, y);
                        int alfa = argb >>> 24;
                        a += alfa;
                        r += ((argb >> 16) & 0xFF) * alfa;
                        g += ((argb >> 8) & 0xFF) * alfa;
                        b += (argb & 0xFF) * alfa;
                        n++;
                    }
                }
                if (n == 0 || a == 0) {
                    out[fila][col] = 0;
                } else {
                    out[fila][col] = ((int) (a / n) << 24)
                            | ((int) (r / a) << 16)
                            | ((int) (g / a) << 8)
                            | (int) (b / a);
                }
            }
        }
        return out;
    }

    private static int dither(int rgb, int x, int y, int fuerza) {
        double desvio = (BAYER[y & 3][x & 3] / 15.0 - 0.5) * fuerza;
        return ColorMath.packRgb(
                (int) Math.round(((rgb >> 16) & 0xFF) + desvio),
                (int) Math.round(((rgb >> 8) & 0xFF) + desvio),
                (int) Math.round((rgb & 0xFF) + desvio));
    }
}
