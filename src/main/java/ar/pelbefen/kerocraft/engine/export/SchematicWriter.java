/*
 * Turns a Build into one of two gzip NBT files by assembling an Nbt.Compound tree and handing it
 * to Nbt.writeGzipped with an empty root name. The Sponge path stores the palette as a
 * state-to-index compound and every block as a varint palette index in one byte array. The
 * structure path stores parsed palette entries plus one compound per block whose index is not 0.
 * The overloads without a data version pass DATA_VERSION_1_21_1.
 */
package ar.pelbefen.kerocraft.engine.export;

import ar.pelbefen.kerocraft.engine.build.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Escribe construcciones a los formatos habituales: schematic de Sponge
 * (WorldEdit y cia) y estructura nativa de Minecraft (para el comando
 * place template).
 */
public final class SchematicWriter {
    /** Version de datos de Minecraft para 1.21.1. */
    public static final int DATA_VERSION_1_21_1 = 3955;

    private SchematicWriter() {
    }

    /** Sponge schematic version 3. */
    public static void writeSponge(Path file, Build build, String name) throws IOException {
        writeSponge(file, build, name, DATA_VERSION_1_21_1);
    }

    public static void writeSponge(Path file, Build build, String name, int dataVersion) throws IOException {
        // Width, Height and Length are stored as NBT shorts, and the casts below keep only the low
        // 16 bits.
        if (build.width > 65535 || build.height > 65535 || build.length > 65535) {
            throw new IOException("El schematic no soporta lados de mas de 65535 bloques");
        }

        Nbt.Compound schem = new Nbt.Compound();
        schem.put("Version", 3);
        schem.put("DataVersion", dataVersion);
        Nbt.Compound meta = schem.compound("Metadata");
        meta.put("Name", name);
        meta.put("Author", "KeroCraft");
        schem.put("Width", (short) build.width);
        schem.put("Height", (short) build.height);
        schem.put("Length", (short) build.length);
        schem.put("Offset", new int[] {0, 0, 0});

        Nbt.Compound blocks = schem.compound("Blocks");
        Nbt.Compound palette = blocks.compound("Palette");
        List<String> states = build.palette();
        // A state string repeated in the palette keeps its first position but takes the last
        // index.
        for (int i = 0; i < states.size(); i++) {
            palette.put(states.get(i), i);
        }
        // Capacity assumes one byte per block, true while every palette index is below 128; larger
        // indices need more varint bytes and the buffer grows.
        ByteArrayOutputStream data = new ByteArrayOutputStream(build.volume());
        for (int i = 0; i < build.volume(); i++) {
            Nbt.writeVarInt(data, build.at(i));
        }
        blocks.put("Data", data.toByteArray());
        // Empty, so it is written with element type TAG_END and length 0.
        blocks.put("BlockEntities", new Nbt.NbtList(Nbt.TAG_COMPOUND));

        Nbt.Compound root = new Nbt.Compound();
        // The schematic compound sits one level under an unnamed root.
        root.put("Schematic", schem);
        Nbt.writeGzipped(file, "", root);
    }

    /** Estructura nativa de Minecraft, para el comando place template. */
    public static void writeStructure(Path file, Build build) throws IOException {
        writeStructure(file, build, DATA_VERSION_1_21_1);
    }

    public static void writeStructure(Path file, Build build, int dataVersion) throws IOException {
        Nbt.Compound root = new Nbt.Compound();
        root.put("DataVersion", dataVersion);

        Nbt.NbtList size = new Nbt.NbtList(Nbt.TAG_INT);
        size.add(build.width).add(build.height).add(build.length);
        root.put("size", size);

        Nbt.NbtList palette = new Nbt.NbtList(Nbt.TAG_COMPOUND);
        // Order is kept, so each block's state value indexes the same entry as in build.palette().
        for (String state : build.palette()) {
            palette.add(stateToCompound(state));
        }
        root.put("palette", palette);

        Nbt.NbtList blocks = new Nbt.NbtList(Nbt.TAG_COMPOUND);
        // y outermost, then z, then x, so blocks are listed layer by layer.
        for (int y = 0; y < build.height; y++) {
            for (int z = 0; z < build.length; z++) {
                for (int x = 0; x < build.width; x++) {
                    int id = build.at(build.index(x, y, z));
                    if (id == 0) continue; // el indice 0 de la paleta no se guarda
                    Nbt.Compound entry = new Nbt.Compound();
                    Nbt.NbtList pos = new Nbt.NbtList(Nbt.TAG_INT);
                    pos.add(x).add(y).add(z);
                    entry.put("pos", pos);
                    entry.put("state", id);
                    blocks.add(entry);
                }
            }
        }
        root.put("blocks", blocks);
        root.put("entities", new Nbt.NbtList(Nbt.TAG_COMPOUND));

        Nbt.writeGzipped(file, "", root);
    }

    /** "minecraft:oak_stairs[facing=east,half=bottom]" a compuesto Name/Properties. */
    static Nbt.Compound stateToCompound(String state) {
        Nbt.Compound c = new Nbt.Compound();
        // Example: "minecraft:stone" yields only Name;
        // "minecraft:oak_stairs[facing=east,half=bottom]" yields Name "minecraft:oak_stairs" and
        // Properties facing=east, half=bottom.
        int open = state.indexOf('[');
        if (open < 0) {
            c.put("Name", state);
            return c;
        }
        c.put("Name", state.substring(0, open));
        Nbt.Compound props = new Nbt.Compound();
        // Without a closing bracket the body runs to the end of the string.
        String body = state.substring(open + 1, state.endsWith("]") ? state.length() - 1 : state.length());
        for (String pair : body.split(",")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty key are dropped; keys and values are trimmed.
            if (eq > 0) {
                props.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        // Omitted when no pair survived, as for "minecraft:stone[]".
        if (!props.isEmpty()) {
            c.put("Properties", props);
        }
        return c;
    }
}
