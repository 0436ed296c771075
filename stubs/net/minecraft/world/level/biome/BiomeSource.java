// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public abstract class BiomeSource {
    // sustituto: una fuente ya hecha se guarda tal cual; la leida ({"type": ...}) se despacha por el tipo registrado
    public static final Codec<BiomeSource> CODEC = new Codec<>() {
        public Object encode(BiomeSource valor) {
            return valor;
        }

        @SuppressWarnings("unchecked")
        public BiomeSource decode(Object forma) {
            if (!(forma instanceof Map<?, ?> m)) return (BiomeSource) forma;
            return BuiltInRegistries.BIOME_SOURCE.get(ResourceLocation.tryParse((String) m.get("type")))
                    .decode((Map<String, Object>) m);
        }
    };

    private Set<Holder<Biome>> possibleBiomes;

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    // se juntan una sola vez
    public Set<Holder<Biome>> possibleBiomes() {
        if (possibleBiomes == null) possibleBiomes = collectPossibleBiomes().collect(Collectors.toCollection(LinkedHashSet::new));
        return possibleBiomes;
    }

    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
