package ar.pelbefen.kerocraft.mod;

import ar.pelbefen.kerocraft.engine.build.Build;
import ar.pelbefen.kerocraft.engine.kero.KeroWeb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * La construccion puede VOLVER al sitio: guarda en la cuenta lo q se
 * coloco, junto con la invocacion de la q salio.
 *
 * <p>Se publica el {@link Build} FINAL, el q se coloco, empaquetado por
 * {@link #empaquetar}.
 *
 * <p>El envio corre fuera del hilo del servidor.
 */
public final class Compartir {

    /** Lo q se sabe de una construccion: QUE se invoco, con q nombre, y el cliente del sitio. */
    private record Origen(String invocacion, String nombre, KeroWeb kero) {}

    /** Estado por construccion (identidad, WeakHashMap). */
    private static final Map<Build, Origen> DE_DONDE_SALIO = Collections.synchronizedMap(new WeakHashMap<>());

    /** Tope de materiales: la paleta se direcciona por byte. */
    private static final int MAXIMO_MATERIALES = 255;

    private static final Logger LOG = LoggerFactory.getLogger("KeroCraft");

    private Compartir() {}

    /**
     * Guarda en la cuenta la construccion q se coloco desde ESTA invocacion.
     * Solo si antes se registro su origen con {@link #recordar}.
     */
    public static void guardar(ServerPlayer player, Build original, Build colocada) {
        if (original == null || colocada == null) return;
        var origen = DE_DONDE_SALIO.get(original);
        if (origen == null) return; // no salio de una invocacion registrada.

        // Sin cliente del sitio no se publica.
        var kero = origen.kero();
        if (kero == null) return;
        CompletableFuture.runAsync(() -> {
            try {
                var e = empaquetar(colocada);
                kero.publicar(origen.invocacion(), origen.nombre(),
                    e.dim(), e.paleta(), e.celdas());
            } catch (KeroWeb.NoEntra grande) {
                LOG.warn("no entra en la galeria: {}", grande.getMessage());
                player.server.execute(() -> player.sendSystemMessage(
                    Component.literal("Esta construcción quedó en tu mundo, pero es demasiado grande para guardarla en tu cuenta. Pídela más chica si la quieres en tus Creaciones.")
                        .withStyle(ChatFormatting.YELLOW)));
            } catch (Exception fallo) {
                LOG.warn("no se pudo guardar la construccion en la cuenta", fallo);
            }
        });
    }

    /** Lo que se le entrega al sitio: dimensiones, paleta y celdas. */
    public record Empaquetada(int[] dim, List<String> paleta, byte[] celdas) {}

    /**
     * Anuncia de QUE invocacion sale una construccion, con el build
     * definitivo (misma identidad q {@link #guardar} recibe como original).
     */
    public static void recordar(Build build, String invocacion, String nombre, KeroWeb kero) {
        if (build != null && invocacion != null && !invocacion.isBlank()) {
            // Nombre en blanco queda null; si no, recortado.
            DE_DONDE_SALIO.put(build, new Origen(invocacion,
                nombre != null && !nombre.isBlank() ? nombre.trim() : null, kero));
        }
    }

    /**
     * Build a {dim, paleta, celdas}.
     *
     * <p>La paleta del modelo trae estados de bloque con propiedades: aca se
     * colapsan a UN valor por bloque, sin propiedades. Las celdas se remapean
     * a la paleta nueva; las estructurales (escalera, losa) caen al material.
     */
    public static Empaquetada empaquetar(Build build) {
        var indices = new LinkedHashMap<String, Integer>();
        var paleta = new ArrayList<String>();
        int[] mapa = new int[build.paletteSize()];
        var original = build.palette();

        for (int i = 1; i < original.size(); i++) {                        // mapa[0] = aire
            String estado = original.get(i);
            int corte = estado.indexOf('[');
            String bloque = corte < 0 ? estado : estado.substring(0, corte);
            Integer ya = indices.get(bloque);
            if (ya == null) {
                paleta.add(bloque);
                ya = paleta.size();                                        // idx 0 = aire
                indices.put(bloque, ya);
            }
            mapa[i] = ya;
        }
        if (paleta.size() > MAXIMO_MATERIALES) {
            throw new IllegalStateException(
                "usa " + paleta.size() + " materiales distintos y entran " + MAXIMO_MATERIALES);
        }

        byte[] celdas = new byte[build.volume()];
        for (int i = 0; i < celdas.length; i++) {
            celdas[i] = (byte) mapa[build.at(i)];
        }

        return new Empaquetada(new int[]{build.width, build.height, build.length}, paleta, celdas);
    }
}
