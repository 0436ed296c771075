package ar.pelbefen.kerocraft.engine.kero;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Properties;

/**
 * Los datos de la vinculacion de este juego con el sitio, guardados como
 * lista de propiedades.
 *
 * El token vale como tu contrasena.
 */
public record Credenciales(String sitio, String token, String nombre) {

    public static final String ARCHIVO = "sesion.properties";

    public boolean vinculada() {
        return token != null && !token.isBlank();
    }

    /**
     * Donde se guarda la sesion de ESTE juego. NO en la carpeta del juego, porque
     * el archivo lleva el token (vale como tu contrasena): se guarda en la carpeta
     * personal del usuario, atada a la instancia por una huella.
     */
    static Path archivo(Path dir) {
        String home = System.getProperty("user.home", "");
        if (home.isBlank()) return dir.resolve(ARCHIVO); // sin carpeta personal: al lado del juego
        return Path.of(home, ".kerocraft", "sesiones", huella(dir) + ".properties");
    }

    /** Una huella corta y estable de la instancia: los primeros 12 bytes del SHA-256 de su ruta, en hexa. */
    private static String huella(Path dir) {
        try {
            byte[] ruta = dir.toAbsolutePath().normalize().toString().getBytes(StandardCharsets.UTF_8);
            byte[] h = MessageDigest.getInstance("SHA-256").digest(ruta);
            return HexFormat.of().formatHex(h, 0, 12);
        } catch (Exception e) {
            return "instancia";
        }
    }

    /**
     * Lee la vinculacion de este juego. Si no hay sitio guardado se usa
     * {@code sitioPorDefecto}.
     */
    public static Credenciales cargar(Path dir, String sitioPorDefecto) {
        Path archivo = archivo(dir);
        // Sesiones guardadas en la carpeta del juego: se mueven a la carpeta personal.
        Path viejo = dir.resolve(ARCHIVO);
        if (!Files.isRegularFile(archivo) && Files.isRegularFile(viejo) && !viejo.equals(archivo)) {
            try {
                Files.createDirectories(archivo.getParent());
                Files.move(viejo, archivo, StandardCopyOption.REPLACE_EXISTING);
                soloDelDueno(archivo);
            } catch (IOException ignorado) {
                archivo = viejo; // no se pudo mover: seguir leyendo donde estaba
            }
        }
        Properties props = new Properties();
        if (Files.isRegularFile(archivo)) {
            try (InputStream in = Files.newInputStream(archivo)) {
                props.load(in);
            } catch (IOException ignorado) {
                // un archivo ilegible se trata como "no vinculado"
            }
        }
        String sitio = props.getProperty("sitio", "").trim();
        return new Credenciales(sitio.isEmpty() ? sitioPorDefecto : sitio,
                props.getProperty("token", "").trim(),
                props.getProperty("nombre", "").trim());
    }

    /** Persiste la vinculacion en el archivo de sesion de esta instancia. */
    public void guardar(Path dir) throws IOException {
        Path archivo = archivo(dir);
        Files.createDirectories(archivo.getParent());
        Properties props = new Properties();
        props.setProperty("sitio", sitio == null ? "" : sitio);
        props.setProperty("token", token == null ? "" : token);
        props.setProperty("nombre", nombre == null ? "" : nombre);
        try (OutputStream out = Files.newOutputStream(archivo)) {
            props.store(out, "KeroCraft: la cuenta de este juego. No lo compartas: el token vale como tu contrasena.");
        }
        soloDelDueno(archivo);
    }

    /** Deshace la vinculacion de este juego (borra el archivo de sesion, nuevo y viejo). */
    public static void borrar(Path dir) throws IOException {
        Files.deleteIfExists(archivo(dir));
        Files.deleteIfExists(dir.resolve(ARCHIVO)); // el de la carpeta del juego, por si quedo de antes
    }

    // Mejor esfuerzo: sin soporte POSIX (por ejemplo en Windows) no aplica.
    private static void soloDelDueno(Path archivo) {
        try {
            if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                Files.setPosixFilePermissions(archivo, PosixFilePermissions.fromString("rw-------"));
            }
        } catch (Exception ignorado) {
        }
    }
}
