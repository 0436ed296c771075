// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.ServerLevelData;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerLevelData levelData = new ServerLevelData() {
        private BlockPos spawn = BlockPos.ZERO;
        private float angulo;

        public void setSpawn(BlockPos pos, float angle) {
            spawn = pos;
            angulo = angle;
        }

        public BlockPos getSpawnPos() {
            return spawn;
        }

        public float getSpawnAngle() {
            return angulo;
        }
    };

    // sustituto: el real recibe el guardado, la dimension y el generador; aqui solo su servidor
    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerLevelData getLevelData() {
        return levelData;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    // el generador del overworld inscrito en LEVEL_STEM llena cada chunk nuevo; sin el, el chunk queda de aire
    @Override
    protected void generar(ChunkAccess chunk) {
        LevelStem stem = server.registryAccess().registryOrThrow(Registries.LEVEL_STEM).get(LevelStem.OVERWORLD);
        if (stem != null) stem.generator().fillFromNoise(null, null, null, chunk).join();
    }
}
