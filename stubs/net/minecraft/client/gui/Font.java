// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; cada carácter mide 6 pixeles.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {

    private static final int ANCHO = 6;

    private final StringSplitter splitter = new StringSplitter(this);

    /** Una línea ya cortada: guarda su texto para poder medirla. */
    private record Linea(String texto) implements FormattedCharSequence {
        @Override
        public String toString() {
            return texto;
        }
    }

    public int width(String texto) {
        return texto.length() * ANCHO;
    }

    public int width(FormattedCharSequence linea) {
        // Only sequences built by split can be measured here: any other kind fails the cast, while
        // the real Font measures any sequence.
        return width(((Linea) linea).texto());
    }

    public List<FormattedCharSequence> split(FormattedText texto, int ancho) {
        return splitter.splitLines(texto.getString(), ancho, Style.EMPTY).stream()
                .<FormattedCharSequence>map(l -> new Linea(l.getString())).toList();
    }

    public String plainSubstrByWidth(String texto, int ancho) {
        return texto.substring(0, Math.min(texto.length(), Math.max(0, ancho / ANCHO)));
    }

    public StringSplitter getSplitter() {
        return splitter;
    }
}
