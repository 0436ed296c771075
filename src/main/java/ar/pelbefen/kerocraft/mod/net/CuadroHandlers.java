package ar.pelbefen.kerocraft.mod.net;

import ar.pelbefen.kerocraft.engine.ai.Proveedor;
import ar.pelbefen.kerocraft.engine.kero.KeroWeb;
import ar.pelbefen.kerocraft.mod.CuadrosDisco;
import ar.pelbefen.kerocraft.mod.Cuenta;
import ar.pelbefen.kerocraft.mod.Encuadre;
import ar.pelbefen.kerocraft.mod.ImagenPropia;
import ar.pelbefen.kerocraft.mod.MemoriaDeCuadros;
import ar.pelbefen.kerocraft.mod.ModContent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.Painting;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Todo lo que toca la red con los <strong>cuadros</strong>: pintarlos, mandar la imagen a cada
 * jugador y subir una imagen propia que es más grande que un paquete.
 *
 * <p>Una imagen recién paga se <em>guarda</em> en disco antes que nada, y si no se pudo guardar,
 * se le devuelven los créditos a quien la pagó.
 */
public final class CuadroHandlers {

    private static final Logger LOG = LoggerFactory.getLogger("kerocraft");
    private static final double ALCANCE = 8.0;

    private CuadroHandlers() {
    }

    // ---------------------------------------------------------------------------------------
    // Pintar un cuadro (corre en otro hilo: espera a la IA un montón de segundos)
    // ---------------------------------------------------------------------------------------

