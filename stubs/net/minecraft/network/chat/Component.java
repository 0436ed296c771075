// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static MutableComponent literal(String texto) {
        return new MutableComponent(texto);
    }

    // sin archivos de idioma, la traduccion es la clave misma
    static MutableComponent translatable(String clave) {
        return new MutableComponent(clave);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    Style getStyle();

    java.util.List<Component> getSiblings();
}
