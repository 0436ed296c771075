// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; cuenta los vértices y no dibuja.
package com.mojang.blaze3d.vertex;

/**
 * Only counts vertices; colour, UV and normal are ignored, where Minecraft stores them.
 */
public class BufferBuilder implements VertexConsumer {

    private int vertices;

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    public MeshData buildOrThrow() {
        if (vertices == 0) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return new MeshData();
    }
}
