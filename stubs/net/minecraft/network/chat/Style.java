// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    public TextColor getColor() {
        return color;
    }

    public Style withColor(TextColor c) {
        return new Style(c, bold, italic, underlined, clickEvent);
    }

    public Style withColor(ChatFormatting f) {
        return withColor(f.isColor() ? TextColor.fromRgb(f.getColor()) : null);
    }

    public Style withUnderlined(Boolean u) {
        return new Style(color, bold, italic, u, clickEvent);
    }

    public Style withClickEvent(ClickEvent e) {
        return new Style(color, bold, italic, underlined, e);
    }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> new Style(color, true, italic, underlined, clickEvent);
            case ITALIC -> new Style(color, bold, true, underlined, clickEvent);
            case UNDERLINE -> withUnderlined(true);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }
}
