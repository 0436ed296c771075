// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; guarda la medida, no los pixeles.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Holds only width and height; the real class also allocates native pixel memory that setPixelRGBA
 * writes.
 */
public class NativeImage implements AutoCloseable {

    private final int width;
    private final int height;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) {
            throw new IOException("Bad PNG");
        }
        return new NativeImage(img.getWidth(), img.getHeight(), false);
    }

    public void setPixelRGBA(int x, int y, int abgr) {
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void close() {
    }
}
