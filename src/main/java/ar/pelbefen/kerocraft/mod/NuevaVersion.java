/*
 * Tells players on a server when a newer version of the mod is published. avisarA runs per player:
 * it checks that player's setting, and only the first call starts a background lookup through
 * Actualizacion using the installed version read from the mod list. A newer result is stored on
 * the server thread and shown to everyone online. Later calls just repeat the stored result to the
 * joining player.
 */
package ar.pelbefen.kerocraft.mod;

import ar.pelbefen.kerocraft.engine.kero.Actualizacion;

import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Avisa de una version nueva. La version instalada sale del propio mod; la consulta
 * esta en {@link Actualizacion}.
 */
public final class NuevaVersion {

    private static final Logger LOG = LoggerFactory.getLogger(NuevaVersion.class);

    /** Se consulta una vez por servidor, no por jugador que entra. */
    private static volatile Actualizacion.Ultima hallada;
    /**
     * Set once and never reset, so a failed lookup, or one that finds no newer version, leaves
     * hallada null and nobody is told until restart.
     */
    private static volatile boolean preguntado;

    private NuevaVersion() {}

    public static void avisarA(ServerPlayer jugador) {
        if (!Ajustes.avisarVersion(Cuenta.dir(jugador))) return;

        // Unlocked fast check, then a recheck inside the lock, so exactly one caller flips
        // preguntado and starts the lookup.
        if (preguntado) {
            if (hallada != null) decirle(jugador, hallada);
            return;
        }
        synchronized (NuevaVersion.class) {
            if (preguntado) {
                if (hallada != null) decirle(jugador, hallada);
                return;
            }
            // Set before the lookup finishes, so players who join meanwhile get nothing from this
            // call, though the broadcast below reaches them if they are online.
            preguntado = true;
        }
        String mia = miVersion();
        String sitio = Ajustes.sitio(Cuenta.dir(jugador));
        net.minecraft.server.MinecraftServer servidor = jugador.server;
        // La consulta usa la red: va fuera del hilo del tick.
        CompletableFuture.runAsync(() -> {
            Actualizacion.Ultima ultima;
            try {
                ultima = Actualizacion.consultar(sitio, mia);
            } catch (Exception e) {
                LOG.debug("no se pudo consultar la version: {}", e.toString());
                return;
            }
            // Only a version that Actualizacion.esMasNueva judges newer than the installed one is
            // stored or announced.
            if (!Actualizacion.esMasNueva(ultima.version(), mia)) return;
            // Runs on the server thread, where hallada is written and the player list is read.
            servidor.execute(() -> {
                hallada = ultima;
                for (net.minecraft.server.level.ServerPlayer quien
                        : servidor.getPlayerList().getPlayers()) decirle(quien, ultima);
            });
        });
    }

    private static void decirle(ServerPlayer jugador, Actualizacion.Ultima ultima) {
        jugador.sendSystemMessage(Component.literal("KeroCraft " + ultima.version() + " ya está disponible.")
                .withStyle(ChatFormatting.AQUA));
        // The notes line is sent only when notes have text.
        if (!ultima.notas().isBlank()) {
            jugador.sendSystemMessage(Component.literal("  " + ultima.notas()).withStyle(ChatFormatting.GRAY));
        }
        jugador.sendSystemMessage(Component.literal("  ▸ Descargar")
                .withStyle(estilo -> estilo.withColor(ChatFormatting.AQUA).withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, ultima.descarga()))));
        jugador.sendSystemMessage(Component.literal(
                "  Se instala reemplazando el archivo con el juego cerrado.")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /** La mia, del propio paquete del mod. */
    private static String miVersion() {
        // Gives an empty string when no container has this id.
        return net.neoforged.fml.ModList.get().getModContainerById("kerocraft")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("");
    }
}
