package ar.pelbefen.kerocraft.mod.client;

import ar.pelbefen.kerocraft.mod.Arcoiris;
import ar.pelbefen.kerocraft.mod.net.Payloads;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Todo lo que existe solo del lado del cliente: colgar la distinción sobre el nombre, alimentar
 * el constructor con lo que mandó el servidor, y mostrar la vista previa pintada en el mundo.
 *
 * <p>Por eso esta clase se engancha al bus solo del lado del cliente.
 */
@EventBusSubscriber(modid = "kerocraft", value = Dist.CLIENT)
public final class ClientSide {

    private ClientSide() {}

    // ----- la distinción sobre el nombre (el arcoíris) ---------------------------------------

    /** Quiénes tienen una distinción (nombre → arcoíris) y cuál es. */
    private static final Map<UUID, String> CON_INSIGNIA = new ConcurrentHashMap<>();

    /** Vueltas por segundo del arcoíris sobre la cabeza. */
    private static final float VUELTAS_POR_SEGUNDO = 0.35f;

    /** Cada cuántos ticks se repinta el título de la ventana. */
    private static final int TICKS_TITULO = 40;

    private static int ticks;

    // ----- paquetes entrantes (los manda el servidor, los reciben estas acciones) -----------

    /** El servidor acaba de decir quién lleva distinción (puede ser vacío: se la sacó). */
    public static void distincion(Payloads.Distincion msg, IPayloadContext ctx) {
        // ConcurrentHashMap rejects null values, so a null or empty distinction must remove the
        // entry rather than store it. Removing a player with no entry does nothing.
        if (msg.distincion() == null || msg.distincion().isEmpty()) {
            CON_INSIGNIA.remove(msg.jugador());
        } else {
            CON_INSIGNIA.put(msg.jugador(), msg.distincion());
        }
    }

    /** El servidor terminó una planificación: se la muestra en el constructor. */
    public static void planListo(Payloads.PlanListo msg, IPayloadContext ctx) {
        ConstructorScreen.mostrarPlan(msg.titulo(), msg.nombres(), msg.notas(), msg.motores());
    }

    /** El servidor acaba de colocar una pieza: encender su casillero. */
    public static void piezaHecha(Payloads.PiezaHecha msg, IPayloadContext ctx) {
        ConstructorScreen.marcarPieza(msg.indice());
    }

    public static void openConstructor(Payloads.OpenConstructor msg, IPayloadContext ctx) {
        // enqueueWork moves the screen change onto the client main thread instead of running it in
        // the packet handler.
        ctx.enqueueWork(() -> Minecraft.getInstance().setScreen(new ConstructorScreen(msg.models(), msg.imagenes())));
    }

