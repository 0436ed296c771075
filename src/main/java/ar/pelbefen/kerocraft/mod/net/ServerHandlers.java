package ar.pelbefen.kerocraft.mod.net;

import ar.pelbefen.kerocraft.engine.ai.Estilos;
import ar.pelbefen.kerocraft.engine.ai.Proveedor;
import ar.pelbefen.kerocraft.engine.ai.Router;
import ar.pelbefen.kerocraft.engine.build.Build;
import ar.pelbefen.kerocraft.engine.build.Habitador;
import ar.pelbefen.kerocraft.engine.build.Pipeline;
import ar.pelbefen.kerocraft.engine.color.Referencia;
import ar.pelbefen.kerocraft.engine.image.Mural;
import ar.pelbefen.kerocraft.engine.kero.KeroWeb;
import ar.pelbefen.kerocraft.engine.mesh.GlbReader;
import ar.pelbefen.kerocraft.engine.mesh.Mesh;
import ar.pelbefen.kerocraft.engine.palette.Palette;
import ar.pelbefen.kerocraft.engine.shape.ShapeFitter;
import ar.pelbefen.kerocraft.engine.voxel.Interior;
import ar.pelbefen.kerocraft.engine.voxel.Voxelizer;
import ar.pelbefen.kerocraft.mod.BuildCommand;
import ar.pelbefen.kerocraft.mod.BuildQueue;
import ar.pelbefen.kerocraft.mod.Compartir;
import ar.pelbefen.kerocraft.mod.Cuenta;
import ar.pelbefen.kerocraft.mod.Engine;
import ar.pelbefen.kerocraft.mod.PendientesDisco;
import ar.pelbefen.kerocraft.mod.WorldPlacer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side packet handlers. The slow KeroWeb calls and the voxelization run on a worker
 * thread, and every result is handed back to the server thread before anything touches the
 * level or the player.
 */
public final class ServerHandlers {

    /**
     * Current preview per player, at most one. Placing removes it; a new result, a discard or
     * browsing the history moves the old one into ULTIMO.
     */
    private static final Map<UUID, Build> PENDING = new ConcurrentHashMap<>();

    /**
     * Newest first; at most {@link #HISTORIAL} builds back from the current preview.
     * {@code alSalir} moves it to disk so it survives a quit.
     */
    private static final Map<UUID, Deque<Build>> ULTIMO = new ConcurrentHashMap<>();

    /** Cuántas generaciones recientes se guardan por jugador. */
    private static final int HISTORIAL = 6;

    /**
     * Ignores null. Adds at the front and trims from the back, so a seventh build drops the oldest
     * and six remain.
     */
    private static void recordar(UUID jugador, Build build) {
        if (build == null) return;
        Deque<Build> d = ULTIMO.computeIfAbsent(jugador, k -> new ArrayDeque<>());
        d.addFirst(build);
        while (d.size() > HISTORIAL) d.removeLast();
    }

    // Farthest distance from the player at which a build may be anchored.
    private static final double ALCANCE_COLOCAR = 128;

    /** Players with a generation in flight. One at a time each. */
    private static final Set<UUID> EN_CURSO = ConcurrentHashMap.newKeySet();

    /** Players who asked to stop. Checked between phases; never interrupts a paid call. */
    private static final Set<UUID> CANCELADO = ConcurrentHashMap.newKeySet();

    private ServerHandlers() {
    }

    /** True when the player may start; false (after telling them) if something is running. */
    static boolean empezar(ServerPlayer player) {
        // Set.add reserves the slot and checks it in one step, so two requests arriving together
        // cannot both start.
        if (!EN_CURSO.add(player.getUUID())) {
            notify(player, "Ya hay una invocación en curso. Espera a que termine.", true);
            return false;
        }
        // Clears a cancel flag left over from an earlier run, so it does not stop this new run at
        // its first check.
        CANCELADO.remove(player.getUUID());
        return true;
    }

    /**
     * Frees the slot and the cancel flag. Closing the Kero pass is started asynchronously and not
     * waited for.
     */
    static void terminar(ServerPlayer player, KeroWeb kero) {
        EN_CURSO.remove(player.getUUID());
        CANCELADO.remove(player.getUUID());
        // Null for local bakes, which open no pass.
        if (kero != null) CompletableFuture.runAsync(kero::cerrarPase);
    }

