package ar.pelbefen.kerocraft.engine.shape;

import ar.pelbefen.kerocraft.engine.build.Build;
import ar.pelbefen.kerocraft.engine.color.ColorMath;
import ar.pelbefen.kerocraft.engine.palette.BlockEntry;
import ar.pelbefen.kerocraft.engine.palette.Palette;
import ar.pelbefen.kerocraft.engine.voxel.VoxelGrid;

/**
 * Decide qué bloque lleva cada celda del {@link ar.pelbefen.kerocraft.engine.build.Build}.
 *
 * <p>El material sale de {@code matchEntry} sobre la paleta; acá solo se decide
 * la forma con que se coloca:</p>
 * <ul>
 *   <li>celda completa o tapada por arriba → el bloque entero del color;</li>
 *   <li>mitad superior o inferior llena → slab del material;</li>
 *   <li>una mitad llena y media de la otra → stairs straight;</li>
 *   <li>cualquier otra forma → bloque entero.</li>
 * </ul>
 */
public final class ShapeFitter {

    /** Conteos del último {@link #assign}. */
    public record Report(int cubes, int slabsPlaced, int stairsPlaced, int distinctStates) {
    }

    /**
     * Shared by all callers and replaced on every assign. It is null until the first call.
     */
    private static Report lastReport;

    private static final int BOTTOM_HALF = 15;
    private static final int TOP_HALF = 240;

    public static Report lastReport() {
        return lastReport;
    }

    /**
     * @param stairs   permitir stairs cuando los octantes lo indican
     * @param slabs    permitir slabs cuando solo una mitad está llena
     * @param dither   dither ordenado sobre el color antes de elegir el bloque
     * @param ditherStrength amplitud total del dither, en niveles de canal
     * @param shapeColorTolerance cuánto más lejos en color puede quedar otro
     *                 material con la variante pedida
     */
    public record Options(boolean stairs, boolean slabs, boolean dither, int ditherStrength,
                          double shapeColorTolerance) {

        public static final double DEFAULT_TOLERANCE = 6.0;

        /**
         * Both shape flags are off, so plain() only ever places full cubes.
         */
        public static Options plain() {
            return new Options(false, false, false, 0, 0.0);
        }

        public static Options full() {
            return new Options(true, true, false, 0, DEFAULT_TOLERANCE);
        }
    }

    /** Una celda se puede recortar solo si ninguno de sus seis vecinos es cavidad. */
    private static boolean seguraParaRecortar(VoxelGrid g, boolean[] cavidad, int x, int y, int z) {
        if (cavidad == null) return true;   // sin cavidad todo se puede recortar
        return !toca(g, cavidad, x + 1, y, z) && !toca(g, cavidad, x - 1, y, z)
                && !toca(g, cavidad, x, y + 1, z) && !toca(g, cavidad, x, y - 1, z)
                && !toca(g, cavidad, x, y, z + 1) && !toca(g, cavidad, x, y, z - 1);
    }

    /** Fuera de la grilla no hay cavidad. */
    private static boolean toca(VoxelGrid g, boolean[] cavidad, int x, int y, int z) {
        // Neighbours outside the grid never count as cavity, so cells on the border can still be
        // trimmed.
        if (x < 0 || y < 0 || z < 0 || x >= g.sx || y >= g.sy || z >= g.sz) return false;
        return cavidad[g.index(x, y, z)];
    }

    public static Build assign(VoxelGrid g, Palette palette, Options opts) {
        return assign(g, palette, opts, null);
    }

