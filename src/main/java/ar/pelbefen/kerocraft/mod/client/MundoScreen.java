/*
 * A screen opened from the world-creation screen where the player describes a map, picks terrain
 * or islands, a size and, for islands, a shape and count. It then asks KeroWeb for an image and
 * turns it into a heightmap or floating islands saved in the pending world folder. Static fields
 * keep the prompt, choices and the built Maqueta across openings of the screen. dibujar runs the
 * slow work on a background thread and sends every UI change back to the client thread through
 * enJuego. actualizar runs from init, every tick and each callback, so labels and enabled states
 * follow the chosen preset and the trabajando flag.
 */
package ar.pelbefen.kerocraft.mod.client;

import ar.pelbefen.kerocraft.engine.kero.KeroWeb;
import ar.pelbefen.kerocraft.engine.mundo.Flotantes;
import ar.pelbefen.kerocraft.engine.mundo.Islas;
import ar.pelbefen.kerocraft.engine.mundo.Mapa;
import ar.pelbefen.kerocraft.engine.mundo.PromptIslas;
import ar.pelbefen.kerocraft.engine.mundo.PromptMundo;
import ar.pelbefen.kerocraft.engine.mundo.Relieve;
import ar.pelbefen.kerocraft.engine.palette.BlockEntry;
import ar.pelbefen.kerocraft.engine.palette.Palette;
import ar.pelbefen.kerocraft.mod.mundo.MundoActivo;
import ar.pelbefen.kerocraft.mod.mundo.Mundos;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * «Mundo KeroCraft»: describes un mapa, la IA lo dibuja y se convierte en el relieve o las islas
 * que el generador usa al crear el mundo.
 */
public final class MundoScreen extends Screen {

    private static final Logger LOG = LoggerFactory.getLogger("KeroCraft");

    /** Lados posibles del mapa en bloques. */
    private static final int[] LADOS = {200, 300, 500, 750, 1000, 1500, 2000, 3000, 4000, 5000, 7500, 10000};

    /** Aviso de uso y vínculo a los términos. */
    private static final String AVISO_1 = "KeroCraft crea con IA: el resultado puede no salir como lo imaginabas"
            + " y los créditos usados no se devuelven.";
    private static final String AVISO_2 = "Al dibujar, aceptas los términos de KeroCraft.";
    /**
     * Appended to CuentaCliente.sitio() to form the link that mouseClicked opens.
     */
    private static final String TERMINOS = "/terminos";

    /** Islas por mundo: 0 es «Auto», el resto cantidades fijas. */
    private static final int[] CANTIDADES = {0, 1, 2, 3, 4, 5, 6, 8, 9, 12, 16, 20};

    /** Lo último que se escribió sigue acá mientras dure el juego. */
    private static String ultimoPedido = "";
    /** Índice de {@code LADOS} recordado entre aperturas de esta pantalla. */
    private static int ultimoLado = 4;
    /** Forma de las islas recordada entre aperturas de esta pantalla. */
    private static boolean esferas = true;
    /** Índice de {@code CANTIDADES}, también recordado. */
    private static int cantidad = 0;

    /** La maqueta se queda mientras dure el juego: volver a esta pantalla la sigue mostrando. */
    private static Maqueta maqueta;
    /** Si la maqueta guardada es de islas. */
    private static boolean maquetaDeIslas;

    /** Id de bloque → colores de la cara de arriba y del costado. */
    private static Map<String, int[]> colores;

    /**
     * Owns the world-type choice: islas() reads it, cambiarTipo writes it, and onClose returns to
     * this screen.
     */
    private final CreateWorldScreen padre;
    private EditBox pedido;
    private AbstractSliderButton tamano;
    private Button tipo;
    private Button volumen;
    private Button dibujar;
    private Button cuantas;
    /**
     * An index into LADOS, not a size in blocks; the default ultimoLado of 4 means 1000 blocks.
     */
    private int lado = ultimoLado;
    private String estado = "";
    /**
     * True while a map is being generated; actualizar disables every control and dibujar returns
     * early while it is set.
     */
    private boolean trabajando;
    /** Precio del mapa en créditos. */
    private int precio;
    /** Saldo conocido: -1 mientras no llega. */
    private int saldo = -1;
    /** Cuenta sin límite de créditos. */
    private boolean ilimitado;

