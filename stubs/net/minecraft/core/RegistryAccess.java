// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/**
 * ImmutableRegistryAccess falls back to BuiltInRegistries.REGISTRY for a key missing from its
 * list, unlike the game's, which answers only for the registries it was built with.
 */
public interface RegistryAccess extends HolderLookup.Provider {
    <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key);

    default <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registryOrThrow(key).asLookup();
    }

    interface Frozen extends RegistryAccess {}

    // los registros dados, y detras los de BuiltInRegistries
    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<?>, Registry<?>> registros = new HashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> lista) {
            for (Registry<?> r : lista) registros.put(r.key(), r);
        }

        @SuppressWarnings("unchecked")
        public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> r = registros.get(key);
            if (r == null) r = BuiltInRegistries.REGISTRY.get(key.location());
            if (r == null) throw new IllegalStateException("Missing registry: " + key);
            return (Registry<E>) r;
        }
    }
}
