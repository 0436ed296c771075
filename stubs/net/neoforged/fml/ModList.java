// Sustituto del juego (NeoForge 21.1): solo lo que KeroCraft llama.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new HashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    // sustituto: el arranque agrega los mods cargados, p. ej. add("kerocraft", new ModContainer(() -> "1.0.0") {})
    public void add(String modId, ModContainer container) {
        mods.put(modId, container);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}
