// Sustituto del juego (NeoForge 21.1): solo lo que KeroCraft llama.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Unlike NeoForge's LevelEvent, this one holds no level, so there is no getLevel().
 */
public abstract class LevelEvent extends Event {
    // cancelado: el spawn ya quedo puesto en settings y el juego no busca otro
    public static class CreateSpawnPosition extends LevelEvent implements ICancellableEvent {
        private final ServerLevelData settings;

        public CreateSpawnPosition(ServerLevelData settings) {
            this.settings = settings;
        }

        public ServerLevelData getSettings() {
            return settings;
        }
    }
}
