// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; no dibuja.
package com.mojang.blaze3d.vertex;

public class Tesselator {

    private static final Tesselator INSTANCE = new Tesselator();

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        // Mode and format are ignored.
        return new BufferBuilder();
    }
}
