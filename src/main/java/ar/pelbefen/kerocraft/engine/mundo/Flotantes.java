package ar.pelbefen.kerocraft.engine.mundo;

import ar.pelbefen.kerocraft.engine.color.ColorMath;
import ar.pelbefen.kerocraft.engine.palette.BlockEntry;
import ar.pelbefen.kerocraft.engine.palette.Palette;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * Estilo islas flotantes: cada zona conexa del dibujo (lo que no es fondo) pasa
 * a ser una isla suelta en el aire.
 *
 * <ul>
 *   <li>Forma en planta: la silueta del dibujo y la distancia al borde de cada
 *       zona.</li>
 *   <li>Altura: cada isla tiene un centro vertical al azar y una cupula segun
 *       su radio (distancia maxima al borde).</li>
 *   <li>Textura: tapa y cuerpo por pixel, segun el color dominante interior mas
 *       parecido.</li>
 * </ul>
 */
public final class Flotantes {

    private Flotantes() {}

    /** Genera las islas flotantes a partir del dibujo, sin tope de islas. */
    public static Islas generar(BufferedImage dibujo, int lado, long semilla, boolean esferas,
                                Palette paleta) {
        return generar(dibujo, lado, semilla, esferas, 0, paleta);
    }

    /**
     * @param cantidad tope de islas en el aire: las de menor area que sobren se
     *                 descartan. 0 = sin tope.
     * @param paleta paleta de donde salen los bloques de tapa y cuerpo, elegidos
     *               por parecido de color.
     */
    public static Islas generar(BufferedImage dibujo, int lado, long semilla, boolean esferas,
                                int cantidad, Palette paleta) {
        int w = dibujo.getWidth(), h = dibujo.getHeight();
        int largo = Math.max(1, Math.round(lado * (float) h / w));
        float s = lado / (float) w;

        // color de cada pixel y mascara de fondo
        int[] rgb = new int[w * h];
        boolean[] fondo = new boolean[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = dibujo.getRGB(x, y);
                rgb[y * w + x] = c & 0xFFFFFF;
                fondo[y * w + x] = esFondo(c);
            }
        // limpiar pixeles sueltos de la mascara antes de medir
        fondo = mayoria(fondo, w, h);

        float[] borde = Relieve.distancia(fondo, w, h);

        // 1) cada zona conexa de pixeles que no son fondo es una isla
        int[] isla = new int[w * h];
        Arrays.fill(isla, -1);
        // isla: {radio en bloques, centro, escala vertical, area, [descarte]}
        List<float[]> datos = new ArrayList<>();
        Random azar = new Random(semilla);

        int[] cola = new int[w * h];
        for (int i = 0; i < isla.length; i++) {
            if (fondo[i] || isla[i] >= 0) continue;
            int id = datos.size(), ini = 0, fin = 0;
            cola[fin++] = i;
            isla[i] = id;
            float radio = 0;
            int area = 0;
            while (ini < fin) {
                int p = cola[ini++];
                radio = Math.max(radio, borde[p] * s);
                area++;
                int px = p % w, py = p / w;
                int[] vecinos = {
                        px > 0 ? p - 1 : -1, px < w - 1 ? p + 1 : -1,
                        py > 0 ? p - w : -1, py < h - 1 ? p + w : -1
                };
                for (int q : vecinos)
                    if (q >= 0 && !fondo[q] && isla[q] < 0) {
                        isla[q] = id;
                        cola[fin++] = q;
                    }
            }
            float vz = vertical(radio, esferas);
            // centro vertical de la isla, al azar
            float centro;
            if (esferas) {
                // esferas: centro al azar, acotado para que la esfera quepa en el mundo
                float alto = radio * vz;
                float bajo = -55 + alto, techo = 310 - alto;
                centro = Math.max(bajo, Math.min(techo, 110 + (azar.nextFloat() - 0.5f) * 60));
            } else {
                centro = 90 + azar.nextFloat() * 60;
            }
            datos.add(new float[]{radio, centro, vz, area});
        }

        // de las islas con un poco de radio se quedan las N de mayor area; el
        // resto se marca como descarte en la misma entrada
        if (cantidad > 0) {
            List<Integer> orden = new ArrayList<>();
            for (int k = 0; k < datos.size(); k++)
                if (datos.get(k)[0] >= 1.5f) orden.add(k);
            orden.sort((a, b) -> Float.compare(datos.get(b)[3], datos.get(a)[3]));   // area desc
            for (int k = cantidad; k < orden.size(); k++) {
                float[] d = datos.get(orden.get(k));
                datos.set(orden.get(k), new float[]{d[0], d[1], d[2], d[3], 1});     // [4]=descarte
            }
        }

        // 2) materiales: color interior de cada pixel y colores dominantes
        int[] interior = new int[w * h];
        for (int i = 0; i < rgb.length; i++)
            if (!fondo[i]) interior[i] = colorInterior(rgb, borde, fondo, w, h, i);
        int[] dominantes = dominantes(interior, fondo, borde);

        // bloques candidatos de la paleta; a cada dominante, la tapa y el cuerpo
        // mas parecidos
        Candidato[] candidatos = candidatos(paleta);
        Map<String, Integer> indices = new LinkedHashMap<>();
        short[] tapaDe = new short[dominantes.length];
        short[] cuerpoDe = new short[dominantes.length];
        for (int k = 0; k < dominantes.length; k++) {
            String arriba = masParecido(candidatos, dominantes[k], "up");
            String costado = esferas ? masParecido(candidatos, dominantes[k], "side") : "minecraft:stone";
            tapaDe[k] = (short) indices.computeIfAbsent(arriba, x -> indices.size()).intValue();
            cuerpoDe[k] = (short) indices.computeIfAbsent(costado, x -> indices.size()).intValue();
        }
        if (indices.isEmpty()) indices.put("minecraft:stone", 0);   // tela sin zonas de color

        // material de cada pixel por su color interior (dominante mas cercano en Lab)
        double[][] labDom = new double[dominantes.length][];
        for (int k = 0; k < dominantes.length; k++) labDom[k] = ColorMath.rgbToLab(dominantes[k]);
        short[] tapaPx = new short[w * h], cuerpoPx = new short[w * h];
        Map<Integer, Integer> cache = new HashMap<>();
        for (int i = 0; i < rgb.length; i++) {
            if (fondo[i] || dominantes.length == 0) continue;
            int k = cache.computeIfAbsent(interior[i], c -> cercano(labDom, c));
            tapaPx[i] = tapaDe[k];
            cuerpoPx[i] = cuerpoDe[k];
        }

        // 3) techo y piso de cada celda segun la isla de su pixel central
        Islas islas = Islas.vacias(lado, largo, new ArrayList<>(indices.keySet()));
        Ruido ruido = new Ruido(semilla);
        int paso = islas.paso;
        boolean[] fondoF = fondo;
        IntStream.range(0, islas.celdasZ).parallel().forEach(cz -> {
            int z = Math.min(largo - 1, cz * paso + paso / 2);
            for (int cx = 0; cx < islas.celdasX; cx++) {
                int xm = Math.min(lado - 1, cx * paso + paso / 2);
                int col = Math.max(0, Math.min(w - 1, (int) (xm / s)));
                int fila = Math.max(0, Math.min(h - 1, (int) (z / s)));
                int idx = fila * w + col;
                if (fondoF[idx] || isla[idx] < 0) continue;
                float[] dato = datos.get(isla[idx]);
                float radioIsla = dato[0], centroIsla = dato[1], vzIsla = dato[2];
                if (radioIsla < 1.5f || dato.length > 4) continue;   // islita descartada
                float dBorde = Math.min(radioIsla,
                        bilineal(borde, w, h, (xm + 0.5) / s - 0.5, (z + 0.5) / s - 0.5) * s);
                float cupula = (float) Math.sqrt(Math.max(0, dBorde * (2 * radioIsla - dBorde)));
                float techoIsla, pisoIsla;
                if (esferas) {
                    // esferas: cupula simetrica arriba y abajo
                    techoIsla = centroIsla + cupula * vzIsla;
                    pisoIsla = centroIsla - cupula * vzIsla;
                } else {
                    // flotantes: cima casi plana y panza que baja con la distancia
                    // al borde; el ruido se apaga cerca del borde
                    float borroso = Math.min(1, dBorde / 4f);
                    techoIsla = centroIsla + cupula * 0.12f * vzIsla
                            + (float) ruido.fbm(xm / 24.0, z / 24.0, 3) * 2 * borroso;
                    pisoIsla = centroIsla - dBorde * 1.4f * vzIsla
                            - (float) Math.abs(ruido.fbm(xm / 9.0, z / 9.0, 3)) * 4 * borroso;
                }
                if (techoIsla - pisoIsla < 1) {
                    techoIsla = centroIsla + 0.5f;
                    pisoIsla = centroIsla - 0.5f;
                }
                // bloques del pixel central (tapa y cuerpo de su color)
                islas.poner(cx, cz, techoIsla, pisoIsla, tapaPx[idx], cuerpoPx[idx]);
            }
        });
        return islas;
    }

