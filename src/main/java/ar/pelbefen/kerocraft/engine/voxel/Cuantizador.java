package ar.pelbefen.kerocraft.engine.voxel;

import ar.pelbefen.kerocraft.engine.color.ColorMath;
import ar.pelbefen.kerocraft.engine.palette.BlockEntry;
import ar.pelbefen.kerocraft.engine.palette.Palette;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Cuantización de color por grupos (cortes de cajas sobre luma + croma).
 *
 * <p>Los colores de los voxels se parten en cajas mientras su dispersión supere
 * un umbral, los centros se refinan con unas vueltas de k-medias, y cada grupo
 * toma el bloque de paleta más votado entre sus voxels. Grupos cuyos bloques
 * quedan demasiado parecidos se funden.</p>
 */
public final class Cuantizador {

    /** Techo de grupos por defecto. */
    private static final int TECHO = 96;

    /** Pesos del espacio de fusión: luz y croma. */
    private static final long W_LUZ = 1;
    /**
     * Squared chroma differences weigh 16 times as much as luma ones, so one chroma step counts
     * like four luma steps.
     */
    private static final long W_CROMA = 16;

    /** Dispersión mínima para partir una caja. Override: {@code KERO_CODO}. */
    private static final double DISPERSION = 22.0;

    /** Distancia ΔE2000 por debajo de la cual dos grupos funden. Override: {@code KERO_FUSION}. */
    private static final double MISMO_MATERIAL = 9.0;

    /** Techo de grupos; hoy fijo, sin importar la cantidad de bloques. */
    public static int gruposPara(int bloques) {
        return TECHO;
    }

    public record Report(int grupos, int coloresAntes) {

        @Override
        public String toString() {
            return coloresAntes + " tonos -> " + grupos + " materiales";
        }
    }

    private Cuantizador() {
    }

    /** Hasta {@code grupos} colores. Reescribe las celdas in place. */
    public static Report agrupar(VoxelGrid g, int grupos, Palette palette) {
        return agrupar(g, grupos, palette, false);
    }

    /** {@code exacto}: {@code grupos} es el piso de cortes y el techo queda en {@link #TECHO}. */
    public static Report agrupar(VoxelGrid g, int grupos, Palette palette, boolean exacto) {

        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < g.volume(); i++) {
            if (g.kind(i) != VoxelGrid.EMPTY) indices.add(i);
        }
        if (indices.isEmpty()) return new Report(0, 0);

        int n = indices.size();
        int[] orig = new int[n];
        int[] clave = new int[n];
        HashSet<Integer> distintos = new HashSet<>();
        for (int k = 0; k < n; k++) {
            int rgb = g.color(indices.get(k));
            orig[k] = rgb;
            clave[k] = aLuzCroma(rgb);   // luz y croma de 8 bits cada uno, 0xLLXXYY
            distintos.add(rgb);
        }

        int antes = distintos.size();
        // If there are no more distinct colours than grupos, the grid is left untouched and both
        // counts are the distinct count. With exacto this compares against the floor.
        if (antes <= grupos) return new Report(antes, antes);

        int[] centros = cortar(clave, grupos, exacto);
        centros = refinar(clave, centros);

        int[] grupo = new int[n];
        // Voxels are assigned against the final centres, since refinar moves them after its last
        // assignment. Some centres may end up with no voxels.
        for (int k = 0; k < n; k++) grupo[k] = masCercano(centros, clave[k]);

        // Se vota sobre el color original de cada voxel.
        int[] elegido = votar(orig, grupo, centros.length, palette);

        // Any value of KERO_DEBUG enables the printout, and only populated groups are listed.
        if (System.getenv("KERO_DEBUG") != null) {
            int[] pobl = new int[centros.length];
            for (int k = 0; k < n; k++) pobl[grupo[k]]++;
            for (int c = 0; c < centros.length; c++) {
                if (pobl[c] == 0) continue;
                System.out.printf("    grupo %2d  #%06X  %d voxels%n", c, elegido[c], pobl[c]);
            }
        }

