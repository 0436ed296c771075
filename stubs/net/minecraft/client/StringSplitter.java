// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; corta en palabras según el ancho de Font.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {

    private final Font font;

    public StringSplitter(Font font) {
        this.font = font;
    }

    /**
     * The style argument is ignored and each piece is a plain literal, so formatting is lost.
     */
    public List<FormattedText> splitLines(String texto, int ancho, Style estilo) {
        List<FormattedText> lineas = new ArrayList<>();
        for (String resto : texto.split("\n", -1)) {
            while (font.width(resto) > ancho) {
                int caben = Math.max(1, font.plainSubstrByWidth(resto, ancho).length());
                int espacio = resto.lastIndexOf(' ', caben);
                int fin = espacio > 0 ? espacio : caben;
                lineas.add(Component.literal(resto.substring(0, fin)));
                resto = resto.substring(espacio > 0 ? fin + 1 : fin);
            }
            lineas.add(Component.literal(resto));
        }
        return lineas;
    }
}
