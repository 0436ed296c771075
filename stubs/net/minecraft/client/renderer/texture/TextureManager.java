// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; no sube nada a la GPU.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {

    public void register(ResourceLocation path, AbstractTexture texture) {
    }

    public void release(ResourceLocation path) {
    }
}
