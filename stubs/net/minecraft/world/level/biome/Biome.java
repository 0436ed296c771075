// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biome {
    // sustituto: sin datapacks, todo id es un bioma, que se crea la primera vez que se pide
    private static final MappedRegistry<Biome> BIOMAS = new MappedRegistry<>(Registries.BIOME) {
        @Override
        protected Holder.Reference<Biome> buscar(ResourceLocation id) {
            if (super.buscar(id) == null) Registry.register(this, id, new Biome());
            return super.buscar(id);
        }
    };

    // sustituto: el real va por el registro de biomas; aqui un holder ya hecho se guarda tal cual y un id se busca
    public static final Codec<Holder<Biome>> CODEC = new Codec<>() {
        public Object encode(Holder<Biome> valor) {
            return valor;
        }

        @SuppressWarnings("unchecked")
        public Holder<Biome> decode(Object forma) {
            if (forma instanceof String id) {
                return BIOMAS.getHolder(ResourceKey.create(Registries.BIOME, ResourceLocation.tryParse(id))).orElseThrow();
            }
            return (Holder<Biome>) forma;
        }
    };
}
