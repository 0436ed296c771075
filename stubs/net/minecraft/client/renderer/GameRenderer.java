// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; no dibuja.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {

    private static final ShaderInstance POSITION_COLOR = new ShaderInstance();

    private final Camera mainCamera = new Camera();

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }
}
