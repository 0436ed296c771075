package ar.pelbefen.kerocraft.mod;

import ar.pelbefen.kerocraft.mod.mundo.Mundos;
import ar.pelbefen.kerocraft.mod.net.ClientDispatch;
import ar.pelbefen.kerocraft.mod.net.CuadroHandlers;
import ar.pelbefen.kerocraft.mod.net.Payloads;
import ar.pelbefen.kerocraft.mod.net.ServerHandlers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@Mod("kerocraft")
public final class KeroCraft {
    public static final String MODID = "kerocraft";

    public KeroCraft(IEventBus modEventBus) {
        // inscribe bloques, items, pestaña y adjuntos en los registros
        ModContent.register(modEventBus);
        Mundos.register(modEventBus);

        // los canales de comunicacion (la version aqui debe coincidir con la del cliente)
        modEventBus.addListener(KeroCraft::onRegisterPayloads);
        // el comando del mod
        NeoForge.EVENT_BUS.addListener(KeroCraft::onRegisterCommands);
        // una sola cola avanza con cada tick del servidor
        NeoForge.EVENT_BUS.addListener(KeroCraft::onServerTick);
        // al detenerse el servidor se vacia la cola
        NeoForge.EVENT_BUS.addListener(KeroCraft::onServerStopped);
        // con el servidor todavia vivo
        NeoForge.EVENT_BUS.addListener(KeroCraft::onServerStopping);
        // desconectar tambien al salir
        NeoForge.EVENT_BUS.addListener(KeroCraft::onPlayerLeave);
        // al conectarse: aviso de version, distinciones
        NeoForge.EVENT_BUS.addListener(KeroCraft::onPlayerJoin);
        NeoForge.EVENT_BUS.addListener(KeroCraft::onNameFormat);
        NeoForge.EVENT_BUS.addListener(KeroCraft::onTabListName);
        // clic derecho sobre una pintura con el item adecuado abre el cuadro o el encuadre
        NeoForge.EVENT_BUS.addListener(KeroCraft::onEntityInteract);
        // quien empieza a ver una pintura recibe su imagen
        NeoForge.EVENT_BUS.addListener(KeroCraft::onStartTracking);
        // una pintura que aparece sin imagen la recupera de la memoria por lugar
        NeoForge.EVENT_BUS.addListener(KeroCraft::onEntityJoin);
    }

    private static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // version del protocolo
        final PayloadRegistrar registrar = event.registrar("2");