    /**
     * @param cavidad celdas de cavidad por índice de la grilla; {@code null} permite
     *                recortar cualquier celda
     */
    public static Build assign(VoxelGrid g, Palette palette, Options opts, boolean[] cavidad) {
        Build build = new Build(g.sx, g.sy, g.sz);
        int cubes = 0, slabs = 0, stairs = 0;

        for (int y = 0; y < g.sy; y++) {
            for (int z = 0; z < g.sz; z++) {
                for (int x = 0; x < g.sx; x++) {
                    int i = g.index(x, y, z);
                    if (g.kind(i) == VoxelGrid.EMPTY) continue;

                    int rgb = g.color(i);
                    if (opts.dither() && opts.ditherStrength() > 0) {
                        rgb = dither(rgb, x, y, z, opts.ditherStrength());
                    }

                    BlockEntry entry = palette.matchEntry(rgb);
                    String id = null;

                    // Arriba lleno → cubo entero.
                    boolean coveredAbove = g.filled(x, y + 1, z);
                    // Without octant data the mask is 0xFF, so the cell is never partial and
                    // always becomes a full cube. Bits 0-3 are the four lower quadrants and bits
                    // 4-7 the four upper ones.
                    int mask = g.hasOctants() ? (g.octants(i) & 0xFF) : 0xFF;
                    boolean partial = !coveredAbove && mask != 0xFF
                            && seguraParaRecortar(g, cavidad, x, y, z);

                    if (partial) {
                        // Shifting the upper nibble down to 0..15 lets facingOfHalf read both
                        // halves with the same patterns.
                        int top = (mask & TOP_HALF) >> 4;
                        int bottom = mask & BOTTOM_HALF;
                        int topCount = Integer.bitCount(top);
                        int bottomCount = Integer.bitCount(bottom);

                        String variant = null;
                        String states = null;

                        // A slab needs the other half empty and at least two of the four quadrants
                        // filled in this one. Mask 0x07 gives bottomCount 3 and topCount 0, which
                        // makes a bottom slab.
                        if (opts.slabs() && topCount == 0 && bottomCount >= 2) {
                            variant = "slab";
                            states = "[type=bottom]";
                        } else if (opts.slabs() && bottomCount == 0 && topCount >= 2) {
                            variant = "slab";
                            states = "[type=top]";
                        } else if (opts.stairs() && bottomCount >= 3 && topCount == 2) {
                            // Piso bajo + pared alta: stair straight half=bottom.
                            String facing = facingOfHalf(top);
                            // Only the four adjacent pairs give a facing. The diagonal pairs
                            // 0b1001 and 0b0110 return null, and the cell stays a cube.
                            if (facing != null) {
                                variant = "stairs";
                                states = "[facing=" + facing + ",half=bottom,shape=straight]";
                            }
                        } else if (opts.stairs() && topCount >= 3 && bottomCount == 2) {
                            // Columna invertida: mismo modelo, half=top.
                            String facing = facingOfHalf(bottom);
                            if (facing != null) {
                                variant = "stairs";
                                states = "[facing=" + facing + ",half=top,shape=straight]";
                            }
                        }

                        if (variant != null) {
                            // Preferir siempre el sub-block del propio match;
                            // recolorear solo si la familia no está.
                            BlockEntry placed = entry.hasVariant(variant)
                                    ? entry : palette.matchEntryWithVariant(rgb, variant);
                            // A null result leaves id unset, so the cell falls through to the full
                            // cube below.
                            if (placed != null) {
                                // Otro material solo si no se aleja del color
                                // más que la tolerancia.
                                boolean sameIds = placed == entry;
                                // Cost is the extra colour distance of the substitute over the
                                // plain match. Distances of 3.0 and 8.5 give a cost of 5.5, which
                                // passes the default tolerance of 6.0.
                                double cost = sameIds ? 0
                                        : palette.distanceTo(rgb, placed) - palette.distanceTo(rgb, entry);
                                if (sameIds || cost <= opts.shapeColorTolerance()) {
                                    id = placed.variant(variant) + states;
                                    if (variant.equals("slab")) slabs++;
                                    else stairs++;
                                }
                            }
                        }
                    }

                    if (id == null) {
                        id = entry.id();
                        cubes++;
                    }

                    build.setId(i, build.stateId(id));
                }
            }
        }
        lastReport = new Report(cubes, slabs, stairs, build.paletteSize() - 1);
        return build;
    }

    /** Facing del stair según qué dos cuadrantes de la mitad están llenos. */
    private static String facingOfHalf(int quad) {
        return switch (quad & 0xF) {
            case 0b0011 -> "north";
            case 0b1100 -> "south";
            case 0b0101 -> "west";
            case 0b1010 -> "east";
            default -> null;
        };
    }

    /** Ordered dither con umbral 4x4x4 — sin estado entre voxels. */
    private static int dither(int rgb, int x, int y, int z, int strength) {
        // Masking with 3 repeats the pattern every four cells on each axis.
        int t = threshold(x & 3, y & 3, z & 3);
        // t runs from 0 to 63, so the bias spans -strength/2 to +strength/2. With strength 8, t =
        // 0 gives -4 and t = 63 gives +4. The same bias goes on all three channels, so it shifts
        // brightness rather than hue.
        double bias = (t / 63.0 - 0.5) * strength;
        return ColorMath.packRgb(
                (int) Math.round(((rgb >> 16) & 0xFF) + bias),
                (int) Math.round(((rgb >> 8) & 0xFF) + bias),
                (int) Math.round((rgb & 0xFF) + bias));
    }

    /** Umbral 0..63 intercalando los bits de x, y, z. */
    private static int threshold(int x, int y, int z) {
        int v = 0;
        for (int b = 1; b >= 0; b--) {
            // Interleaves the high bits first, with x above y above z. For x = 3, y = 0, z = 1 the
            // first pass gives 4 and the second gives (4 << 3) | 5 = 37. Every cell of a 4x4x4
            // block gets a distinct value.
            v = (v << 3)
                    | (((x >> b) & 1) << 2)
                    | (((y >> b) & 1) << 1)
                    | ((z >> b) & 1);
        }
        return v;
    }

    private ShapeFitter() {
    }
}
