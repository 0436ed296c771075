package ar.pelbefen.kerocraft.mod.client;

import ar.pelbefen.kerocraft.mod.KeroCraft;
import ar.pelbefen.kerocraft.mod.mundo.Mundos;
import ar.pelbefen.kerocraft.mod.net.ClientDispatch;

import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterPresetEditorsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Entrypoint de cliente. Registra el renderer de los cuadros, los editores de preset y
 * el cableado de {@link ClientDispatch} que enruta los paquetes S2C a la UI. Toda
 * referencia a clases de cliente esta aislada acá adentro.
 */
@EventBusSubscriber(modid = "kerocraft", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientInit {

    private ClientInit() {}

    /** Los cuadros se dibujan con su propio renderer. */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(EntityType.PAINTING, CuadroPaintingRenderer::new);
    }

    /**
     * Con shift y el activador en la mano, guarda el cuadro que se mira. Cancela solo
     * al mirar un cuadro.
     */
    private static void onGuardarCuadro(PlayerInteractEvent.EntityInteract event) {
        if (!event.getLevel().isClientSide) return;
        if (!event.getEntity().isShiftKeyDown()) return;
        if (!KeroCraft.esActivador(event.getItemStack())) return;
        if (event.getTarget() instanceof net.minecraft.world.entity.decoration.Painting cuadro) {
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            GuardarCuadro.guardar(cuadro);
        } // si no es un cuadro, NO cancelar
    }

    /** Los presets de KeroCraft abren la pantalla del mundo. */
    @SubscribeEvent
    public static void onPresetEditors(RegisterPresetEditorsEvent event) {
        event.register(Mundos.PRESET, (padre, contexto) -> new MundoScreen(padre));
        event.register(Mundos.PRESET_ISLAS, (padre, contexto) -> new MundoScreen(padre));
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        ClientDispatch.openConstructor = ClientSide::openConstructor;
        ClientDispatch.preview = ClientSide::preview;
        ClientDispatch.notice = ClientSide::notice;
        ClientDispatch.progreso = ClientSide::progreso;
        ClientDispatch.planListo = ClientSide::planListo;
        ClientDispatch.piezaHecha = ClientSide::piezaHecha;
        ClientDispatch.sugerencia = ClientSide::sugerencia;
        ClientDispatch.distincion = ClientSide::distincion;
        ClientDispatch.abrirCuadro = ClientSide::abrirCuadro;
        ClientDispatch.imagenCuadro = ClientSide::imagenCuadro;
        ClientDispatch.cuadroPintado = ClientSide::cuadroPintado;
        ClientDispatch.abrirEncuadre = ClientSide::abrirEncuadre;
        // Guardar el cuadro que se mira.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(ClientInit::onGuardarCuadro);
        // Prueba de la maqueta: al abrir una pantalla y en cada tick.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ScreenEvent.Init.Post e)
                        -> ar.pelbefen.kerocraft.mod.client.PruebaMaqueta.siCorresponde(e.getScreen()));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientTickEvent.Post e)
                        -> ar.pelbefen.kerocraft.mod.client.PruebaMaqueta.alTick());
        // Los comandos de cliente.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.RegisterClientCommandsEvent e)
                        -> ar.pelbefen.kerocraft.mod.client.ComandosCliente.registrar(e.getDispatcher()));
        // Al entrar al servidor, cargar la cuenta.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingIn e)
                        -> ar.pelbefen.kerocraft.mod.client.CuentaCliente.alEntrar());
        // Al salir de un servidor, tirar los cuadros recibidos para no dejarlos en memoria.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) -> {
                    ar.pelbefen.kerocraft.mod.client.CuadrosCliente.olvidar();
                    ar.pelbefen.kerocraft.mod.client.CuadrosPintados.olvidar();
                });
        event.enqueueWork(ClientInit::ponerTitulo);
    }

    /**
     * Pone KeroCraft y la version de Minecraft en el titulo de la ventana. Se encola
     * para correr en el hilo principal.
     */
    public static void ponerTitulo() {
        try {
            net.minecraft.client.Minecraft.getInstance().getWindow().setTitle(
                    "KeroCraft" + "   ·   Minecraft "
                            + net.minecraft.SharedConstants.getCurrentVersion().getName());
        } catch (Exception ignorado) {
            // Cosmetico: no debe romper el arranque.
        }
    }
}