        // --- Servidor -> Cliente ---
        registrar.playToClient(Payloads.OpenConstructor.TYPE, Payloads.OpenConstructor.CODEC,
                (msg, ctx) -> ClientDispatch.openConstructor.handle(msg, ctx));
        registrar.playToClient(Payloads.Preview.TYPE, Payloads.Preview.CODEC,
                (msg, ctx) -> ClientDispatch.preview.handle(msg, ctx));
        registrar.playToClient(Payloads.Notice.TYPE, Payloads.Notice.CODEC,
                (msg, ctx) -> ClientDispatch.notice.handle(msg, ctx));
        // progreso de un plan en curso
        registrar.playToClient(Payloads.Progreso.TYPE, Payloads.Progreso.CODEC,
                (msg, ctx) -> ClientDispatch.progreso.handle(msg, ctx));
        // plan listo
        registrar.playToClient(Payloads.PlanListo.TYPE, Payloads.PlanListo.CODEC,
                (msg, ctx) -> ClientDispatch.planListo.handle(msg, ctx));
        // una pieza del plan lista
        registrar.playToClient(Payloads.PiezaHecha.TYPE, Payloads.PiezaHecha.CODEC,
                (msg, ctx) -> ClientDispatch.piezaHecha.handle(msg, ctx));
        // sugerencia para el campo del constructor
        registrar.playToClient(Payloads.Sugerencia.TYPE, Payloads.Sugerencia.CODEC,
                (msg, ctx) -> ClientDispatch.sugerencia.handle(msg, ctx));
        // distincion de un jugador (vacia = quitar)
        registrar.playToClient(Payloads.Distincion.TYPE, Payloads.Distincion.CODEC,
                (msg, ctx) -> ClientDispatch.distincion.handle(msg, ctx));
        // --- Cliente -> Servidor ---
        registrar.playToServer(Payloads.RequestBuild.TYPE, Payloads.RequestBuild.CODEC,
                ServerHandlers::requestBuild);
        registrar.playToServer(Payloads.RequestPrompt.TYPE, Payloads.RequestPrompt.CODEC,
                ServerHandlers::requestPrompt);
        registrar.playToServer(Payloads.RequestMural.TYPE, Payloads.RequestMural.CODEC,
                ServerHandlers::requestMural);
        registrar.playToServer(Payloads.RequestPlan.TYPE, Payloads.RequestPlan.CODEC,
                ServerHandlers::requestPlan);
        registrar.playToServer(Payloads.PedirSugerencia.TYPE, Payloads.PedirSugerencia.CODEC,
                ServerHandlers::pedirSugerencia);
        registrar.playToServer(Payloads.RequestPieza.TYPE, Payloads.RequestPieza.CODEC,
                ServerHandlers::requestPieza);
        registrar.playToServer(Payloads.Place.TYPE, Payloads.Place.CODEC,
                ServerHandlers::place);
        registrar.playToServer(Payloads.Recuperar.TYPE, Payloads.Recuperar.CODEC,
                ServerHandlers::recuperar);
        registrar.playToServer(Payloads.Discard.TYPE, Payloads.Discard.CODEC,
                ServerHandlers::discard);
        registrar.playToServer(Payloads.Cancelar.TYPE, Payloads.Cancelar.CODEC,
                ServerHandlers::cancelar);
        // imagen en el marco
        registrar.playToClient(Payloads.AbrirCuadro.TYPE, Payloads.AbrirCuadro.CODEC,
                (msg, ctx) -> ClientDispatch.abrirCuadro.handle(msg, ctx));
        registrar.playToClient(Payloads.ImagenCuadro.TYPE, Payloads.ImagenCuadro.CODEC,
                (msg, ctx) -> ClientDispatch.imagenCuadro.handle(msg, ctx));
        // quien entra despues ve las obras ya puestas en los marcos
        registrar.playToClient(Payloads.CuadroPintado.TYPE, Payloads.CuadroPintado.CODEC,
                (msg, ctx) -> ClientDispatch.cuadroPintado.handle(msg, ctx));
        registrar.playToServer(Payloads.RequestCuadro.TYPE, Payloads.RequestCuadro.CODEC,
                CuadroHandlers::requestCuadro);
        registrar.playToServer(Payloads.PedirImagen.TYPE, Payloads.PedirImagen.CODEC,
                CuadroHandlers::pedirImagen);
        registrar.playToServer(Payloads.AjustarCuadro.TYPE, Payloads.AjustarCuadro.CODEC,
                CuadroHandlers::ajustarCuadro);
        registrar.playToClient(Payloads.AbrirEncuadre.TYPE, Payloads.AbrirEncuadre.CODEC,
                (msg, ctx) -> ClientDispatch.abrirEncuadre.handle(msg, ctx));
        // bytes de imagen subidos por el jugador
        registrar.playToServer(Payloads.SubirImagen.TYPE, Payloads.SubirImagen.CODEC,
                CuadroHandlers::subirImagen);
    }

    /**
     * Clic derecho en una pintura con el item de encuadre abre el encuadre con
     * la imagen actual; con un activador abre el cuadro. Solo en el servidor; con
     * SHIFT no se hace nada. Si abre, la interaccion se cancela con SUCCESS.
     */
    private static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        boolean encuadrando = event.getItemStack().is(ModContent.ENCUADRE_ITEM.get());
        if (!encuadrando && !esActivador(event.getItemStack())) {
            return;
        }
        if (player.isShiftKeyDown()) return;

        if (event.getTarget() instanceof Painting pintura) {
            PaintingVariant variante =
                pintura.getVariant().value();
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);

            if (encuadrando) {
                // el encuadre actual de esta pintura, o los neutros si no tiene
                Encuadre e = pintura.getData(ModContent.IMAGEN_CUADRO);
                if (e == null || e.vacio()) e = Encuadre.VACIO;
                PacketDistributor.sendToPlayer(player,
                    new Payloads.AbrirEncuadre(pintura.getId(), e.imagen(),
                        e.x(), e.y(), e.zoom(), e.encaje(),
                        variante.width(), variante.height()));
            } else {
                PacketDistributor.sendToPlayer(player,
                    new Payloads.AbrirCuadro(pintura.getId(),
                        variante.width(), variante.height(),
                        true));
            }
        }
    }

    /**
     * Al aparecer en el servidor una pintura sin imagen, se le restaura la que
     * recuerda la memoria por lugar. Lo ya puesto siempre gana.
     */
    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof Painting pintura)) return;
        if (!(event.getLevel() instanceof ServerLevel nivel)) return;
        Encuadre ya = pintura.getData(ModContent.IMAGEN_CUADRO);
        if (ya != null && !ya.vacio()) return; // ya trae imagen: no tocar
        String recordada = MemoriaDeCuadros.de(nivel).recordado(pintura.getPos(), pintura.getDirection());
        if (recordada != null) {
            pintura.setData(ModContent.IMAGEN_CUADRO, Encuadre.de(recordada));
        }
    }

    /**
     * Cuando un jugador empieza a ver una pintura con imagen, se la mandamos;
     * las pinturas vacias no envian nada.
     */
    private static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getTarget() instanceof Painting pintura)) return;
        Encuadre e = pintura.getData(ModContent.IMAGEN_CUADRO);
        if (e != null && !e.vacio()) {
            PacketDistributor.sendToPlayer(player, Payloads.CuadroPintado.de(pintura.getId(), e));
        }
    }

    /**
     * El KERO y el CUADRO activan la apertura del cuadro sobre una pintura.
     */
    public static boolean esActivador(ItemStack item) {
        return item.is(ModContent.KERO.get()) || item.is(ModContent.CUADRO_ITEM.get());
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        BuildCommand.register(event.getDispatcher());
    }

    // avanza la cola en cada tick del servidor, y crea las carpetas la primera vez
    private static void onServerTick(ServerTickEvent.Post event) {
        ensureModelsDir(event.getServer().getServerDirectory());
        BuildQueue.tick();
    }

    // el servidor se detuvo: vaciar la cola
    private static void onServerStopped(ServerStoppedEvent event) {
        BuildQueue.clear();
    }

    // con el servidor todavia vivo
    private static void onServerStopping(ServerStoppingEvent event) {
        ServerHandlers.alApagar(event.getServer());
    }

    private static void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer saliente) {
            ServerHandlers.alSalir(saliente);
        }
        // la distincion cae con la sesion
        Distinciones.olvidar(event.getEntity().getUUID());
        // aviso inmediato a los clientes: vacio = quitar
        if (event.getEntity() instanceof ServerPlayer su) {
            PacketDistributor.sendToAllPlayers(Payloads.Distincion.de(su.getUUID(), ""));
        }
    }

    // al entrar: aviso de version nueva, y las distinciones: se le mandan las conocidas y se pregunta por la suya
    private static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        NuevaVersion.avisarA(p);
        ServerHandlers.alEntrar(p);
        // primero lo que ya sabemos de los demas
        for (Map.Entry<UUID, String> d : Distinciones.todas().entrySet())
            PacketDistributor.sendToPlayer(p, Payloads.Distincion.de(d.getKey(), d.getValue()));
        // y preguntamos por la suya
        Distinciones.preguntarPor(p, () -> {
            String d = Distinciones.de(p.getUUID());
            if (d == null) return; // no tiene ninguna: queda quieto
            p.refreshDisplayName();
            p.refreshTabListName();
            // y se lo decimos a todos
            PacketDistributor.sendToAllPlayers(Payloads.Distincion.de(p.getUUID(), d));
        });
    }

    // arcoiris en el nombre de quien tiene distincion
    private static void onNameFormat(PlayerEvent.NameFormat event) {
        if (!Distinciones.tiene(event.getEntity().getUUID())) return;
        event.setDisplayname(Arcoiris.tejer(event.getUsername().getString()));
    }
    // arcoiris en la lista de TAB, a partir del nombre del GameProfile
    private static void onTabListName(PlayerEvent.TabListNameFormat event) {
        if (!Distinciones.tiene(event.getEntity().getUUID())) return;
        event.setDisplayName(Arcoiris.tejer(event.getEntity().getGameProfile().getName()));
    }

    // las carpetas de modelos e imagenes se crean una sola vez
    private static boolean modelsDirChecked;
    private static void ensureModelsDir(Path gameDir) {
        if (modelsDirChecked) return;
        modelsDirChecked = true;
        try {
            Files.createDirectories(Engine.modelsDir(gameDir));
            Files.createDirectories(Engine.imagesDir(gameDir));
        } catch (Exception ignored) {
            // sin permiso de escritura no se crea nada
        }
    }
}