    /**
     * giro grows with horizontal drag and idle spin, and inclina is clamped to 10..90 by
     * mouseDragged.
     */
    private float giro = 30f;
    private float inclina = 35f;
    /**
     * Clamped to 0.5..5 by mouseScrolled.
     */
    private float zoom = 1f;
    /** Última interacción con la maqueta: tras un rato parada gira sola. */
    private long quietoDesde = System.currentTimeMillis();
    /**
     * Timestamp of the previous render, used to spin the model at a steady rate regardless of
     * frame rate.
     */
    private long ultimoCuadro = System.nanoTime();
    private int x0;
    private int ancho;

    public MundoScreen(CreateWorldScreen padre) {
        super(Component.literal("Mundo KeroCraft"));
        this.padre = padre;
    }

    /** Si el tipo de mundo elegido es el de islas. */
    private boolean islas() {
        // preset() is checked for null first, so a world type without a preset counts as terrain.
        return padre.getUiState().getWorldType().preset() != null
                && padre.getUiState().getWorldType().preset().is(Mundos.PRESET_ISLAS);
    }

    @Override
    protected void init() {
        // The controls are at most 360 wide and keep a 16-pixel margin on each side of narrower
        // screens.
        ancho = Math.min(360, width - 32);
        x0 = (width - ancho) / 2;
        int y = 26;

        pedido = new EditBox(font, x0, y, ancho, 20, Component.literal("Describe tu mundo"));
        pedido.setMaxLength(400);
        // Restores the last prompt; the responder copies every edit back, so the text survives
        // closing the screen.
        pedido.setValue(ultimoPedido);
        pedido.setResponder(t -> ultimoPedido = t);
        addRenderableWidget(pedido);

        int fila = y + 24;
        tipo = Button.builder(Component.empty(), b -> cambiarTipo()).bounds(x0, fila, 110, 20).build();
        addRenderableWidget(tipo);

        volumen = Button.builder(Component.empty(), b -> {
            esferas = !esferas;
            actualizar();
        }).bounds(x0 + 114, fila, 90, 20).build();
        addRenderableWidget(volumen);

        // The slider's 0..1 value is the index over the last index: index 4 of 12 sizes starts at
        // 4/11 ≈ 0.364.
        tamano = new AbstractSliderButton(x0 + 208, fila, ancho - 208, 20, textoTamano(),
                lado / (double) (LADOS.length - 1)) {
            @Override
            protected void updateMessage() {
                setMessage(textoTamano());
            }
            @Override
            protected void applyValue() {
                // Rounds back to the nearest index, e.g. 0.364 × 11 ≈ 4.0 gives 4, and remembers
                // it for the next opening.
                lado = (int) Math.round(value * (LADOS.length - 1));
                ultimoLado = lado;
            }
        };
        addRenderableWidget(tamano);

        cuantas = Button.builder(Component.empty(), b -> {
            // Cycles through CANTIDADES and wraps from 20 back to 0, which means «Auto».
            cantidad = (cantidad + 1) % CANTIDADES.length;
            actualizar();
        }).bounds(x0, fila + 24, 110, 20).build();
        addRenderableWidget(cuantas);

        // Shares a row with cuantas; actualizar moves and resizes it depending on the world type.
        dibujar = Button.builder(Component.empty(), b -> dibujar()).bounds(x0, fila + 24, ancho, 20).build();
        addRenderableWidget(dibujar);

        addRenderableWidget(Button.builder(Component.literal("Listo"), b -> onClose())
                .bounds(width / 2 - 100, height - 26, 200, 20).build());

        // traerSaldo answers later, so actualizar sets the labels now with no price shown.
        traerSaldo();
        actualizar();
    }

    /** Pide el saldo y el precio del mapa para anunciarlo en el botón, antes de gastar. */
    private void traerSaldo() {
        CuentaCliente.sesion(s -> {
            // A positive per-map price wins; otherwise the account's per-image price is used.
            precio = s.porMundo() > 0 ? s.porMundo() : s.cuenta().porImagen();
            saldo = s.cuenta().creditos();
            ilimitado = s.cuenta().ilimitado();
            actualizar();
        });
    }

