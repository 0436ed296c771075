/*
 * Builds a small textured GLB in memory and runs it through Pipeline with several sizings and
 * interior modes, checking the longest side, colours taken from the texture, the block budget and
 * whether a closed interior is found. The mesh and the bundled palette are read once for all
 * tests.
 */
package ar.pelbefen.kerocraft.engine.build;

import static org.junit.jupiter.api.Assertions.*;

import ar.pelbefen.kerocraft.engine.analyze.Habitability;
import ar.pelbefen.kerocraft.engine.mesh.GlbReader;
import ar.pelbefen.kerocraft.engine.mesh.Mesh;
import ar.pelbefen.kerocraft.engine.palette.Palette;
import ar.pelbefen.kerocraft.engine.shape.ShapeFitter;
import ar.pelbefen.kerocraft.engine.voxel.Interior;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class PipelineTest {

    static Mesh mesh;
    static Palette palette;

    @BeforeAll
    static void leer() throws Exception {
        palette = Palette.bundled("minecraft-1.21.1", Palette.DEFAULT_EXCLUDED);
        mesh = GlbReader.fromGlb(glb());
    }

    /** Caja blanca cerrada de 10 (la pieza) y a su lado una losa azul de 1 de alto, como .glb. */
    public static byte[] glb() throws java.io.IOException {
        // A 2×1 texture: the box's vertices sample u=0.25, the left texel, and the slab's u=0.75,
        // the right one, both at v=0.5.
        BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0xCFD5D6);
        img.setRGB(1, 0, 0x2C2E8F);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);

        // Each row is min x,y,z, then max x,y,z, then the u coordinate for that piece; the slab
        // spans x 14..20 and y 0..1.
        float[][] cajas = {{0, 0, 0, 10, 10, 10, 0.25f}, {14, 0, 0, 20, 1, 10, 0.75f}};
        // Positions take 192 bytes (16 × 3 floats), UVs 128 (16 × 2) and indices 288 (12 quads × 6
        // ints), 608 in all; the PNG follows and the sum is rounded up to a multiple of 4, so 678
        // becomes 680.
        ByteBuffer bin = ByteBuffer.allocate(608 + png.size() + 3 & ~3).order(ByteOrder.LITTLE_ENDIAN);
        for (int k = 0; k < 2; k++)
            for (int c = 0; c < 8; c++)
                for (int a = 0; a < 3; a++) bin.putFloat(cajas[k][a + 3 * (c >> a & 1)]);
        for (int v = 0; v < 16; v++) bin.putFloat(cajas[v / 8][6]).putFloat(0.5f);
        int[][] quad = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int k = 0; k < 2; k++)
            for (int a = 0; a < 3; a++)
                for (int s = 0; s < 2; s++) {
                    int[] q = new int[4];
                    for (int j = 0; j < 4; j++)
                        q[j] = 8 * k + (s << a | quad[j][0] << (a + 1) % 3 | quad[j][1] << (a + 2) % 3);
                    bin.putInt(q[0]).putInt(q[1]).putInt(q[2]).putInt(q[0]).putInt(q[2]).putInt(q[3]);
                }
        bin.put(png.toByteArray());

        String json = ("{'scene':0,'scenes':[{'nodes':[0]}],'nodes':[{'mesh':0}],"
                + "'meshes':[{'primitives':[{'attributes':{'POSITION':0,'TEXCOORD_0':1},'indices':2,'material':0}]}],"
                + "'materials':[{'pbrMetallicRoughness':{'baseColorTexture':{'index':0}}}],"
                + "'textures':[{'source':0}],'images':[{'bufferView':3,'mimeType':'image/png'}],"
                + "'accessors':[{'bufferView':0,'componentType':5126,'count':16,'type':'VEC3'},"
                + "{'bufferView':1,'componentType':5126,'count':16,'type':'VEC2'},"
                + "{'bufferView':2,'componentType':5125,'count':72,'type':'SCALAR'}],"
                + "'bufferViews':[{'byteOffset':0,'byteLength':192},{'byteOffset':192,'byteLength':128},"
                + "{'byteOffset':320,'byteLength':288},{'byteOffset':608,'byteLength':" + png.size() + "}],"
                + "'buffers':[{'byteLength':" + bin.capacity() + "}]}").replace('\'', '"');
        // The JSON chunk is padded with spaces to a multiple of 4 bytes, as GLB chunks require.
        byte[] j = (json + "   ".substring(0, (4 - json.length() % 4) % 4)).getBytes(StandardCharsets.UTF_8);
        // 28 bytes cover the 12-byte file header and the two 8-byte chunk headers.
        ByteBuffer glb = ByteBuffer.allocate(28 + j.length + bin.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        glb.putInt(0x46546C67).putInt(2).putInt(glb.capacity());
        glb.putInt(j.length).putInt(0x4E4F534A).put(j);
        glb.putInt(bin.capacity()).putInt(0x004E4942).put(bin.array());
        return glb.array();
    }

    static Pipeline.Result run(Pipeline.Sizing s, Interior.Mode modo) {
        return Pipeline.run(mesh, palette,
                new Pipeline.Options(s, modo, 1, 0.5f, ShapeFitter.Options.full(), 4, false, false), null);
    }

    static String bloque(Build b, int x, int y, int z) {
        return b.palette().get(b.at(b.index(x, y, z)));
    }

    @Test
    void fijoDaElLadoPedidoLosColoresYLaPiezaCerrada() {
        Pipeline.Result r = run(new Pipeline.Sizing.Fixed(20), Interior.Mode.HOLLOW);
        Build b = r.build();
        // The model's long side is 20 units along x, so the longest build side must be 20; the
        // next coordinates hit the box's face, the slab and the hollow inside of the box.
        assertEquals(20, Math.max(b.width, Math.max(b.height, b.length)));
        assertTrue(bloque(b, 0, 5, 5).contains("white"), bloque(b, 0, 5, 5));
        assertTrue(bloque(b, 17, 0, 5).contains("blue"), bloque(b, 17, 0, 5));
        assertEquals(0, b.at(b.index(5, 5, 5)));

        assertTrue(Pipeline.tieneInterior(r));
        Habitability.Report h = Habitability.analyze(r.grid());
        assertEquals(1, h.rooms());
        assertFalse(h.enterable());
    }

    @Test
    void presupuestoYAltura() {
        assertTrue(run(new Pipeline.Sizing.Budget(600), Interior.Mode.HOLLOW).build().blockCount() <= 600);
        assertEquals(7, run(new Pipeline.Sizing.Scaled(7, Pipeline.Sizing.Axis.Y), Interior.Mode.HOLLOW).build().height);
    }

    @Test
    void macizoNoTieneInterior() {
        assertFalse(Pipeline.tieneInterior(run(new Pipeline.Sizing.Fixed(20), Interior.Mode.SOLID)));
    }
}
