// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; no dibuja.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {

    @Override
    public void close() {
    }
}
