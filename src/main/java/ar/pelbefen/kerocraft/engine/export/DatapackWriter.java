/*
 * Writes a set of named builds out as a datapack, either as a folder or as a zip. The builds are
 * registered through add. writeFolder then writes pack.mcmeta, one structure file per build, one
 * placing function per build, and one function that places them all. writeZip reuses writeFolder
 * in a temporary directory, copies each regular file into the archive, and deletes the directory
 * afterwards.
 */
package ar.pelbefen.kerocraft.engine.export;

import ar.pelbefen.kerocraft.engine.build.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Arma un datapack que coloca construcciones con la funcion nativa
 * {@code place template}. Cada estructura queda como
 * {@code data/<ns>/structure/<nombre>.nbt} y se coloca centrada sobre el
 * jugador con una funcion {@code colocar_<nombre>.mcfunction}.
 */
public final class DatapackWriter {
    /** pack_format del datapack para 1.21.1. */
    public static final int PACK_FORMAT_1_21_1 = 48;

    private final String namespace;
    /**
     * Insertion order is kept, so colocar_todo lays builds out in the order they were added.
     * Adding a name again replaces its build but keeps its original position.
     */
    private final Map<String, Build> builds = new LinkedHashMap<>();

    public DatapackWriter(String namespace) {
        this.namespace = namespace;
    }

    /** Agrega una construccion bajo un nombre usado como path de recurso. */
    public DatapackWriter add(String name, Build build) {
        builds.put(name, build);
        return this;
    }

    /**
     * Returns a fresh list, so changing it does not affect the registered builds.
     */
    public List<String> names() {
        return new ArrayList<>(builds.keySet());
    }

    /** Escribe el datapack como carpeta. */
    public void writeFolder(Path root, String description) throws IOException {
        Files.createDirectories(root);
        Files.writeString(root.resolve("pack.mcmeta"), packMeta(description), StandardCharsets.UTF_8);

        Path structures = root.resolve("data").resolve(namespace).resolve("structure");
        Files.createDirectories(structures);
        Path functions = root.resolve("data").resolve(namespace).resolve("function");
        Files.createDirectories(functions);

        for (Map.Entry<String, Build> e : builds.entrySet()) {
            // The same key becomes both the structure file name and the resource id that
            // placeFunction writes, so the two always match.
            SchematicWriter.writeStructure(structures.resolve(e.getKey() + ".nbt"), e.getValue());
            Files.writeString(functions.resolve("colocar_" + e.getKey() + ".mcfunction"),
                    placeFunction(e.getKey(), e.getValue()), StandardCharsets.UTF_8);
        }
        // This is written after the loop and covers every registered build. With no builds, it
        // contains only its header comment.
        Files.writeString(functions.resolve("colocar_todo.mcfunction"), placeAll(), StandardCharsets.UTF_8);
    }

    /** Escribe el datapack directamente a un zip. */
    public void writeZip(Path zipFile, String description) throws IOException {
        // A temporary folder is used so the zip gets exactly the layout writeFolder produces. The
        // finally block removes the folder even when writing fails.
        Path tmp = Files.createTempDirectory("kerocraft-datapack");
        try {
            writeFolder(tmp, description);
            try (OutputStream out = Files.newOutputStream(zipFile);
                 ZipOutputStream zip = new ZipOutputStream(out);
                 Stream<Path> walk = Files.walk(tmp)) {
                for (Path p : walk.filter(Files::isRegularFile).toList()) {
                    // Separators are converted to '/' so that entries built on Windows still form
                    // the folder structure inside the archive.
                    zip.putNextEntry(new ZipEntry(tmp.relativize(p).toString().replace('\\', '/')));
                    zip.write(Files.readAllBytes(p));
                    zip.closeEntry();
                }
            }
        } finally {
            deleteTree(tmp);
        }
    }

    private String packMeta(String description) {
        // Double quotes in the description become single quotes so they cannot end the JSON string
        // early.
        return "{\n"
                + "  \"pack\": {\n"
                + "    \"pack_format\": " + PACK_FORMAT_1_21_1 + ",\n"
                + "    \"description\": \"" + description.replace("\"", "'") + "\"\n"
                + "  }\n"
                + "}\n";
    }

    private String placeFunction(String name, Build build) {
        // place template pone la esquina minima en la posicion dada; se corre
        // media estructura en X y en Z para que quede centrada sobre el jugador.
        int offsetX = -build.width / 2;
        // Integer division truncates. For example, a width of 7 gives an offset of -3 and a length
        // of 4 gives -2.
        int offsetZ = -build.length / 2;
        return "# " + name + ": " + build.width + "x" + build.height + "x" + build.length
                + ", " + build.blockCount() + " bloques\n"
                + "place template " + namespace + ":" + name + " ~" + offsetX + " ~ ~" + offsetZ + "\n";
    }

    private String placeAll() {
        StringBuilder sb = new StringBuilder("# coloca todas las construcciones en fila\n");
        int x = 0;
        for (Map.Entry<String, Build> e : builds.entrySet()) {
            sb.append("place template ").append(namespace).append(":").append(e.getKey())
                    .append(" ~").append(x).append(" ~ ~\n");
            // Each build starts at the previous offset plus that build's width plus a gap of 8.
            // For example, widths 10 and 5 put the first three builds at ~0, ~18 and ~31.
            x += e.getValue().width + 8;
        }
        return sb.toString();
    }

    private static void deleteTree(Path root) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            // Deeper paths are sorted first, so each directory is already empty when its turn to
            // be deleted comes.
            for (Path p : walk.sorted((a, b) -> b.getNameCount() - a.getNameCount()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }
}
