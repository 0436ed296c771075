/*
 * Checks Build's cell indexing and its palette, where air always has id 0, and that Habitador and
 * Poblador furnish and populate a plain brick house.
 */
package ar.pelbefen.kerocraft.engine.build;

import static org.junit.jupiter.api.Assertions.*;

import ar.pelbefen.kerocraft.engine.palette.Palette;
import java.util.Map;
import org.junit.jupiter.api.Test;

class BuildTest {

    @Test
    void aireCeroYMaterialesSinAire() {
        Build b = new Build(3, 2, 2);
        assertEquals("minecraft:air", b.palette().get(0));
        assertEquals(0, b.stateId("minecraft:air"));
        // The three index checks give index = x + width·(z + length·y), here x + 3z + 6y.
        assertEquals(1, b.index(1, 0, 0));
        assertEquals(3, b.index(0, 0, 1));
        assertEquals(6, b.index(0, 1, 0));
        b.set(0, 0, 0, "minecraft:stone");
        b.set(1, 1, 1, "minecraft:stone");
        b.set(2, 0, 0, "minecraft:oak_stairs[facing=east]");
        assertEquals(b.at(0), b.stateId("minecraft:stone"));
        // The palette holds air, stone and the stairs state; the block count leaves air out.
        assertEquals(3, b.paletteSize());
        assertEquals(3, b.blockCount());
        b.set(0, 0, 0, "minecraft:air");
        assertEquals(0, b.at(0));
        assertEquals(2, b.blockCount());
        // Stone stays at 1 because (1,1,1) still holds it after (0,0,0) is cleared, and air never
        // appears.
        assertEquals(Map.of("minecraft:stone", 1, "minecraft:oak_stairs[facing=east]", 1), b.materials());
        assertEquals("minecraft:oak_stairs[facing=east]", b.stateAt(b.index(2, 0, 0)));
    }

    /** Casa hueca de ladrillo sobre un suelo del mismo material. */
    @Test
    void habitadorYPobladorAmueblanUnaCasa() throws Exception {
        Build b = new Build(32, 14, 32);
        for (int y = 0; y <= 9; y++)
            for (int z = 0; z < 32; z++)
                for (int x = 0; x < 32; x++) {
                    // The house covers x and z 8..17, with walls on its edges and a roof at y=9
                    // over the full floor at y=0, so its inside is 8 high (y 1..8).
                    boolean casa = x >= 8 && x <= 17 && z >= 8 && z <= 17;
                    boolean pared = x == 8 || x == 17 || z == 8 || z == 17 || y == 9;
                    if (y == 0 || (casa && pared)) b.set(x, y, z, "minecraft:stone_bricks");
                }
        Palette p = Palette.bundled("minecraft-1.21.1", Palette.DEFAULT_EXCLUDED);

        Habitador.Report h = Habitador.apply(b, p, Habitador.Options.completo());
        assertEquals(1, h.niveles());
        assertEquals(8, h.alturaInterior());
        assertTrue(h.abrioPuerta() && h.peldanos() > 0 && h.luces() > 0, h.toString());
        assertNotEquals(0, b.at(b.index(13, 5, 13)));   // el entrepiso

        // Poblador runs on the build Habitador already changed; the village options must place
        // lanterns, trees and exactly one well, which brings water.
        Poblador.Report r = Poblador.apply(b, Poblador.Options.aldea());
        assertTrue(r.faroles() > 0 && r.arboles() > 0, r.toString());
        assertEquals(1, r.pozos());
        assertTrue(b.materials().containsKey("minecraft:water"));
    }
}
