/*
 * Serializes an in-memory tree of Compound and NbtList nodes as gzip-compressed big-endian NBT.
 * Callers build the tree with put, compound and add, then pass the root to writeGzipped or
 * toGzippedBytes. Both write the root header and hand off to writeCompoundPayload, which picks
 * each entry's tag from its value's Java class with typeOf and recurses through writePayload into
 * nested compounds and lists. writeVarInt is a separate helper that packs integers into a byte
 * buffer meant to become a byte-array value.
 */
package ar.pelbefen.kerocraft.engine.export;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Escritor minimo de NBT: el formato binario que usa Minecraft internamente
 * para sus estructuras y esquematicos. Implementa los tipos que el exportador
 * necesita y nada mas. Escribe en big-endian, como {@link DataOutputStream}.
 */
public final class Nbt {
    /**
     * Tag ids, written as the type byte before each named entry and as a list's element type;
     * TAG_END also closes every compound.
     */
    public static final byte TAG_END = 0;
    public static final byte TAG_BYTE = 1;
    public static final byte TAG_SHORT = 2;
    public static final byte TAG_INT = 3;
    public static final byte TAG_LONG = 4;
    public static final byte TAG_FLOAT = 5;
    public static final byte TAG_DOUBLE = 6;
    public static final byte TAG_BYTE_ARRAY = 7;
    public static final byte TAG_STRING = 8;
    public static final byte TAG_LIST = 9;
    public static final byte TAG_COMPOUND = 10;
    public static final byte TAG_INT_ARRAY = 11;
    public static final byte TAG_LONG_ARRAY = 12;

    private Nbt() {
    }

    /** Compuesto NBT: lista ordenada de entradas nombre -> valor. */
    public static final class Compound {
        /**
         * Insertion order is write order; putting an existing key replaces its value but keeps its
         * first position.
         */
        final Map<String, Object> values = new LinkedHashMap<>();

        /**
         * The value's runtime class fixes its tag at write time: an int becomes TAG_INT, a (short)
         * cast TAG_SHORT, and an unsupported class fails only when written.
         */
        public Compound put(String key, Object value) {
            values.put(key, value);
            return this;
        }

        /**
         * Returns the new child, not this; the parent holds that same instance, so entries put
         * into it later are still written.
         */
        public Compound compound(String key) {
            Compound c = new Compound();
            values.put(key, c);
            return c;
        }

        public boolean isEmpty() {
            return values.isEmpty();
        }
    }

    /** Lista NBT tipada: un tipo de elemento y los elementos. */
    public static final class NbtList {
        /**
         * Every item is written with this tag, so each must match its Java class or writePayload's
         * cast throws ClassCastException.
         */
        final byte elementType;
        final List<Object> items = new ArrayList<>();

        public NbtList(byte elementType) {
            this.elementType = elementType;
        }

        public NbtList add(Object item) {
            items.add(item);
            return this;
        }

        public int size() {
            return items.size();
        }
    }

    /** Escribe el compuesto raiz al archivo, gzip comprimido. */
    public static void writeGzipped(Path file, String rootName, Compound root) throws IOException {
        // Resources close in reverse order, so the data stream flushes into the gzip stream, which
        // writes its trailer before the file closes.
        try (OutputStream out = Files.newOutputStream(file);
             GZIPOutputStream gz = new GZIPOutputStream(out);
             DataOutputStream dos = new DataOutputStream(gz)) {
            dos.writeByte(TAG_COMPOUND);
            // writeUTF prefixes the name with a two-byte length, the same framing used for every
            // entry name and string value.
            dos.writeUTF(rootName);
            writeCompoundPayload(dos, root);
        }
    }

