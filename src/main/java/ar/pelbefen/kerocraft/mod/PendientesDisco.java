package ar.pelbefen.kerocraft.mod;

import ar.pelbefen.kerocraft.engine.build.Build;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Guarda en disco, por jugador, las maquetas pendientes, para que sobrevivan a un
 * apagon o un crasheo.
 */
public final class PendientesDisco {

    private static final int MAGIA = 0x4B504432; // "KPD2"
    private static final int MAXIMO = 8;

    private PendientesDisco() {}

    /** Un archivo por jugador dentro de la carpeta de configuracion. */
    private static Path archivo(Path serverDir, UUID jugador) {
        return Engine.configDir(serverDir).resolve("pendientes").resolve(jugador + ".bin");
    }

    /** @param enPantalla el establecimiento pendiente del jugador, o null. */
    public static void guardar(Path serverDir, UUID jugador, Build enPantalla, List<Build> historial) {
        // La de la pantalla va primero; despues el historial, hasta MAXIMO.
        List<Build> todas = new java.util.ArrayList<>();
        // The on-screen build is always stored first, even when null, so it keeps index 0 and the
        // history follows after it.
        todas.add(enPantalla);
        for (Build b : historial) {
            // The size is checked before each add, so at most MAXIMO builds are stored, counting
            // the on-screen one.
            if (todas.size() >= MAXIMO) break;
            if (b != null) todas.add(b);
        }
        Path destino = archivo(serverDir, jugador);
        try {
            // A file is still written if the history holds only nulls.
            if (enPantalla == null && historial.isEmpty()) {
                java.nio.file.Files.deleteIfExists(destino);
                return;
            }
            java.nio.file.Files.createDirectories(destino.getParent());
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(
                    java.nio.file.Files.newOutputStream(destino)))) {
                out.writeInt(MAGIA);
                out.writeInt(todas.size());
                for (Build b : todas) escribir(out, b);
            }
        } catch (IOException ignorado) {
            // Perder la persistencia no debe romper el intercambio que se estaba armando.
        }
    }

    /** @return lo guardado, borrando el archivo, o null si no habia nada o estaba corrupto. */
    public static List<Build> cargar(Path serverDir, UUID jugador) {
        Path origen = archivo(serverDir, jugador);
        if (!java.nio.file.Files.isRegularFile(origen)) return null;
        List<Build> salida = new java.util.ArrayList<>();
        try (java.io.InputStream crudo = java.nio.file.Files.newInputStream(origen);
             DataInputStream in = new DataInputStream(new GZIPInputStream(crudo))) {
            if (in.readInt() != MAGIA) return null;
            // A count read from the file is capped at MAXIMO. A negative count reads nothing.
            int n = Math.min(in.readInt(), MAXIMO);
            for (int i = 0; i < n; i++) salida.add(leer(in));
            return salida;
        } catch (IOException | RuntimeException e) {
            // archivo corrupto: se tira.
            return null;
        } finally {
            // This runs on every exit, including a successful read, a bad magic number or corrupt
            // data, so each saved file can be loaded only once.
            try { java.nio.file.Files.deleteIfExists(origen); } catch (IOException ignorado) {}
        }
    }

    private static void escribir(DataOutputStream out, Build b) throws IOException {
        out.writeBoolean(b != null);
        if (b == null) return;
        out.writeInt(b.width); out.writeInt(b.height); out.writeInt(b.length);
        List<String> paleta = b.palette();
        out.writeInt(paleta.size());
        for (String estado : paleta) out.writeUTF(estado);
        // char: ids de paleta de hasta 16 bits.
        for (int i = 0; i < b.volume(); i++) out.writeChar(b.at(i));
    }

    private static Build leer(DataInputStream in) throws IOException {
        if (!in.readBoolean()) return null;
        int w = in.readInt(), h = in.readInt(), l = in.readInt();
        // Tope propio: el archivo puede venir alterado y no debe agotar la memoria.
        if (w <= 0 || h <= 0 || l <= 0 || (long) w * h * l > 64_000_000L) {
            throw new IOException("medidas invalidas");
        }
        Build b = new Build(w, h, l);
        int n = in.readInt();
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) ids[i] = b.stateId(in.readUTF());
        for (int i = 0; i < b.volume(); i++) {
            int c = in.readChar();
            // readChar returns 0..65535, so any id outside the palette becomes 0.
            b.setId(i, c < n ? ids[c] : 0);
        }
        return b;
    }
}
