// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; una ventana fija de 640x360 en escala de GUI.
package com.mojang.blaze3d.platform;

public final class Window {

    public void setTitle(String title) {
    }

    public long getWindow() {
        return 0L;
    }

    public int getGuiScaledWidth() {
        return 640;
    }

    public int getGuiScaledHeight() {
        return 360;
    }
}
