// Sustituto del juego (NeoForge 21.1): solo lo que KeroCraft llama.
package net.neoforged.bus.api;

public abstract class Event {
    // lo usa ICancellableEvent
    boolean isCanceled;

    protected Event() {}
}
