// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike the game's registry, which throws on a duplicate id or once frozen, registrar here
 * silently replaces the holder for a repeated id, and the old value still maps to that id in
 * getKey.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> porId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> porValor = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    void registrar(ResourceLocation id, T value) {
        porId.put(id, new Holder.Reference<>(ResourceKey.create(key, id), value));
        porValor.put(value, id);
    }

    // la busqueda de la que salen get, containsKey y getHolder
    protected Holder.Reference<T> buscar(ResourceLocation id) {
        return porId.get(id);
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public T get(ResourceKey<T> k) {
        return get(k.location());
    }

    public T get(ResourceLocation id) {
        Holder.Reference<T> h = buscar(id);
        return h == null ? null : h.value();
    }

    public boolean containsKey(ResourceLocation id) {
        return buscar(id) != null;
    }

    public ResourceLocation getKey(T value) {
        return porValor.get(value);
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) {
        return Optional.ofNullable(buscar(k.location()));
    }

    public HolderLookup.RegistryLookup<T> asLookup() {
        return this::getHolder;
    }
}
