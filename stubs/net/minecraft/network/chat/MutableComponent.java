// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String texto;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String texto) {
        this.texto = texto;
    }

    // el texto propio y detras el de lo agregado
    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(texto);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    public Style getStyle() {
        return style;
    }

    public List<Component> getSiblings() {
        return siblings;
    }

    /**
     * Replaces the whole style here; Minecraft merges the given style over the current one, so
     * fields left null in it keep their old values.
     */
    public MutableComponent withStyle(Style nuevo) {
        style = nuevo;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> cambio) {
        return withStyle(cambio.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting... formatos) {
        for (ChatFormatting f : formatos) style = style.applyFormat(f);
        return this;
    }

    public MutableComponent append(Component otro) {
        siblings.add(otro);
        return this;
    }
}
