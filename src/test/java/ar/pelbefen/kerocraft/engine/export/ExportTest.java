/*
 * Writes a 3×2×2 build with one stone block and one stairs block as a Sponge schematic and as a
 * datapack, both folder and zip, then reads the gzipped NBT back with a small reader and checks
 * sizes, palettes and block positions.
 */
package ar.pelbefen.kerocraft.engine.export;

import static org.junit.jupiter.api.Assertions.*;

import ar.pelbefen.kerocraft.engine.build.Build;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportTest {

    static final String ESCALON = "minecraft:oak_stairs[facing=east,half=bottom,shape=straight]";

    static Build build() {
        Build b = new Build(3, 2, 2);
        b.set(0, 0, 0, "minecraft:stone");
        b.set(2, 1, 1, ESCALON);
        return b;
    }

    @Test
    void schematicDeSponge(@TempDir Path dir) throws IOException {
        Build b = build();
        Path f = dir.resolve("casa.schem");
        SchematicWriter.writeSponge(f, b, "casa");
        // The writer nests everything under a root entry named Schematic, with its dimensions
        // stored as shorts.
        Map<String, Object> s = mapa(nbt(Files.newInputStream(f)).get("Schematic"));
        assertEquals((short) 3, s.get("Width"));
        assertEquals((short) 2, s.get("Height"));
        assertEquals((short) 2, s.get("Length"));
        Map<String, Object> blocks = mapa(s.get("Blocks"));
        byte[] data = (byte[]) blocks.get("Data");
        // Data holds one palette id per cell, 3·2·2 = 12, laid out in Build's index order.
        assertEquals(12, data.length);
        assertEquals(mapa(blocks.get("Palette")).get(ESCALON), (int) data[b.index(2, 1, 1)]);
        // Cell 1 is (1,0,0), left empty, so it must hold 0.
        assertEquals(0, data[1]);
    }

    @Test
    void estructuraYDatapack(@TempDir Path dir) throws IOException {
        DatapackWriter dp = new DatapackWriter("kero").add("casa", build());
        dp.writeFolder(dir.resolve("pack"), "prueba");
        Path nbt = dir.resolve("pack/data/kero/structure/casa.nbt");
        estructura(nbt(Files.newInputStream(nbt)));
        // The function places the template shifted by one block on x and z.
        assertTrue(Files.readString(dir.resolve("pack/data/kero/function/colocar_casa.mcfunction"))
                .contains("place template kero:casa ~-1 ~ ~-1"));

        // The zip must carry the same structure plus pack.mcmeta at its root.
        dp.writeZip(dir.resolve("pack.zip"), "prueba");
        try (ZipFile z = new ZipFile(dir.resolve("pack.zip").toFile())) {
            assertNotNull(z.getEntry("pack.mcmeta"));
            estructura(nbt(z.getInputStream(z.getEntry("data/kero/structure/casa.nbt"))));
        }
    }

    static void estructura(Map<String, Object> root) {
        assertEquals(List.of(3, 2, 2), root.get("size"));
        List<?> paleta = (List<?>) root.get("palette");
        List<?> bloques = (List<?>) root.get("blocks");
        // Only the two non-air cells are listed, stone first and then the stairs at (2,1,1).
        assertEquals(2, bloques.size());
        Map<String, Object> escalon = mapa(bloques.get(1));
        assertEquals(List.of(2, 1, 1), escalon.get("pos"));
        // The block's state indexes the palette, whose entry splits the state string into Name and
        // a Properties compound.
        Map<String, Object> estado = mapa(paleta.get((Integer) escalon.get("state")));
        assertEquals("minecraft:oak_stairs", estado.get("Name"));
        assertEquals("east", mapa(estado.get("Properties")).get("facing"));
    }

    // --- un lector de NBT minimo, solo los tipos que se escriben ---

    @SuppressWarnings("unchecked")
    static Map<String, Object> mapa(Object o) {
        return (Map<String, Object>) o;
    }

    /**
     * The stream is gzipped and starts with a compound tag (type 10) whose name is read and
     * dropped before its payload.
     */
    static Map<String, Object> nbt(InputStream raw) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(raw))) {
            assertEquals(10, in.readByte());
            in.readUTF();
            return mapa(tag(in, 10));
        }
    }

    /**
     * Reads one payload of tag type t: 2 short, 3 int, 7 byte array, 8 string, 9 list (element
     * type, then count), 10 compound up to an end tag 0, 11 int array; any other type fails.
     */
    static Object tag(DataInputStream in, int t) throws IOException {
        switch (t) {
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 7: { byte[] b = new byte[in.readInt()]; in.readFully(b); return b; }
            case 8: return in.readUTF();
            case 9: {
                int et = in.readByte(), n = in.readInt();
                List<Object> l = new ArrayList<>();
                for (int i = 0; i < n; i++) l.add(tag(in, et));
                return l;
            }
            case 10: {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int tt; (tt = in.readByte()) != 0; ) m.put(in.readUTF(), tag(in, tt));
                return m;
            }
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return a; }
            default: throw new IOException("tipo NBT " + t);
        }
    }
}
