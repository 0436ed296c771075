// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; una ventana fija de 640x360 en escala de GUI.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class Window {
    private long ventana;

    public void setTitle(String title) {
    }

    // una ventana GLFW de verdad, en la plataforma nula de GLFW (sin pantalla): recibe callbacks como la del juego
    public long getWindow() {
        if (ventana == 0) {
            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
            GLFW.glfwInit();
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
            ventana = GLFW.glfwCreateWindow(640, 360, "KeroCraft", 0, 0);
        }
        return ventana;
    }

    public int getGuiScaledWidth() {
        return 640;
    }

    public int getGuiScaledHeight() {
        return 360;
    }
}
