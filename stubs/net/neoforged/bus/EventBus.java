// Sustituto del juego (NeoForge 21.1): solo lo que KeroCraft llama.
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

// sustituto: el bus real se arma con BusBuilder; aqui el arranque hace new EventBus() para el bus del mod
public class EventBus implements IEventBus {
    private final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add((Consumer<Event>) listener);
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(method.getModifiers()) != isClass) continue;
            Class<?> eventType = method.getParameterTypes()[0];
            listeners.add(event -> {
                if (eventType.isInstance(event)) invoke(method, isClass ? null : target, event);
            });
        }
    }

    private static void invoke(Method method, Object target, Event event) {
        try {
            method.invoke(target, event);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // un evento cancelado ya no llega a los siguientes
    @Override
    public <T extends Event> T post(T event) {
        for (Consumer<Event> listener : listeners) {
            if (event instanceof ICancellableEvent c && c.isCanceled()) break;
            try {
                listener.accept(event);
            } catch (ClassCastException e) {
                if (!otherEventType(e)) throw e;
            }
        }
        return event;
    }

    // El tipo de un addListener(Consumer) no se conoce en tiempo de ejecucion: la lambda de otro tipo de
    // evento falla en su propio cast de entrada, antes de entrar al codigo del mod, y la excepcion nace
    // en post (los marcos de la lambda estan ocultos o se llaman $$Lambda).
    private static boolean otherEventType(ClassCastException e) {
        for (StackTraceElement frame : e.getStackTrace()) {
            if (frame.getClassName().contains("$$Lambda")) continue;
            return frame.getClassName().equals(EventBus.class.getName()) && frame.getMethodName().equals("post");
        }
        return false;
    }
}
