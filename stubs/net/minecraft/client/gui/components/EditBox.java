// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; guarda el texto y el cursor, y toma teclas.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {

    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value);
        }
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange();
    }

    public String getValue() {
        return value;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    /**
     * The hint is dropped, while the real box shows it when the text is empty and the box is
     * unfocused.
     */
    public void setHint(Component hint) {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput() || c < ' ' || c == 127 || c == '§') {
            return false;
        }
        if (value.length() < maxLength) {
            value = value.substring(0, cursorPos) + c + value.substring(cursorPos);
            cursorPos++;
            onValueChange();
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Handles only single-character deletes and cursor moves, with no selection, Ctrl word
        // jumps or clipboard shortcuts as in the real box.
        switch (keyCode) {
            case 259 -> borrar(cursorPos - 1); // backspace
            case 261 -> borrar(cursorPos); // delete
            case 263 -> cursorPos = Math.max(0, cursorPos - 1); // izquierda
            case 262 -> cursorPos = Math.min(value.length(), cursorPos + 1); // derecha
            case 268 -> cursorPos = 0; // inicio
            case 269 -> cursorPos = value.length(); // fin
            default -> {
                return false;
            }
        }
        return true;
    }

    private void borrar(int i) {
        if (i >= 0 && i < value.length()) {
            value = value.substring(0, i) + value.substring(i + 1);
            cursorPos = i;
            onValueChange();
        }
    }
}
