// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class Level implements LevelHeightAccessor {
    public final boolean isClientSide;
    // los chunks ya generados (cada uno guarda sus bloques) y las entidades por id
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Integer, Entity> entidades = new HashMap<>();

    // sustituto: el real recibe el guardado, la dimension y mucho mas
    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public abstract RegistryAccess registryAccess();

    public int getMinBuildHeight() {
        return -64;
    }

    public int getHeight() {
        return 384;
    }

    // un chunk se genera la primera vez que se lo pide (o se toca un bloque suyo)
    public LevelChunk getChunk(int x, int z) {
        long clave = (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
        LevelChunk chunk = chunks.get(clave);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(clave, chunk);
            generar(chunk);
        }
        return chunk;
    }

    // llena un chunk recien creado; aqui queda de aire
    protected void generar(ChunkAccess chunk) {}

    public BlockState getBlockState(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state, false);
        return true;
    }

    // la primera altura libre sobre el bloque mas alto de la columna (todo bloque cuenta, sea cual sea el tipo)
    public int getHeight(Heightmap.Types tipo, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (!getBlockState(pos.set(x, y, z)).isAir()) return y + 1;
        }
        return getMinBuildHeight();
    }

    public Entity getEntity(int id) {
        return entidades.get(id);
    }

    public boolean addFreshEntity(Entity entidad) {
        entidades.put(entidad.getId(), entidad);
        return true;
    }

    // sin proteccion del spawn ni borde del mundo: todo lugar se puede tocar
    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }
}
