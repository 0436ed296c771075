// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; no dibuja.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/**
 * Upload only closes the mesh; drawWithShader draws nothing, unlike Minecraft.
 */
public class VertexBuffer implements AutoCloseable {

    public enum Usage { STATIC }

    public VertexBuffer(Usage usage) {
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void upload(MeshData mesh) {
        mesh.close();
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
    }
}
