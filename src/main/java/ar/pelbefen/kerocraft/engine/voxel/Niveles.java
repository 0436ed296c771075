package ar.pelbefen.kerocraft.engine.voxel;

import ar.pelbefen.kerocraft.engine.color.Referencia;
import ar.pelbefen.kerocraft.engine.palette.Palette;

/**
 * Ajusta el rango de luminosidad de los colores de la grilla.
 *
 * Sin referencia estira el histograma propio (recortando las colas) y aplica
 * una gamma que acerca el brillo medio a {@link #OBJETIVO}. Con referencia
 * aplica ganancia, velo y gamma para acercar la distribución de luz a la de la
 * referencia, y después sube la saturación hacia su percentil 95.
 */
public final class Niveles {

    /** Recorte de cada cola del histograma. */
    private static final double COLA = 0.02;
    /** Brillo medio al que apunta la gamma del estiramiento propio. */
    private static final double OBJETIVO = 128.0;
    /** Ancho de rango a partir del cual no se estira si el brillo medio alcanza. */
    private static final int RANGO_SANO = 150;
    /** Tope del factor de estiramiento. */
    private static final double TOPE_ESTIRAMIENTO = 2.5;
    /** Tope del factor de saturación. */
    private static final double TOPE_SATURACION = 2.0;
    /** Tope de la ganancia de contra-referencia. */
    private static final double TOPE_GANANCIA = 1.5;

    /**
     * @param antes         brillo medio (0-255) antes del ajuste
     * @param despues       brillo medio (0-255) después del ajuste
     * @param pisoOriginal  percentil bajo del brillo original
     * @param techoOriginal percentil alto del brillo original
     */
    public record Report(int antes, int despues, int pisoOriginal, int techoOriginal) {
        /**
         * Only a rise counts; an unchanged or lower mean gives false.
         */
        public boolean cambio() { return despues > antes; }

        @Override
        public String toString() {
            return "brillo medio " + antes + " -> " + despues
                    + "   (rango original " + pisoOriginal + ".." + techoOriginal + ")";
        }
    }

    private Niveles() {}

    public static Report estirar(VoxelGrid g) {
        return estirar(g, null);
    }

    /** Como {@link #estirar(VoxelGrid, Referencia, boolean)} con {@code escultura} en {@code false}. */
    public static Report estirar(VoxelGrid g, Referencia ref) {
        return estirar(g, ref, false);
    }

    /**
     * Devuelve el reporte del ajuste. Sin referencia estira el rango propio;
     * con referencia desplaza la distribución de luz y la saturación hacia las
     * de la referencia.
     *
     * @param escultura habilita el velo (resta de piso) en el ajuste contra
     *                  referencia, salvo que {@code KERO_VELO} sea {@code no}.
     */
    public static Report estirar(VoxelGrid g, Referencia ref, boolean escultura) {
        return estirar(g, ref, escultura, null);
    }

