// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements LevelHeightAccessor {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);

    public ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    public int getMinBuildHeight() {
        return levelHeightAccessor.getMinBuildHeight();
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types tipo) {
        return heightmaps.computeIfAbsent(tipo, t -> new Heightmap(this, t));
    }

    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving);
}
