package ar.pelbefen.kerocraft.mod;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;

/**
 * Construcciones en curso, repartidas en la linea de tiempo: en cada tick
 * del servidor cada {@link WorldPlacer} activo coloca su ronda de bloques,
 * y se ve el edificio tomando forma.
 *
 * <p>El historial de deshacer guarda las ultimas {@value #HISTORY}
 * construcciones terminadas por jugador.
 */
public final class BuildQueue {
    /** Cuantas construcciones recuerda cada jugador para deshacer. */
    public static final int HISTORY = 8;

    /** Trabajos en curso, en orden de llegada. */
    private static final ConcurrentLinkedQueue<Entry> ACTIVE = new ConcurrentLinkedQueue<>();

    /** Historial de deshacer por jugador. */
    private static final Map<UUID, Deque<WorldPlacer.Undo>> HISTORIES = new LinkedHashMap<>();

    private BuildQueue() {}

    /** Un encargo: quien lo pidio, y su colocador. */
    private record Entry(UUID owner, WorldPlacer placer) {}

    /** Agrega una construccion a la linea de tiempo. */
    public static void enqueue(UUID owner, WorldPlacer placer) {
        ACTIVE.add(new Entry(owner, placer));
    }

    /** Un tick del reloj de SERVIDOR: le toca bloques a cada construccion. */
    public static void tick() {
        if (ACTIVE.isEmpty()) return;
        Iterator<Entry> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            if (e.placer().tick()) {
                // Terminada: guarda el snapshot (UNA vez, no por tick) y sale.
                remember(e.owner(), e.placer().snapshot());
                it.remove();
            }
        }
    }

    private static synchronized void remember(UUID owner, WorldPlacer.Undo undo) {
        Deque<WorldPlacer.Undo> history = HISTORIES.computeIfAbsent(owner, k -> new ArrayDeque<>());
        history.push(undo);
        while (history.size() > HISTORY) history.removeLast();
    }

    /** Restaura la construccion mas reciente del jugador. Cantidad o 0. */
    public static synchronized int undo(UUID owner, ServerLevel level) {
        WorldPlacer.Undo u = deshacer(owner, level);
        return u == null ? 0 : u.size();
    }

    /**
     * Restaura la construccion mas reciente del jugador, y la DEVUELVE
     * (o {@code null} si no habia).
     */
    public static synchronized WorldPlacer.Undo deshacer(UUID owner, ServerLevel level) {
        Deque<WorldPlacer.Undo> history = HISTORIES.get(owner);
        if (history == null || history.isEmpty()) return null;
        WorldPlacer.Undo u = history.pop();
        u.restore(level);
        return u;
    }

    /** Vacia los trabajos en curso y los historiales. */
    public static synchronized void clear() {
        ACTIVE.clear();
        HISTORIES.clear();
    }
}