    /**
     * Como {@link #estirar(VoxelGrid, Referencia, boolean)}; si hay
     * {@link Palette}, en el ajuste contra referencia la luz de cada celda se
     * limita a su {@code techoLuz}.
     */
    public static Report estirar(VoxelGrid g, Referencia ref, boolean escultura,
                                 Palette pal) {
        // With a reference the self stretch below never runs.
        if (ref != null) return contraReferencia(g, ref, escultura, pal);
        int[] h = new int[256];
        int n = 0;
        long suma = 0;
        for (int i = 0; i < g.volume(); i++) {
            if (g.kind(i) == VoxelGrid.EMPTY) continue;
            int l = brillo(g.color(i));
            h[l]++;
            suma += l;
            n++;
        }
        // With no occupied cells there is nothing to measure, and the grid is left untouched.
        if (n == 0) return new Report(0, 0, 0, 0);
        int antes = (int) (suma / n);
        int bajo = percentil(h, n, COLA);
        int alto = percentil(h, n, 1 - COLA);
        // After the tails are trimmed all brightness sits in one bucket, so there is no range to
        // stretch and colours stay as they are.
        if (alto <= bajo) return new Report(antes, antes, bajo, alto);

        // Un rango ya amplio con brillo medio suficiente se deja como está.
        if (alto - bajo >= RANGO_SANO && antes >= 103.0) {
            return new Report(antes, antes, bajo, alto);
        }

        // Tails at 40 and 200 give 255/160 ≈ 1.59. A range of only 80 would give 3.19, which is
        // capped to 2.5.
        double estiramiento = Math.min(TOPE_ESTIRAMIENTO, 255.0 / (alto - bajo));

        // Gamma que lleva el brillo medio ya estirado hacia OBJETIVO; solo aclara.
        double medioEstirado = clamp01((antes - bajo) * estiramiento / 255.0);
        double gamma = 1.0;
        // Near 0 or 1 the logarithm gives extreme gammas, so gamma stays 1 outside this band.
        // Above about 0.5 the ratio exceeds 1 and is clamped to 1. A stretched mean of 0.25 gives
        // ln(0.502)/ln(0.25) ≈ 0.50.
        if (medioEstirado > 0.02 && medioEstirado < 0.98) {
            gamma = Math.log(OBJETIVO / 255.0) / Math.log(medioEstirado);
            gamma = Math.max(0.45, Math.min(1.0, gamma));
        }
        long despues = 0;
        for (int i = 0; i < g.volume(); i++) {
            if (g.kind(i) == VoxelGrid.EMPTY) continue;
            int rgb = g.color(i);
            // Every channel drops by the same floor before scaling, so values below bajo clip to
            // 0.
            int r = clamp((int) Math.round(((rgb >> 16 & 0xFF) - bajo) * estiramiento));
            int gv = clamp((int) Math.round(((rgb >> 8 & 0xFF) - bajo) * estiramiento));
            int b = clamp((int) Math.round(((rgb & 0xFF) - bajo) * estiramiento));
            int l = brillo(r << 16 | gv << 8 | b);
            // l > 0 guards the division below, so black cells stay black.
            if (l > 0 && gamma < 1.0) {
                // Se escala el color entero para que su brillo siga la curva gamma.
                int nuevo = clamp((int) Math.round(Math.pow(l / 255.0, gamma) * 255.0));
                // f applies to all channels and each is clamped, so a channel that hits 255 shifts
                // the hue slightly.
                double f = (double) nuevo / l;
                r = clamp((int) Math.round(r * f));
                gv = clamp((int) Math.round(gv * f));
                b = clamp((int) Math.round(b * f));
            }
            g.setColor(i, r << 16 | gv << 8 | b);
            despues += brillo(r << 16 | gv << 8 | b);
        }
        return new Report(antes, (int) (despues / n), bajo, alto);
    }

