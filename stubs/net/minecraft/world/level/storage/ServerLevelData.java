// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface ServerLevelData {
    void setSpawn(BlockPos pos, float angle);

    BlockPos getSpawnPos();

    float getSpawnAngle();
}