    /** Un bloque APILABLE con el color de su cara UP y de una cara LADERA. */
    private record Candidato(String id, double[] arriba, double[] costado) {}

    /** Material construible de la paleta activa, con su color por cara. */
    private static Candidato[] candidatos(Palette paleta) {
        Set<String> naturales = Set.of(
                "minecraft:moss_block", "minecraft:stone", "minecraft:smooth_stone",
                "minecraft:sandstone", "minecraft:packed_mud", "minecraft:calcite",
                "minecraft:quartz_block", "minecraft:gold_block", "minecraft:coal_block",
                "minecraft:snow_block");
        List<Candidato> out = new ArrayList<>();
        for (BlockEntry e : paleta.entries()) {
            String id = e.id();
            boolean liso = id.endsWith("_concrete") || id.endsWith("_wool")
                    || (id.endsWith("_terracotta") && !id.contains("glazed"))
                    || naturales.contains(id);
            if (!liso) continue;
            out.add(new Candidato(id,
                    ColorMath.rgbToLab(e.faceRgb("up")),
                    ColorMath.rgbToLab(e.faceRgb("side"))));
        }
        return out.toArray(Candidato[]::new);
    }

    /** El bloque cuya cara (up o side) mas se parece al color, por CIEDE2000. */
    private static String masParecido(Candidato[] candidatos, int rgb, String cara) {
        double[] lab = ColorMath.rgbToLab(rgb);
        String mejor = "minecraft:stone";
        double dmin = Double.MAX_VALUE;
        for (Candidato c : candidatos) {
            double d = ColorMath.ciede2000(lab, cara.equals("up") ? c.arriba() : c.costado());
            if (d < dmin) { dmin = d; mejor = c.id(); }
        }
        return mejor;
    }