    private static Report contraReferencia(VoxelGrid g, Referencia ref, boolean esculturaCruda,
                                           Palette pal) {
        int[] h = new int[256];
        int n = 0;
        long suma = 0;
        for (int i = 0; i < g.volume(); i++) {
            if (g.kind(i) == VoxelGrid.EMPTY) continue;
            int l = brillo(g.color(i));
            h[l]++;
            suma += l;
            n++;
        }
        if (n == 0) return new Report(0, 0, 0, 0);
        int antes = (int) (suma / n);
        int bajo = percentil(h, n, COLA);
        int medio = percentil(h, n, 0.5);
        int alto = percentil(h, n, 1 - COLA);
        if (alto <= bajo) return new Report(antes, antes, bajo, alto);

        // ---- LUMINOSIDAD: ganancia + velo + gamma. ----
        // Ganancia: lleva la mediana hacia la de la referencia, sin bajarla nunca.
        // Velo (solo esculturas): resta a cada canal el piso de la referencia
        // cuando el piso propio es más alto.
        double ganancia = Math.max(1.0, Math.min(TOPE_GANANCIA,
                medio > 0 ? (double) ref.luzP50() / medio : 1.0));
        // Velo only applies when the own floor is above the reference floor, so it always equals
        // ref.luzP2(). The environment is read on every call.
        int velo = esculturaCruda && !"no".equals(System.getenv("KERO_VELO"))
                && bajo > ref.luzP2() ? Math.min(bajo, ref.luzP2()) : 0;
        // Gamma: acerca el percentil 25 (ya con ganancia) al de la referencia; solo aclara.
        double gamma = 1.0;
        double d25 = clamp01(Math.min(255, percentil(h, n, 0.25) * ganancia) / 255.0);
        double d25ObjetivoPlano = clamp01(ref.luzP25() / 255.0);
        // Gamma only moves when the reference quarter is brighter, so this step never darkens.
        if (d25 > 0.02 && d25 < 0.98 && d25ObjetivoPlano > d25) {
            gamma = Math.max(0.5, Math.min(1.0, Math.log(d25ObjetivoPlano) / Math.log(d25)));
        }

        // Primera pasada: luz por celda; de paso se arma el histograma de saturación.
        int[] nuevos = new int[g.volume()];
        int[] histoSat = new int[101]; // saturación 0-100
        int nSat = 0;
        for (int i = 0; i < g.volume(); i++) {
            if (g.kind(i) == VoxelGrid.EMPTY) continue;
            int rgb = g.color(i);
            int r = Math.max(0, (rgb >> 16 & 0xFF) - velo);
            int gv = Math.max(0, (rgb >> 8 & 0xFF) - velo);
            int b = Math.max(0, (rgb & 0xFF) - velo);
            int entrada = brillo(r << 16 | gv << 8 | b);
            double destino = entrada * ganancia;
            if (gamma < 1.0 && destino > 0) destino = Math.pow(clamp01(destino / 255.0), gamma) * 255.0;
            // The cap can push destino below entrada, but the scale below has a floor of 1, so the
            // cap never darkens a cell.
            if (pal != null) destino = Math.min(destino, pal.techoLuz(r << 16 | gv << 8 | b));
            int maxCanal = Math.max(r, Math.max(gv, b));
            // Black input gives no ratio to take, so the gain stands in.
            double s = entrada > 0 ? Math.max(1.0, destino / entrada) : ganancia;
            // Ningún canal pasa de 255: se conserva el matiz en vez de recortar.
            if (maxCanal > 0) s = Math.min(s, 255.0 / maxCanal);
            r = clamp((int) Math.round(r * s));
            gv = clamp((int) Math.round(gv * s));
            b = clamp((int) Math.round(b * s));
            nuevos[i] = r << 16 | gv << 8 | b;
            // Saturation runs from 0 to 1, so rounding it ×100 lands in one of the 101 bins.
            histoSat[(int) Math.round(saturacion(nuevos[i]) * 100)]++;
            nSat++;
        }
        // Segunda pasada: sube la saturación para acercar su percentil 95 al de la referencia.
        double satAhora = percentil(histoSat, nSat, 0.95) / 100.0;
        double factorSat = 1.0;
        // Nearly grey results would make the ratio explode, so below 0.02 saturation is left
        // alone.
        if (satAhora > 0.02) {
            factorSat = Math.max(1.0, Math.min(TOPE_SATURACION, ref.satP95() / satAhora));
        }
        if (System.getenv("KERO_DEBUG") != null) {
            System.out.printf("  niveles     velo %d  ganancia %.2f  gamma %.2f  saturacion %.2f -> %.2f (x%.2f)%n",
                    velo, ganancia, gamma, satAhora, ref.satP95(), factorSat);
        }
        long despues = 0;
        for (int i = 0; i < g.volume(); i++) {
            if (g.kind(i) == VoxelGrid.EMPTY) continue;
            int c = factorSat > 1.0 ? saturar(nuevos[i], factorSat) : nuevos[i];
            g.setColor(i, c);
            despues += brillo(c);
        }
        return new Report(antes, (int) (despues / n), bajo, alto);
    }

    /** Proyección lineal por celda: Luma + (canal − Luma)·f. */
    private static int saturar(int rgb, double f) {
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        int luma = (r * 299 + g * 587 + b * 114) / 1000;
        // (200,100,100) has luma 129; with f 1.5 it becomes (236,86,86).
        return clamp((int) Math.round(luma + (r - luma) * f)) << 16
                | clamp((int) Math.round(luma + (g - luma) * f)) << 8
                | clamp((int) Math.round(luma + (b - luma) * f));
    }

    /** Saturación HSV 0-1 de un RGB empaquetado: (max-min)/max. */
    private static double saturacion(int rgb) {
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        return max == 0 ? 0 : (double) (max - min) / max;
    }

    /**
     * El primer valor del histograma en el que el acumulado alcanza la fracción
     * {@code p} de {@code n}; 255 si no se alcanza.
     */
    private static int percentil(int[] h, int n, double p) {
        // When n*p rounds to 0 the result is bucket 0. For p ≤ 1 the target never exceeds n, so it
        // is reached by the last filled bucket, which keeps the 101-bin saturation histogram in
        // range.
        int objetivo = (int) Math.round(n * p);
        int acum = 0;
        for (int lum = 0; lum < 256; lum++) {
            acum += h[lum];
            if (acum >= objetivo) return lum;
        }
        return 255;
    }

    /** Luminosidad ITU BT.601 entera (0-255). */
    private static int brillo(int rgb) {
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        // The weights sum to 1000, so the result stays within 0-255; white gives 255.
        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : Math.min(c, 255);
    }

    private static double clamp01(double v) {
        return v < 0 ? 0 : Math.min(v, 1);
    }
}
