package ar.pelbefen.kerocraft.engine.color;

/**
 * Separa el fondo del motivo: todo lo que toca el borde de la imagen y
 * sigue con colores parecidos es fondo.
 *
 * La usa tambien la referencia de color, para medir solo el motivo.
 */
public final class Fondo {

    /** Suma maxima de diferencias por canal entre vecinos del mismo fondo. */
    public static final int TOLERANCIA = 26;

    private Fondo() {}

    public static boolean[] desdeElBorde(int[] px, int w, int h) {
        return desdeElBorde(px, w, h, TOLERANCIA);
    }

    /**
     * Marca como fondo todo lo conectado al borde por vecinos (4 direcciones)
     * cuyo color difiere a lo sumo en la tolerancia.
     */
    public static boolean[] desdeElBorde(int[] px, int w, int h, int tolerancia) {
        boolean[] fondo = new boolean[px.length];
        java.util.ArrayDeque<Integer> cola = new java.util.ArrayDeque<>();
        for (int x = 0; x < w; x++) { marcar(fondo, cola, x); marcar(fondo, cola, (h - 1) * w + x); }
        for (int y = 0; y < h; y++) { marcar(fondo, cola, y * w); marcar(fondo, cola, y * w + w - 1); }

        while (!cola.isEmpty()) {
            int i = cola.poll();
            int x = i % w, y = i / w;
            int c = px[i];
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int a = x + d[0], b = y + d[1];
                if (a < 0 || b < 0 || a >= w || b >= h) continue;
                int j = b * w + a;
                if (fondo[j]) continue;
                if (distancia(c, px[j]) <= tolerancia) {
                    fondo[j] = true;
                    cola.add(j);
                }
            }
        }
        return fondo;
    }

    /** Píxeles que no son fondo. */
    public static int cuantosQuedan(boolean[] fondo) {
        int n = 0;
        for (boolean f : fondo) if (!f) n++;
        return n;
    }

    private static void marcar(boolean[] fondo, java.util.ArrayDeque<Integer> cola, int i) {
        if (i < 0 || i >= fondo.length || fondo[i]) return;
        fondo[i] = true;
        cola.add(i);
    }

    private static int distancia(int a, int b) {
        return java.lang.Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff))
                + java.lang.Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff))
                + java.lang.Math.abs((a & 0xff) - (b & 0xff));
    }
}