    private void cambiarTipo() {
        // Switches between the two presets, terrain and islands.
        ResourceKey<WorldPreset> otro = islas() ? Mundos.PRESET : Mundos.PRESET_ISLAS;
        // If the target preset is not in the worldgen registry, the world type stays unchanged.
        padre.getUiState().getSettings().worldgenLoadContext().registryOrThrow(Registries.WORLD_PRESET)
                .getHolder(otro).ifPresent(h ->
                        padre.getUiState().setWorldType(new WorldCreationUiState.WorldTypeEntry(h)));
        actualizar();
    }

    private Component textoTamano() {
        // The grouping comma becomes a dot, so under a comma-grouping locale 10000 shows as
        // «Tamaño: 10.000».
        return Component.literal(String.format("Tamaño: %,d", LADOS[lado]).replace(',', '.'));
    }

    /** Refleja el tipo elegido: el tamaño manda en los dos, la forma y la cantidad, solo en las islas. */
    private void actualizar() {
        boolean deIslas = islas();
        tipo.setMessage(Component.literal(deIslas ? "Tipo: Islas" : "Tipo: Terreno"));
        volumen.visible = deIslas;
        volumen.setMessage(Component.literal(esferas ? "Forma: Esferas" : "Forma: Islas"));
        pedido.setHint(Component.literal(deIslas
                ? "Islas de pokébolas flotando en el cielo..."
                : "Una isla volcánica con una bahía y ríos..."));
        dibujar.setMessage(Component.literal(precio > 0
                ? "Dibujar mapa (" + precio + " créditos)" : "Dibujar mapa"));
        cuantas.visible = deIslas;
        int c = CANTIDADES[cantidad];
        cuantas.setMessage(Component.literal(c == 0 ? "Cantidad: Auto" : "Cantidad: " + c));
        cuantas.active = !trabajando;
        // En terreno el botón ocupa el ancho entero; en islas comparte la fila con «Cantidad».
        dibujar.setX(deIslas ? x0 + 114 : x0);
        dibujar.setWidth(deIslas ? ancho - 114 : ancho);
        // Drawing needs a non-blank prompt and no job running.
        dibujar.active = !trabajando && !pedido.getValue().isBlank();
        tipo.active = !trabajando;
        volumen.active = !trabajando;
        tamano.active = !trabajando;
    }

    @Override
    public void tick() {
        // Re-running actualizar each tick lets the buttons react to typing and to a background job
        // finishing.
        actualizar();
    }

