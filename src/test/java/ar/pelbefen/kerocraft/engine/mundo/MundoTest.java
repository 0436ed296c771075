/*
 * Covers world generation from drawings: Relieve turns a color map into a Mapa of heights and
 * ground types, and Flotantes turns one into floating Islas. Both are saved to a temp file, read
 * back and rendered through Vista. dibujo paints a disc of one color over a background of another,
 * so each test knows which ground sits at the center and which at the edges. Ruido is checked for
 * seed determinism, range, smoothness and a mean near zero.
 */
package ar.pelbefen.kerocraft.engine.mundo;

import static org.junit.jupiter.api.Assertions.*;

import ar.pelbefen.kerocraft.engine.palette.Palette;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MundoTest {

    static BufferedImage dibujo(int fondo, int centro) {
        BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 40; x++)
                img.setRGB(x, y, (x - 20) * (x - 20) + (y - 20) * (y - 20) < 144 ? centro : fondo);
        return img;
    }

    /** Un mar hondo con una isla de pradera en el medio. */
    @Test
    void mapaARelieve(@TempDir Path dir) throws Exception {
        // The asserts expect the 40-pixel drawing spread over 120 cells, so cell (60,60) falls on
        // the disc and (2,2) on the deep-water background.
        Mapa m = Relieve.generar(dibujo(Suelo.AGUA_PROFUNDA.rgb, Suelo.PRADERA.rgb), 120, 7);
        assertTrue(m.suelo(2, 2).agua());
        assertTrue(m.altura(2, 2) < 62);
        assertEquals(Suelo.PRADERA, m.suelo(60, 60));
        assertTrue(m.altura(60, 60) >= 63);

        m.guardar(dir.resolve("mundo.bin"));
        Mapa leido = Mapa.leer(dir.resolve("mundo.bin"));
        assertEquals(m.altura(60, 60), leido.altura(60, 60));
        assertEquals(m.suelo(2, 2), leido.suelo(2, 2));

        BufferedImage v = Vista.de(leido, 40);
        assertNotEquals(v.getRGB(1, 1), v.getRGB(20, 20));
    }

    /** Un disco de musgo sobre fondo magenta. */
    @Test
    void mapaAIslasFlotantes(@TempDir Path dir) throws Exception {
        Palette p = Palette.bundled("minecraft-1.21.1", Palette.DEFAULT_EXCLUDED);
        Islas i = Flotantes.generar(dibujo(0xFF00FF, 0x596D2D), 80, 3, false, p);
        assertTrue(i.vacia(1, 1));
        assertFalse(i.vacia(40, 40));
        assertEquals("minecraft:moss_block", i.tapa(40, 40));
        assertTrue(i.arriba(40, 40) > i.abajo(40, 40));

        i.guardar(dir.resolve("islas.bin"));
        Islas leidas = Islas.leer(dir.resolve("islas.bin"));
        assertEquals(i.arriba(40, 40), leidas.arriba(40, 40));
        assertEquals(i.tapa(40, 40), leidas.tapa(40, 40));

        // Empty columns render as one fixed color in the top view; the alpha byte is masked off
        // before comparing.
        assertEquals(0x101018, Vista.islas(leidas, id -> 0x00FF00, 40).getRGB(1, 1) & 0xFFFFFF);
        assertNotEquals(0x101018, Vista.islas(leidas, id -> 0x00FF00, 40).getRGB(20, 20) & 0xFFFFFF);
        BufferedImage costado = Vista.islasCostado(leidas, id -> 0x00FF00, 200);
        // Maps the island top to an image row, taking the side view as 384 height levels with 320
        // at its top edge. One row below that top must not be the empty color.
        int y = (int) ((320 - leidas.arriba(40, 40)) * costado.getHeight() / 384.0) + 1;
        assertNotEquals(0x101018, costado.getRGB(100, y) & 0xFFFFFF);
    }

    @Test
    void ruidoConSemillaYAcotado() {
        Ruido a = new Ruido(5), b = new Ruido(5), c = new Ruido(6);
        assertEquals(a.fbm(3.3, 7.1, 5), b.fbm(3.3, 7.1, 5));
        assertNotEquals(a.fbm(3.3, 7.1, 5), c.fbm(3.3, 7.1, 5));
        double suma = 0;
        for (int k = 0; k < 2000; k++) {
            double x = k * 0.37, z = k * 0.11, f = a.fbm(x, z, 5), r = a.crestas(x, z, 5);
            assertTrue(f >= -1 && f <= 1 && r >= 0 && r <= 1);
            assertTrue(Math.abs(f - a.fbm(x + 0.01, z, 5)) < 0.1);   // continuo
            suma += f;
        }
        assertEquals(0, suma / 2000, 0.15);   // centrado
    }
}