        for (int k = 0; k < n; k++) {
            g.setColor(indices.get(k), elegido[grupo[k]]);
        }
        // Counts groups with at least one voxel. Groups merged onto the same block still count
        // separately.
        return new Report(contarUsados(grupo, centros.length), antes);
    }

    private static int contarUsados(int[] grupo, int total) {
        boolean[] visto = new boolean[total];
        for (int c : grupo) visto[c] = true;
        int usados = 0;
        for (boolean v : visto) if (v) usados++;
        return usados;
    }

    /** Luma (Rec. 601) + croma como proporciones de rojo y verde sobre la suma. */
    private static int aLuzCroma(int rgb) {
        // Red 0xFF0000 gives y = 76, cx = 255, cy = 0, which is key 0x4CFF00. Gray 0x808080 gives
        // 128, 85, 85.
        int r = (rgb >> 16) & 0xFF, v = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int y = (299 * r + 587 * v + 114 * b) / 1000;
        // The floor of 1 keeps black from dividing by zero. Black maps to chroma 0, 0.
        int suma = Math.max(1, r + v + b);
        int cx = clamp(255 * r / suma), cy = clamp(255 * v / suma);
        return (y << 16) | (cx << 8) | cy;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    /** Peso por eje: el eje 0 es luz, los otros croma. */
    private static long peso(int eje) {
        return eje == 0 ? W_LUZ : W_CROMA;
    }

    /**
     * Cada grupo toma el bloque de paleta más votado entre sus voxels; después,
     * de mayor a menor cantidad de votos, un grupo adopta el bloque de otro ya
     * elegido si están más cerca que el umbral de fusión.
     */
    private static int[] votar(int[] orig, int[] grupo, int grupos, Palette palette) {

        List<Map<Integer, Integer>> urnas = new ArrayList<>();
        for (int c = 0; c < grupos; c++) urnas.add(new HashMap<>());

        Map<Integer, Integer> yaMatcheado = new HashMap<>();
        for (int k = 0; k < orig.length; k++) {
            // el match se cachea por color
            int bloque = yaMatcheado.computeIfAbsent(orig[k], palette::match);
            urnas.get(grupo[k]).merge(bloque, 1, Integer::sum);
        }

        int[] elegidos = new int[grupos];
        int[] votos = new int[grupos];
        for (int c = 0; c < grupos; c++) {
            int mejor = -1, mejorVotos = -1;
            for (Map.Entry<Integer, Integer> e : urnas.get(c).entrySet()) {
                // Empate: gana el bloque de menor id, para no depender del orden del Map.
                if (e.getValue() > mejorVotos
                        || (e.getValue() == mejorVotos && e.getKey() < mejor)) {
                    mejorVotos = e.getValue();
                    mejor = e.getKey();
                }
            }
            // Grupo sin votos: bloque 0.
            elegidos[c] = Math.max(0, mejor);
            votos[c] = Math.max(0, mejorVotos);
        }

        // De mayor a menor: el grupo con más votos conserva su bloque.
        Integer[] porVotos = new Integer[grupos];
        for (int c = 0; c < grupos; c++) porVotos[c] = c;
        // Arrays.sort on objects is stable, so groups with equal votes keep their index order.
        Arrays.sort(porVotos, (a, b) -> Integer.compare(votos[b], votos[a]));

        List<Integer> fusionados = new ArrayList<>();   // bloques ya puestos
        for (int c : porVotos) {
            BlockEntry este = palette.get(elegidos[c]);
            int igual = -1;
            // Each group is compared only against blocks kept so far, and it takes the first one
            // under the threshold, not the nearest. With a threshold of zero or less nothing
            // merges.
            for (int bloque : fusionados) {
                BlockEntry otro = palette.get(bloque);
                if (ColorMath.ciede2000(este.lab(), otro.lab()) < umbralFusion()) {
                    igual = bloque;
                    break;
                }
            }
            if (igual < 0) fusionados.add(elegidos[c]);
            else elegidos[c] = igual;
        }

        int[] rgb = new int[grupos];
        for (int c = 0; c < grupos; c++) {
            rgb[c] = palette.get(elegidos[c]).rgb();
        }
        return rgb;
    }

    private static double umbralFusion() {
        String s = System.getenv("KERO_FUSION");
        if (s == null) return MISMO_MATERIAL;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return MISMO_MATERIAL;
        }
    }

    /**
     * Cuántos grupos salen de cortar los colores dados hasta {@code techo}, con
     * los mismos cortes que usa {@link #agrupar}.
     */
    public static int gruposNecesarios(int[] coloresRgb, int techo) {
        // Fewer than two colours, including none, report one group. Colours are not deduplicated
        // before cutting.
        if (coloresRgb.length < 2) return 1;
        int n = coloresRgb.length;
        int[] claves = new int[n];
        for (int i = 0; i < n; i++) claves[i] = aLuzCroma(coloresRgb[i]);
        // Called with exacto false, so only the dispersion threshold and techo stop the splitting.
        return cortar(claves, techo, false).length;
    }

    /**
     * Parte cajas mientras haya alguna con dispersión sobre el umbral y no se
     * llegue al techo. Con {@code exacto}, {@code grupos} pasa a ser el piso
     * (se parte con umbral bajo hasta alcanzarlo) y el techo es {@link #TECHO}.
     * Devuelve el promedio de cada caja.
     */
    private static int[] cortar(int[] claves, int grupos, boolean exacto) {
        // With exacto, boxes are split while their dispersion exceeds 2.0 until there are grupos
        // of them. After that the normal threshold applies, up to TECHO.
        int piso = exacto ? grupos : 0;
        if (exacto) grupos = TECHO;
        List<int[]> cajas = new ArrayList<>();
        cajas.add(claves);

        // Cajas más chicas que esto no se parten.
        int minimaQueda = Math.max(8, claves.length / 500);
        while (cajas.size() < grupos) {
            // Se parte la caja de mayor dispersión por voxel.
            int mejor = -1;
            // A box is chosen only if its dispersion is strictly above this value.
            double mejorDispersion = cajas.size() < piso ? 2.0 : umbral();
            for (int i = 0; i < cajas.size(); i++) {
                int[] caja = cajas.get(i);
                if (caja.length < Math.max(2, minimaQueda)) continue;
                double d = dispersion(caja);
                if (d > mejorDispersion) {
                    mejorDispersion = d;
                    mejor = i;
                }
            }
            if (mejor < 0) break;                 // ninguna caja da para partir

            Corte corte = mejorCorte(cajas.get(mejor));
            if (corte == null) break;             // la caja es de un solo tono
            cajas.remove(mejor);
            cajas.add(corte.izq());
            cajas.add(corte.der());
        }

        int[] centros = new int[cajas.size()];
        for (int c = 0; c < cajas.size(); c++) centros[c] = promedio(cajas.get(c));
        return centros;
    }

    /**
     * Vueltas de k-medias sobre las mismas claves: cada voxel se reasigna al
     * centro más cercano, y el grupo se recentra en su promedio.
     */
    private static int[] refinar(int[] claves, int[] centros) {
        // Three fixed rounds. Empty groups keep their previous centre, and averages truncate.
        for (int vuelta = 0; vuelta < 3; vuelta++) {
            long[] s0 = new long[centros.length], s1 = new long[centros.length], s2 = new long[centros.length];
            int[] n = new int[centros.length];
            for (int clave : claves) {
                int c = masCercano(centros, clave);
                s0[c] += (clave >> 16) & 0xFF;
                s1[c] += (clave >> 8) & 0xFF;
                s2[c] += clave & 0xFF;
                n[c]++;
            }
            for (int c = 0; c < centros.length; c++) {
                if (n[c] != 0) centros[c] = (int) ((s0[c] / n[c]) << 16 | (s1[c] / n[c]) << 8 | (s2[c] / n[c]));
            }
        }
        return centros;
    }

    /**
     * Dispersión que justifica partir. Override por entorno; inválido vuelve al
     * valor compilado.
     */
    private static double umbral() {
        String s = System.getenv("KERO_CODO");
        if (s == null) return DISPERSION;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return DISPERSION;
        }
    }

    /** Raíz del error cuadrático medio pesado de la caja. */
    private static double dispersion(int[] caja) {
        if (caja.length < 2) return 0;
        // Two keys ten apart only in luma give sqrt(50 / 2) = 5. Ten apart only in cx they give
        // sqrt(800 / 2) = 20, just under the default threshold of 22.
        return java.lang.Math.sqrt(sse(caja) / caja.length);
    }

    private record Corte(int[] izq, int[] der, double ganancia) {
    }

    /**
     * Bipartición óptima: se ordena por cada eje y se prueba cada {@code k} con
     * sumas acumuladas, quedando el corte de menor error total.
     */
    private static Corte mejorCorte(int[] caja) {
        double self = sse(caja);
        if (self <= 0) return null;

        int[] mejor = null;
        int mejorK = -1;
        double mejorError = Double.MAX_VALUE;

        for (int eje = 0; eje < 3; eje++) {
            int[] orden = ordenarPorEje(caja, eje);
            int n = orden.length;

            long[] s0 = new long[n + 1], s1 = new long[n + 1], s2 = new long[n + 1];
            long[] q0 = new long[n + 1], q1 = new long[n + 1], q2 = new long[n + 1];
            for (int i = 0; i < n; i++) {
                long r = (orden[i] >> 16) & 0xFF, g = (orden[i] >> 8) & 0xFF, b = orden[i] & 0xFF;
                s0[i + 1] = s0[i] + r;
                s1[i + 1] = s1[i] + g;
                s2[i + 1] = s2[i] + b;
                q0[i + 1] = q0[i] + r * r;
                q1[i + 1] = q1[i] + g * g;
                q2[i + 1] = q2[i] + b * b;
            }

            // Parte solo donde cambia el valor del eje.
            for (int k = 1; k < n; k++) {
                // Cutting only where the axis value changes keeps keys that are equal on this axis
                // on the same side.
                if (canal(orden[k - 1], eje) == canal(orden[k], eje)) continue;   // corte entre iguales
                double error = sseParcial(s0, s1, s2, q0, q1, q2, 0, k)
                        + sseParcial(s0, s1, s2, q0, q1, q2, k, n);
                if (error < mejorError) {
                    mejorError = error;
                    mejor = orden;
                    mejorK = k;
                }
            }
        }

        if (mejor == null) return null;   // todo misma clave en los tres ejes: ya es un grupo
        return new Corte(Arrays.copyOfRange(mejor, 0, mejorK),
                Arrays.copyOfRange(mejor, mejorK, mejor.length),
                self - mejorError);
    }

    /**
     * Ordena por el canal del eje y después por la clave entera, empaquetando
     * ambos en un long.
     */
    private static int[] ordenarPorEje(int[] caja, int eje) {
        long[] claves = new long[caja.length];
        for (int i = 0; i < caja.length; i++) {
            long primario = canal(caja[i], eje);
            // The key goes into the low 32 bits unsigned, so the cast back to int recovers it.
            // Ties on the axis are ordered by the whole key, so the order does not depend on input
            // order.
            claves[i] = (primario << 32) | (caja[i] & 0xFFFFFFFFL);
        }
        Arrays.sort(claves);
        int[] orden = new int[caja.length];
        for (int i = 0; i < claves.length; i++) orden[i] = (int) claves[i];
        return orden;
    }

    /** Suma de cuadrados pesada de un tramo, de sumas ya acumuladas. */
    private static double sseParcial(long[] s0, long[] s1, long[] s2,
                                     long[] q0, long[] q1, long[] q2, int desde, int hasta) {
        int n = hasta - desde;
        if (n <= 0) return 0;
        // This is the sum of squares minus the squared sum over n. For 10 and 20 that is 500 - 900
        // / 2 = 50. The product is formed in double.
        double luz = (q0[hasta] - q0[desde]) - (double) (s0[hasta] - s0[desde]) * (s0[hasta] - s0[desde]) / n;
        double ax = (q1[hasta] - q1[desde]) - (double) (s1[hasta] - s1[desde]) * (s1[hasta] - s1[desde]) / n;
        double ay = (q2[hasta] - q2[desde]) - (double) (s2[hasta] - s2[desde]) * (s2[hasta] - s2[desde]) / n;
        return peso(0) * luz + peso(1) * ax + peso(2) * ay;
    }

    /**
     * Suma de cuadrados pesada por canal — la contraparte de la distancia de
     * {@link #masCercano}, para que cortes y asignaciones miren el mismo espacio.
     */
    private static double sse(int[] caja) {
        if (caja.length == 0) return 0;
        long s0 = 0, s1 = 0, s2 = 0, q0 = 0, q1 = 0, q2 = 0;
        for (int clave : caja) {
            long r = (clave >> 16) & 0xFF, g = (clave >> 8) & 0xFF, b = clave & 0xFF;
            s0 += r;
            s1 += g;
            s2 += b;
            q0 += r * r;
            q1 += g * g;
            q2 += b * b;
        }
        int n = caja.length;
        return peso(0) * (q0 - (double) s0 * s0 / n) + peso(1) * (q1 - (double) s1 * s1 / n)
                + peso(2) * (q2 - (double) s2 * s2 / n);
    }

    private static int masCercano(int[] centros, int clave) {
        // The components named r, g, b here are luma, cx and cy. On equal distances the lower
        // index is kept.
        int r = (clave >> 16) & 0xFF, g = (clave >> 8) & 0xFF, b = clave & 0xFF;
        int mejor = 0;
        long mejorD = Long.MAX_VALUE;
        for (int i = 0; i < centros.length; i++) {
            int cr = (centros[i] >> 16) & 0xFF, cg = (centros[i] >> 8) & 0xFF, cb = centros[i] & 0xFF;
            long d = peso(0) * (r - cr) * (r - cr) + peso(1) * (g - cg) * (g - cg)
                    + peso(2) * (b - cb) * (b - cb);
            if (d < mejorD) {
                mejorD = d;
                mejor = i;
            }
        }
        return mejor;
    }

    private static int promedio(int[] caja) {
        long sr = 0, sg = 0, sb = 0;
        for (int clave : caja) {
            sr += (clave >> 16) & 0xFF;
            sg += (clave >> 8) & 0xFF;
            sb += clave & 0xFF;
        }
        int n = java.lang.Math.max(1, caja.length);
        // This is a truncating average. An empty box yields 0 instead of dividing by zero.
        return (int) ((sr / n) << 16 | (sg / n) << 8 | (sb / n));
    }

    /**
     * Axis 0 is luma, 1 is cx, and 2 is cy.
     */
    private static int canal(int rgb, int eje) {
        return switch (eje) {
            case 0 -> (rgb >> 16) & 0xFF;
            case 1 -> (rgb >> 8) & 0xFF;
            default -> rgb & 0xFF;
        };
    }
}
