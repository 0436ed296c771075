// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {

    public static final VertexFormat POSITION_COLOR = new VertexFormat();
}
