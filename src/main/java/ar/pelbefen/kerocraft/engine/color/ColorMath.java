/*
 * Converts packed sRGB colors to CIELAB and measures how far apart two colors look with CIEDE2000.
 * packRgb clamps three channel values into one int, rgbToLab unpacks it, linearizes each channel,
 * maps it to XYZ and then to L, a, b relative to the D65 white, and ciede2000 compares two such
 * triples. Every method works only on its arguments and constants, with no shared fields.
 */
package ar.pelbefen.kerocraft.engine.color;

/**
 * Cuentas de color: sRGB empaquetado (0xRRGGBB) a CIELAB (D65) y la distancia CIEDE2000.
 * Sin estado: se puede llamar desde varios hilos.
 */
public final class ColorMath {

    // Blanco de referencia D65.
    private static final double XN = 0.95047, YN = 1.0, ZN = 1.08883;

    private ColorMath() {
    }

    /** Empaqueta a 0xRRGGBB, recortando cada canal a 0..255 (los tramados se pasan de rango). */
    public static int packRgb(int r, int g, int b) {
        // Each channel is clamped before shifting so an out-of-range value cannot spill into a
        // neighbouring byte; packRgb(300, -5, 128) gives 0xFF0080.
        return (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    public static double[] rgbToLab(int rgb) {
        // Only the low 24 bits are read, so an alpha byte in 0xAARRGGBB is ignored.
        return rgbToLab((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
    }

    /** sRGB (0..255 por canal) a {L, a, b}, con L en 0..100. */
    public static double[] rgbToLab(int r, int g, int b) {
        double rl = lineal(r), gl = lineal(g), bl = lineal(b);
        double x = 0.4124564 * rl + 0.3575761 * gl + 0.1804375 * bl;
        double y = 0.2126729 * rl + 0.7151522 * gl + 0.0721750 * bl;
        double z = 0.0193339 * rl + 0.1191920 * gl + 0.9503041 * bl;
        // Dividing by the white point makes white (255, 255, 255) come out near L = 100 with a and
        // b near 0.
        double fx = f(x / XN), fy = f(y / YN), fz = f(z / ZN);
        return new double[] {116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz)};
    }

    /** Diferencia de color ΔE00 (Sharma, Wu y Dalal 2005), con kL = kC = kH = 1. */
    public static double ciede2000(double[] lab1, double[] lab2) {
        double l1 = lab1[0], a1 = lab1[1], b1 = lab1[2];
        double l2 = lab2[0], a2 = lab2[1], b2 = lab2[2];
        double c1 = Math.hypot(a1, b1), c2 = Math.hypot(a2, b2);
        double cm = (c1 + c2) / 2;
        double cm7 = Math.pow(cm, 7);
        // g stretches the a axis for low-chroma pairs; for two grays cm is 0 and g is 0.5, and g
        // falls toward 0 as the mean chroma grows.
        double g = 0.5 * (1 - Math.sqrt(cm7 / (cm7 + Math.pow(25, 7))));
        double ap1 = (1 + g) * a1, ap2 = (1 + g) * a2;
        double cp1 = Math.hypot(ap1, b1), cp2 = Math.hypot(ap2, b2);
        double hp1 = matiz(ap1, b1), hp2 = matiz(ap2, b2);

        double dL = l2 - l1;
        double dC = cp2 - cp1;
        double dh;
        // When either color has zero chroma its hue is undefined, so the hue difference is taken
        // as zero.
        if (cp1 * cp2 == 0) dh = 0;
        else {
            dh = hp2 - hp1;
            // Wraps to the shorter arc: hues 350 and 10 give 10 - 350 = -340, which becomes +20.
            if (dh > 180) dh -= 360;
            else if (dh < -180) dh += 360;
        }
        double dH = 2 * Math.sqrt(cp1 * cp2) * Math.sin(Math.toRadians(dh / 2));

        double lm = (l1 + l2) / 2;
        double cpm = (cp1 + cp2) / 2;
        double hm;
        // Mean hue across the 0/360 seam: for 350 and 10 the gap is 340, the sum is 360 (not below
        // 360), so hm = 0.
        if (cp1 * cp2 == 0) hm = hp1 + hp2;
        else if (Math.abs(hp1 - hp2) <= 180) hm = (hp1 + hp2) / 2;
        else if (hp1 + hp2 < 360) hm = (hp1 + hp2 + 360) / 2;
        else hm = (hp1 + hp2 - 360) / 2;

        double t = 1 - 0.17 * Math.cos(Math.toRadians(hm - 30)) + 0.24 * Math.cos(Math.toRadians(2 * hm))
                + 0.32 * Math.cos(Math.toRadians(3 * hm + 6)) - 0.20 * Math.cos(Math.toRadians(4 * hm - 63));
        // The rotation term peaks at a mean hue of 275 and fades within a few tens of degrees
        // either side.
        double dTheta = 30 * Math.exp(-Math.pow((hm - 275) / 25, 2));
        double cpm7 = Math.pow(cpm, 7);
        double rc = 2 * Math.sqrt(cpm7 / (cpm7 + Math.pow(25, 7)));
        double lm50 = (lm - 50) * (lm - 50);
        double sl = 1 + 0.015 * lm50 / Math.sqrt(20 + lm50);
        double sc = 1 + 0.045 * cpm;
        double sh = 1 + 0.015 * cpm * t;
        double rt = -Math.sin(Math.toRadians(2 * dTheta)) * rc;

        double tl = dL / sl, tc = dC / sc, th = dH / sh;
        // The rt term couples chroma and hue differences, so the result is not a plain Euclidean
        // distance.
        return Math.sqrt(tl * tl + tc * tc + th * th + rt * tc * th);
    }

    private static double matiz(double a, double b) {
        if (a == 0 && b == 0) return 0;
        // atan2 returns -180..180 degrees; negatives are shifted into 0..360.
        double h = Math.toDegrees(Math.atan2(b, a));
        return h < 0 ? h + 360 : h;
    }

    private static double lineal(int c) {
        double v = c / 255.0;
        // Undoes the sRGB gamma: a linear segment for dark values, a 2.4 power above.
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private static double f(double t) {
        // Below the threshold a linear segment replaces the cube root, avoiding its infinite slope
        // at 0.
        return t > 216.0 / 24389 ? Math.cbrt(t) : (24389.0 / 27 * t + 16) / 116;
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : Math.min(c, 255);
    }
}
