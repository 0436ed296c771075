package ar.pelbefen.kerocraft.mod;

import ar.pelbefen.kerocraft.engine.build.Pipeline;
import ar.pelbefen.kerocraft.engine.mesh.GlbReader;
import ar.pelbefen.kerocraft.engine.palette.Palette;
import ar.pelbefen.kerocraft.engine.shape.ShapeFitter;
import ar.pelbefen.kerocraft.engine.voxel.Interior;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * El motor visto desde el mod: las carpetas del juego (o del servidor) donde vive lo de
 * KeroCraft, los modelos que hay para construir y la paleta de bloques.
 */
public final class Engine {

    /** La paleta empaquetada; se carga una sola vez. */
    private static volatile Palette paleta;

    private Engine() {}

    /** Los modelos {@code .glb} que se pueden construir, y las mallas generadas. */
    public static Path modelsDir(Path gameDir) {
        return gameDir.resolve("kerocraft").resolve("modelos");
    }

    /** Las imágenes de referencia, junto a las que se guardan de los cuadros. */
    public static Path imagesDir(Path gameDir) {
        return gameDir.resolve("kerocraft").resolve("imagenes");
    }

    /**
     * La carpeta de configuración: la misma del juego o del servidor. Ahí está
     * {@code kerocraft.properties} (Ajustes lo lee de la carpeta del servidor, y el comando
     * también), y ahí quedaba la sesión vieja de Credenciales, en la carpeta del juego.
     */
    public static Path configDir(Path gameDir) {
        return gameDir;
    }

    /** Los nombres de los modelos de la carpeta, en orden. */
    public static List<String> availableModels(Path gameDir) {
        return listar(modelsDir(gameDir), ".glb", ".gltf");
    }

    /**
     * El archivo del modelo con ese nombre (con o sin {@code .glb}), o null si no está.
     * Un nombre que sale de la carpeta de modelos no se encuentra.
     */
    public static Path resolveModel(Path gameDir, String name) {
        if (name == null || name.isBlank()) return null;
        Path carpeta = modelsDir(gameDir).toAbsolutePath().normalize();
        for (String nombre : List.of(name, name + ".glb")) {
            try {
                Path p = carpeta.resolve(nombre).normalize();
                if (p.startsWith(carpeta) && !p.equals(carpeta) && Files.isRegularFile(p)) return p;
            } catch (InvalidPathException e) {
                return null;
            }
        }
        return null;
    }

    /** Construye un modelo con el interior y las formas elegidas. */
    public static Pipeline.Result build(Path model, Pipeline.Sizing sizing, boolean solid, boolean stairs)
            throws IOException {
        return build(model, sizing, solid, stairs, false);
    }

    /**
     * Lee el modelo y lo pasa por el pipeline: {@code solid} lo llena, si no queda hueco con
     * pared de un bloque; {@code stairs} pone escaleras y losas; {@code escultura} habilita el
     * velo. Sin referencia de color.
     */
    public static Pipeline.Result build(Path model, Pipeline.Sizing sizing, boolean solid, boolean stairs,
                                       boolean escultura) throws IOException {
        return Pipeline.run(GlbReader.read(model), palette(), new Pipeline.Options(sizing,
                solid ? Interior.Mode.SOLID : Interior.Mode.HOLLOW, 1, 0.5f,
                stairs ? ShapeFitter.Options.full() : ShapeFitter.Options.plain(), 4, false, escultura), null);
    }

    /** La paleta de Minecraft 1.21.1 empaquetada, cargada la primera vez que se pide. */
    public static Palette palette() throws IOException {
        Palette p = paleta;
        if (p == null) {
            synchronized (Engine.class) {
                if (paleta == null) paleta = Palette.bundled("minecraft-1.21.1", Palette.DEFAULT_EXCLUDED);
                p = paleta;
            }
        }
        return p;
    }

    /** Los archivos de la carpeta con alguna de esas extensiones, por nombre; vacío si no hay carpeta. */
    static List<String> listar(Path carpeta, String... extensiones) {
        if (!Files.isDirectory(carpeta)) return List.of();
        try (Stream<Path> archivos = Files.list(carpeta)) {
            return archivos.filter(Files::isRegularFile)
                    .map(p -> p.getFileName().toString())
                    .filter(n -> Stream.of(extensiones).anyMatch(n.toLowerCase(Locale.ROOT)::endsWith))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            return List.of();
        }
    }
}
