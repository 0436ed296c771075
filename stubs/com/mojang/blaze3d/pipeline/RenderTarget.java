// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; no dibuja.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
