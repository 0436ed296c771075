// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft;

public class SharedConstants {
    public static WorldVersion getCurrentVersion() {
        return () -> "1.21.1";
    }
}
