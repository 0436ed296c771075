package ar.pelbefen.kerocraft.engine.color;

import ar.pelbefen.kerocraft.engine.voxel.Cuantizador;

/**
 * Rasgos de una imagen de referencia: percentiles de luz y saturación del
 * motivo y cuántos materiales pide su gama. Lo que es fondo no cuenta.
 * Cómputo puro, sin red.
 */
public final class Referencia {

    private static final int LADO = 320;
    private static final int TOLERANCIA = Fondo.TOLERANCIA;
    /** Bajo esto, el borde no encontró sujeto y no opino de la imagen. */
    private static final double MINIMO_FRENTE = 0.005;
    /** Tope de colores de muestra que se le pasan al cuantizador. */
    private static final int MUESTRA = 4000;
    private static final int TECHO_MATERIALES = 64;

    private final int luzP2, luzP25, luzP50, luzP98;
    private final double satP50, satP95;
    private final int pixeles, materiales;

    private Referencia(int luzP2, int luzP25, int luzP50, int luzP98,
                       double satP50, double satP95, int pixeles, int materiales) {
        this.luzP2 = luzP2; this.luzP25 = luzP25;
        this.luzP50 = luzP50; this.luzP98 = luzP98;
        this.satP50 = satP50; this.satP95 = satP95;
        this.pixeles = pixeles; this.materiales = materiales;
    }

    public int luzP2() { return luzP2; }

    public int luzP25() { return luzP25; }

    public int luzP50() { return luzP50; }

    public int luzP98() { return luzP98; }

    public double satP95() { return satP95; }

    public int materiales() { return materiales; }

    @Override public String toString() {
        return String.format("luz %d..%d medio %d   sat %.2f (p95 %.2f)   %d materiales   %d pixeles",
                luzP2, luzP98, luzP50, satP50, satP95, materiales, pixeles);
    }

    /**
     * Lo que la imagen esta diciendo de la gama. Null si esta vacia, si no
     * se puede leer, si lo que queda sin fondo es casi nada o si algo falla.
     */
    public static Referencia desde(byte[] imagen) {
        if (imagen == null || imagen.length == 0) return null;
        try {
            java.awt.image.BufferedImage src = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(imagen));
            // ImageIO returns null when no reader knows the format.
            if (src == null) return null;

            // Reduce a LADO como mucho, por vecino más cercano.
            int w = src.getWidth(), h = src.getHeight();
            // Capped at 1.0 so it only shrinks: 640x480 gives 0.5 and 320x240.
            double escala = java.lang.Math.min(1.0, (double) LADO / Math.max(w, h));
            int aw = Math.max(1, (int) (w * escala));
            int ah = Math.max(1, (int) (h * escala));
            int[] px = new int[aw * ah];
            for (int y = 0; y < ah; y++) {
                for (int x = 0; x < aw; x++) {
                    // Maps back to the source pixel. min keeps rounding inside the image, and the
                    // mask drops alpha.
                    px[y * aw + x] = src.getRGB(
                            java.lang.Math.min(w - 1, (int) (x / escala)),
                            java.lang.Math.min(h - 1, (int) (y / escala))) & 0xffffff;
                }
            }

            boolean[] fondo = fondoDesdeElBorde(px, aw, ah);

            int[] histoLuz = new int[256];
            int[] histoSat = new int[101];
            int n = 0;
            int[] muestra = new int[px.length];
            for (int i = 0; i < px.length; i++) {
                if (fondo[i]) continue;
                int rgb = px[i];
                histoLuz[brillo(rgb)]++;
                // Saturation is 0..1, so rounding times 100 fits the 101 bins.
                histoSat[(int) java.lang.Math.round(saturacion(rgb) * 100)]++;
                muestra[n++] = rgb;
            }
            // Requires at least 0.5% of the pixels outside the background, e.g. 512 of 320x320.
            // Since the image has at least one pixel, this also rejects n = 0, so the percentiles
            // below never see an empty histogram.
            if (n < px.length * MINIMO_FRENTE) return null;

            // Takes every paso-th foreground colour. With n = 10000, paso is 2 and 5000 colours
            // are passed.
            int paso = Math.max(1, n / MUESTRA);
            // Rounds n / paso up so every stepped index fits.
            int[] colores = new int[(n + paso - 1) / paso];
            int k = 0;
            for (int i = 0; i < n && k < colores.length; i += paso) colores[k++] = muestra[i];
            int mats = Cuantizador.gruposNecesarios(colores, TECHO_MATERIALES);

            return new Referencia(
                    percentil(histoLuz, n, 0.02), percentil(histoLuz, n, 0.25),
                    percentil(histoLuz, n, 0.50), percentil(histoLuz, n, 0.98),
                    percentil(histoSat, n, 0.50) / 100.0,
                    percentil(histoSat, n, 0.95) / 100.0,
                    n, mats);
        } catch (Exception e) {
            return null;
        }
    }

    // --- fondo desde el borde ----------------------------------------------
    private static boolean[] fondoDesdeElBorde(int[] px, int w, int h) {
        return Fondo.desdeElBorde(px, w, h, TOLERANCIA);
    }

    private static void marcar(boolean[] fondo, java.util.ArrayDeque<Integer> cola, int i) {
        if (fondo[i]) return;
        fondo[i] = true;
        cola.add(i);
    }

    private static int distancia(int a, int b) {
        return java.lang.Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff))
                + java.lang.Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff))
                + java.lang.Math.abs((a & 0xff) - (b & 0xff));
    }

    private static int brillo(int rgb) {
        // The weights add up to 1000, so the result stays within 0..255.
        return (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
    }

    private static double saturacion(int rgb) {
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        int max = java.lang.Math.max(r, java.lang.Math.max(g, b));
        int min = java.lang.Math.min(r, java.lang.Math.min(g, b));
        // Black has max 0 and counts as unsaturated, which avoids dividing by zero.
        return max == 0 ? 0 : (double) (max - min) / max;
    }

    /** Valor en el percentil pedido: la primera escala donde se cubre la parte. */
    private static int percentil(int[] histo, int total, double fraccion) {
        // Target is at least 1 so a low percentile skips the leading empty bins. With n = 1000, p2
        // is the value of the 20th pixel.
        int objetivo = java.lang.Math.max(1, (int) java.lang.Math.round(total * fraccion));
        int acumulado = 0;
        for (int v = 0; v < histo.length; v++) {
            acumulado += histo[v];
            if (acumulado >= objetivo) return v;
        }
        // Only reached if total exceeds the histogram's sum.
        return histo.length - 1;
    }
}