    /** Hasta 16 colores interiores dominantes (histograma de 5 bits por canal,
     *  sin los pixeles pegados al borde); se saltean los parecidos a uno ya
     *  elegido. */
    private static int[] dominantes(int[] color, boolean[] fondo, float[] borde) {
        int[] cuenta = new int[32768];
        long[][] suma = new long[32768][3];
        int total = 0;
        for (int i = 0; i < color.length; i++) {
            if (fondo[i] || borde[i] < 2) continue;
            int c = color[i];
            int k = ((c >> 19 & 31) << 10) | ((c >> 11 & 31) << 5) | (c >> 3 & 31);
            cuenta[k]++;
            suma[k][0] += (c >> 16) & 0xFF;
            suma[k][1] += (c >> 8) & 0xFF;
            suma[k][2] += c & 0xFF;
            total++;
        }
        Integer[] orden = new Integer[cuenta.length];
        for (int i = 0; i < orden.length; i++) orden[i] = i;
        Arrays.sort(orden, (a, b) -> Integer.compare(cuenta[b], cuenta[a]));
        List<int[]> elegidos = new ArrayList<>();
        List<double[]> labs = new ArrayList<>();
        for (int k : orden) {
            if (cuenta[k] == 0 || elegidos.size() >= 16 || cuenta[k] < total * 0.002) break;
            int r = (int) (suma[k][0] / cuenta[k]), g = (int) (suma[k][1] / cuenta[k]), b = (int) (suma[k][2] / cuenta[k]);
            double[] lab = ColorMath.rgbToLab(r, g, b);
            boolean nuevo = true;
            for (double[] otro : labs)
                if (ColorMath.ciede2000(lab, otro) < 12) { nuevo = false; break; }
            if (nuevo) {
                elegidos.add(new int[]{r << 16 | g << 8 | b});
                labs.add(lab);
            }
        }
        return elegidos.stream().mapToInt(a -> a[0]).toArray();
    }

