// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    // sustituto: solo en memoria, no lee ni escribe archivos
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        // The factory's deserializer is never called, so every name starts from the constructor.
        return (T) cache.computeIfAbsent(name, n -> factory.constructor().get());
    }
}
