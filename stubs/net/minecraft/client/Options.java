// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.client;

public class Options {

    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }
}
