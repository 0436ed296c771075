// Sustituto del juego (NeoForge 21.1): solo lo que KeroCraft llama.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private R value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    // lo llama DeferredRegister al crear la entrada
    void bind(R value) {
        this.value = value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        // NeoForge fetches the value from its registry on access; in this stub only bind sets it.
        return (T) Objects.requireNonNull(value, () -> "Trying to access unbound value: " + key);
    }

    public R value() {
        return get();
    }

    public boolean is(ResourceKey<R> resourceKey) {
        return key.equals(resourceKey);
    }
}