    static boolean cancelado(ServerPlayer player) {
        return CANCELADO.contains(player.getUUID());
    }

    public static void cancelar(Payloads.Cancelar msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // A cancel is only recorded while a generation is running; otherwise there is nothing
            // to stop.
            if (EN_CURSO.contains(player.getUUID())) CANCELADO.add(player.getUUID());
        });
    }

    /** Shows the result as the preview; if the player cancelled meanwhile, it goes to the history instead. */
    private static void entregar(ServerPlayer player, Build build, String resumen) {
        back(player, () -> {
            // The cancel is checked on the server thread at delivery time, so a cancel sent after
            // the worker's last check still applies.
            if (cancelado(player)) {
                // Cancelled but already generated: keep it in the history, nothing is lost.
                recordar(player.getUUID(), build);
                notify(player, "Cancelado. Lo que ya se había generado quedó guardado: aprieta V.", false);
                return;
            }
            // The new result replaces the preview. The one it displaces goes to the history,
            // unless it is this same object.
            Build anterior = PENDING.put(player.getUUID(), build);
            if (anterior != null && anterior != build) recordar(player.getUUID(), anterior);
            PacketDistributor.sendToPlayer(player, Payloads.Preview.of(build, resumen));
        });
    }

    /**
     * A generation was paid for and then failed. Asks for the credits back and tells the
     * player whether they were returned.
     */
    private static void devolverPorFallo(ServerPlayer player, KeroWeb kero, String invocacion, String motivo) {
        boolean devuelto = kero.devolver(invocacion, motivo);
        back(player, () -> notify(player, devuelto
                ? "No se pudo armar la construcción. Se te devolvieron los créditos."
                : "No se pudo armar la construcción.", true));
    }

    /** Bake an imported model locally; every option is decided by the client dialog. */
    public static void requestBuild(Payloads.RequestBuild msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // Bakes nothing outside esTaller. The player gets no notice.
            if (!BuildCommand.esTaller(player)) return;

            String nombre = msg.model();
            // 1 to 80 characters from the class, and never "..", so the name cannot point to a
            // parent directory.
            if (nombre == null || !nombre.matches("[A-Za-z0-9_.-]{1,80}") || nombre.contains("..")) {
                notify(player, "Nombre de modelo inválido", true);
                return;
            }
            Path gameDir = player.server.getServerDirectory();
            Path model = Engine.resolveModel(gameDir, nombre);
            if (model == null) {
                notify(player, "No encuentro el modelo " + nombre, true);
                return;
            }

            // Reserved only after the name and model check out, so a rejected request never holds
            // the slot.
            if (!empezar(player)) return;
            // Every value has a floor, and the default also has a ceiling. For example, a fixed
            // size of 300 becomes 256 and 3 becomes 8.
            Pipeline.Sizing sizing = switch (msg.mode()) {
                case 1 -> new Pipeline.Sizing.Budget(Math.max(50, msg.value()));
                case 2 -> new Pipeline.Sizing.Scaled(Math.max(2, msg.value()), Pipeline.Sizing.Axis.Y);
                case 3 -> Pipeline.Sizing.Scaled.players(Math.max(1, msg.value()));
                case 4 -> Pipeline.Sizing.Free.defaults();
                case 5 -> new Pipeline.Sizing.Scaled(Math.max(2, msg.value()), Pipeline.Sizing.Axis.LARGO);
                default -> new Pipeline.Sizing.Fixed(Math.max(8, Math.min(256, msg.value())));
            };
            CompletableFuture.runAsync(() -> {
                try {
                    Pipeline.Result result = Engine.build(model, sizing, msg.solid(), msg.stairs());
                    Build build = result.build();
                    String summary = String.format("%s   %dx%dx%d   %d bloques   "
                                    + "%d escaleras, %d losas   %d ms",
                            nombre, build.width, build.height, build.length, build.blockCount(),
                            result.shapes().stairsPlaced(), result.shapes().slabsPlaced(),
                            result.totalMillis());
                    entregar(player, build, summary);
                } catch (Exception e) {
                    back(player, () -> notify(player,
                            "El modelo no se pudo procesar: " + e.getMessage(), true));
                } finally {
                    // In finally, so a failed bake still frees the slot. Null because a local bake
                    // opened no Kero pass.
                    terminar(player, null);
                }
            });
        });
    }

    /** No longer available: the player is told so. */
    public static void requestPlan(Payloads.RequestPlan msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            notify(player, "Esa función no está disponible.", true);
        });
    }

    /**
     * The editor asks what size Kero would choose and what a generation costs, before anyone
     * asks for anything. A player with no account, or an empty or too long text, gets an empty
     * suggestion.
     */
    public static void pedirSugerencia(Payloads.PedirSugerencia msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            KeroWeb kero = Cuenta.proveedor(player, msg.pase());
            // Unlinked player, blank text or more than 2000 characters: the reply is all zeros and
            // empty, and nothing reaches Kero.
            if (kero == null || msg.texto().isBlank() || msg.texto().length() > 2000) {
                back(player, () -> PacketDistributor.sendToPlayer(player,
                        new Payloads.Sugerencia(0, "", 0, false, 0, 0)));
                return;
            }
            CompletableFuture.runAsync(() -> {
                int lado = 0;
                String porQue = "";
                int creditos = 0;
                boolean propio = false;
                try {
                    // Null destination leaves the object or building choice to the router. On
                    // failure the size stays 0 and the reason stays empty.
                    Router.Decision d = Router.reescribir(kero, msg.texto(), null);
                    lado = d.ladoSugerido();
                    porQue = d.porQueEseLado();
                    propio = d.nombrePropio();
                } catch (Exception e) {
                    LOG.warn("no se pudo sugerir tamaño: {}", e.getClass().getSimpleName());
                }
                // Balance (-1 when unlimited) and the price of an object and of a mural.
                int porObjeto = 0, porMural = 0;
                try {
                    Proveedor.Cuenta c = kero.cuenta();
                    // -1 tells the editor the balance is unlimited.
                    creditos = c.ilimitado() ? -1 : c.creditos();
                    porObjeto = c.porObjeto();
                    porMural = c.porImagen();
                } catch (Exception e) {
                    // If the account lookup fails, the balance and both prices go back to 0.
                    creditos = 0;
                }
                // Effectively final copies, because the lambda cannot capture the reassigned
                // locals.
                int l = lado; String q = porQue; int c = creditos; boolean np = propio;
                int po = porObjeto, pm = porMural;
                back(player, () -> PacketDistributor.sendToPlayer(player,
                        new Payloads.Sugerencia(l, q, c, np, po, pm)));
            });
        });
    }

    /** No longer available: the player is told so. */
    public static void requestPieza(Payloads.RequestPieza msg, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> notify(player, "Esa función no está disponible.", true));
    }

    /**
     * One prompt, one result: Kero decides (or is told by the editor) whether this is an object
     * or a building, writes the image prompt, and that drives the generation.
     */
    public static void requestPrompt(Payloads.RequestPrompt msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            KeroWeb kero = Cuenta.proveedor(player, msg.pase());
            if (kero == null) {
                notify(player, "Tu juego todavía no está vinculado a una cuenta. "
                        + "Escribe  /kerocraft login", true);
                return;
            }
            // Trimmed first, so text that is only spaces counts as empty.
            String text = msg.text().trim();
            if (text.isEmpty() || text.length() > 2000) {
                notify(player, "Escribe qué quieres construir", true);
                return;
            }
            // Taken after validation, so rejected text never holds the slot. From here on, the
            // finally at 292 always frees it.
            if (!empezar(player)) return;
            progreso(player, "pensando el plano…");
            CompletableFuture.runAsync(() -> {
                try {
                    Palette palette = Engine.palette();
                    // Motor 0 pregunta qué es. Otro motor ya viene decidido desde el editor:
                    // 2 es un objeto, el resto un edificio.
                    progreso(player, "leyendo tu invocación…");
                    Router.Decision ruta;
                    // Motor 0 asks Kero to classify the text. Motor 2 forces an object, and any
                    // other value forces a building.
                    if (msg.motor() == 0) {
                        ruta = Router.classify(kero, text);
                    } else {
                        boolean esObjeto = msg.motor() == 2;
                        ruta = Router.reescribir(kero,
                                text, esObjeto ? Router.Destino.OBJETO : Router.Destino.EDIFICIO);
                    }
                    objeto(player, kero, palette, ruta, msg);
                } catch (Exception e) {
                    LOG.warn("fallo generando una construccion", e);
                    back(player, () -> notify(player, "No se pudo generar: " + porQue(e), true));
                } finally {
                    terminar(player, kero);
                }
            });
        });
    }

    /**
     * Generates the reference image and then either a flat mural on the floor or, for anything
     * else, a mesh that is voxelized into a build. A failure after paying asks for the credits back.
     */
    private static void objeto(ServerPlayer player, KeroWeb kero, Palette palette,
                               Router.Decision ruta, Payloads.RequestPrompt msg) throws IOException {
        // Null when nothing was attached. That picks the plain generation and the "imaginándolo"
        // progress text.
        byte[] propia = imagenAdjunta(msg.imagen());
        // The price is read here, on the server, never taken from the client screen.
        Proveedor.Cuenta cuenta = kero.cuenta();
        boolean plana = ruta.superficiePlana();
        // A flat surface is charged the image price. Anything else is charged the object price,
        // which also pays for the mesh.
        int precio = plana ? cuenta.porImagen() : cuenta.porObjeto();
        String saldo = cuenta.ilimitado()
                ? String.format("Esto cuesta %d créditos. No se te descuentan.", precio)
                : String.format("Esto cuesta %d créditos. Te quedan %d.", precio, cuenta.creditos());
        back(player, () -> notify(player, saldo, false));
        // Checked before any paid call, so a short balance never costs anything.
        if (!cuenta.alcanzaPara(precio)) {
            back(player, () -> notify(player,
                    "No te alcanzan los créditos. Esta invocación cuesta " + precio + ".", true));
            return;
        }
        // The last cancel point where nothing has been charged yet.
        if (cancelado(player)) {
            back(player, () -> notify(player, "Cancelado. No se cobró nada.", false));
            return;
        }
        // 0 leaves the size to the one Kero suggested.
        int lado = msg.value() > 0 ? msg.value() : ruta.ladoSugerido();

        progreso(player, propia == null ? "imaginándolo…" : "mirando tu imagen…");
        byte[] imagen = kero.imagen(plana ? Estilos.promptDeSuperficiePlana(ruta.prompt())
                : Estilos.promptDeReferencia(ruta.prompt()), plana ? "mural" : "creacion", propia);
        // Read right after the image call and before the mesh call. Every later refund of the
        // image uses this id.
        String invocacionImagen = kero.ultimaInvocacion();
        // An empty or missing image throws here, before any refund path. The caller reports it
        // with porQue.
        if (imagen == null || imagen.length == 0) throw new IOException("La imagen vino vacía");
        guardarReferencia(player, ruta.prompt(), imagen);

        // Two paths: a flat idea becomes a mural lying on the floor and never pays for
        // a mesh; anything else is a thing, which needs one.
        if (plana) {
            progreso(player, "eligiendo cada bloque…");
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(imagen));
                if (img == null) throw new IOException("imagen ilegible");
                // Clamped to 8..Voxelizer.maxFine(), whatever size came from the editor or from
                // Kero.
                int ladoPlano = Math.max(8, Math.min(Voxelizer.maxFine(), lado));
                Build sup = Mural.build(img, Engine.palette(), new Mural.Options(
                        Mural.Plano.HORIZONTAL, ladoPlano, true, 16, true));
                // Read straight after Mural.build, so it describes the mural just built.
                Mural.Report r = Mural.lastReport();
                entregar(player, sup, String.format("%s   %dx%d en el piso   %d bloques   %d créditos",
                        shorten(ruta.prompt()), r.ancho(), r.alto(), r.bloques(), precio));
            } catch (Exception e) {
                LOG.warn("fallo armando una superficie plana", e);
                devolverPorFallo(player, kero, invocacionImagen, "superficie plana: " + e.getClass().getSimpleName());
            }
            // A flat surface always stops here and never calls for a mesh.
            return;
        }

        // Último punto para soltar antes de la malla; el dibujo ya se cobró.
        if (cancelado(player)) {
            back(player, () -> notify(player, "Cancelado. El dibujo ya se había hecho, "
                    + "así que se cobró.", false));
            return;
        }

        progreso(player, "dándole cuerpo…");
        Proveedor.Malla malla;
        try {
            malla = kero.malla(imagen, "image/png", ruta.prompt(), lado, pct ->
                    progreso(player, "dándole cuerpo… " + pct + "%"));
        } catch (KeroWeb.SinVincular | KeroWeb.SinCreditos | KeroWeb.TopeAlcanzado e) {
            throw e;
        } catch (IOException e) {
            LOG.warn("la malla no se pudo hacer", e);
            devolverPorFallo(player, kero, invocacionImagen, "malla: " + e.getClass().getSimpleName());
            return;
        }

        // Guardar la malla en disco es un extra: si falla, la construcción sigue igual.
        String guardada = guardarMalla(player, ruta.prompt(), malla.glb());
        // Integer KB. For example, 2,500,000 bytes is logged as 2441.
        if (guardada != null) LOG.info("malla guardada ({} KB)", malla.glb().length / 1024);

        Build build;
        String resumen;
        try {
        progreso(player, "eligiendo cada bloque…");
        Mesh mesh = GlbReader.fromGlb(malla.glb());
        // Mode 3 falls to the default here, and the fixed size is capped at 128 rather than the
        // local bake's 256.
        Pipeline.Sizing sizing = switch (msg.mode()) {
            case 1 -> new Pipeline.Sizing.Budget(Math.max(50, msg.value()));
            case 2 -> new Pipeline.Sizing.Scaled(Math.max(2, msg.value()), Pipeline.Sizing.Axis.Y);
            // Mode 3 has no case here and falls to the fixed size.
            case 4 -> Pipeline.Sizing.Free.defaults();
            case 5 -> new Pipeline.Sizing.Scaled(Math.max(2, msg.value()), Pipeline.Sizing.Axis.LARGO);
            default -> new Pipeline.Sizing.Fixed(Math.max(8, Math.min(128, msg.value())));
        };
        // El color se calibra contra la imagen de referencia.
        Referencia referencia = Referencia.desde(imagen);
        // A missing reference does not stop the build. It only warns that colour will be
        // uncalibrated.
        if (referencia == null) back(player, () -> notify(player,
                "No pude medir la referencia, así que esto saldrá sin calibrar de color.", true));
        // The last option is true for anything that is not a real building.
        Pipeline.Result r = Pipeline.run(mesh, palette,
                new Pipeline.Options(sizing, Interior.Mode.HOLLOW, 1, 0.5f, ShapeFitter.Options.full(), 4, false,
                        !ruta.edificioReal()), referencia);
        build = r.build();
        // Un edificio real con interior recibe pisos y, si se puede, una entrada.
        Habitador.Report hab = ruta.edificioReal() && Pipeline.tieneInterior(r)
                ? Habitador.apply(build, palette, Habitador.Options.completo())
                : new Habitador.Report(0, 0, false, 0, 0, 0);
        resumen = String.format("%s   %dx%dx%d   %d bloques   %d pisos, %s   %d créditos",
                shorten(ruta.prompt()), build.width, build.height, build.length, build.blockCount(),
                hab.niveles(), ruta.edificioReal()
                        ? (hab.abrioPuerta() ? "con entrada" : "sin entrada") : "escultura",
                precio);
        // Integer seconds, so 1999 ms is logged as 1.
        LOG.info("objeto -> {} triangulos, {} bloques en {} s", mesh.triangleCount(), build.blockCount(), malla.millis() / 1000);
        } catch (Exception e) {
            // The image and the mesh were paid: ask for both back and say what happened.
            LOG.warn("fallo armando una construccion ya pagada", e);
            // The image refund's result is ignored. The player's message depends only on the mesh
            // refund below.
            kero.devolver(invocacionImagen, "construccion: " + e.getClass().getSimpleName());
            devolverPorFallo(player, kero, malla.invocacion(), "construccion: " + e.getClass().getSimpleName());
            return;
        }

        // Se recuerda para poder compartirla después.
        Compartir.recordar(build, malla.invocacion(), ruta.nombre(), kero);
        // Delivery goes through entregar, so a cancel sent during voxelizing sends the result to
        // the history.
        entregar(player, build, resumen);
    }

    /** Traduce una excepción a un motivo que el jugador pueda leer. */
    static String porQue(Exception e) {
        // The three account cases get fixed texts. Anything else shows its own message, or a
        // generic one when the message is null or blank.
        if (e instanceof KeroWeb.SinVincular) return "Tu juego todavía no está vinculado a una cuenta. "
                + "Escribe  /kerocraft login";
        if (e instanceof KeroWeb.SinCreditos) return "no te alcanzan los créditos";
        if (e instanceof KeroWeb.TopeAlcanzado) return "ya usaste todos los que trae el plan gratuito";
        String m = e.getMessage();
        return m == null || m.isBlank() ? "algo salió mal" : m;
    }

    /** The mural: the image is the whole build, on the floor or standing up. */
    public static void requestMural(Payloads.RequestMural msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            KeroWeb kero = Cuenta.proveedor(player, msg.pase());
            if (kero == null) {
                notify(player, "Tu juego todavía no está vinculado a una cuenta. "
                        + "Escribe  /kerocraft login", true);
                return;
            }
            String texto = msg.prompt().trim();
            // Read before the text check, but only sent to Kero once the text is valid.
            byte[] referencia = imagenAdjunta(msg.imagen());
            if (texto.isEmpty() || texto.length() > 2000) {
                notify(player, "Escribe qué quieres en el mural", true);
                return;
            }
            if (!empezar(player)) return;
            CompletableFuture.runAsync(() -> {
                try {
                    progreso(player, referencia == null ? "imaginándolo…" : "mirando tu imagen…");
                    byte[] png;
                    // The style suffix is always appended to what the player typed.
                    png = kero.imagen(texto + ". Flat illustration, bold shapes, strong colors, "
                            + "clear silhouette, plain background.", "mural", referencia);
                    // The id of the image call just made, used to refund it if building the mural
                    // fails.
                    String invocacion = kero.ultimaInvocacion();
                    guardarReferencia(player, texto, png);
                    // This inner catch covers failures after the image was paid and asks for a
                    // refund. The outer catch covers earlier failures, where nothing was refunded.
                    try {
                    progreso(player, "eligiendo cada bloque…");
                    BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
                    if (img == null) throw new IOException("La imagen no se pudo leer");
                    // Clamped to 8..Voxelizer.maxFine(). For example, a width of 2 becomes 8.
                    int ancho = Math.max(8, Math.min(Voxelizer.maxFine(), msg.ancho()));
                    Build build = Mural.build(img, Engine.palette(), new Mural.Options(
                            msg.piso() ? Mural.Plano.HORIZONTAL : Mural.Plano.VERTICAL,
                            ancho, true, 16, true));
                    Mural.Report rep = Mural.lastReport();
                    entregar(player, build, String.format(
                            "%s   mural %s de %dx%d   %d bloques", shorten(texto),
                            msg.piso() ? "horizontal" : "vertical", rep.ancho(), rep.alto(),
                            rep.bloques()));
                    } catch (Exception e) {
                        LOG.warn("fallo armando un mural ya pagado", e);
                        devolverPorFallo(player, kero, invocacion, "mural: " + e.getClass().getSimpleName());
                    }
                } catch (Exception e) {
                    back(player, () -> notify(player, "No se pudo hacer el mural: "
                            + porQue(e), true));
                } finally {
                    terminar(player, kero);
                }
            });
        });
    }

    /** The image bytes a player attached, or null when none came. */
    private static byte[] imagenAdjunta(byte[] datos) {
        if (datos == null || datos.length == 0) return null;
        return datos;
    }

    private static void progreso(ServerPlayer player, String texto) {
        back(player, () -> PacketDistributor.sendToPlayer(player, new Payloads.Progreso(texto)));
    }

    /** Queue work onto the server thread: the only thread allowed to touch the level. */
    private static void back(ServerPlayer player, Runnable action) {
        // Runs later on the server thread. Worker threads send packets and touch the maps only
        // through this.
        player.server.execute(action);
    }

    private static String shorten(String s) {
        // At most 42 characters. A longer text keeps its first 41 and gets an ellipsis.
        return s.length() <= 42 ? s : s.substring(0, 41) + "…";
    }

    /**
     * Deja la malla en la carpeta de modelos y devuelve el nombre con el que quedó guardada,
     * o null si no se guardó. Fallar no detiene la construcción.
     */
    private static String guardarMalla(ServerPlayer player, String pedido, byte[] glb) {
        // Nothing to save, so null. The caller then skips the log line.
        if (glb == null || glb.length == 0) return null;
        try {
            Path dir = Engine.modelsDir(player.server.getServerDirectory());
            Files.createDirectories(dir);
            String base = nombreDeArchivo(player, pedido);
            Path destino = dir.resolve(base + ".glb");
            // No pisar un archivo anterior con el mismo nombre.
            for (int i = 2; Files.exists(destino) && i < 1000; i++) destino = dir.resolve(base + "-" + i + ".glb");
            Files.write(destino, glb);
            // Returns only the file name, not the server path.
            return destino.getFileName().toString();
        } catch (Exception e) {
            LOG.warn("no se pudo guardar la malla: {}", e.getClass().getSimpleName());
            return null;
        }
    }

    /** Guarda la imagen de referencia en la carpeta de imágenes. */
    private static void guardarReferencia(ServerPlayer player, String pedido, byte[] png) {
        if (png == null || png.length == 0) return;
        try {
            Path dir = Engine.imagesDir(player.server.getServerDirectory());
            Files.createDirectories(dir);
            String base = nombreDeArchivo(player, pedido);
            Path destino = dir.resolve(base + ".png");
            for (int i = 2; Files.exists(destino) && i < 1000; i++) destino = dir.resolve(base + "-" + i + ".png");
            Files.write(destino, png);
        } catch (Exception e) {
            LOG.warn("no se pudo guardar la referencia: {}", e.getClass().getSimpleName());
        }
    }

    /**
     * El nombre sale de lo que escribieron solo para el dueño de una partida local. En otro caso
     * se usa la hora en base 36, así ningún jugador elige nombres de archivo en el servidor.
     */
    private static String nombreDeArchivo(ServerPlayer player, String pedido) {
        // On a dedicated server, or for anyone but the local owner, the name comes from the clock,
        // never from player text.
        if (!player.server.isSingleplayerOwner(player.getGameProfile())) {
            return "invocacion-" + Long.toString(System.currentTimeMillis(), 36);
        }
        // Lowercases and turns every run of other characters into one dash, then trims dashes at
        // the ends. For example, "Casa de Té!" becomes "casa-de-t".
        String limpio = pedido.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-").replaceAll("(^-+|-+$)", "");
        // Text with no usable letters or digits still gets a name.
        if (limpio.isEmpty()) limpio = "objeto";
        // Cut to 40 characters, then any dash the cut left at the end is removed.
        return limpio.length() <= 40 ? limpio : limpio.substring(0, 40).replaceAll("-+$", "");
    }

    public static void place(Payloads.Place msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            Build pending = PENDING.get(player.getUUID());
            if (pending == null) {
                notify(player, "No hay nada para colocar", true);
                return;
            }
            ServerLevel level = player.serverLevel();
            BlockPos anchor = new BlockPos(msg.x(), msg.y(), msg.z());
            // Never trust the client's hit: re-check placement rights ourselves.
            if (!player.mayBuild() || !level.mayInteract(player, anchor)) {
                notify(player, "Aquí no puedes construir.", true);
                return;
            }
            // El ancla viene del cliente: se rechaza si está demasiado lejos del jugador.
            if (player.distanceToSqr(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5)
                    > ALCANCE_COLOCAR * ALCANCE_COLOCAR) {
                notify(player, "Acércate al lugar donde la quieres poner.", true);
                return;
            }
            // The build is rotated or mirrored from the stored preview, which itself stays
            // unchanged.
            Build oriented = BuildTransform.orient(pending, msg.turns(), msg.mirror(), msg.vuelco());
            // Queued per player rather than placed at once.
            BuildQueue.enqueue(player.getUUID(),
                    new WorldPlacer(level, anchor, oriented, WorldPlacer.PER_TICK).conOrigen(pending));
            // Removed only once the placement is queued. Every earlier return leaves the preview
            // in place.
            PENDING.remove(player.getUUID());
            PacketDistributor.sendToPlayer(player,
                    new Payloads.Notice(oriented.blockCount() + " bloques colocados", false, true));
            Compartir.guardar(player, pending, oriented);
        });
    }

    public static void discard(Payloads.Discard msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (msg.undoLast()) {
                // Null when there is nothing to undo for this player.
                WorldPlacer.Undo u = BuildQueue.deshacer(player.getUUID(), player.serverLevel());
                if (u == null) {
                    notify(player, "No hay nada para deshacer", true);
                } else if (u.origen() != null) {
                    // Deshacer no la tira: queda en el historial para volver a colocarla.
                    recordar(player.getUUID(), u.origen());
                    notify(player, u.size() + " bloques restaurados. Aprieta V para volver a colocarla.", false);
                } else {
                    notify(player, u.size() + " bloques restaurados", false);
                }
                return;
            }
            // Discarding with no preview is silent. A real discard goes to the history and is
            // announced.
            Build descartado = PENDING.remove(player.getUUID());
            if (descartado != null) recordar(player.getUUID(), descartado);
            // Se avisa del descarte para que no pase en silencio.
            if (descartado != null) PacketDistributor.sendToPlayer(player,
                    new Payloads.Notice("Descartado. Aprieta V para recorrer lo generado.", false, true));
        });
    }

    public static void recuperar(Payloads.Recuperar msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            UUID id = player.getUUID();
            Deque<Build> d = ULTIMO.get(id);
            if (d == null || d.isEmpty()) {
                notify(player, "No hay nada más para recuperar", true);
                return;
            }
            Build enPantalla = PENDING.get(id);
            // Browsing rotates the history: the newest entry becomes the preview and the one on
            // screen goes to the back. The count never grows, so no trim is needed.
            Build siguiente = d.pollFirst();
            // Lo que estás mirando no se pierde al hojear: vuelve al final de la pila.
            if (enPantalla != null) d.addLast(enPantalla);
            PENDING.put(id, siguiente);
            // Always shown as "1 of n", where n is the history plus the build now on screen.
            PacketDistributor.sendToPlayer(player, Payloads.Preview.of(siguiente,
                    String.format("recuperado %d de %d   %dx%dx%d   %d bloques",
                            1, d.size() + 1, siguiente.width, siguiente.height, siguiente.length,
                            siguiente.blockCount())));
        });
    }

    /**
     * Al salir, lo generado sin colocar (la vista previa y el historial) se guarda a disco y
     * vuelve al entrar. Una generación en curso queda marcada como cancelada.
     */
    public static void alSalir(ServerPlayer player) {
        UUID id = player.getUUID();
        // Removed from memory before saving, so nothing from this session stays behind for the
        // next login.
        Build enPantalla = PENDING.remove(id);
        Deque<Build> d = ULTIMO.remove(id);
        // Any generation still running sees a cancel at its next check, and its result is routed
        // to the history.
        CANCELADO.add(id); // la sesión cae, no hay nadie para recibirla
        CuadroHandlers.alSalir(id);
        // A copy, newest first, in the same order as the deque.
        List<Build> historial = d == null ? List.of() : new ArrayList<>(d);
        PendientesDisco.guardar(player.server.getServerDirectory(), id, enPantalla, historial);
    }

    /** Vuelve a los que se fueron con algo generado sin colocar. */
    public static void alEntrar(ServerPlayer player) {
        List<Build> guardado =
                PendientesDisco.cargar(player.server.getServerDirectory(), player.getUUID());
        if (guardado == null || guardado.isEmpty()) return;
        UUID id = player.getUUID();
        // Index 0 holds the preview, which may be null. The rest is the history, newest first.
        Build enPantalla = guardado.get(0);
        Deque<Build> d = ULTIMO.computeIfAbsent(id, k -> new ArrayDeque<>());
        // El historial vuelve en orden: de la más reciente hacia atrás.
        for (int i = guardado.size() - 1; i >= 1; i--)
            if (guardado.get(i) != null) d.addFirst(guardado.get(i));
        // The old preview goes on top of the history rather than back on screen. recordar also
        // trims to HISTORIAL.
        if (enPantalla != null) recordar(id, enPantalla);
        notify(player, "Tienes construcciones generadas sin colocar: aprieta V para verlas.", false);
    }

    /** Al apagarse el servidor se salva también lo de quien sigue conectado. */
    public static void alApagar(MinecraftServer server) {
        // Saves each connected player exactly as if they had left.
        for (var p : server.getPlayerList().getPlayers()) alSalir(p);
    }

    private static final Logger LOG = LoggerFactory.getLogger("KeroCraft");

    private static void notify(ServerPlayer player, String text, boolean error) {
        // Error notices also go to the server log.
        if (error) LOG.warn("aviso de error a un jugador: {}", text);
        // Sends straight away. Callers reach it on the server thread, either from enqueueWork or
        // through back.
        PacketDistributor.sendToPlayer(player, new Payloads.Notice(text, error));
    }
}
