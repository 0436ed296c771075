// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; no sube nada a la GPU.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {

    public DynamicTexture(NativeImage pixels) {
    }
}
