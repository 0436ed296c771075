// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.util;

public class Mth {
    public static float sin(float angulo) {
        return (float) Math.sin(angulo);
    }
}