    /** El clic derecho sobre un cuadro: abrir el constructor ya encuadrado en esa pared. */
    public static void abrirCuadro(Payloads.AbrirCuadro msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft.getInstance().setScreen(ConstructorScreen.paraCuadro(msg.entidad(), msg.ancho(), msg.alto()));
            // El saldo va igual que con el constructor común: lo que valen las dos cosas y los
            // créditos que quedan.
            CuentaCliente.saldo(cuenta -> ConstructorScreen.recibirSugerencia(
                    0, "", cuenta.ilimitado() ? -1 : cuenta.creditos(), false, cuenta.porObjeto(), cuenta.porImagen()));
        });
    }

    /** Un encuadre recién pedido o rehecho: cargar la imagen y abrir el editor con el recorte dado. */
    public static void abrirEncuadre(Payloads.AbrirEncuadre msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Se empieza a cargar la imagen antes de abrir el editor.
            CuadrosCliente.textura(msg.imagen());
            Minecraft.getInstance().setScreen(new EncuadreScreen(msg));
        });
    }

    /** El servidor avisa que ya puede dibujar la pintura: anotar su encuadre y cargar su imagen. */
    public static void cuadroPintado(Payloads.CuadroPintado msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            CuadrosPintados.anotar(msg.entidad(), msg.encuadre());
            // An empty image id still records the framing; only the texture request is skipped.
            if (!msg.imagen().isEmpty()) {
                CuadrosCliente.textura(msg.imagen());
            }
        });
    }

    /** Un trozo de la imagen de un cuadro; al terminar, se cierra el constructor. */
    public static void imagenCuadro(Payloads.ImagenCuadro msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The builder closes only when recibir reports the last chunk of the image. Earlier
            // chunks only accumulate.
            if (CuadrosCliente.recibir(msg.imagen(), msg.indice(), msg.total(), msg.trozo())) {
                ConstructorScreen.cerrarPorExito();
            }
        });
    }

    /** Una sugerencia del servidor: a la pantalla que quede abierta. */
    public static void sugerencia(Payloads.Sugerencia msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ConstructorScreen.recibirSugerencia(
                msg.lado(), msg.porQue(), msg.creditos(), msg.nombrePropio(),
                msg.precioObjeto(), msg.precioMural()));
    }

    /** El servidor terminó la planificación: queda la vista previa fantasma en el mundo. */
    public static void preview(Payloads.Preview msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The new state must be in place before markDirty, so the ghost is rebuilt from this
            // preview and not the previous one.
            PreviewState.accept(msg);
            GhostRenderer.markDirty();
            // La pantalla se cierra ni bien aparece el fantasma.
            ConstructorScreen.cerrarPorExito();
        });
    }

    /** Una etapa nueva del trabajo del servidor: a quien tenga el constructor abierto. */
    public static void progreso(Payloads.Progreso msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ConstructorScreen.mostrarProgreso(msg.texto()));
    }

    /**
     * Un aviso del servidor: un error va al constructor si este lo muestra; si no, el texto va
     * sobre la barra de acción. Puede además limpiar la vista previa.
     */
    public static void notice(Payloads.Notice msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Clearing runs before the error routing, so the preview is dropped even when the
            // builder shows the error.
            if (msg.limpiarVista()) {
                PreviewState.clear();
                GhostRenderer.reset();
            }
            // An error the builder displays goes no further. Other errors and every non-error
            // reach the action bar.
            if (msg.error() && ConstructorScreen.mostrarError(msg.text())) {
                return;
            }
            var player = Minecraft.getInstance().player;
            if (player != null) {
                // Passing true shows the text on the action bar instead of in chat.
                player.displayClientMessage(
                        Component.literal(msg.text()).withStyle(msg.error() ? ChatFormatting.RED : ChatFormatting.AQUA),
                        true);
            }
        });
    }

    // ----- la distinción sobre el nombre -----------------------------------------------------

    /**
     * El nombre de un jugador con distinción se pinta como arcoíris que gira, en vez del blanco
     * de siempre.
     */
    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof Player quien)) {
            return;
        }
        // Only listed players get the rainbow; everyone else keeps their usual tag.
        if (!CON_INSIGNIA.containsKey(quien.getUUID())) {
            return; // el resto sigue con su nombre común
        }
        // Taking the time modulo 1000 s before converting keeps the float small enough for smooth
        // sub-second steps. 1000 s × 0.35 = 350 whole turns, so the phase wraps on a full turn.
        float segundos = (System.nanoTime() % 1_000_000_000_000L) / 1e9f;
        float fase = segundos * VUELTAS_POR_SEGUNDO;
        // The tag is rebuilt from the profile name, which replaces whatever text the tag carried.
        event.setContent(Arcoiris.tejer(quien.getGameProfile().getName(), fase));
    }

    // ----- la vista previa pintada ------------------------------------------------------------

    /** Pintar el fantasma justo después de los bloques traslúcidos. */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // This event fires once per render stage; only one stage may draw, or the ghost would be
        // drawn several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        if (!PreviewState.active()) {
            return;
        }
        var mc = Minecraft.getInstance();
        PoseStack pose = event.getPoseStack();
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        GhostRenderer.render(pose, mc.renderBuffers().bufferSource(), camera);
    }

    /** Los consejos de la vista previa, dibujados encima del HUD. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!PreviewState.active()) {
            return;
        }
        var mc = Minecraft.getInstance();
        if (mc.screen != null) {
            return; // con una pantalla abierta no hay HUD que tapar
        }
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        var preview = PreviewState.preview();
        int[] size = PreviewState.orientedSize();
        var anchor = PreviewState.anchor();

        // El resumen de lo que se va a colocar y dónde, arriba y centrado.
        String title = preview.summary();
        // Turns and tumbles are counted in quarter turns, so 3 turns reads "giro 270". Tumble and
        // mirror appear only when set.
        String placement = String.format("%d x %d x %d   en %d %d %d   giro %d%s%s",
                size[0], size[1], size[2], anchor.getX(), anchor.getY(), anchor.getZ(),
                PreviewState.turns() * 90,
                PreviewState.vuelco() != 0 ? "   vuelco " + (PreviewState.vuelco() * 90) : "",
                PreviewState.mirror() ? "   espejado" : "");
        int margen = 6;
        // The box fits the wider of the two lines plus a 6 px margin per side, but never exceeds
        // the screen width. x0 keeps it from starting left of the screen.
        int ancho = Math.min(w, Math.max(mc.font.width(title), mc.font.width(placement)) + margen * 2);
        int x0 = Math.max(0, w / 2 - ancho / 2);
        int y = 8;
        g.fill(x0, y - 4, x0 + ancho, y + 23, 0xB0101317);
        g.fill(x0, y - 4, x0 + ancho, y - 3, 0xFF2AD8C6);
        g.drawString(mc.font, title, w / 2 - mc.font.width(title) / 2, y, 0xE6EAEE, false);
        g.drawString(mc.font, placement, w / 2 - mc.font.width(placement) / 2, y + 11, 0x2AD8C6, false);

        // Los controles, en la esquina de abajo a la derecha: tecla a la izquierda, acción después.
        dibujarControles(g, mc);
    }

    /** Los controles de la vista previa, en la esquina inferior derecha. */
    private static void dibujarControles(GuiGraphics g, net.minecraft.client.Minecraft mc) {
        String[][] filas = {
            {"R", "girar"},
            {"T", "acostar"},
            {"M", "espejar"},
            {"G / H", "subir y bajar"},
            {"V", "recuperar"},
            {"ENTER", "colocar"},
            {"X", "descartar"},
        };
        int alto = 11;         // alto de cada fila
        int hueco = 8;         // aire entre la tecla y la acción
        int margen = 8;
        int anchoClave = 0;
        int anchoAccion = 0;
        for (String[] fila : filas) {
            anchoClave = Math.max(anchoClave, mc.font.width(fila[0]));
            anchoAccion = Math.max(anchoAccion, mc.font.width(fila[1]));
        }
        // Two columns: keys right-aligned against a shared edge, actions left-aligned 8 px after
        // it. The block ends 8 px from the right and bottom edges. With 7 rows it starts 8 + 77 =
        // 85 px above the bottom.
        int x = g.guiWidth() - margen - anchoClave - hueco - anchoAccion;
        int y = g.guiHeight() - margen - filas.length * alto;
        for (String[] fila : filas) {
            g.drawString(mc.font, fila[0], x + anchoClave - mc.font.width(fila[0]), y, 0x2AD8C6, true);
            g.drawString(mc.font, fila[1], x + anchoClave + hueco, y, 0xC8CDD2, true);
            y += alto;
        }
    }

    // ----- teclado de la vista previa ---------------------------------------------------------

    /**
     * Las teclas de la vista previa. Solo cuentan sin ninguna pantalla abierta.
     */
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // Only the initial press counts, so holding a key does not repeat rotations or placements.
        if (event.getAction() != InputConstants.PRESS) {
            return;
        }
        var mc = Minecraft.getInstance();
        if (mc.screen != null || mc.player == null) {
            return;
        }

        // V recupera se esté previsualizando o no.
        if (event.getKey() == InputConstants.KEY_V) {
            PacketDistributor.sendToServer(new Payloads.Recuperar());
            return;
        }
        if (!PreviewState.active()) {
            return;
        }
        switch (event.getKey()) {
            // Rotation, tumbling and mirroring change the ghost's shape, so it is marked dirty to
            // be rebuilt.
            case InputConstants.KEY_R -> {
                PreviewState.rotate(1);
                GhostRenderer.markDirty();
            }
            case InputConstants.KEY_T -> {
                PreviewState.tumbar(1);
                GhostRenderer.markDirty();
            }
            case InputConstants.KEY_G -> PreviewState.raise(1);
            case InputConstants.KEY_H -> PreviewState.raise(-1);
            case InputConstants.KEY_M -> {
                PreviewState.toggleMirror();
                GhostRenderer.markDirty();
            }
            case InputConstants.KEY_RETURN, InputConstants.KEY_NUMPADENTER -> confirm();
            case InputConstants.KEY_X -> {
                PreviewState.clear();
                GhostRenderer.reset();
                // The preview is cleared locally before the server is told. The message confirms
                // the discard to the player.
                PacketDistributor.sendToServer(new Payloads.Discard(false));
                mc.player.displayClientMessage(
                        Component.literal("Vista previa descartada").withStyle(ChatFormatting.GRAY), true);
            }
            default -> {}
        }
    }

    private static void confirm() {
        var anchor = PreviewState.anchor();
        // The server receives exactly the anchor and orientation the HUD is showing.
        PacketDistributor.sendToServer(new Payloads.Place(
                anchor.getX(), anchor.getY(), anchor.getZ(),
                PreviewState.turns(), PreviewState.mirror(), PreviewState.vuelco()));
    }

    // ----- seguimiento de la mira + el título de la ventana -----------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The anchor is re-aimed every client tick while a preview exists.
        if (PreviewState.active()) {
            // La vista previa sigue la mira.
            PreviewState.follow();
        }
        // El título de la ventana se repinta cada TICKS_TITULO ticks.
        if (++ticks >= TICKS_TITULO) {
            ticks = 0;
            ar.pelbefen.kerocraft.mod.client.ClientInit.ponerTitulo();
        }
    }

}
