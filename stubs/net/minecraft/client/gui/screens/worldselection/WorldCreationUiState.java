// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

public class WorldCreationUiState {

    private final WorldCreationContext settings;
    private WorldTypeEntry worldType = new WorldTypeEntry(null);

    public WorldCreationUiState(WorldCreationContext settings) {
        this.settings = settings;
    }

    public WorldTypeEntry getWorldType() {
        return worldType;
    }

    /**
     * Only stores it; Minecraft also applies the preset's dimensions and notifies listeners.
     */
    public void setWorldType(WorldTypeEntry worldType) {
        this.worldType = worldType;
    }

    public WorldCreationContext getSettings() {
        return settings;
    }

    public record WorldTypeEntry(Holder<WorldPreset> preset) {
    }
}
