// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; no abre el navegador, cerrarla vuelve atrás.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {

    private final Screen anterior;

    private ConfirmLinkScreen(Screen anterior) {
        super(Component.translatable("chat.link.confirmTrusted"));
        this.anterior = anterior;
    }

    public static void confirmLinkNow(Screen anterior, String url) {
        Minecraft.getInstance().setScreen(new ConfirmLinkScreen(anterior));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(anterior);
    }
}
