// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.client;

public final class OptionInstance<T> {

    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public void set(T value) {
        this.value = value;
    }
}
