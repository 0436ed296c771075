package ar.pelbefen.kerocraft.mod;

import ar.pelbefen.kerocraft.engine.kero.KeroWeb;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Las distinciones de los jugadores conectados, que el servidor conoce en memoria. Se le
 * preguntan al sitio al entrar cada uno, y caen cuando se va.
 */
public final class Distinciones {

    private static final Logger LOG = LoggerFactory.getLogger(Distinciones.class);

    /**
     * Only nonblank distinctions are stored. A player with none is simply absent from the map.
     */
    private static final Map<UUID, String> CONOCIDAS = new ConcurrentHashMap<>();

    private Distinciones() {}

    /** La distinción del jugador, o null si no tiene. */
    public static String de(UUID jugador) {
        // Returns null both when the player has none and when the answer has not arrived yet.
        return CONOCIDAS.get(jugador);
    }

    public static boolean tiene(UUID jugador) {
        return CONOCIDAS.containsKey(jugador);
    }

    /** Las que se conocen hasta ahora. */
    public static Map<UUID, String> todas() {
        // A snapshot: later changes do not show in it.
        return Map.copyOf(CONOCIDAS);
    }

    public static void olvidar(UUID jugador) {
        CONOCIDAS.remove(jugador);
    }

    /**
     * Le pregunta al sitio por la distinción del jugador, fuera del hilo del juego. Lo que
     * contesta se anota y {@code alSaber} corre después, en el hilo del servidor. Si el sitio
     * no contesta, no se anota nada.
     */
    public static void preguntarPor(ServerPlayer p, Runnable alSaber) {
        // Everything the task needs is read from the player here, on the calling thread, so the
        // background task never touches the player object.
        UUID jugador = p.getUUID();
        String sitio = Ajustes.sitio(Cuenta.dir(p));
        MinecraftServer servidor = p.server;
        CompletableFuture.runAsync(() -> {
            String distincion;
            try {
                distincion = KeroWeb.distincion(sitio, jugador);
            } catch (Exception e) {
                LOG.debug("no se pudo consultar la distincion: {}", e.toString());
                return;
            }
            servidor.execute(() -> {
                // A late answer for a player who has left is not stored, so it cannot undo
                // olvidar.
                if (servidor.getPlayerList().getPlayer(jugador) == null) return; // ya se fue
                if (distincion == null || distincion.isBlank()) CONOCIDAS.remove(jugador);
                else CONOCIDAS.put(jugador, distincion);
                alSaber.run();
            });
        });
    }
}
