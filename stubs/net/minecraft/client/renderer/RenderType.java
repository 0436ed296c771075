// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; no dibuja.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {

    private static final RenderType DEBUG_QUADS = new RenderType();
    private static final RenderType LINES = new RenderType();

    public static RenderType entitySolid(ResourceLocation texture) {
        return new RenderType();
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    public static RenderType lines() {
        return LINES;
    }
}
