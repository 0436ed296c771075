package ar.pelbefen.kerocraft.engine.mundo;

import java.util.SplittableRandom;

/**
 * Ruido de gradiente 2-D con semilla: determinista e inmutable tras construirse,
 * así que se puede muestrear desde varios hilos. La entrada va en "rasgos": la octava 0
 * trae más o menos un relieve por unidad.
 */
final class Ruido {

    // Ocho gradientes: ejes y diagonales.
    private static final double[] GX = {1, -1, 1, -1, 1, -1, 0, 0};
    private static final double[] GZ = {1, 1, -1, -1, 0, 0, 1, -1};

    private final int[] perm = new int[512];

    Ruido(long semilla) {
        int[] p = new int[256];
        for (int i = 0; i < 256; i++) p[i] = i;
        SplittableRandom r = new SplittableRandom(semilla);
        for (int i = 255; i > 0; i--) {
            int j = r.nextInt(i + 1);
            int t = p[i]; p[i] = p[j]; p[j] = t;
        }
        for (int i = 0; i < 512; i++) perm[i] = p[i & 255];
    }

    /** Suma de octavas (lagunaridad 2, persistencia 0,5), con signo y en torno a [-1, 1]. */
    double fbm(double x, double z, int octavas) {
        double suma = 0, amp = 1, total = 0, f = 1;
        for (int o = 0; o < octavas; o++) {
            suma += amp * ruido(x * f + o * 17.3, z * f - o * 29.1);
            total += amp;
            amp *= 0.5;
            f *= 2;
        }
        return suma / total;
    }

    /** Crestas: 1 - |ruido| al cuadrado por octava, en torno a [0, 1]; 1 sobre la cresta. */
    double crestas(double x, double z, int octavas) {
        double suma = 0, amp = 1, total = 0, f = 1;
        for (int o = 0; o < octavas; o++) {
            double c = 1 - Math.abs(ruido(x * f + o * 17.3, z * f - o * 29.1));
            suma += amp * c * c;
            total += amp;
            amp *= 0.5;
            f *= 2;
        }
        return suma / total;
    }

    /** Ruido de Perlin mejorado en 2-D, aproximadamente en [-1, 1]. */
    private double ruido(double x, double z) {
        double fx = Math.floor(x), fz = Math.floor(z);
        int xi = (int) fx & 255, zi = (int) fz & 255;
        double dx = x - fx, dz = z - fz;
        double u = suave(dx), v = suave(dz);
        int aa = perm[perm[xi] + zi], ab = perm[perm[xi] + zi + 1];
        int ba = perm[perm[xi + 1] + zi], bb = perm[perm[xi + 1] + zi + 1];
        double n0 = mezcla(grad(aa, dx, dz), grad(ba, dx - 1, dz), u);
        double n1 = mezcla(grad(ab, dx, dz - 1), grad(bb, dx - 1, dz - 1), u);
        return mezcla(n0, n1, v);
    }

    private static double grad(int h, double x, double z) {
        return GX[h & 7] * x + GZ[h & 7] * z;
    }

    private static double suave(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double mezcla(double a, double b, double t) {
        return a + t * (b - a);
    }
}
