// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType NETHERITE_BLOCK = new SoundType();
}
