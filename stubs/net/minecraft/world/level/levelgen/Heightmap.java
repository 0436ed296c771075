// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    // la primera altura libre de cada columna del chunk
    private final int[] alturas = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        Arrays.fill(alturas, chunk.getMinBuildHeight());
    }

    // sube la columna si el bloque queda por encima (el real tambien la baja al quitar uno)
    public boolean update(int x, int y, int z, BlockState state) {
        int i = (x & 15) + (z & 15) * 16;
        if (state.isAir() || y < alturas[i]) return false;
        alturas[i] = y + 1;
        return true;
    }

    public enum Types { WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR }
}
