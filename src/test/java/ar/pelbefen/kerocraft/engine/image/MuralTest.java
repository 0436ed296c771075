/*
 * Checks that Mural turns a small image into a block build on the bundled palette, both standing
 * as a wall and lying as a floor. It also checks that the bundled palette file loads with every
 * curated entry not listed as out of place.
 */
package ar.pelbefen.kerocraft.engine.image;

import static org.junit.jupiter.api.Assertions.*;

import ar.pelbefen.kerocraft.engine.build.Build;
import ar.pelbefen.kerocraft.engine.palette.Palette;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class MuralTest {

    static final String VERDE = "minecraft:lime_concrete", AZUL = "minecraft:blue_wool";

    @Test
    void imagenEnParedYEnPiso() throws Exception {
        Palette p = Palette.bundled("minecraft-1.21.1", Palette.DEFAULT_EXCLUDED);
        // arriba verde y azul; abajo verde y un pixel transparente
        BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, 0xFF5EA818);
        img.setRGB(1, 0, 0xFF35399D);
        img.setRGB(0, 1, 0xFF5EA818);

        // With VERTICAL the top image row (y 0) lands at build y 1, so the picture is not upside
        // down. The one transparent pixel at image (1,1) is counted in the report and leaves build
        // cell (1,0,0) empty (0). The build is one block deep.
        Build pared = Mural.build(img, p, new Mural.Options(Mural.Plano.VERTICAL, 2, false, 0));
        assertEquals(1, Mural.lastReport().transparentes());
        assertEquals(1, pared.length);
        assertEquals(AZUL, pared.stateAt(pared.index(1, 1, 0)));   // la fila de arriba queda arriba
        assertEquals(VERDE, pared.stateAt(pared.index(0, 0, 0)));
        assertEquals(0, pared.at(pared.index(1, 0, 0)));

        // HORIZONTAL puts image rows along z on a single layer: image (1,0) goes to (1,0,0), and
        // the transparent pixel leaves (1,0,1) empty, so three of the four cells hold blocks.
        Build piso = Mural.build(img, p, new Mural.Options(Mural.Plano.HORIZONTAL, 2, false, 0));
        assertEquals(1, piso.height);
        assertEquals(AZUL, piso.stateAt(piso.index(1, 0, 0)));
        assertEquals(0, piso.at(piso.index(1, 0, 1)));
        assertEquals(3, piso.blockCount());
    }

    @Test
    void laPaletaEmpaquetadaCargaEntera() throws Exception {
        Palette p = Palette.parse(new String(Palette.class.getResourceAsStream("/palette/minecraft-1.21.1.json")
                .readAllBytes(), "UTF-8"), "t", Palette.DEFAULT_EXCLUDED, true);
        long esperadas = Palette.CURADA.stream().filter(id -> !Palette.FUERA_DE_LUGAR.contains(id)).count();
        assertEquals(esperadas, p.size());
        assertEquals("minecraft:stone_brick_stairs", p.matchEntryWithVariant(0x7A797A, "stairs").variant("stairs"));
    }
}
