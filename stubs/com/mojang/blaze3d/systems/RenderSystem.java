// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; no dibuja.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;

/**
 * Makes no GL calls, and both matrix getters return new identity matrices.
 */
public final class RenderSystem {

    public static void clear(int mask, boolean checkError) {
    }

    public static void enableDepthTest() {
    }

    public static void disableCull() {
    }

    public static void enableCull() {
    }

    public static void enableBlend() {
    }

    public static Matrix4f getModelViewMatrix() {
        return new Matrix4f();
    }

    public static Matrix4f getProjectionMatrix() {
        return new Matrix4f();
    }
}
