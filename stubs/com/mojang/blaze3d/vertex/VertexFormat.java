// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package com.mojang.blaze3d.vertex;

public class VertexFormat {

    public enum Mode { QUADS }
}
