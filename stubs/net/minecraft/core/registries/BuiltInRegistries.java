// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

public class BuiltInRegistries {
    // el registro de los registros, por el id de cada uno
    public static final Registry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));

    // sin lista vanilla: todo id de minecraft es un bloque, que se crea la primera vez que se pide
    public static final Registry<Block> BLOCK = inscribir(new MappedRegistry<>(Registries.BLOCK) {
        @Override
        protected Holder.Reference<Block> buscar(ResourceLocation id) {
            if (super.buscar(id) == null && id.getNamespace().equals("minecraft")) {
                Registry.register(this, id, new Block(BlockBehaviour.Properties.of()));
            }
            return super.buscar(id);
        }
    });
    public static final Registry<Item> ITEM = inscribir(new MappedRegistry<>(Registries.ITEM));
    // los tipos de la generacion del mundo: los del mod llegan por su RegisterEvent
    public static final Registry<MapCodec<? extends DensityFunction>> DENSITY_FUNCTION_TYPE =
            inscribir(new MappedRegistry<>(Registries.DENSITY_FUNCTION_TYPE));
    public static final Registry<MapCodec<? extends BiomeSource>> BIOME_SOURCE =
            inscribir(new MappedRegistry<>(Registries.BIOME_SOURCE));
    public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR =
            inscribir(new MappedRegistry<>(Registries.CHUNK_GENERATOR));

    static {
        Registry.register(BLOCK, ResourceLocation.withDefaultNamespace("air"), Blocks.AIR);
        Registry.register(BLOCK, ResourceLocation.withDefaultNamespace("stone"), Blocks.STONE);
        Registry.register(BLOCK, ResourceLocation.withDefaultNamespace("water"), Blocks.WATER);
        Registry.register(BIOME_SOURCE, ResourceLocation.withDefaultNamespace("fixed"), FixedBiomeSource.CODEC);
        // sustituto: el clima de vanilla no se rehace: su fuente multi_noise da llanuras en todo lugar
        Registry.register(BIOME_SOURCE, ResourceLocation.withDefaultNamespace("multi_noise"), new MapCodec<BiomeSource>() {
            public void encode(BiomeSource valor, Map<String, Object> en) {
            }

            public BiomeSource decode(Map<String, Object> de) {
                return new FixedBiomeSource(Biome.CODEC.decode("minecraft:plains"));
            }
        });
        Registry.register(CHUNK_GENERATOR, ResourceLocation.withDefaultNamespace("noise"), NoiseBasedChunkGenerator.CODEC);
    }

    private static <T> Registry<T> inscribir(Registry<T> registro) {
        return Registry.register(REGISTRY, registro.key().location(), registro);
    }
}
