// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; los registros salen del servidor de la partida.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Builds its world-creation context from the registry access of the server held by
 * PacketDistributor, unlike the game, which loads those registries from the data packs.
 */
public class CreateWorldScreen extends Screen {

    private final Screen lastScreen;
    private final WorldCreationUiState uiState;

    private CreateWorldScreen(Screen lastScreen, WorldCreationContext context) {
        super(Component.translatable("selectWorld.create"));
        this.lastScreen = lastScreen;
        this.uiState = new WorldCreationUiState(context);
    }

    public static void openFresh(Minecraft minecraft, Screen lastScreen) {
        minecraft.setScreen(new CreateWorldScreen(lastScreen,
                new WorldCreationContext(PacketDistributor.server.registryAccess())));
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
