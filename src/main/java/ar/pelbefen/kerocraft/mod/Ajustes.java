package ar.pelbefen.kerocraft.mod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Ajustes del MOD que el servidor gobierna desde su propio archivo:
 * <pre>kerocraft.properties</pre>
 * Se lee de la carpeta del servidor en cada consulta; si falta o no se
 * puede leer, valen los defaults.
 *
 * <p>Llaves: {@code kero.sitio}, {@code kero.taller},
 * {@code kero.avisar_version} y {@code prompt.maxSize}.
 */
public final class Ajustes {
    /** Nombre del archivo en la carpeta del servidor. */
    public static final String ARCHIVO = "kerocraft.properties";

    /** Tope por defecto de tamano de un prompt. */
    public static final int MAX_SIZE = 96;

    private Ajustes() {}

    /** Direccion del sitio publico; si no se configura, la de por defecto. */
    public static String sitio(Path dir) {
        // A missing or blank key falls back to the built-in address, so the site is never an empty
        // string.
        String valor = leer(dir).getProperty("kero.sitio", "").trim();
        return valor.isEmpty() ? "https://sitio.example" : valor;
    }

    /**
     * Si el servidor es taller: con nivel de permiso 2 se habilitan
     * {@code kerocraft construir} y {@code kerocraft modelos}.
     * Apagado por defecto.
     */
    public static boolean taller(Path dir) {
        String valor = leer(dir).getProperty("kero.taller", "").trim().toLowerCase();
        // Only "si", "sí" or "true" turn workshop mode on, in any case and ignoring surrounding
        // spaces; a missing key or a typo leaves it off.
        return valor.equals("si") || valor.equals("sí") || valor.equals("true");
    }

    /**
     * Si se avisa a los ops cuando sale una version nueva de KeroCraft.
     * Encendido por defecto.
     */
    public static boolean avisarVersion(Path dir) {
        String valor = leer(dir).getProperty("kero.avisar_version", "").trim().toLowerCase();
        // This works the other way round: only "no" or "false" turn warnings off, so a missing key
        // or a typo keeps them on.
        return !valor.equals("no") && !valor.equals("false");
    }

    /** Tope de tamano q acepta un prompt desde el chat. */
    public static int maxSize(Path dir) {
        try {
            // A missing key gives "", which fails to parse and returns MAX_SIZE; any parsable
            // integer text is returned unchanged.
            return Integer.parseInt(leer(dir).getProperty("prompt.maxSize", "").trim());
        } catch (NumberFormatException e) {
            return MAX_SIZE;
        }
    }

    /**
     * The file is read again on every call, so edits apply without a restart, and each getter
     * costs one file read.
     */
    private static Properties leer(Path dir) {
        var props = new Properties();
        var archivo = dir.resolve(ARCHIVO);
        // A missing path or a directory yields empty Properties, so every getter returns its
        // default.
        if (Files.isRegularFile(archivo)) {
            try (var in = Files.newInputStream(archivo)) {
                props.load(in);
            } catch (IOException ignorado) {
                // Archivo ilegible: se mandan los defaults.
            }
        }
        return props;
    }
}
