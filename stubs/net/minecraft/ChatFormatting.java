// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft;

/**
 * Holds only a subset of Minecraft's color and format codes.
 */
public enum ChatFormatting {
    GRAY(0xAAAAAA), DARK_GRAY(0x555555), AQUA(0x55FFFF), YELLOW(0xFFFF55), WHITE(0xFFFFFF), GREEN(0x55FF55),
    RED(0xFF5555), GOLD(0xFFAA00), BOLD(null), ITALIC(null), UNDERLINE(null), RESET(null);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    public boolean isColor() {
        return color != null;
    }

    public Integer getColor() {
        return color;
    }
}
