package ar.pelbefen.kerocraft.mod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Las imágenes de los cuadros en disco, del servidor y del cliente por igual. Cada una se
 * llama por su contenido (el SHA-256 en hexa minúscula), así el cliente que sube una imagen ya
 * sabe el nombre con el que el servidor la va a colgar.
 */
public final class CuadrosDisco {

    private CuadrosDisco() {}

    /** La carpeta de las imágenes de los cuadros, dentro de la del juego o del servidor. */
    static Path carpeta(Path dir) {
        return dir.resolve("kerocraft").resolve("cuadros");
    }

    /** Si el id tiene la forma de un nombre de imagen: así no hay ruta que salga de la carpeta. */
    public static boolean valido(String id) {
        return id != null && id.matches("[0-9a-f]{64}");
    }

    /** El id que corresponde a esos bytes. */
    public static String id(byte[] datos) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(datos));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Guarda la imagen (si no estaba ya) y devuelve su id. */
    public static String guardar(Path dir, byte[] datos) throws IOException {
        String id = id(datos);
        Path archivo = carpeta(dir).resolve(id);
        if (!Files.isRegularFile(archivo)) {
            Files.createDirectories(archivo.getParent());
            // Primero a un archivo aparte: nadie llega a leer una imagen a medio escribir.
            Path parcial = Files.createTempFile(archivo.getParent(), id, ".parcial");
            try {
                Files.write(parcial, datos);
                Files.move(parcial, archivo, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(parcial);
            }
        }
        return id;
    }

    /** Los bytes de la imagen, o null si no está. */
    public static byte[] leer(Path dir, String id) {
        if (!valido(id)) return null;
        try {
            return Files.readAllBytes(carpeta(dir).resolve(id));
        } catch (IOException e) {
            return null;
        }
    }

    /** Guarda una imagen que llegó con su id; false si los bytes no son los de ese id o no se pudo. */
    public static boolean recibir(Path dir, String id, byte[] datos) {
        if (!valido(id) || datos == null || !id.equals(id(datos))) return false;
        try {
            guardar(dir, datos);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
