// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
