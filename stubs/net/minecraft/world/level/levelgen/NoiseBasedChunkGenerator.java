// Sustituto del juego (Minecraft 1.21.1): el generador de ruido sin cuevas, superficie ni estructuras: cada bloque
// con densidad final positiva es el bloque de base, y lo que queda libre bajo el nivel del mar, el fluido.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                    BiomeSource.CODEC.fieldOf("biome_source").forGetter(g -> g.biomeSource),
                    NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(g -> g.settings))
            .apply(i, NoiseBasedChunkGenerator::new));

    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    // el bloque que le toca a un lugar, o null si queda de aire
    private BlockState bloque(int x, int y, int z) {
        NoiseGeneratorSettings s = settings.value();
        if (s.noiseRouter().finalDensity().compute(new DensityFunction.SinglePointContext(x, y, z)) > 0) {
            return s.defaultBlock();
        }
        return y < s.seaLevel() ? s.defaultFluid() : null;
    }

    /**
     * Runs synchronously and returns an already completed future, while Minecraft schedules this
     * work on an executor.
     */
    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
            StructureManager structureManager, ChunkAccess chunk) {
        Heightmap piso = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap superficie = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                for (int y = chunk.getMinBuildHeight(); y < chunk.getMaxBuildHeight(); y++) {
                    BlockState b = bloque(chunk.getPos().getMinBlockX() + dx, y, chunk.getPos().getMinBlockZ() + dz);
                    if (b == null) continue;
                    chunk.setBlockState(pos.set(dx, y, dz), b, false);
                    if (b == settings.value().defaultBlock()) piso.update(dx, y, dz, b);
                    superficie.update(dx, y, dz, b);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    // el fondo del mar no cuenta el fluido; la superficie, si
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        boolean fondo = type == Heightmap.Types.OCEAN_FLOOR || type == Heightmap.Types.OCEAN_FLOOR_WG;
        for (int y = level.getMaxBuildHeight() - 1; y >= level.getMinBuildHeight(); y--) {
            BlockState b = bloque(x, y, z);
            if (b != null && (!fondo || b == settings.value().defaultBlock())) return y + 1;
        }
        return level.getMinBuildHeight();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
        BlockState[] columna = new BlockState[height.getHeight()];
        for (int i = 0; i < columna.length; i++) {
            BlockState b = bloque(x, height.getMinBuildHeight() + i, z);
            columna[i] = b != null ? b : Blocks.AIR.defaultBlockState();
        }
        return new NoiseColumn(height.getMinBuildHeight(), columna);
    }

    @Override
    public void applyCarvers(WorldGenRegion level, long seed, RandomState random, BiomeManager biomeManager,
            StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState random,
            ChunkAccess chunk) {
    }

    /**
     * Spawns nothing, whereas Minecraft places the biome's starting mobs here.
     */
    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {
    }

    /**
     * Fixed at 384 here, whatever the settings hold; Minecraft reads the height from the noise
     * settings.
     */
    @Override
    public int getGenDepth() {
        return 384;
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    /**
     * Fixed at -64 here; Minecraft takes the minimum Y from the noise settings.
     */
    @Override
    public int getMinY() {
        return -64;
    }

    /**
     * Adds no lines; Minecraft lists noise router values for the debug screen.
     */
    @Override
    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {
    }
}
