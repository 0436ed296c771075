// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; el valor sigue al mouse.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * Only mouse clicks and drags move the value; Minecraft's slider also steps it with the arrow
 * keys.
 */
public abstract class AbstractSliderButton extends AbstractWidget {

    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    private void setValue(double nuevo) {
        double antes = value;
        value = Math.max(0.0, Math.min(1.0, nuevo));
        if (antes != value) {
            applyValue();
        }
        updateMessage();
    }
}