    private void dibujar() {
        String texto = pedido.getValue().trim();
        // Blocks a second start while one job is still running.
        if (texto.isEmpty() || trabajando) return;

        trabajando = true;
        // The choices are copied into finals before going async, so changing the controls mid-job
        // cannot alter the running job.
        final boolean deIslas = islas();
        final boolean bolas = esferas;
        final int n = CANTIDADES[cantidad];
        estado = "Dibujando el mapa...";
        final int l = LADOS[lado];
        final Path destino = MundoActivo.pendiente(Minecraft.getInstance().gameDirectory.toPath());
        // Runs on the common pool once a pass arrives; the same consumer is reused if the request
        // retries with another product.
        Consumer<String> conPase = pase -> java.util.concurrent.CompletableFuture.runAsync(() -> {
            KeroWeb kero = new KeroWeb(CuentaCliente.sitio(), pase);
            try {
                String prompt = deIslas
                        ? PromptIslas.de(texto, n) : PromptMundo.de(texto);
                byte[] png = kero.imagen(prompt, "mundo");
                // Off the game thread, so status changes are queued with enJuego.
                enJuego(() -> estado = deIslas ? "Levantando las islas..." : "Levantando el relieve...");
                BufferedImage dibujo = ImageIO.read(new ByteArrayInputStream(png));
                Files.createDirectories(destino);
                Maqueta nueva;
                if (deIslas) {
                    Palette paleta = Palette.bundled("minecraft-1.21.1", Palette.DEFAULT_EXCLUDED);
                    // The prompt's hashCode is passed as the seed, along with the side in blocks,
                    // the shape flag and the island count.
                    Islas is = Flotantes.generar(dibujo, l, texto.hashCode(), bolas, n, paleta);
                    is.guardar(destino.resolve("islas.kislas"));
                    // El mapa anterior se borra recien cuando el nuevo ya esta guardado.
                    Files.deleteIfExists(destino.resolve("mundo.kmapa"));
                    Map<String, int[]> c = colores(paleta);
                    // Block ids missing from the palette fall back to gray 0x888888; index 0 is
                    // the top face and 1 the side.
                    nueva = Maqueta.de(is,
                            id -> c.getOrDefault(id, new int[] {0x888888, 0x888888})[0],
                            id -> c.getOrDefault(id, new int[] {0x888888, 0x888888})[1]);
                } else {
                    Mapa mapa = Relieve.generar(dibujo, l, texto.hashCode());
                    mapa.guardar(destino.resolve("mundo.kmapa"));
                    // Only one of the two map files is left in the folder, matching the chosen
                    // type.
                    Files.deleteIfExists(destino.resolve("islas.kislas"));
                    nueva = Maqueta.de(mapa);
                }
                // The source image is written only after the map file has been saved.
                Files.write(destino.resolve("mundo.png"), png);
                enJuego(() -> {
                    // The previous model is closed before being replaced, on the client thread
                    // where render reads it.
                    if (maqueta != null) maqueta.close();
                    maqueta = nueva;
                    maquetaDeIslas = deIslas;
                    estado = "Listo. Arrastra para girarlo y crea el mundo para recorrerlo.";
                    trabajando = false;
                    // Refreshes the balance and price after credits have been spent.
                    traerSaldo();
                });
            } catch (Exception e) {
                LOG.warn("no se pudo generar el mundo", e);
                String m = e.getMessage();
                // Shows the exception's message when it has one, otherwise a generic text, and
                // unlocks the controls.
                enJuego(() -> { estado = m != null && !m.isBlank() ? m : "No se pudo dibujar el mapa."; trabajando = false; });
            } finally {
                // Releases the pass whether generation succeeded or failed.
                kero.cerrarPase();
            }
        });
        CuentaCliente.conPase("mundo", conPase, fallo -> {
            // Si el servidor no conoce el producto «mundo», se reintenta con «creacion».
            if (fallo != null && fallo.contains("producto desconocido")) {
                // The retry uses the same work; if it fails too, its message is shown without
                // retrying again.
                CuentaCliente.conPase("creacion", conPase, otro -> { estado = otro; trabajando = false; });
                return;
            }
            estado = fallo;
            trabajando = false;
        });
    }

    /** Id de bloque → colores de la cara de arriba y del costado, calculado una sola vez. */
    private static synchronized Map<String, int[]> colores(Palette paleta) {
        // Synchronized because it is called from the background job; the map is built from the
        // first palette given and reused afterwards.
        if (colores == null) {
            Map<String, int[]> c = new HashMap<>();
            for (BlockEntry e : paleta.entries())
                c.put(e.id(), new int[] {e.faceRgb("up"), e.faceRgb("side")});
            // Published only after it is fully filled.
            colores = c;
        }
        return colores;
    }

    private static void enJuego(Runnable r) {
        // Queues the task on the client thread, where screen state and widgets may be touched.
        Minecraft.getInstance().execute(r);
    }

    /** Cuadro central donde gira la maqueta: entre los controles de arriba y el aviso de abajo. */
    private int[] cuadro() {
        int arriba = 120;
        // The bottom edge leaves room for the «Listo» button and the notice lines above it.
        int abajo = height - 36 - 10 * (lineasAviso().size() + 1) - 4;
        // The square's side fits both the free height and the width minus margins, never negative:
        // on a 480-high screen with 2 notice lines, abajo is 480−36−30−4 = 410, so the side is
        // min(290, width−32).
        int l = Math.max(0, Math.min(abajo - arriba, width - 32));
        // Returns the left edge, the top and the side of the square.
        return new int[] {(width - l) / 2, arriba, l};
    }

    private boolean sobreMaqueta(double mx, double my) {
        int[] c = cuadro();
        // Only counts while a model exists, so drag and scroll fall through to the widgets
        // otherwise.
        return maqueta != null && mx >= c[0] && my >= c[1] && mx < c[0] + c[2] && my < c[1] + c[2];
    }

