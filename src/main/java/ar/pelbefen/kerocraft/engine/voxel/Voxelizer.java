package ar.pelbefen.kerocraft.engine.voxel;

import ar.pelbefen.kerocraft.engine.mesh.Mesh;
import ar.pelbefen.kerocraft.engine.mesh.Textures;

/**
 * Pasa una malla a una grilla de vóxeles:
 *
 * <ol>
 *   <li>{@link #voxelize} rasteriza cada triángulo sobre una grilla propia
 *       y acumula en cada celda los muestreos de color que la tocan.
 *   <li>{@link #downsample} fusiona una grilla fina en otra más gruesa; el
 *       color de cada celda sale del bin de color más votado, para que
 *       colores adyacentes no se promedien en un tono intermedio.
 * </ol>
 *
 * <p>La clasificación por triángulo se basa en el test de separación de
 * ejes (SAT) entre caja y triángulo, que responde "¿este triángulo toca
 * esta celda?" sin depender del tamaño del triángulo.</p>
 */
public final class Voxelizer {

    /**
     * Tope de bins de color por celda en downsample: con 5 bits por
     * canal hay 32³ claves posibles, pero sólo se guardan las primeras.
     */
    private static final int MAX_BINS = 24;

    /** Con KERO_CELDA=media el color de la celda es el promedio y no el bin mayoritario. */
    private static final boolean MEDIA = "media".equals(System.getenv("KERO_CELDA"));

    private Voxelizer() {}

    /** Métricas de la última llamada. Útiles para probar el rendimiento. */
    public record Stats(int triangles, int surfaceVoxels, int samples, long millis) {}

    /**
     * This is null until the first voxelize. Each call overwrites it.
     */
    private static Stats lastStats;
    private static double ultimaNitidez = 1.0;
    private static final int BYTES_POR_CELDA = 8;

    /**
     * Promedio, sobre las celdas con color de la última llamada a
     * {@link #downsample}, de la fracción de muestreos que cayó en el bin
     * más votado. 1.0 si no hubo celdas con color.
     */
    public static double ultimaNitidez() { return ultimaNitidez; }

    public static Stats lastStats() { return lastStats; }

    /** Resolución de trabajo máxima que el heap permite, usando un tercio de la memoria máxima. */
    public static int maxFine() {
        // For example, a 3 GiB max heap gives 1 GiB, or 134,217,728 cells, so the side is 512. The
        // result is then kept between 64 and 1024.
        long presupuesto = Runtime.getRuntime().maxMemory() / 3;
        long celdas = presupuesto / BYTES_POR_CELDA;
        int lado = (int) Math.cbrt(celdas);
        return Math.max(64, Math.min(1024, lado));
    }

    /**
     * Supermuestreo que conviene POR RESOLUCIÓN SOLICITADA.
     */
    public static int autoSupersample(int resolution) {
        // For example, resolution 64 gives 4, 32 gives 8 capped to 6, and 300 gives 0 raised to 1.
        return Math.max(1, Math.min(6, 256 / Math.max(1, resolution)));
    }