    private static int cercano(double[][] labs, int rgb) {
        double[] lab = ColorMath.rgbToLab(rgb);
        int mejor = 0;
        double dmin = Double.MAX_VALUE;
        for (int k = 0; k < labs.length; k++) {
            double d = ColorMath.ciede2000(lab, labs[k]);
            if (d < dmin) { dmin = d; mejor = k; }
        }
        return mejor;
    }

    /** Escala vertical segun el radio: 1 en las chicas, menor en las grandes. */
    private static float vertical(float radio, boolean esferas) {
        if (esferas) return Math.min(1.0f, 150 / Math.max(1f, radio));
        // flotantes: el radio pesa 1.4 veces
        return Math.min(1.0f, 150 / Math.max(1f, radio * 1.4f));
    }

    /** Fondo: pixel transparente o magenta (rojo y azul altos, verde bajo). */
    private static boolean esFondo(int argb) {
        if (argb >>> 24 < 128) return true;
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        return Math.min(r, b) - g > 110 && Math.abs(r - b) < 90;
    }

    /** Filtro de mayoria sobre los 9 vecinos (borde replicado). */
    private static boolean[] mayoria(boolean[] m, int w, int h) {
        boolean[] out = new boolean[m.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int si = 0;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = Math.max(0, Math.min(w - 1, x + dx));
                        int yy = Math.max(0, Math.min(h - 1, y + dy));
                        if (m[yy * w + xx]) si++;
                    }
                out[y * w + x] = si >= 5;
            }
        return out;
    }

    /** Cerca del borde, el color del pixel mas lejos de la costa dentro de 3 px;
     *  mas adentro, el propio color. */
    private static int colorInterior(int[] rgb, float[] borde, boolean[] fondo, int w, int h, int i) {
        if (borde[i] >= 3) return rgb[i];
        int x = i % w, y = i / w, mejor = i;
        for (int dy = -3; dy <= 3; dy++)
            for (int dx = -3; dx <= 3; dx++) {
                int xx = x + dx, yy = y + dy;
                if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                int j = yy * w + xx;
                if (!fondo[j] && borde[j] > borde[mejor]) mejor = j;
            }
        return rgb[mejor];
    }

    /** Interpolacion bilineal de {@code a} en (u, v), recortada a la imagen. */
    private static float bilineal(float[] a, int w, int h, double u, double v) {
        u = Math.max(0, Math.min(w - 1, u));
        v = Math.max(0, Math.min(h - 1, v));
        int x0 = (int) u, y0 = (int) v, x1 = Math.min(w - 1, x0 + 1), y1 = Math.min(h - 1, y0 + 1);
        double fx = u - x0, fy = v - y0;
        double a0 = a[y0 * w + x0] + (a[y0 * w + x1] - a[y0 * w + x0]) * fx;
        double a1 = a[y1 * w + x0] + (a[y1 * w + x1] - a[y1 * w + x0]) * fx;
        return (float) (a0 + (a1 - a0) * fy);
    }
}
