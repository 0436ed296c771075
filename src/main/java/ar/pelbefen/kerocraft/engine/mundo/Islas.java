package ar.pelbefen.kerocraft.engine.mundo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Mapa de islas flotantes: grilla con una entrada cada {@code paso} bloques,
 *  con el techo (arriba) y el piso (abajo) de cada celda con isla, mas un
 *  bloque para la tapa y otro para el cuerpo por celda. */
public final class Islas {

    private static final int MAGICO = 0x4B49534C;   // "KISL"
    private static final int VERSION = 1;
    /** Alturas guardadas en 1/8 de bloque. */
    private static final float ESCALA = 8f;
    /** Centinela de celda vacia (ninguna pared real lo alcanza). */
    static final short VACIO = Short.MIN_VALUE;

    public final int ancho, largo, paso;
    final int celdasX, celdasZ;
    private final short[] arriba;   // techo de la isla, en 1/8 de bloque (cima)
    private final short[] abajo;    // piso: fondo de la isla
    private final short[] tapa;     // bloque de la superficie de arriba
    private final short[] cuerpo;   // bloque de los costados y del relieve expuesto
    private final String[] bloques; // paleta: indice → id

    Islas(int ancho, int largo, int paso, short[] arriba, short[] abajo,
          short[] tapa, short[] cuerpo, String[] bloques) {
        this.ancho = ancho;
        this.largo = largo;
        this.paso = paso;
        // Ceiling division, so a partial strip at the edge still gets its own cell: ancho 10 with
        // paso 4 gives 3 columns.
        this.celdasX = (ancho + paso - 1) / paso;
        this.celdasZ = (largo + paso - 1) / paso;
        this.arriba = arriba;
        this.abajo = abajo;
        this.tapa = tapa;
        this.cuerpo = cuerpo;
        this.bloques = bloques;
    }

    static Islas vacias(int ancho, int largo, java.util.List<String> bloques) {
        // el paso deja la grilla en a lo sumo ~4000 celdas por eje
        int paso = Math.max(1, (int) Math.ceil(Math.max(ancho, largo) / (double) Mapa.LADO_FINO));
        int n = ((ancho + paso - 1) / paso) * ((largo + paso - 1) / paso);
        short[] arriba = new short[n];
        // Only the top marks an empty cell. The other arrays stay 0, so empty cells report palette
        // index 0.
        Arrays.fill(arriba, VACIO);
        return new Islas(ancho, largo, paso, arriba, new short[n], new short[n], new short[n],
                bloques.toArray(String[]::new));
    }

    /**
     * Centers the map on the origin. Odd widths truncate toward zero: ancho 5 gives -2, covering
     * -2..2.
     */
    public int origenX() { return -ancho / 2; }

    public int origenZ() { return -largo / 2; }

    /**
     * col and fila are offsets from the origin, from 0 up to ancho or largo, not world
     * coordinates.
     */
    private int celda(int col, int fila) { return (fila / paso) * celdasX + col / paso; }

    public boolean vacia(int col, int fila) { return arriba[celda(col, fila)] == VACIO; }

    /**
     * Floor on the top and ceil on the bottom round both walls inward: a stored 100 (12.5 blocks)
     * gives top 12 but bottom 13.
     */
    public int arriba(int col, int fila) { return (int) Math.floor(arriba[celda(col, fila)] / ESCALA); }

    public int abajo(int col, int fila) { return (int) Math.ceil(abajo[celda(col, fila)] / ESCALA); }

    public String tapa(int col, int fila) { return bloques[tapa[celda(col, fila)]]; }

    public String cuerpo(int col, int fila) { return bloques[cuerpo[celda(col, fila)]]; }

    public java.util.List<String> bloques() { return java.util.List.of(bloques); }

    /** Indice de la TAPA en {@link #bloques()} (0 en las celdas vacias). */
    public int tapaIndice(int col, int fila) { return tapa[celda(col, fila)]; }

    /** Indice del CUERPO en {@link #bloques()}. */
    public int cuerpoIndice(int col, int fila) { return cuerpo[celda(col, fila)]; }

    public boolean adentro(int x, int z) {
        // Takes world coordinates and converts them to the offsets the other accessors expect.
        int c = x - origenX(), f = z - origenZ();
        return c >= 0 && f >= 0 && c < ancho && f < largo;
    }

    void poner(int cx, int cz, float techo, float piso, int bTapa, int bCuerpo) {
        // cx and cz are cell indices, not block offsets as in celda.
        int i = cz * celdasX + cx;
        // The clamp keeps values at -480..2520 eighths, inside a short and never equal to VACIO.
        arriba[i] = (short) Math.round(Math.max(-60, Math.min(315, techo)) * ESCALA);
        abajo[i] = (short) Math.round(Math.max(-60, Math.min(315, piso)) * ESCALA);
        tapa[i] = (short) bTapa;
        cuerpo[i] = (short) bCuerpo;
    }

    public void guardar(Path archivo) throws IOException {
        // Making the path absolute keeps getParent from being null for a bare file name.
        Files.createDirectories(archivo.toAbsolutePath().getParent());
        // Writing to a sibling file and moving it afterwards means a failed write never leaves a
        // truncated file under the real name.
        Path tmp = archivo.resolveSibling(archivo.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(Files.newOutputStream(tmp), 64 * 1024)))) {
            out.writeInt(MAGICO);
            out.writeInt(VERSION);
            out.writeInt(ancho);
            out.writeInt(largo);
            out.writeInt(paso);
            out.writeInt(bloques.length);
            for (String b : bloques) out.writeUTF(b);
            // The array order must match campos[0..3] in leer.
            for (short v : arriba) out.writeShort(v);
            for (short v : abajo) out.writeShort(v);
            for (short v : tapa) out.writeShort(v);
            for (short v : cuerpo) out.writeShort(v);
        }
        Files.move(tmp, archivo, StandardCopyOption.REPLACE_EXISTING);
    }

    public static Islas leer(Path archivo) throws IOException {
        try (InputStream crudo = Files.newInputStream(archivo);
             DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(crudo, 64 * 1024)))) {
            if (in.readInt() != MAGICO) throw new IOException("No es un mapa de islas de KeroCraft");
            int version = in.readInt();
            if (version != VERSION)
                throw new IOException("Islas de una version desconocida: " + version);
            int ancho = in.readInt(), largo = in.readInt(), paso = in.readInt();
            int nb = in.readInt();
            if (ancho <= 0 || largo <= 0 || paso <= 0 || nb <= 0 || nb > 4096)
                throw new IOException("Mapa de islas invalido");
            String[] bloques = new String[nb];
            for (int i = 0; i < nb; i++) bloques[i] = in.readUTF();
            // Multiplying in long keeps a huge header from overflowing. The cap makes the int cast
            // below exact.
            long n = (long) ((ancho + paso - 1) / paso) * ((largo + paso - 1) / paso);
            if (n > 100_000_000L) throw new IOException("Mapa de islas demasiado grande");
            short[][] campos = new short[4][(int) n];
            for (short[] c : campos)
                for (int i = 0; i < c.length; i++) c[i] = in.readShort();
            // validar indices de bloque: un archivo corrupto falla aca, al cargarlo
            for (int i = 0; i < n; i++)
                if (campos[2][i] < 0 || campos[2][i] >= nb || campos[3][i] < 0 || campos[3][i] >= nb)
                    throw new IOException("Mapa de islas con un bloque fuera de la lista");
            return new Islas(ancho, largo, paso, campos[0], campos[1], campos[2], campos[3], bloques);
        }
    }
}
