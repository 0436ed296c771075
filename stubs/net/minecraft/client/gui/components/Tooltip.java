// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; no se dibuja.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {

    private Tooltip() {
    }

    public static Tooltip create(Component message) {
        return new Tooltip();
    }
}
