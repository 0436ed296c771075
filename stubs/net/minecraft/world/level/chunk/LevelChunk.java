// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; guarda los bloques del chunk.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    // por secciones de 16 de alto, cada una creada con su primer bloque; lo que falta es aire. Fuera de la altura del
    // nivel el real no guarda nada; el sustituto lo guarda aparte, por posicion dentro del chunk
    private final BlockState[][] secciones;
    private final Map<BlockPos, BlockState> fuera = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.secciones = new BlockState[level.getHeight() >> 4][];
    }

    // x y z se toman dentro del chunk, como en el real
    public BlockState getBlockState(BlockPos pos) {
        int s = (pos.getY() - getMinBuildHeight()) >> 4;
        BlockState b = s < 0 || s >= secciones.length ? fuera.get(local(pos))
                : secciones[s] == null ? null : secciones[s][indice(pos)];
        return b != null ? b : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState antes = getBlockState(pos);
        int s = (pos.getY() - getMinBuildHeight()) >> 4;
        if (s < 0 || s >= secciones.length) {
            if (state.isAir()) fuera.remove(local(pos));
            else fuera.put(local(pos), state);
        } else {
            if (secciones[s] == null) secciones[s] = new BlockState[4096];
            secciones[s][indice(pos)] = state.isAir() ? null : state;
        }
        return antes;
    }

    private int indice(BlockPos pos) {
        return ((pos.getY() - getMinBuildHeight()) & 15) << 8 | (pos.getZ() & 15) << 4 | (pos.getX() & 15);
    }

    private static BlockPos local(BlockPos pos) {
        return new BlockPos(pos.getX() & 15, pos.getY(), pos.getZ() & 15);
    }
}
