// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; no sube nada a la GPU.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