    /**
     * Voxeliza una malla en una sola pasada a la resolución indicada para el lado mayor.
     */
    public static VoxelGrid voxelize(Mesh mesh, int resolution, Textures textures) {
        final long t0 = System.nanoTime();
        if (resolution < 4) throw new IllegalArgumentException("La resolucion minima es 4");

        /* Grilla alineada con el lado mayor del AABB y con origen en su esquina mínima. */
        float[] b = mesh.bounds();
        // The 1e-6 floor keeps a flat or single-point mesh from producing a zero voxel size.
        final float ex = Math.max(b[3] - b[0], 1e-6f);
        final float ey = Math.max(b[4] - b[1], 1e-6f);
        final float ez = Math.max(b[5] - b[2], 1e-6f);
        final float maxExtent = Math.max(ex, Math.max(ey, ez));
        final float voxelSize = maxExtent / resolution;

        // For example, ex = 10, ey = 2.5 and resolution 64 give a voxelSize of 0.15625 and sy =
        // 16. The cap to resolution absorbs float error, where ceil could land one above it.
        int sx = Math.max(1, Math.min(resolution, (int) Math.ceil(ex / voxelSize)));
        int sy = Math.max(1, Math.min(resolution, (int) Math.ceil(ey / voxelSize)));
        int sz = Math.max(1, Math.min(resolution, (int) Math.ceil(ez / voxelSize)));

        VoxelGrid grid = new VoxelGrid(sx, sy, sz, voxelSize, new float[] {b[0], b[1], b[2]});

        float[] pos = mesh.positions();
        float[] uvs = mesh.uvs();
        int[] idx = mesh.indices();
        int[] triTex = mesh.triTexture();
        final boolean textured = uvs != null && textures != null && !textures.isEmpty();

        int samples = 0;
        final int triangles = idx.length / 3;
        for (int t = 0; t < triangles; t++) {
            int i0 = idx[t * 3];
            int i1 = idx[t * 3 + 1];
            int i2 = idx[t * 3 + 2];

            /* Coordenadas en unidades-de-celda (celda i ocupa [i, i+1]). */
            float ax = (pos[i0 * 3] - b[0]) / voxelSize;
            float ay = (pos[i0 * 3 + 1] - b[1]) / voxelSize;
            float az = (pos[i0 * 3 + 2] - b[2]) / voxelSize;
            float bx = (pos[i1 * 3] - b[0]) / voxelSize;
            float by = (pos[i1 * 3 + 1] - b[1]) / voxelSize;
            float bz = (pos[i1 * 3 + 2] - b[2]) / voxelSize;
            float cx = (pos[i2 * 3] - b[0]) / voxelSize;
            float cy = (pos[i2 * 3 + 1] - b[1]) / voxelSize;
            float cz = (pos[i2 * 3 + 2] - b[2]) / voxelSize;

            /* Caja de celdas del triángulo, recortada a la grilla. */
            int minX = clamp((int) Math.floor(min3(ax, bx, cx)), 0, sx - 1);
            // The ceil can include one extra cell when a vertex lies exactly on a boundary. The
            // SAT test below rejects such cells.
            int maxX = clamp((int) Math.ceil(max3(ax, bx, cx)), 0, sx - 1);
            int minY = clamp((int) Math.floor(min3(ay, by, cy)), 0, sy - 1);
            int maxY = clamp((int) Math.ceil(max3(ay, by, cy)), 0, sy - 1);
            int minZ = clamp((int) Math.floor(min3(az, bz, cz)), 0, sz - 1);
            int maxZ = clamp((int) Math.ceil(max3(az, bz, cz)), 0, sz - 1);

            // The slot is -1 when there is no per-triangle texture array or it is shorter than the
            // triangle count. usable(slot) then decides whether sampling happens.
            final int slot = triTex != null && t < triTex.length ? triTex[t] : -1;
            final boolean canSample = textured && textures.usable(slot);

            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    for (int x = minX; x <= maxX; x++) {
                        float ccx = x + 0.5f;
                        float ccy = y + 0.5f;
                        float ccz = z + 0.5f;
                        // The triangle is shifted so the cell's unit box sits at the origin with
                        // half-size 0.5. Touching counts as overlap, so a triangle lying on a
                        // shared face marks both cells.
                        if (!overlaps(0.5f, ax - ccx, ay - ccy, az - ccz,
                                        bx - ccx, by - ccy, bz - ccz,
                                        cx - ccx, cy - ccy, cz - ccz)) {
                            continue;
                        }

                        // Gray is used when the triangle can't be sampled, or when sample returns
                        // a negative value.
                        int rgb = 0x808080;
                        if (canSample) {
                            // The cell center usually lies off the triangle's plane, so the UV
                            // comes from the triangle point closest to that center.
                            float[] bary = barycentricOfClosest(ccx, ccy, ccz, ax, ay, az, bx, by, bz, cx, cy, cz);
                            float u = bary[0] * uvs[i0 * 2] + bary[1] * uvs[i1 * 2] + bary[2] * uvs[i2 * 2];
                            float v = bary[0] * uvs[i0 * 2 + 1] + bary[1] * uvs[i1 * 2 + 1] + bary[2] * uvs[i2 * 2 + 1];
                            int sampled = textures.sample(slot, u, v);
                            if (sampled >= 0) rgb = sampled;
                        }
                        // Every triangle that touches a cell adds one sample to it, so cells
                        // crossed by several triangles collect several samples.
                        grid.addSample(grid.index(x, y, z), rgb);
                        samples++;
                    }
                }
            }
        }

        lastStats = new Stats(triangles, grid.countFilled(), samples, (System.nanoTime() - t0) / 1_000_000L);
        return grid;
    }

    /**
     * Fusiona una grilla fina en otra con celdas {@code factor} veces más grandes.
     * <p>Una celda gruesa se conserva si su cobertura llega a {@code threshold}, o si
     * contiene superficie y su cobertura llega a {@code 0.5 / factor}, para que las
     * láminas delgadas no desaparezcan al reducir.</p>
     */
    public static VoxelGrid downsample(VoxelGrid fine, double factor, float threshold) {
        // The same instance is returned, not a new grid.
        if (factor <= 1.0) return fine;
        int sx = Math.max(1, (int) Math.round(fine.sx / factor));
        int sy = Math.max(1, (int) Math.round(fine.sy / factor));
        int sz = Math.max(1, (int) Math.round(fine.sz / factor));
        VoxelGrid out = new VoxelGrid(sx, sy, sz, (float) (fine.voxelSize * factor), fine.origin);

        long celdasConColor = 0;
        double sumaMayoria = 0;

        for (int y = 0; y < sy; y++) {
            int fy0 = (int) Math.floor(y * factor);
            // A non-integer factor makes neighboring coarse cells share fine cells. With factor
            // 2.5, cell 0 reads fine [0,3) and cell 1 reads [2,5), so fine cell 2 counts in both.
            int fy1 = Math.min(fine.sy, (int) Math.ceil((y + 1) * factor));
            for (int z = 0; z < sz; z++) {
                int fz0 = (int) Math.floor(z * factor);
                int fz1 = Math.min(fine.sz, (int) Math.ceil((z + 1) * factor));
                for (int x = 0; x < sx; x++) {
                    int fx0 = (int) Math.floor(x * factor);
                    int fx1 = Math.min(fine.sx, (int) Math.ceil((x + 1) * factor));
                    int filled = 0, cells = 0, surface = 0;
                    long r = 0, g = 0, b = 0;
                    int colored = 0;
                    /* Bins de color por celda: clave = canal/8 (32 niveles
                     * por canal). Se usa el bin más votado en vez del promedio
                     * de toda la celda. */
                    int[] binClave = new int[MAX_BINS];
                    int[] binCuenta = new int[MAX_BINS];
                    long[] binR = new long[MAX_BINS];
                    long[] binG = new long[MAX_BINS];
                    long[] binB = new long[MAX_BINS];
                    int bins = 0;
                    /* Cubrimiento por OCTANTE: los 8 sub-cubos de la celda,
                     * repartidos por el punto medio de su rango fino. */
                    int[] octFilled = new int[8], octCells = new int[8];
                    double midY = (fy0 + fy1) / 2.0, midZ = (fz0 + fz1) / 2.0, midX = (fx0 + fx1) / 2.0;
                    for (int fy = fy0; fy < fy1; fy++) {
                        // Each fine cell goes to an octant half by its center against the range
                        // midpoint. For [0,3) the midpoint is 1.5, so the cells fall in halves 0,
                        // 1, 1. A one-cell range puts everything in the upper half.
                        int oy = (fy + 0.5 >= midY) ? 1 : 0;
                        for (int fz = fz0; fz < fz1; fz++) {
                            int oz = (fz + 0.5 >= midZ) ? 1 : 0;
                            for (int fx = fx0; fx < fx1; fx++) {
                                int ox = (fx + 0.5 >= midX) ? 1 : 0;
                                // The bit layout is y in bit 2, z in bit 1 and x in bit 0.
                                int oct = (oy << 2) | (oz << 1) | ox;
                                cells++;
                                octCells[oct]++;
                                int fi = fine.index(fx, fy, fz);
                                if (fine.kind(fi) != VoxelGrid.EMPTY) {
                                    filled++;
                                    if (fine.kind(fi) == VoxelGrid.SURFACE) surface++;
                                    octFilled[oct]++;
                                    int c = fine.color(fi);
                                    if (c >= 0) {
                                        int cr = (c >> 16) & 0xFF;
                                        int cg = (c >> 8) & 0xFF;
                                        int cb = c & 0xFF;
                                        r += cr; g += cg; b += cb;
                                        colored++;
                                        // The key packs 5 bits per channel into 15 bits. For
                                        // example, 0xFF8040 gives 31, 16 and 8, so the key is
                                        // (31<<10)|(16<<5)|8 = 32264.
                                        int clave = ((cr >> 3) << 10) | ((cg >> 3) << 5) | (cb >> 3);
                                        int k = 0;
                                        while (k < bins && binClave[k] != clave) k++;
                                        // When all MAX_BINS slots are taken, a new key leaves k
                                        // equal to MAX_BINS. That sample is not counted in any
                                        // bin, but it still counts in colored and in the r, g, b
                                        // sums.
                                        if (k == bins && bins < MAX_BINS) { binClave[bins] = clave; bins++; }
                                        if (k < MAX_BINS) {
                                            binCuenta[k]++; binR[k] += cr; binG[k] += cg; binB[k] += cb;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // This happens when a rounded-up coarse size starts the range at or past the
                    // fine grid's edge. The cell is then left empty.
                    if (cells == 0) continue;
                    float coverage = (float) filled / cells;
                    // For factor 4 this is 0.125, so a kept surface sheet only has to cover an
                    // eighth of the cell.
                    float sheetThreshold = 0.5f / (float) factor;
                    boolean keep = coverage >= threshold
                            || (surface > 0 && coverage >= sheetThreshold);
                    if (keep) {
                        int i = out.index(x, y, z);
                        out.setKind(i, VoxelGrid.SURFACE);
                        if (bins > 0) {
                            celdasConColor++;
                            int gana = 0; for (int k = 0; k < bins; k++) gana = Math.max(gana, binCuenta[k]);
                            // The denominator is colored, which includes samples that found no
                            // free bin. With overflow, the majority fraction can stay below 1.0
                            // even if every binned sample agrees.
                            sumaMayoria += (double) gana / Math.max(1, colored);
                        }
                        int mejorBin = -1;
                        // This runs after the sharpness stats, so ultimaNitidez still reflects the
                        // bins. Forcing bins to 0 keeps mejorBin at -1, so the color falls through
                        // to the plain average.
                        if (MEDIA) bins = 0;
                        for (int k = 0; k < bins; k++) {
                            // The comparison is strict, so on a tie the bin seen first in y, z, x
                            // scan order wins.
                            if (mejorBin < 0 || binCuenta[k] > binCuenta[mejorBin]) mejorBin = k;
                        }
                        // The result is -1 only when no filled fine cell had a color. Otherwise it
                        // is the winning bin's average, or the whole cell's average when no bin
                        // was chosen.
                        out.setColor(i, colored == 0 ? -1
                                : mejorBin >= 0
                                        ? (int) (binR[mejorBin] / binCuenta[mejorBin]) << 16
                                                | (int) (binG[mejorBin] / binCuenta[mejorBin]) << 8
                                                | (int) (binB[mejorBin] / binCuenta[mejorBin])
                                        : (int) (r / colored) << 16
                                                | (int) (g / colored) << 8
                                                | (int) (b / colored));
                        /* Bit o de la máscara: el octante o tiene al menos la
                         * mitad de sus celdas finas llenas. */
                        int mask = 0;
                        for (int o = 0; o < 8; o++) {
                            // Octants with no fine cells never set their bit, even when the coarse
                            // cell is kept.
                            if (octCells[o] > 0 && octFilled[o] * 2 >= octCells[o]) {
                                mask |= 1 << o;
                            }
                        }
                        out.setOctants(i, (byte) mask);
                    }
                }
            }
        }
        // This is 1.0 when no kept cell had color. It is not updated when factor <= 1 returns
        // early.
        ultimaNitidez = celdasConColor == 0 ? 1.0 : sumaMayoria / celdasConColor;
        return out;
    }

    /* =========================================================
     *  Geometría
     * ========================================================= */

    /**
     * ¿La caja de semi-lado {@code h} centrada en el origen toca al triángulo
     * de vértices {@code u0},{@code u1},{@code u2}? (test SAT).
     */
    private static boolean overlaps(float h,
                                   float u0x, float u0y, float u0z,
                                   float u1x, float u1y, float u1z,
                                   float u2x, float u2y, float u2z) {
        float e0x = u1x - u0x, e0y = u1y - u0y, e0z = u1z - u0z;
        float e1x = u2x - u1x, e1y = u2y - u1y, e1z = u2z - u1z;
        float e2x = u0x - u2x, e2y = u0y - u2y, e2z = u0z - u2z;

        /* 9 ejes: producto cruz de cada arista con los tres ejes de la caja. */
        if (sep(0, -e0z, e0y, u0x, u0y, u0z, u1x, u1y, u1z, u2x, u2y, u2z, h)) return false;
        if (sep(e0z, 0, -e0x, u0x, u0y, u0z, u1x, u1y, u1z, u2x, u2y, u2z, h)) return false;
        if (sep(-e0y, e0x, 0, u0x, u0y, u0z, u1x, u1y, u1z, u2x, u2y, u2z, h)) return false;
        if (sep(0, -e1z, e1y, u0x, u0y, u0z, u1x, u1y, u1z, u2x, u2y, u2z, h)) return false;
        if (sep(e1z, 0, -e1x, u0x, u0y, u0z, u1x, u1y, u1z, u2x, u2y, u2z, h)) return false;
        if (sep(-e1y, e1x, 0, u0x, u0y, u0z, u1x, u1y, u1z, u2x, u2y, u2z, h)) return false;
        if (sep(0, -e2z, e2y, u0x, u0y, u0z, u1x, u1y, u1z, u2x, u2y, u2z, h)) return false;
        if (sep(e2z, 0, -e2x, u0x, u0y, u0z, u1x, u1y, u1z, u2x, u2y, u2z, h)) return false;
        if (sep(-e2y, e2x, 0, u0x, u0y, u0z, u1x, u1y, u1z, u2x, u2y, u2z, h)) return false;

        /* 3 ejes de la caja (AABB del triángulo vs la caja). */
        if (min3(u0x, u1x, u2x) > h || max3(u0x, u1x, u2x) < -h) return false;
        if (min3(u0y, u1y, u2y) > h || max3(u0y, u1y, u2y) < -h) return false;
        if (min3(u0z, u1z, u2z) > h || max3(u0z, u1z, u2z) < -h) return false;

        /* Eje del plano del triángulo. */
        float nx = e0y * e1z - e0z * e1y;
        float ny = e0z * e1x - e0x * e1z;
        float nz = e0x * e1y - e0y * e1x;
        float r = h * (Math.abs(nx) + Math.abs(ny) + Math.abs(nz));
        // All three vertices project to the same value on the normal, so u0 alone is enough. For a
        // degenerate triangle the normal is zero and this test always passes.
        return Math.abs(nx * u0x + ny * u0y + nz * u0z) <= r;
    }

    /** ¿El eje {@code (axX,axY,axZ)} separa la caja {@code [-h,h]^3} de los vértices? */
    private static boolean sep(float axX, float axY, float axZ,
                              float u0x, float u0y, float u0z,
                              float u1x, float u1y, float u1z,
                              float u2x, float u2y, float u2z,
                              float h) {
        float p0 = axX * u0x + axY * u0y + axZ * u0z;
        float p1 = axX * u1x + axY * u1y + axZ * u1z;
        float p2 = axX * u2x + axY * u2y + axZ * u2z;
        float r = h * (Math.abs(axX) + Math.abs(axY) + Math.abs(axZ));
        // Strict comparisons mean a projection that only touches ±r does not separate.
        return min3(p0, p1, p2) > r || max3(p0, p1, p2) < -r;
    }

    /** Coordenadas baricéntricas (u,v,w) del punto del triángulo {@code (a,b,c)} más cercano a {@code p}. */
    private static float[] barycentricOfClosest(float px, float py, float pz,
                                               float ax, float ay, float az,
                                               float bx, float by, float bz,
                                               float cx, float cy, float cz) {
        float abx = bx - ax, aby = by - ay, abz = bz - az;
        float acx = cx - ax, acy = cy - ay, acz = cz - az;
        float apx = px - ax, apy = py - ay, apz = pz - az;
        float d1 = abx * apx + aby * apy + abz * apz;
        float d2 = acx * apx + acy * apy + acz * apz;
        // Each early return handles one region of the triangle: vertex A, vertex B, edge AB,
        // vertex C, edge AC, edge BC, then the interior. The weights always sum to 1.
        if (d1 <= 0 && d2 <= 0) return new float[] {1, 0, 0};

        float bpx = px - bx, bpy = py - by, bpz = pz - bz;
        float d3 = abx * bpx + aby * bpy + abz * bpz;
        float d4 = acx * bpx + acy * bpy + acz * bpz;
        if (d3 >= 0 && d4 <= d3) return new float[] {0, 1, 0};

        float vc = d1 * d4 - d3 * d2;
        if (vc <= 0 && d1 >= 0 && d3 <= 0) {
            float v = d1 / (d1 - d3);
            return new float[] {1 - v, v, 0};
        }

        float cpx = px - cx, cpy = py - cy, cpz = pz - cz;
        float d5 = abx * cpx + aby * cpy + abz * cpz;
        float d6 = acx * cpx + acy * cpy + acz * cpz;
        if (d6 >= 0 && d5 <= d6) return new float[] {0, 0, 1};

        float vb = d5 * d2 - d1 * d6;
        if (vb <= 0 && d2 >= 0 && d6 <= 0) {
            float w = d2 / (d2 - d6);
            return new float[] {1 - w, 0, w};
        }

        float va = d3 * d6 - d5 * d4;
        if (va <= 0 && (d4 - d3) >= 0 && (d5 - d6) >= 0) {
            float w = (d4 - d3) / ((d4 - d3) + (d5 - d6));
            return new float[] {0, 1 - w, w};
        }

        float denom = va + vb + vc;
        if (denom == 0) return new float[] {1, 0, 0}; // triángulo degenerado
        float v = vb / denom;
        float w = vc / denom;
        return new float[] {1 - v - w, v, w};
    }

    private static float min3(float a, float b, float c) {
        return Math.min(a, Math.min(b, c));
    }

    private static float max3(float a, float b, float c) {
        return Math.max(a, Math.max(b, c));
    }

    private static int clamp(int v, int lo, int hi) {
        // This assumes lo <= hi. Callers pass size - 1, which is at least 0.
        return v < lo ? lo : Math.min(v, hi);
    }
}
