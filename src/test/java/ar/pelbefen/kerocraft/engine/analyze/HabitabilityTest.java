package ar.pelbefen.kerocraft.engine.analyze;

import static org.junit.jupiter.api.Assertions.*;

import ar.pelbefen.kerocraft.engine.voxel.VoxelGrid;
import org.junit.jupiter.api.Test;

class HabitabilityTest {

    @Test
    void dosAmbientesCerradosHastaQueSeAbreUnaPuerta() {
        // Caja 7x6x7 de paredes llenas, partida en dos por una pared en x=3.
        VoxelGrid g = new VoxelGrid(7, 6, 7, 1f, new float[3]);
        for (int y = 0; y < 6; y++)
            for (int z = 0; z < 7; z++)
                for (int x = 0; x < 7; x++) {
                    // The interior is x 1..5 without x=3, y 1..4, z 1..5. That gives two rooms of
                    // 2x5 floor cells each: 20 standing cells, 4 high.
                    boolean hueco = x > 0 && x < 6 && x != 3 && y > 0 && y < 5 && z > 0 && z < 6;
                    if (!hueco) g.setKind(g.index(x, y, z), VoxelGrid.SURFACE);
                }
        Habitability.Report r = Habitability.analyze(g);
        assertEquals(20, r.standing());
        assertEquals(2, r.rooms());
        assertEquals(4, r.tallest());
        assertFalse(r.enterable());
        assertFalse(r.livable());

        // A two-high doorway in the z=0 wall, opening into the room at x 1..2.
        g.setKind(g.index(1, 1, 0), VoxelGrid.EMPTY);
        g.setKind(g.index(1, 2, 0), VoxelGrid.EMPTY);
        r = Habitability.analyze(g);
        assertTrue(r.enterable());
        assertTrue(r.livable());
        assertEquals(2, r.rooms());

        // Sin techo los ambientes son afuera; solo queda el vano de la puerta, bajo su dintel.
        for (int z = 0; z < 7; z++) for (int x = 0; x < 7; x++) g.setKind(g.index(x, 5, z), VoxelGrid.EMPTY);
        assertEquals(1, Habitability.analyze(g).standing());
    }
}
