package ar.pelbefen.kerocraft.engine.voxel;

/**
 * Grilla de vóxeles: por celda guarda tipo, color RGB, cantidad de muestras y,
 * opcionalmente, una máscara de octantes.
 *
 * <pre>
 *   índice = (y * sz + z) * sx + x        (X es el eje contiguo)
 * </pre>
 */
public final class VoxelGrid {

    /**
     * This is zero, so a new kind array starts all EMPTY.
     */
    public static final byte EMPTY    = 0;
    /** Celda con al menos una muestra de color real: el borde de la forma. */
    public static final byte SURFACE  = 1;
    /**
     * Relleno agregado por {@link Interior}: celda vacía encerrada por la
     * superficie, sin camino hasta el borde de la grilla.
     */
    public static final byte INTERIOR = 2;

    public final int sx, sy, sz;
    /** Lado del vóxel. */
    public final float voxelSize;
    /** Esquina mínima de la grilla. */
    public final float[] origin;

    /** Color RGB empaquetado por celda. */
    private final int[] color;
    private final byte[] kind;
    /**
     * Veces que se agregó una muestra a esta celda (sin signo, tope 65535).
     * Sirve para promediar con el color anterior en vez de pisarlo.
     */
    private final short[] samples;

    /**
     * Máscara de octantes por celda; {@code null} hasta el primer
     * {@link #initOctants()}.
     */
    private byte[] octants;

    public VoxelGrid(int sx, int sy, int sz, float voxelSize, float[] origin) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
        this.voxelSize = voxelSize;
        this.origin = origin;
        // multiplyExact throws on overflow, so volume() can multiply plainly once construction
        // succeeds.
        int n = Math.multiplyExact(Math.multiplyExact(sx, sy), sz);
        this.color = new int[n];
        this.kind = new byte[n];
        this.samples = new short[n];
    }

    public int index(int x, int y, int z) {
        // There is no bounds check here; callers test inside() first. With sx 4 and sz 3, (1,2,0)
        // gives (2*3+0)*4+1 = 25.
        return (y * sz + z) * sx + x;
    }

    /** ¿Hay celda? Acepta coordenadas fuera de la grilla para que los vecinos sean simples. */
    public boolean inside(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < sx && y < sy && z < sz;
    }

    public int volume() {
        return sx * sy * sz;
    }

    /** Lado más largo, en vóxeles. */
    public int longestSide() {
        return Math.max(sx, Math.max(sy, sz));
    }

    // ---- kind -------------------------------------------------------------

    public byte kind(int i) {
        return kind[i];
    }

    public byte kind(int x, int y, int z) {
        return kind[index(x, y, z)];
    }

    public void setKind(int i, byte k) {
        kind[i] = k;
    }

    public boolean filled(int x, int y, int z) {
        return inside(x, y, z) && kind[index(x, y, z)] != EMPTY;
    }

    // ---- color ------------------------------------------------------------

    public int color(int i) {
        return color[i];
    }

    public int color(int x, int y, int z) {
        return color[index(x, y, z)];
    }

    public void setColor(int i, int rgb) {
        color[i] = rgb;
    }

    /**
     * Agrega una muestra de color a la celda. La primera fija el color y marca
     * la celda como superficie; las siguientes se promedian.
     */
    public void addSample(int i, int rgb) {
        // The count is read unsigned, so the short holds up to 65535.
        int n = samples[i] & 0xFFFF;
        if (n == 0) {
            color[i] = rgb;
            kind[i] = SURFACE;
        } else if (n < 0xFFFF) {
            // Promedio acumulado: cada muestra pesa lo mismo, sin
            // importar en qué orden lleguen.
            int c = color[i];
            // (n+1)/2 rounds to nearest. Old red 100 after one sample plus new red 51 gives
            // (100+51+1)/2 = 76.
            int r = (((c >> 16) & 0xFF) * n + ((rgb >> 16) & 0xFF) + (n + 1) / 2) / (n + 1);
            int g = (((c >> 8) & 0xFF) * n + ((rgb >> 8) & 0xFF) + (n + 1) / 2) / (n + 1);
            int b = ((c & 0xFF) * n + (rgb & 0xFF) + (n + 1) / 2) / (n + 1);
            color[i] = r << 16 | g << 8 | b;
        }
        // At 65535 samples both count and colour freeze, and later samples are ignored.
        if (n < 0xFFFF) samples[i] = (short) (n + 1);
    }

    // ---- octantes ---------------------------------------------------------

    public boolean hasOctants() {
        return octants != null;
    }

    /** Máscara de octantes de la celda, o -1 si no hay máscaras. */
    public byte octants(int i) {
        // (byte) -1 has all eight bits set.
        return octants == null ? (byte) -1 : octants[i];
    }

    public void initOctants() {
        if (octants == null) octants = new byte[volume()];
    }

    public void setOctants(int i, byte mask) {
        // The mask array is allocated on the first write and reused by later calls.
        initOctants();
        octants[i] = mask;
    }

    // ---- conteo -----------------------------------------------------------

    /** Celdas con algo, superficie o interior. */
    public int countFilled() {
        int n = 0;
        for (byte k : kind) if (k != EMPTY) n++;
        return n;
    }

    public int countOf(byte target) {
        int n = 0;
        for (byte v : kind) if (v == target) n++;
        return n;
    }
}
