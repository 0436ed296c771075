/*
 * Builds an immutable list of block entries from a palette JSON document and matches packed rgb
 * colors against it. Entries are dropped by flag, by the fixed exclusion set, by the curated set
 * when requested, and when their rgb isn't three numbers. Matching finds the entry with the
 * smallest ciede2000 distance by scanning every entry once per quantized color cell, then caches
 * the winning index for later calls. Separate tables, created lazily per shape and per face name,
 * cache the same search limited to entries with that variant or scored by a face color. A lazily
 * built table gives, per hue and saturation bin, the brightest entry luma available.
 */
package ar.pelbefen.kerocraft.engine.palette;

import ar.pelbefen.kerocraft.engine.color.ColorMath;
import ar.pelbefen.kerocraft.engine.json.Json;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The matching index over a {@link BlockEntry} set.
 *
 * <p>Los resultados se cachean en tablas de lookup indexadas por rgb cuantizado a {@link #BITS}
 * bits por canal; las tablas guardan índices de entrada, no BlockEntry.
 */
public final class Palette {

    /** Flags que se excluyen por defecto al cargar. */
    public static final Set<String> DEFAULT_EXCLUDED = Set.of("gravity", "tinted", "functional",
            "ore", "furniture", "technical");

    /**
     * Bloques de la paleta curada. Se elige con la variable de entorno {@code KERO_PALETA}:
     * «completa» usa la paleta entera, y cualquier otro valor (o ninguno) la curada.
     */
    public static final Set<String> CURADA = Set.of(
            "minecraft:acacia_planks", "minecraft:amethyst_block",
            "minecraft:andesite", "minecraft:birch_planks", "minecraft:black_concrete", "minecraft:black_terracotta",
            "minecraft:black_wool", "minecraft:blackstone", "minecraft:blue_concrete", "minecraft:blue_terracotta",
            "minecraft:blue_wool", "minecraft:bone_block", "minecraft:bricks", "minecraft:brown_concrete",
            "minecraft:brown_terracotta", "minecraft:brown_wool", "minecraft:calcite", "minecraft:cherry_planks",
            "minecraft:coal_block", "minecraft:cobbled_deepslate", "minecraft:cobblestone", "minecraft:copper_block",
            "minecraft:crimson_nylium", "minecraft:crimson_planks", "minecraft:cyan_concrete",
            "minecraft:cyan_terracotta", "minecraft:cyan_wool", "minecraft:dark_oak_planks",
            "minecraft:dark_prismarine", "minecraft:deepslate", "minecraft:deepslate_bricks",
            "minecraft:deepslate_tiles", "minecraft:diorite", "minecraft:end_stone", "minecraft:end_stone_bricks",
            "minecraft:exposed_copper", "minecraft:granite", "minecraft:gray_concrete", "minecraft:gray_terracotta",
            "minecraft:gray_wool", "minecraft:green_concrete", "minecraft:green_terracotta", "minecraft:green_wool",
            "minecraft:jungle_planks", "minecraft:light_blue_concrete", "minecraft:light_blue_terracotta",
            "minecraft:light_blue_wool", "minecraft:light_gray_concrete", "minecraft:light_gray_terracotta",
            "minecraft:light_gray_wool", "minecraft:lime_concrete", "minecraft:lime_terracotta", "minecraft:lime_wool",
            "minecraft:magenta_concrete", "minecraft:magenta_terracotta", "minecraft:magenta_wool",
            "minecraft:mangrove_planks", "minecraft:moss_block", "minecraft:mud_bricks", "minecraft:mushroom_stem",
            "minecraft:nether_bricks", "minecraft:netherrack", "minecraft:oak_planks", "minecraft:orange_concrete",
            "minecraft:orange_terracotta", "minecraft:orange_wool", "minecraft:oxidized_copper", "minecraft:packed_mud",
            "minecraft:pink_concrete", "minecraft:pink_terracotta", "minecraft:pink_wool",
            "minecraft:polished_andesite", "minecraft:polished_blackstone", "minecraft:prismarine",
            "minecraft:prismarine_bricks", "minecraft:purple_concrete", "minecraft:purple_terracotta",
            "minecraft:purple_wool", "minecraft:purpur_block", "minecraft:purpur_pillar", "minecraft:quartz_block",
            "minecraft:red_concrete", "minecraft:red_nether_bricks", "minecraft:red_sandstone",
            "minecraft:red_terracotta", "minecraft:red_wool", "minecraft:sandstone", "minecraft:sea_lantern",
            "minecraft:shroomlight", "minecraft:smooth_stone", "minecraft:spruce_planks", "minecraft:stone",
            "minecraft:stone_bricks", "minecraft:tuff", "minecraft:warped_planks", "minecraft:warped_wart_block",
            "minecraft:weathered_copper", "minecraft:white_concrete", "minecraft:white_terracotta",
            "minecraft:white_wool", "minecraft:yellow_concrete", "minecraft:yellow_terracotta", "minecraft:yellow_wool",
            "minecraft:gold_block");

    /** Bloques que se descartan siempre de la paleta, curada o no. */
    public static final Set<String> FUERA_DE_LUGAR = Set.of(
            "minecraft:soul_sand", "minecraft:soul_soil", "minecraft:sculk", "minecraft:sculk_catalyst",
            "minecraft:mycelium", "minecraft:shroomlight", "minecraft:glowstone", "minecraft:magma_block",
            "minecraft:netherrack", "minecraft:nether_wart_block", "minecraft:warped_wart_block",
            "minecraft:warped_nylium", "minecraft:crimson_nylium", "minecraft:warped_stem",
            "minecraft:warped_hyphae", "minecraft:crimson_stem", "minecraft:crimson_hyphae",
            "minecraft:muddy_mangrove_roots", "minecraft:end_stone", "minecraft:purpur_block",
            "minecraft:ancient_debris",
            "minecraft:horn_coral_block", "minecraft:brain_coral_block", "minecraft:bubble_coral_block",
            "minecraft:fire_coral_block", "minecraft:tube_coral_block",
            // cobre en todos sus estados
            "minecraft:chiseled_copper", "minecraft:copper_block", "minecraft:copper_bulb",
            "minecraft:copper_grate", "minecraft:copper_ore", "minecraft:cut_copper",
            "minecraft:deepslate_copper_ore", "minecraft:exposed_chiseled_copper",
            "minecraft:exposed_copper", "minecraft:exposed_copper_bulb", "minecraft:exposed_copper_grate",
            "minecraft:exposed_cut_copper", "minecraft:oxidized_chiseled_copper",
            "minecraft:oxidized_copper", "minecraft:oxidized_copper_bulb", "minecraft:oxidized_copper_grate",
            "minecraft:oxidized_cut_copper", "minecraft:raw_copper_block",
            "minecraft:waxed_chiseled_copper", "minecraft:waxed_copper_block",
            "minecraft:waxed_copper_bulb", "minecraft:waxed_copper_grate", "minecraft:waxed_cut_copper",
            "minecraft:waxed_exposed_chiseled_copper", "minecraft:waxed_exposed_copper",
            "minecraft:waxed_exposed_copper_bulb", "minecraft:waxed_exposed_copper_grate",
            "minecraft:waxed_exposed_cut_copper", "minecraft:waxed_oxidized_chiseled_copper",
            "minecraft:waxed_oxidized_copper", "minecraft:waxed_oxidized_copper_bulb",
            "minecraft:waxed_oxidized_copper_grate", "minecraft:waxed_oxidized_cut_copper",
            "minecraft:waxed_weathered_chiseled_copper", "minecraft:waxed_weathered_copper",
            "minecraft:waxed_weathered_copper_bulb", "minecraft:waxed_weathered_copper_grate",
            "minecraft:waxed_weathered_cut_copper",
            "minecraft:weathered_chiseled_copper", "minecraft:weathered_copper",
            "minecraft:weathered_copper_bulb", "minecraft:weathered_copper_grate",
            "minecraft:weathered_cut_copper");

    /**
     * Six bits per channel give 64 levels and a table of 64³ = 262,144 ints. Colors that differ
     * only in their two low bits share a cell and get the same answer; for example, 0x000000 and
     * 0x030303 both map to key 0.
     */
    private static final int BITS = 6; // 64³ celdas / 262.144 bins
    private static final int LEVELS = 1 << BITS;
    /**
     * Shifting right by 2 keeps the top six bits of each 8-bit channel.
     */
    private static final int SHIFT = 8 - BITS;

    /**
     * Match results are indices into this list, so its order must not change after construction.
     */
    private final List<BlockEntry> entries;
    /**
     * Main match cache, indexed by quantized rgb. A value of -1 means not computed yet, because a
     * computed match is always a valid index of 0 or more.
     */
    private final int[] lut = new int[LEVELS * LEVELS * LEVELS];
    // Tabla por forma: índice de la entrada más cercana que tiene esa variante
    // (-2 sin calcular, -1 ninguna).
    private final Map<String, int[]> variantLuts = new ConcurrentHashMap<>();
    /**
     * One cache per face name. It uses -1 for not computed, since a face search always returns
     * some entry.
     */
    private final Map<String, int[]> faceLuts = new ConcurrentHashMap<>();
    /**
     * A label for where the palette came from. It is a file name or bundled name, not a full path.
     */
    private final String source;

    private Palette(List<BlockEntry> entries, String source) {
        // Rejecting an empty list ensures that index 0 always exists. The match methods rely on
        // this when they start their search from 0.
        if (entries.isEmpty()) throw new IllegalArgumentException("La paleta quedo vacia despues de filtrar");
        // Entries are copied into an unmodifiable list, so the cached indices stay valid for the
        // life of the palette.
        this.entries = List.copyOf(entries);
        this.source = source;
        Arrays.fill(lut, -1);
    }

    /** Carga la paleta de un archivo. */
    public static Palette load(Path file, Set<String> excludedFlags) throws IOException {
        // Only the file name, not the directory, is kept as the source label.
        return parse(Files.readString(file, StandardCharsets.UTF_8), file.getFileName().toString(), excludedFlags);
    }

    /**
     * Carga una paleta empaquetada en el jar ({@code /palette/<name>.json}).
     */
    public static Palette bundled(String name, Set<String> excludedFlags) throws IOException {
        String path = "/palette/" + name + ".json";
        // getResourceAsStream returns null for a missing resource. That case is turned into an
        // IOException, and try-with-resources closes the stream on every path.
        try (InputStream in = Palette.class.getResourceAsStream(path)) {
            if (in == null) throw new IOException("No hay paleta empaquetada llamada " + name);
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), name, excludedFlags);
        }
    }

    /** Como {@link #parse(String, String, Set, boolean)}, curada según {@link #usarCurada()}. */
    public static Palette parse(String json, String source, Set<String> excludedFlags) {
        // The environment variable is read again on every parse, so a change seen by the process
        // affects later loads.
        return parse(json, source, excludedFlags, usarCurada());
    }

    /** Verdadero salvo que {@code KERO_PALETA} valga «completa». */
    public static boolean usarCurada() {
        String modo = System.getenv("KERO_PALETA");
        // String.valueOf turns an unset variable into the text "null". An absent variable
        // therefore selects the curated palette, just like any other value except «completa» in
        // any letter case.
        return !"completa".equalsIgnoreCase(String.valueOf(modo));
    }

    /** @param soloCurada si verdadero, conserva únicamente los bloques de {@link #CURADA}. */
    public static Palette parse(String json, String source, Set<String> excludedFlags, boolean soloCurada) {
        // The document root must be an object holding an "entries" array. Each element is filtered
        // in order and kept in the same order.
        Map<String, Object> root = Json.obj(Json.parse(json));
        List<BlockEntry> out = new ArrayList<>();
        for (Object o : Json.list(root, "entries")) {
            Map<String, Object> e = Json.obj(o);
            Set<String> flags = new LinkedHashSet<>();
            for (Object f : Json.list(e, "flags")) flags.add(String.valueOf(f));
            boolean rejected = false;
            // An entry is rejected if any one of its flags is in the excluded set. Passing an
            // empty set keeps every flag.
            for (String bad : excludedFlags) if (flags.contains(bad)) { rejected = true; break; }
            if (rejected) continue;
            // A missing id falls back to "minecraft:stone" before the exclusion and curated checks
            // are applied.
            String id = Json.strOf(e, "id", "minecraft:stone");
            if (FUERA_DE_LUGAR.contains(id)) continue;
            if (soloCurada && !CURADA.contains(id)) continue;
            List<Object> rgbList = Json.list(e, "rgb");
            // Entries whose rgb array doesn't have exactly three elements are skipped rather than
            // rejected with an error.
            if (rgbList.size() != 3) continue;
            int rgb = ColorMath.packRgb(((Number) rgbList.get(0)).intValue(),
                    ((Number) rgbList.get(1)).intValue(), ((Number) rgbList.get(2)).intValue());
            Map<String, String> variants = new LinkedHashMap<>();
            Map<String, Object> v = Json.child(e, "variants");
            // Variant values are stored as strings through String.valueOf, whatever JSON type they
            // had.
            if (v != null) for (Map.Entry<String, Object> kv : v.entrySet()) variants.put(kv.getKey(), String.valueOf(kv.getValue()));
            Map<String, int[]> faces = new LinkedHashMap<>();
            Map<String, Object> facesJson = Json.child(e, "faces");
            if (facesJson != null) for (Map.Entry<String, Object> kv : facesJson.entrySet()) {
                List<Object> c = Json.arr(kv.getValue());
                // Face colors with other than three components are silently left out, so that face
                // is simply absent for the entry.
                if (c.size() == 3) faces.put(kv.getKey(), new int[] {((Number) c.get(0)).intValue(),
                        ((Number) c.get(1)).intValue(), ((Number) c.get(2)).intValue()});
            }
            // Lab is computed once here so that matching doesn't convert palette colors again.
            // Family defaults to "", noise to 0.0 and light to 0.
            out.add(new BlockEntry(id, Json.strOf(e, "family", ""), rgb, ColorMath.rgbToLab(rgb),
                    Json.dblOf(e, "noise", 0.0), Json.intOf(e, "light", 0), Set.copyOf(flags),
                    Map.copyOf(variants), Map.copyOf(faces)));
        }
        return new Palette(out, source);
    }

    /** Índice de la entrada más cercana en color a {@code rgb}; cacheado por cubo de cuantización. */
    public int match(int rgb) {
        // The key is built the same way as in lutKey: red occupies bits 12–17, green bits 6–11 and
        // blue bits 0–5. For example, 0xFF8040 gives 63<<12 | 32<<6 | 16 = 260112.
        int key = ((((rgb >> 16) & 255) >> SHIFT) << (2 * BITS))
                | ((((rgb >> 8) & 255) >> SHIFT) << BITS)
                | ((( rgb & 255) >> SHIFT));
        int cached = lut[key];
        if (cached >= 0) return cached;
        // The search uses the exact query color, not the cell center. Whichever color first hits a
        // cell decides the answer cached for that whole cell.
        double[] target = ColorMath.rgbToLab(rgb);
        int best = 0;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < entries.size(); i++) {
            double d = ColorMath.ciede2000(target, entries.get(i).lab());
            // Strict less-than means that on a tie the earliest entry in list order wins.
            if (d < bestDist) { bestDist = d; best = i; }
        }
        lut[key] = best;
        return best;
    }

    /** Entrada más cercana a {@code rgb}. */
    public BlockEntry matchEntry(int rgb) {
        return entries.get(match(rgb));
    }

    /**
     * Entrada más cercana a {@code rgb} entre las que tienen variante para {@code shape}; null si
     * ninguna la tiene.
     */
    public BlockEntry matchEntryWithVariant(int rgb, String shape) {
        // computeIfAbsent creates at most one table per shape. Its cells start at -2 (not
        // computed) so that -1 can record that no entry has the variant.
        int[] table = variantLuts.computeIfAbsent(shape, s -> {
            int[] t = new int[LEVELS * LEVELS * LEVELS];
            Arrays.fill(t, -2);
            return t;
        });
        int key = lutKey(rgb);
        int cached = table[key];
        // Caching -1 avoids rescanning every entry for colors that are known to have no match.
        if (cached == -1) return null;
        if (cached >= 0) return entries.get(cached);
        double[] target = ColorMath.rgbToLab(rgb);
        // The search starts from -1 rather than 0, so if no entry has the shape, "none" is stored
        // instead of an arbitrary index.
        int best = -1;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < entries.size(); i++) {
            if (!entries.get(i).hasVariant(shape)) continue;
            double d = ColorMath.ciede2000(target, entries.get(i).lab());
            if (d < bestDist) { bestDist = d; best = i; }
        }
        table[key] = best;
        return best < 0 ? null : entries.get(best);
    }

    /**
     * Entrada cuyo color en la cara {@code face} es el más cercano a {@code rgb}.
     */
    public BlockEntry matchEntryFace(int rgb, String face) {
        int[] table = faceLuts.computeIfAbsent(face, f -> {
            int[] t = new int[LEVELS * LEVELS * LEVELS];
            Arrays.fill(t, -1);
            return t;
        });
        int key = lutKey(rgb);
        int cached = table[key];
        // Any cached value of 0 or more is a real index here, because this search always picks an
        // entry.
        if (cached >= 0) return entries.get(cached);
        double[] target = ColorMath.rgbToLab(rgb);
        int best = 0;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < entries.size(); i++) {
            // Each entry's face color is converted to Lab on every scan. The cost is paid once per
            // cell, because the result is cached.
            double d = ColorMath.ciede2000(target, ColorMath.rgbToLab(entries.get(i).faceRgb(face)));
            if (d < bestDist) { bestDist = d; best = i; }
        }
        table[key] = best;
        return entries.get(best);
    }

    /**
     * Distancia CIEDE2000 entre {@code rgb} y una entrada concreta.
     */
    public double distanceTo(int rgb, BlockEntry entry) {
        // Unlike the match methods, this is computed on every call and not cached.
        return ColorMath.ciede2000(ColorMath.rgbToLab(rgb), entry.lab());
    }

    // tabla de techoLuz, construida la primera vez que se pide
    private volatile int[] techo;

    /**
     * Luminosidad máxima entre las entradas de tono y viveza parecidos a {@code rgb} (o entre las
     * casi grises si {@code rgb} es casi gris); 255 si no hay ninguna.
     */
    public int techoLuz(int rgb) {
        // The table is built on first use. Concurrent first calls may each build one, but they
        // read the same unmodifiable entries and produce equal tables.
        int[] t = techo;
        if (t == null) { t = construirTecho(); techo = t; }
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        int max = Math.max(r, Math.max(g, b));
        double sat = max == 0 ? 0 : (max - Math.min(r, Math.min(g, b))) / (double) max;
        // Colors with saturation below 0.12 use the single achromatic cell at the end of the
        // table.
        if (sat < ACROMATICO) return t[t.length - 1];
        // For example, rgb (200,100,50) has hue 20 and saturation 150/200 = 0.75. That gives hue
        // bin 20/10 = 2 and saturation bin min(9, 7) = 7, so cell 27. The modulo keeps the hue bin
        // inside 0–35.
        int hb = (int) (hue(r, g, b) / (360.0 / TONOS)) % TONOS;
        int sb = Math.min(VIVEZAS - 1, (int) (sat * VIVEZAS));
        return t[hb * VIVEZAS + sb];
    }

    /**
     * There are 36 hue bins of 10 degrees each and 10 saturation levels.
     */
    private static final int TONOS = 36, VIVEZAS = 10;
    /**
     * VENTANA is the hue half-width in degrees. VIVEZA_MINIMA scales the top level so that level 9
     * requires saturation 0.765 rather than 0.9.
     */
    private static final double VENTANA = 20, ACROMATICO = 0.12, VIVEZA_MINIMA = 0.85;

    /**
     * Por cada tono y nivel de viveza, la luminosidad máxima de las entradas a no más de
     * {@link #VENTANA} grados de tono y con al menos esa viveza; la última celda guarda la de las
     * entradas casi grises.
     */
    private int[] construirTecho() {
        // The table has 36 × 10 = 361 cells, and the last one holds the achromatic ceiling.
        int[] t = new int[TONOS * VIVEZAS + 1]; // el último = acromático
        double[] hs = new double[entries.size()];
        double[] ss = new double[entries.size()];
        int[] ls = new int[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            int c = entries.get(i).rgb();
            int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
            int max = Math.max(r, Math.max(g, b));
            hs[i] = hue(r, g, b);
            ss[i] = max == 0 ? 0 : (max - Math.min(r, Math.min(g, b))) / (double) max;
            // Integer luma uses the 299/587/114 weights. For example, (200,100,50) gives 124200 /
            // 1000 = 124.
            ls[i] = (r * 299 + g * 587 + b * 114) / 1000;
        }
        for (int h = 0; h < TONOS; h++) {
            double centro = h * (360.0 / TONOS);
            for (int s = 0; s < VIVEZAS; s++) {
                // Level s requires saturation of at least s/10 × 0.85; for example, level 7
                // requires 0.595. Level 0 accepts any entry.
                double viveza = s / (double) VIVEZAS * VIVEZA_MINIMA; // nivel 0 = cualquier viveza
                int best = 0;
                for (int i = 0; i < entries.size(); i++) {
                    if (ss[i] < viveza) continue;
                    // Hue distance wraps around the circle. For example, hues 5 and 355 are 10
                    // degrees apart, not 350.
                    double d = Math.abs(hs[i] - centro);
                    if (d > 180) d = 360 - d;
                    if (d > VENTANA) continue;
                    if (ls[i] > best) best = ls[i];
                }
                // A best luma of 0, whether because nothing qualified or because only black
                // entries did, becomes 255, meaning no ceiling.
                t[h * VIVEZAS + s] = best == 0 ? 255 : best;
            }
        }
        int gris = 0;
        for (int i = 0; i < entries.size(); i++) {
            // The achromatic ceiling considers only entries that are themselves below the
            // saturation threshold.
            if (ss[i] < ACROMATICO && ls[i] > gris) gris = ls[i];
        }
        t[t.length - 1] = gris == 0 ? 255 : gris;
        return t;
    }

    /**
     * This is the usual HSV hue in degrees, in the range [0, 360). A gray color, where d is 0,
     * returns 0.
     */
    private static double hue(int r, int g, int b) {
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        int d = max - min;
        if (d == 0) return 0;
        double h;
        // Java's % keeps the sign of a negative quotient. The wrap at the end fixes that; for
        // example, (255,0,128) gives about -30.1, which becomes 329.9.
        if (max == r) h = 60 * (((double) (g - b) / d) % 6);
        else if (max == g) h = 60 * (((double) (b - r) / d) + 2);
        else h = 60 * (((double) (r - g) / d) + 4);
        return h < 0 ? h + 360 : h;
    }

    /**
     * This packing must stay identical to the one inline in match, because all the cache tables
     * share this layout.
     */
    private static int lutKey(int rgb) {
        return ((((rgb >> 16) & 255) >> SHIFT) << (2 * BITS))
                | ((((rgb >> 8) & 255) >> SHIFT) << BITS)
                | ((( rgb & 255) >> SHIFT));
    }

    public BlockEntry get(int index) {
        return entries.get(index);
    }

    public int size() {
        return entries.size();
    }

    /**
     * The list returned is the unmodifiable copy made in the constructor.
     */
    public List<BlockEntry> entries() {
        return entries;
    }

    public String source() {
        return source;
    }

    /** Entries that have a variant for {@code shape}. */
    public long countWithVariant(String shape) {
        // This scans every entry on each call; the count is not cached.
        return entries.stream().filter(e -> e.hasVariant(shape)).count();
    }
}
