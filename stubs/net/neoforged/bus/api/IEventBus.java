// Sustituto del juego (NeoForge 21.1): solo lo que KeroCraft llama.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    // escucha el tipo de evento que recibe el listener (y sus subtipos)
    <T extends Event> void addListener(Consumer<T> listener);

    // una Class: sus metodos estaticos con @SubscribeEvent; un objeto: sus metodos de instancia
    void register(Object target);

    <T extends Event> T post(T event);
}
