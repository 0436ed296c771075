// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