    /**
     * Le pide a la IA que pinte un cuadro: revisa los créditos, genera la imagen, la guarda en
     * disco y se la manda a los jugadores que tengan el cuadro a la vista.
     */
    public static void requestCuadro(Payloads.RequestCuadro msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer jugador) {
                // A null provider means this game isn't linked to an account.
                KeroWeb kero = Cuenta.proveedor(jugador, msg.pase());
                if (kero == null) {
                    aviso(jugador, "Tu juego todavía no está vinculado a una cuenta. Escribe  /kerocraft login", true);
                    return;
                }

                // El texto no puede venir vacío ni pasar de 2000 caracteres.
                String texto = msg.prompt().trim();
                // The length limit applies after trimming, so surrounding spaces don't count
                // toward 2000.
                if (texto.isEmpty() || texto.length() > 2000) {
                    aviso(jugador, "Escribe qué quieres en el cuadro", true);
                    return;
                }

                var destino = jugador.level().getEntity(msg.entidad());
                if (!esUnCuadro(destino) || lejos(jugador, destino)) {
                    aviso(jugador, "Ese cuadro ya no está", true);
                    return;
                }

                // Una sola cosa a la vez por jugador.
                if (!ServerHandlers.empezar(jugador)) {
                    return;
                }

                Painting cuadro = (Painting) destino;
                // The wall and facing are captured on the game thread before the wait, so the
                // image can still be remembered for that spot if the painting is broken meanwhile.
                BlockPos pared = cuadro.getPos();
                Direction hacia = cuadro.getDirection();
                String pedido = prompt(texto, msg.estilo());

                // Generating the image blocks for many seconds, so it runs off the game thread.
                // From here on, anything that touches the player, the world or the network goes
                // back through enHilo.
                CompletableFuture.runAsync(() -> {
                    try {
                        // Antes de pintar se pregunta el precio y si alcanzan los créditos.
                        Proveedor.Cuenta cuenta = kero.cuenta();
                        var precio = cuenta.porImagen();
                        if (!cuenta.alcanzaPara(precio)) {
                            enHilo(jugador, () -> aviso(jugador,
                                    "No te alcanzan los créditos. Este cuadro cuesta " + precio + ".", true));
                            return;
                        }

                        // Called from the async task, so the packet is sent through the game
                        // thread.
                        progreso(jugador, "pintándolo…");
                        byte[] png = kero.imagen(pedido, "cuadro");
                        // This is read right after the imagen call so that a refund names the same
                        // invocation that was charged.
                        String invocacion = kero.ultimaInvocacion();

                        // A null or empty result is thrown so the general catch below reports it.
                        if (png == null || png.length == 0) {
                            throw new IllegalStateException("la imagen vino vacía");
                        }

                        // Lo primero: el dibujo se guarda en disco antes de mostrarlo. Si no se
                        // puede guardar, se devuelven los créditos.
                        String imagen;
                        try {
                            imagen = CuadrosDisco.guardar(jugador.server.getServerDirectory(), png);
                        } catch (Exception e) {
                            LOG.warn("no se pudo guardar un cuadro ya pagado: {}", e.getClass().getSimpleName());
                            // Which message the player sees depends on whether the refund went
                            // through.
                            boolean devuelto = kero.devolver(invocacion, "no se pudo guardar el cuadro");
                            enHilo(jugador, () -> aviso(jugador, devuelto
                                    ? "No se pudo guardar el cuadro. Se te devolvieron los créditos."
                                    : "No se pudo guardar el cuadro.", true));
                            return;
                        }

                        // The painting is updated for everyone first, then the requester gets the
                        // bytes directly.
                        enHilo(jugador, () -> {
                            // Si el cuadro se rompió mientras se pintaba, igual queda recordado
                            // para esa pared.
                            pintar(jugador, msg.entidad(), imagen, pared, hacia);
                            // El que lo pidió recibe la imagen enseguida.
                            mandarImagen(jugador, imagen, png);
                        });

                    } catch (Exception e) {
                        enHilo(jugador, () -> aviso(jugador, "No se pudo pintar el cuadro: " + ServerHandlers.porQue(e), true));
                    } finally {
                        // This runs on every way out, including the early return for missing
                        // credits and any failure. Without it, empezar would keep refusing this
                        // player's next request.
                        ServerHandlers.terminar(jugador, kero);
                    }
                });
            }
        });
    }

    /**
     * Engancha la imagen ya guardada en el cuadro. <strong>Siempre</strong> la recuerda en el
     * mundo, también cuando el cuadro se rompió.
     */
    private static void pintar(ServerPlayer jugador, int entidad, String imagen, BlockPos pared, Direction hacia) {
        var destino = jugador.level().getEntity(entidad);
        // The entity id is looked up again because the painting may have been broken or unloaded
        // during the wait. If it is gone, the image is recorded for the captured wall instead.
        if (destino instanceof Painting pintura && pintura.isAlive()) {
            Encuadre e = Encuadre.de(imagen);
            pintura.setData(ModContent.IMAGEN_CUADRO, e);
            avisarATodos(pintura, e);
            // Recordarlo también en el mundo, por esa pared y esa dirección.
            if (jugador.level() instanceof ServerLevel nivel) {
                MemoriaDeCuadros.de(nivel).recordar(pintura.getPos(), pintura.getDirection(), imagen);
            }
            LOG.info("cuadro {} pintado con {}", pintura.getPos(), imagen);
            return;
        }
        if (jugador.level() instanceof ServerLevel nivel) {
            MemoriaDeCuadros.de(nivel).recordar(pared, hacia, imagen);
        }
        aviso(jugador, "El cuadro se rompió mientras se pintaba. Cuelga uno en esa misma pared y la imagen "
                + "vuelve a aparecer, sin pagar de nuevo.", true);
    }

    /** Le avisa a todos los jugadores que tienen el cuadro a la vista, para que lo vean ya. */
    public static void avisarATodos(Painting pintura, Encuadre e) {
        PacketDistributor.sendToPlayersTrackingEntity(pintura, Payloads.CuadroPintado.de(pintura.getId(), e));
    }

    /** Acomoda el recorte (posición, zoom y encaje) de un cuadro ya pintado. */
    public static void ajustarCuadro(Payloads.AjustarCuadro msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer jugador) {
                var destino = jugador.level().getEntity(msg.entidad());
                // Adjusting needs a live painting within reach; anything else is dropped silently.
                if (!(destino instanceof Painting pintura) || !pintura.isAlive() || lejos(jugador, pintura)) {
                    return;
                }
                // No se puede ajustar NADA de un cuadro que ni siquiera tiene imagen: ahí no hay
                // nada que acomodar.
                Encuadre antes = pintura.getData(ModContent.IMAGEN_CUADRO);
                // There is nothing to adjust without an image, so the client's request is dropped.
                if (antes == null || antes.vacio()) {
                    return;
                }
                Encuadre ahora = antes.con(msg.x(), msg.y(), msg.zoom(), msg.encaje());
                pintura.setData(ModContent.IMAGEN_CUADRO, ahora);
                avisarATodos(pintura, ahora);
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Subir una imagen propia
    // ---------------------------------------------------------------------------------------

    /**
     * Lo que se arma de los trozos que van llegando de una imagen subida. Hay
     * <em>una sola por jugador</em>: una subida nueva reemplaza a la anterior.
     */
    private record Subida(int entidad, int numero, byte[][] partes, long desde) {
    }

    /**
     * Keyed by player UUID, which allows at most one upload in progress per player.
     */
    private static final Map<UUID, Subida> SUBIDAS = new ConcurrentHashMap<>();
    /**
     * Upper bound on the chunks in one upload, checked before any array is allocated from a
     * client-sent count.
     */
    private static final int TROZOS_MAX = 147;

    /** Al salir el jugador, su subida a medias ya no se termina: se suelta. */
    static void alSalir(UUID jugador) {
        SUBIDAS.remove(jugador);
    }

    public static void subirImagen(Payloads.SubirImagen msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer jugador)) {
                return;
            }
            // Lo primero, antes de creer en nada: esto sale de la red de cualquiera.
            if (msg.total() <= 0 || msg.total() > TROZOS_MAX
                    || msg.indice() < 0 || msg.indice() >= msg.total()
                    || msg.trozo().length > Payloads.TROZO) {
                SUBIDAS.remove(jugador.getUUID());
                return;
            }
            var quien = jugador.getUUID();
            Subida s = SUBIDAS.get(quien);
            // A different upload number or chunk count means a new upload. Only chunk 0 may start
            // one; any other stray chunk is ignored without touching the current upload.
            if (s == null || s.numero() != msg.subida() || s.partes().length != msg.total()) {
                if (msg.indice() != 0) {
                    return; // Una subida nueva la empieza SIEMPRE el trozo 0
                }
                s = new Subida(msg.entidad(), msg.subida(), new byte[msg.total()][], System.currentTimeMillis());
                SUBIDAS.put(quien, s);
            }
            // A repeated index simply overwrites the earlier chunk.
            s.partes()[msg.indice()] = msg.trozo();

            // Si todavía falta alguno, no pasó nada más que eso que llegó.
            int largo = 0;
            for (byte[] p : s.partes()) {
                if (p == null) {
                    return;
                }
                largo += p.length;
            }
            // The entry is removed before assembling, so the next chunk from this player starts a
            // fresh upload.
            SUBIDAS.remove(quien);
            byte[] datos = new byte[largo];
            int at = 0;
            for (byte[] p : s.partes()) {
                System.arraycopy(p, 0, datos, at, p.length);
                at += p.length;
            }

            // The target comes from chunk 0 and is checked again here, since it may have been
            // broken or left reach while chunks arrived.
            var destino = jugador.level().getEntity(s.entidad());
            if (!esUnCuadro(destino) || lejos(jugador, destino)) {
                aviso(jugador, "Ese cuadro ya no está", true);
                return;
            }

            // La imagen se valida con los bytes recibidos, fuera del hilo del juego.
            Painting cuadro = (Painting) destino;
            BlockPos pared = cuadro.getPos();
            Direction hacia = cuadro.getDirection();
            int entidad = s.entidad();
            // Format checks and the disk write happen off the game thread. Only the final hookup
            // returns to it.
            CompletableFuture.runAsync(() -> {
                String problema = ImagenPropia.problema(datos);
                if (problema != null) {
                    enHilo(jugador, () -> aviso(jugador, problema, true));
                    return;
                }
                String imagen;
                try {
                    imagen = CuadrosDisco.guardar(jugador.server.getServerDirectory(), datos);
                } catch (Exception e) {
                    LOG.warn("no se pudo guardar una imagen subida: {}", e.getClass().getSimpleName());
                    enHilo(jugador, () -> aviso(jugador, "No se pudo guardar la imagen.", true));
                    return;
                }
                enHilo(jugador, () -> {
                    // A diferencia del cuadro generado, una imagen propia no cobra créditos: no
                    // hay nada que devolver.
                    pintar(jugador, entidad, imagen, pared, hacia);
                    LOG.info("imagen propia {} ({} bytes, {}) colgada por {}",
                            imagen, datos.length, ImagenPropia.tipo(datos), jugador.getGameProfile().getName());
                });
            });
        });
    }

    // ---------------------------------------------------------------------------------------
    // Mandar una imagen que todavía no se tiene
    // ---------------------------------------------------------------------------------------

    /** Le manda a quien la pide una imagen guardada en el disco. */
    public static void pedirImagen(Payloads.PedirImagen msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer jugador) {
                String id = msg.imagen();
                // The id comes from the client and is checked before it is used to read from disk.
                if (!CuadrosDisco.valido(id)) {
                    return; // nombre de imagen no válido
                }
                byte[] png = CuadrosDisco.leer(jugador.server.getServerDirectory(), id);
                mandarImagen(jugador, id, png);
            }
        });
    }

    /** Le manda la imagen a UN jugador, en trozos. */
    private static void mandarImagen(ServerPlayer jugador, String id, byte[] png) {
        var partes = Payloads.ImagenCuadro.partir(id, png);
        for (Payloads.ImagenCuadro parte : partes) {
            PacketDistributor.sendToPlayer(jugador, parte);
        }
        // A null image is logged as 0 bytes.
        LOG.info("cuadro {}: {} bytes en {} trozo(s)", id, png == null ? 0 : png.length, partes.size());
    }

    // ---------------------------------------------------------------------------------------
    // Ayuditas
    // ---------------------------------------------------------------------------------------

    /** Lo que se le manda de verdad: el texto del jugador con el estilo elegido, si hay. */
    private static String prompt(String texto, String estilo) {
        // A null or blank style leaves the player's text unchanged.
        if (estilo == null || estilo.isBlank()) {
            return texto;
        }
        // For example, "a red fox" with style "watercolor" becomes "a red fox. watercolor".
        return texto + ". " + estilo;
    }

    private static boolean esUnCuadro(Entity e) {
        return e != null && e.isAlive() && e instanceof Painting;
    }

    private static boolean lejos(ServerPlayer jugador, Entity destino) {
        // Compares squared distances against 8² = 64, so anything over 8 blocks away counts as
        // far, with no square root needed.
        return jugador.distanceToSqr(destino) > ALCANCE * ALCANCE;
    }

    private static void progreso(ServerPlayer jugador, String texto) {
        enHilo(jugador, () -> PacketDistributor.sendToPlayer(jugador, new Payloads.Progreso(texto)));
    }

    private static void aviso(ServerPlayer jugador, String texto, boolean error) {
        if (error) {
            LOG.warn("aviso de error a un jugador: {}", texto);
        }
        jugador.displayClientMessage(Component.literal(texto), false);
    }

    /** Hay trabajos que avisan al resto una vez que terminaron: eso se hace desde el hilo del juego, no desde el de la IA.*/
    private static void enHilo(ServerPlayer jugador, Runnable accion) {
        // Queues the action onto the server's main thread. Async tasks use this for every message
        // and world change.
        jugador.server.execute(accion);
    }
}
