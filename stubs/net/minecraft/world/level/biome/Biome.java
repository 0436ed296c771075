// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;

public class Biome {
    // sustituto: el real va por el registro de biomas; aqui el holder se guarda tal cual
    public static final Codec<Holder<Biome>> CODEC = new Codec<>() {
        public Object encode(Holder<Biome> valor) {
            return valor;
        }

        @SuppressWarnings("unchecked")
        public Holder<Biome> decode(Object forma) {
            return (Holder<Biome>) forma;
        }
    };
}