    /** Serializa el compuesto raiz a bytes, gzip comprimido. */
    public static byte[] toGzippedBytes(String rootName, Compound root) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(buf);
             DataOutputStream dos = new DataOutputStream(gz)) {
            dos.writeByte(TAG_COMPOUND);
            dos.writeUTF(rootName);
            writeCompoundPayload(dos, root);
        }
        // Read only after the try block has closed the gzip stream, so the buffer already holds
        // the trailer.
        return buf.toByteArray();
    }

    private static void writeCompoundPayload(DataOutputStream out, Compound c) throws IOException {
        for (Map.Entry<String, Object> e : c.values.entrySet()) {
            byte type = typeOf(e.getValue());
            out.writeByte(type);
            out.writeUTF(e.getKey());
            writePayload(out, type, e.getValue());
        }
        // Written even for an empty compound, which therefore takes exactly one byte.
        out.writeByte(TAG_END);
    }

    private static void writePayload(DataOutputStream out, byte type, Object v) throws IOException {
        switch (type) {
            case TAG_BYTE -> out.writeByte((Byte) v);
            case TAG_SHORT -> out.writeShort((Short) v);
            case TAG_INT -> out.writeInt((Integer) v);
            case TAG_LONG -> out.writeLong((Long) v);
            case TAG_FLOAT -> out.writeFloat((Float) v);
            case TAG_DOUBLE -> out.writeDouble((Double) v);
            case TAG_BYTE_ARRAY -> {
                byte[] bytes = (byte[]) v;
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            case TAG_STRING -> out.writeUTF((String) v);
            case TAG_LIST -> {
                NbtList l = (NbtList) v;
                // An empty list is written with element type TAG_END whatever elementType was
                // given, then count 0.
                out.writeByte(l.items.isEmpty() ? TAG_END : l.elementType);
                out.writeInt(l.items.size());
                for (Object item : l.items) {
                    // Items carry no type byte or name; each payload uses the list's single
                    // elementType.
                    writePayload(out, l.elementType, item);
                }
            }
            case TAG_COMPOUND -> writeCompoundPayload(out, (Compound) v);
            case TAG_INT_ARRAY -> {
                int[] ints = (int[]) v;
                out.writeInt(ints.length);
                for (int i : ints) {
                    out.writeInt(i);
                }
            }
            case TAG_LONG_ARRAY -> {
                long[] longs = (long[]) v;
                out.writeInt(longs.length);
                for (long i : longs) {
                    out.writeLong(i);
                }
            }
            // Reached from a list whose items are non-empty but whose element type is outside 1 to
            // 12, such as TAG_END.
            default -> throw new IOException("Tipo NBT no soportado: " + type);
        }
    }

    private static byte typeOf(Object v) throws IOException {
        if (v instanceof Byte) return TAG_BYTE;
        if (v instanceof Short) return TAG_SHORT;
        if (v instanceof Integer) return TAG_INT;
        if (v instanceof Long) return TAG_LONG;
        if (v instanceof Float) return TAG_FLOAT;
        if (v instanceof Double) return TAG_DOUBLE;
        if (v instanceof String) return TAG_STRING;
        if (v instanceof byte[]) return TAG_BYTE_ARRAY;
        if (v instanceof int[]) return TAG_INT_ARRAY;
        if (v instanceof long[]) return TAG_LONG_ARRAY;
        if (v instanceof Compound) return TAG_COMPOUND;
        if (v instanceof NbtList) return TAG_LIST;
        throw new IOException("No se como escribir " + v.getClass());
    }

    /**
     * Escribe un entero como varint sin signo. Los schematic de Sponge
     * guardan los bloques como un varint por bloque, indice a la paleta.
     */
    public static void writeVarInt(ByteArrayOutputStream out, int value) {
        // Seven bits per byte, least significant group first, high bit set on all but the last.
        // Example: 300 writes 0x2C | 0x80 = 0xAC, then 300 >>> 7 = 2 writes 0x02 and returns; 0 to
        // 127 take one byte.
        int v = value;
        while (true) {
            if ((v & ~0x7F) == 0) {
                out.write(v);
                return;
            }
            out.write((v & 0x7F) | 0x80);
            // The unsigned shift feeds in zeros, so a negative value also terminates, after five
            // bytes.
            v >>>= 7;
        }
    }
}
