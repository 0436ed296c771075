// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

public class Registries {
    public static final ResourceKey<Registry<Block>> BLOCK = clave("block");
    public static final ResourceKey<Registry<Item>> ITEM = clave("item");
    public static final ResourceKey<Registry<CreativeModeTab>> CREATIVE_MODE_TAB = clave("creative_mode_tab");
    public static final ResourceKey<Registry<WorldPreset>> WORLD_PRESET = clave("worldgen/world_preset");
    public static final ResourceKey<Registry<MapCodec<? extends DensityFunction>>> DENSITY_FUNCTION_TYPE =
            clave("worldgen/density_function_type");
    public static final ResourceKey<Registry<MapCodec<? extends BiomeSource>>> BIOME_SOURCE = clave("worldgen/biome_source");
    public static final ResourceKey<Registry<MapCodec<? extends ChunkGenerator>>> CHUNK_GENERATOR =
            clave("worldgen/chunk_generator");
    public static final ResourceKey<Registry<LevelStem>> LEVEL_STEM = clave("dimension");
    public static final ResourceKey<Registry<Biome>> BIOME = clave("worldgen/biome");

    private static <T> ResourceKey<Registry<T>> clave(String nombre) {
        return ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace(nombre));
    }
}
