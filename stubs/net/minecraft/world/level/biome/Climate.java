// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.world.level.biome;

public class Climate {
    public record Sampler() {}
}