    /** Parte el aviso en líneas que entren en el ancho de la pantalla. */
    private List<FormattedCharSequence> lineasAviso() {
        // Wraps to the screen width minus 24, but never narrower than 120.
        return font.split(Component.literal(AVISO_1), Math.max(120, width - 24));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int boton) {
        int y = height - 42;
        int w = font.width(AVISO_2);
        // The terms line is 10 pixels tall at height−42 and centered, the same area render
        // underlines on hover.
        if (my >= y && my < y + 10 && mx >= (width - w) / 2d && mx < (width + w) / 2d) {
            ConfirmLinkScreen.confirmLinkNow(this, CuentaCliente.sitio() + TERMINOS);
            return true;
        }
        return super.mouseClicked(mx, my, boton);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int boton, double dx, double dy) {
        if (sobreMaqueta(mx, my)) {
            giro += (float) dx * 0.8f;
            // Horizontal drag spins at 0.8 per pixel; vertical drag tilts at 0.5 per pixel within
            // 10..90. Both reset the idle timer.
            inclina = Math.max(10f, Math.min(90f, inclina + (float) dy * 0.5f));
            quietoDesde = System.currentTimeMillis();
            return true;
        }
        return super.mouseDragged(mx, my, boton, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (sobreMaqueta(mx, my)) {
            // Each scroll step multiplies zoom by 1.12, e.g. 1 → 1.12, kept within 0.5..5.
            zoom = (float) Math.max(0.5, Math.min(5.0, zoom * Math.pow(1.12, sy)));
            quietoDesde = System.currentTimeMillis();
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        g.drawCenteredString(font, title, width / 2, 10, 0xFFFFFF);

        int[] c = cuadro();
        // saldo stays −1 until the session answers, so the account line is hidden until then.
        if (saldo >= 0) {
            String cuenta = ilimitado ? "Tu cuenta no tiene límite de créditos."
                    : "Cada mapa cuesta " + precio + " créditos. Te quedan " + saldo + ".";
            g.drawCenteredString(font, cuenta, width / 2, c[1] - 24, 0x9AA0A6);
        }
        if (!estado.isEmpty()) {
            g.drawCenteredString(font, estado, width / 2, c[1] - 12, 0xC8C8C8);
        }
        List<FormattedCharSequence> lineas = lineasAviso();
        for (int i = 0; i < lineas.size(); i++)
            g.drawCenteredString(font, lineas.get(i), width / 2, height - 42 - 10 * (lineas.size() - i), 0x80868C);
        // Los términos van subrayados al pasar el mouse y abren el enlace al hacer clic.
        int w = font.width(AVISO_2);
        boolean encima = mouseY >= height - 42 && mouseY < height - 32
                && mouseX >= (width - w) / 2 && mouseX < (width + w) / 2;
        g.drawCenteredString(font, Component.literal(AVISO_2).withStyle(encima ? ChatFormatting.UNDERLINE : ChatFormatting.RESET),
                width / 2, height - 42, encima ? 0xC8C8C8 : 0x80868C);

        // Giro automático tras 3 s sin tocar la maqueta.
        long ahora = System.nanoTime();
        // Capped at 0.1 s, so a long pause between frames does not make the model jump.
        float dt = Math.min(0.1f, (ahora - ultimoCuadro) / 1e9f);
        ultimoCuadro = ahora;
        // After 3 s without drag or scroll, giro advances 12 per second.
        if (System.currentTimeMillis() - quietoDesde > 3000)
            giro += dt * 12f;

        // Drawn only when the saved model's type matches the current preset and the square is
        // wider than 40.
        if (maqueta != null && c[2] > 40 && maquetaDeIslas == islas()) {
            g.fill(c[0] - 1, c[1] - 1, c[0] + c[2] + 1, c[1] + c[2] + 1, 0xFF000000);
            g.fill(c[0], c[1], c[0] + c[2], c[1] + c[2], 0xFF141820);
            maqueta.dibujar(g, c[0], c[1], c[2], giro, inclina, zoom);
        }
    }

    @Override
    public void onClose() {
        // Returns to the world-creation screen instead of closing it.
        minecraft.setScreen(padre);
    }
}
