// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    // x y z se toman dentro del chunk, como en el real
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockPos donde = new BlockPos(chunkPos.getMinBlockX() + (pos.getX() & 15), pos.getY(),
                chunkPos.getMinBlockZ() + (pos.getZ() & 15));
        BlockState antes = level.getBlockState(donde);
        level.setBlock(donde, state, 0);
        return antes;
    }
}
