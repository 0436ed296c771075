/*
 * Round-trips each network payload through its StreamCodec over a Netty-backed FriendlyByteBuf and
 * compares every record component, so a field missed by encode or decode fails by name. Preview is
 * also checked with palettes past 256 states. SubirImagen.partir is checked for splitting a large
 * upload into indexed chunks that join back byte for byte.
 */
package ar.pelbefen.kerocraft.mod.net;

import static org.junit.jupiter.api.Assertions.*;

import ar.pelbefen.kerocraft.engine.build.Build;
import ar.pelbefen.kerocraft.mod.Encuadre;

import io.netty.buffer.Unpooled;

import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

class PayloadsTest {

    /** Pasa por el codec y vuelve igual, componente por componente, sin sobrar bytes. */
    private static <T extends Record> T vuelve(StreamCodec<FriendlyByteBuf, T> codec, T valor) throws Exception {
        // An unpooled heap buffer grows as needed, so payload size does not limit the test.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, valor);
        T vuelto = codec.decode(buf);
        for (RecordComponent c : valor.getClass().getRecordComponents()) {
            // deepEquals makes byte arrays and lists compare by content; the component name is the
            // failure message.
            assertTrue(Objects.deepEquals(c.getAccessor().invoke(valor), c.getAccessor().invoke(vuelto)), c.getName());
        }
        // Any unread byte means decode read less than encode wrote.
        assertEquals(0, buf.readableBytes());
        return vuelto;
    }

    @Test
    void laVistaPreviaDeUnaConstruccionLlegaEntera() throws Exception {
        Build b = new Build(3, 2, 4);
        b.set(0, 0, 0, "minecraft:stone");
        b.set(2, 1, 3, "minecraft:oak_stairs[facing=east]");
        b.set(1, 1, 0, "minecraft:stone");
        // The decoded cells must match Build.at index by index across the whole volume, empty
        // cells included, and the palette must come back equal.
        Payloads.Preview p = vuelve(Payloads.Preview.CODEC, Payloads.Preview.of(b, "casa"));
        assertEquals(b.palette(), p.palette());
        int[] celdas = p.decodeCells();
        for (int i = 0; i < b.volume(); i++) assertEquals(b.at(i), celdas[i]);
    }

    @Test
    void unaPaletaDeMasDe256EstadosNoSeTrunca() {
        Build b = new Build(300, 1, 1);
        for (int x = 0; x < 300; x++) b.set(x, 0, 0, "minecraft:bloque_" + x);
        int[] celdas = Payloads.Preview.of(b, "").decodeCells();
        // Cell 299 holds the 300th distinct state and must decode as 300. Indices start at 1 with
        // 0 for empty, so an index kept in one byte would wrap.
        assertEquals(300, celdas[299]);
    }

    @Test
    void losDemasPaquetesConCuerpoVuelvenIguales() throws Exception {
        vuelve(Payloads.OpenConstructor.CODEC, new Payloads.OpenConstructor(List.of("casa.glb"), List.of("a.png")));
        vuelve(Payloads.Notice.CODEC, new Payloads.Notice("listo", true, true));
        vuelve(Payloads.Progreso.CODEC, new Payloads.Progreso("pensando…"));
        vuelve(Payloads.PlanListo.CODEC, new Payloads.PlanListo("t", List.of("a"), List.of("n"), List.of(2)));
        vuelve(Payloads.PiezaHecha.CODEC, new Payloads.PiezaHecha(3));
        vuelve(Payloads.Sugerencia.CODEC, new Payloads.Sugerencia(40, "por", -1, true, 5, 3));
        vuelve(Payloads.Distincion.CODEC, Payloads.Distincion.de(UUID.randomUUID(), "fundador"));
        vuelve(Payloads.AbrirCuadro.CODEC, new Payloads.AbrirCuadro(7, 4, 3, true));
        vuelve(Payloads.ImagenCuadro.CODEC, new Payloads.ImagenCuadro("ab", 1, 2, new byte[] {1, 2}));
        vuelve(Payloads.CuadroPintado.CODEC, Payloads.CuadroPintado.de(7, new Encuadre("ab", 0.5f, -1f, 2f, 1)));
        vuelve(Payloads.AbrirEncuadre.CODEC, new Payloads.AbrirEncuadre(7, "ab", 0.1f, 0.2f, 1.5f, 2, 4, 3));
        vuelve(Payloads.RequestBuild.CODEC, new Payloads.RequestBuild("casa", 1, 500, true, false));
        vuelve(Payloads.RequestPrompt.CODEC, new Payloads.RequestPrompt("torre", 2, 30, 1, new byte[] {9}, "p"));
        vuelve(Payloads.RequestMural.CODEC, new Payloads.RequestMural("sol", true, 64, new byte[0], "p"));
        vuelve(Payloads.RequestPlan.CODEC, new Payloads.RequestPlan("pueblo", "p"));
        vuelve(Payloads.PedirSugerencia.CODEC, new Payloads.PedirSugerencia("torre", "p"));
        vuelve(Payloads.RequestPieza.CODEC, new Payloads.RequestPieza(1, 0, 32, 2, "p"));
        vuelve(Payloads.Place.CODEC, new Payloads.Place(-120, -64, 3000, 3, true, 1));
        vuelve(Payloads.Discard.CODEC, new Payloads.Discard(true));
        vuelve(Payloads.RequestCuadro.CODEC, new Payloads.RequestCuadro(7, "gato", "acuarela", "p"));
        vuelve(Payloads.PedirImagen.CODEC, new Payloads.PedirImagen("ab"));
        vuelve(Payloads.AjustarCuadro.CODEC, new Payloads.AjustarCuadro(7, 0.3f, -0.3f, 1.1f, 0));
        vuelve(Payloads.SubirImagen.CODEC, new Payloads.SubirImagen(7, 99, 0, 1, new byte[] {4, 5}));
    }

    @Test
    void lasImagenesSeCortanEnTrozosQueElServidorAcepta() {
        // 4 << 20 is 4,194,304 bytes; the last byte is set so a dropped tail shows up in the
        // comparison below.
        byte[] gif = new byte[4 << 20];
        gif[gif.length - 1] = 7;
        List<Payloads.SubirImagen> partes = Payloads.SubirImagen.partir(7, 1, gif);
        // At 28,672 bytes per chunk, 4,194,304 bytes need 147 chunks (146.3 rounded up), so this
        // bound requires the chunks to be nearly full.
        assertTrue(partes.size() <= 147);
        var junto = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < partes.size(); i++) {
            Payloads.SubirImagen p = partes.get(i);
            assertTrue(p.trozo().length <= 28672);
            assertEquals(i, p.indice());
            assertEquals(partes.size(), p.total());
            junto.writeBytes(p.trozo());
        }
        assertArrayEquals(gif, junto.toByteArray());
        // Sin imagen, un único aviso con total 0.
        assertEquals(0, Payloads.ImagenCuadro.partir("ab", null).get(0).total());
    }
}
