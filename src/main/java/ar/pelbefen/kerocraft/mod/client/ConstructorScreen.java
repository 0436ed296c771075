package ar.pelbefen.kerocraft.mod.client;

import ar.pelbefen.kerocraft.engine.ai.Conversacion;
import ar.pelbefen.kerocraft.engine.ai.Ficha;
import ar.pelbefen.kerocraft.mod.net.Payloads;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * El panel desde donde se crea todo.
 *
 * Tiene la misma piel en cada momento: una carta oscura, el círculo de runas detrás y el logo
 * arriba. Por dentro cambia según el estado: el formulario, la invocación, el plan o la falla.
 */
public class ConstructorScreen extends Screen {

    private static final float ESCALA_CHICA = 0.75f;
    private static final int ALTO_CHICO = 8; // una línea de texto a escala 0.75

    private static final int PANEL_W = 360;
    private static final int PANEL_H = 286;

    // Dónde empieza el texto de la charla en curso.
    private static final int FILA_CHARLA_TOPE = 88;

    // Las opciones de la pregunta y, debajo, la ayuda.
    private static final int FILA_OPCIONES = 206; // las opciones de la pregunta, más cerca de lo que se escribe
    private static final int ALTO_OPCION = 18;
    private static final int FILA_AYUDA = 227; // una línea bajo las opciones

    // La fila donde se escribe, y donde termina el texto de la charla.
    private static final int FILA_ENTRADA = 250;
    private static final int FILA_CHARLA_PISO = 200; // donde termina el texto mientras se conversa

    // El ancho del panel de ajustes y su separación de la carta, que queda justo al lado.
    private static final int AJUSTES_W = 156;
    private static final int AJUSTES_SEP = 6;

    // El formulario
    private static final int FILA_MODO = 84;
    private static final int FILA_TITULO = 114;
    private static final int FILA_PROMPT = 128;
    private static final int FILA_TAMANO = 160;     // valor y opciones cuando elegís un tamaño
    private static final int FILA_AYUDA_TAMANO = 184;
    private static final int FILA_IMAGEN = 200;
    private static final int FILA_NOTA_IMAGEN = 224;
    private static final int FILA_CONSTRUIR = 244;

    // Las piezas del plan
    private static final int FILA_PIEZAS = 116;
    private static final int ALTO_PIEZA = 20;
    private static final int FILA_NOTA_PIEZA = 234;   // notas de la pieza que señalás
    private static final int FILA_REPLAN = 260;

    // Cuántas piezas puede tener un plan como máximo.
    private static final int MAX_PIEZAS = 6;

    private enum Estado { FORMULARIO, INVOCANDO, ERROR, PLAN }

    // Qué se está pidiendo.
    private enum Modo { CONSTRUCCION, MURAL, CUADRO, PROYECTO }

    private Conversacion conv = new Conversacion();
    private boolean ajustesAbiertos; // el panel discreto con lo técnico, fuera del hilo
    /**
     * Six buttons, so at most six options of a question are shown.
     */
    private final Button[] opcionButtons = new Button[6];
    private Button ajustesButton, invocarButton, rehacerButton;

    private final List<String> models;
    private final List<String> imagenes;

    private EditBox promptBox, valueBox;
    private Button buildButton, cancelButton, imagenButton;

    private static final Modo[] MODOS_VISIBLES =
            {Modo.CONSTRUCCION, Modo.MURAL, Modo.CUADRO};
    private final Button[] modoButtons = new Button[MODOS_VISIBLES.length];
    private final Button[] tamanoButtons = new Button[TAMANOS.length];
    private final Button[] planoButtons = new Button[PLANOS.length];
    private final Button[] piezaButtons = new Button[MAX_PIEZAS];
    private Button replanButton;

    /** La pantalla abierta, para que los mensajes que llegan la encuentren. */
    private static ConstructorScreen abierta;

    private Estado estado = Estado.FORMULARIO;
    private Modo modo = Modo.CONSTRUCCION;

    // Entidad del soporte y ancho x alto en bloques del cuadro que se esta componiendo.
    private int cuadroEntidad = -1;
    private int cuadroAncho = 1;
    private int cuadroAlto = 1;
    private String mensajeError = "";
    // Qué está haciendo el servidor ahora, pintado mientras espera.
    private String progreso = "";
    private long invocandoDesde;
    /**
     * Index 0 by default: measure "Tamaño" and plane "Pared".
     */
    private int tamano, plano, motor;

    // El plan que se está construyendo.
    // Estaticos para sobrevivir al cierre de la pantalla mientras se edita.
    private static String planTitulo = "";
    private static List<String> planNombres = List.of();
    private static List<String> planNotas = List.of();
    private static List<Integer> planMotores = List.of();
    /**
     * Static and six long, so the done marks survive a closed screen and cover every piece button.
     */
    private static final boolean[] piezaHecha = new boolean[MAX_PIEZAS];
    private int piezaMirada = -1; // sobre cuál viene el mouse, para decir dónde va
    private String imagenNombre = "";
    private byte[] imagenDatos; // la imagen de referencia elegida
    private float giro;            // avance del círculo, suave y casi imperceptible
    /**
     * An instance field, so every new screen requests the balance again.
     */
    private boolean saldoDelMural; // el saldo ya se pidió una vez, no se vuelve a pedir

    public ConstructorScreen(List<String> models, List<String> imagenes) {
        super(Component.literal("KeroCraft"));
        this.models = models;
        this.imagenes = imagenes;
    }

    /**
     * La carta para pintar un cuadro. {@code entidad} es el soporte ya elegido.
     */
    public static ConstructorScreen paraCuadro(int entidad, int ancho, int alto) {
        // Empty lists for models and images. The CUADRO conversation replaces the default one.
        ConstructorScreen p = new ConstructorScreen(java.util.List.of(), java.util.List.of());
        p.modo = Modo.CUADRO;
        p.cuadroEntidad = entidad;
        p.cuadroAncho = ancho;
        p.cuadroAlto = alto;
        p.conv = Conversacion.en(Conversacion.Modo.CUADRO);
        return p;
    }

    /** Cierra la carta abierta, si la hay: el encargo llego. */
    public static void cerrarPorExito() {
        if (abierta != null) abierta.onClose();
    }

    /** Pasa a la conversación la sugerencia y el saldo que llegaron, si hay una carta abierta. */
    public static void recibirSugerencia(int lado, String porQue, int creditos, boolean nombrePropio, int precioObjeto, int precioMural) {
        if (abierta == null) return;
        abierta.conv.sugerencia(lado, porQue, creditos, nombrePropio, precioObjeto, precioMural);
        abierta.refresh();
    }

    /**
     * Muestra en qué va lo que se nos encargó, para no quedarnos mirando la
     * nada. Es un texto suelto, no cambia el estado.
     */
    public static void mostrarProgreso(String texto) {
        // Progress text is kept only during an invocation. Any that arrives before or after is
        // dropped.
        if (abierta == null || abierta.estado != Estado.INVOCANDO) return;
        abierta.progreso = texto;
    }

    /** Deja el plan en la pantalla y abre esa lista. */
    public static void mostrarPlan(String titulo, List<String> nombres,
                                   List<String> notas, List<Integer> motores) {
        // The plan is stored only while a screen is open. The fields are static, so a later screen
        // opened with hayPlan() true shows the same plan.
        if (abierta == null) return;
        planTitulo = titulo;
        planNombres = nombres;
        planNotas = notas;
        planMotores = motores;
        java.util.Arrays.fill(piezaHecha, false);
        abierta.estado = Estado.PLAN;
        abierta.refresh();
    }

    /** Marca una pieza como hecha, apenas cae su encargo. */
    public static void marcarPieza(int indice) {
        // Indices outside 0..5 are ignored. This does not call refresh, so the check mark on the
        // button appears at the next refresh.
        if (indice >= 0 && indice < piezaHecha.length) piezaHecha[indice] = true;
    }

    public static boolean hayPlan() {
        return !planNombres.isEmpty();
    }

    /**
     * Muestra una falla de la invocación en curso. Sin pantalla abierta o sin
     * invocación, el mensaje se descarta.
     */
    public static boolean mostrarError(String texto) {
        // Returns whether the message was shown, so callers can tell when it was discarded.
        if (abierta == null || abierta.estado != Estado.INVOCANDO) return false;
        abierta.estado = Estado.ERROR;
        abierta.mensajeError = texto;
        abierta.refresh();
        return true;
    }

    @Override public void onClose() {
        // Nadie lee la respuesta de una carta cerrada: sin esto, la proxima que se abra recibiria
        // la imagen de esta.
        SelectorImagen.dejarDeEscuchar();
        abierta = null;
        super.onClose();
    }

    /**
     * With settings open, the card and the panel are centered together. Example: width 640 gives
     * (640-360)/2 = 140 when closed and (640-522)/2 = 59 when open, where 522 = 360+156+6.
     */
    private int left() {
        // Con los ajustes abiertos la carta queda corrida a la izquierda para que el panel
        // se vea del lado; solo en el formulario.
        boolean corrido = ajustesAbiertos && estado == Estado.FORMULARIO;
        int total = PANEL_W + (corrido ? AJUSTES_W + AJUSTES_SEP : 0);
        return (width - total) / 2;
    }

    /** El borde izquierdo del panel de ajustes, justo al lado de la carta. */
    private int ajustesLeft() {
        // Continuing the example, the panel starts at 59 + 360 + 6 = 425.
        return left() + PANEL_W + AJUSTES_SEP;
    }

    private int top() {
        // Example: height 480 gives a top of (480-286)/2 = 97.
        return (height - PANEL_H) / 2;
    }

    // ─── layout ────────────────────────────────────────────────────────────

    @Override protected void init() {
        // init runs again whenever the window is resized. Re-registering keeps the static
        // reference pointing at this instance.
        abierta = this;

        int x = left() + 18;
        int inner = PANEL_W - 36;
        int y = top();

        // Un botón por modo visible; refresh() los acomoda en el panel de ajustes.
        int anchoModo = (inner - (MODOS_VISIBLES.length - 1) * 6) / MODOS_VISIBLES.length;
        for (int i = 0; i < MODOS_VISIBLES.length; i++) {
            Modo m = MODOS_VISIBLES[i];
            modoButtons[i] = addRenderableWidget(Button.builder(
                    Component.literal(nombreModo(m)), b -> elegirModo(m))
                    .bounds(x + i * (anchoModo + 6), y + FILA_MODO, anchoModo, 20).build());
        }

        // Los botones de las opciones de la conversación, ocultos hasta que haya opciones.
        for (int i = 0; i < opcionButtons.length; i++) {
            final int idx = i;
            opcionButtons[i] = addRenderableWidget(Button.builder(Component.literal(""),
                            b -> elegirOpcion(idx))
                    .bounds(x, y + FILA_TAMANO, 60, ALTO_OPCION).build());
            opcionButtons[i].visible = false;
        }

        // Lo técnico sale de enfrente: un botoncito abre un panel discreto al lado de la carta y
        // ahí quedan los modos directos, el tamaño, el valor y la imagen.
        ajustesButton = addRenderableWidget(Button.builder(Component.literal("ajustes"),
                        b -> { ajustesAbiertos = !ajustesAbiertos; refresh(); })
                .bounds(left() + PANEL_W - 18 - 54, y + 82, 54, 14).build());

        // Rehacer el pedido o invocarlo, en el mismo renglón.
        rehacerButton = addRenderableWidget(Button.builder(Component.literal("Rehacer"),
                        b -> { conv.modificar(); refresh(); })
                .bounds(x, y + FILA_ENTRADA, 80, 20).build());
        invocarButton = addRenderableWidget(Button.builder(Component.literal("Invocar"),
                        b -> enviar())
                .bounds(x, y + FILA_CONSTRUIR, inner, 20).build());

        // init rebuilds every widget on resize. The typed text is carried over from the old box so
        // it survives.
        String escrito = promptBox == null ? "" : promptBox.getValue();
        promptBox = new EditBox(font, x, y + FILA_PROMPT, inner, 22, Component.literal("qué construir"));
        // Typed text is capped at 300 characters.
        promptBox.setMaxLength(300);
        promptBox.setValue(escrito);
        addRenderableWidget(promptBox);
        // Con el foco puesto desde el vamos, lo que se tipea va a parar a la caja.
        setInitialFocus(promptBox);

        // Las formas de medir el tamaño y, al lado, la caja para el valor exacto.
        int anchoValor = 54;
        int anchoTamanos = inner - anchoValor - 4;
        // Sizes share 324 - 54 - 4 = 266 px, leaving room for the value box: (266 - 4*4) / 5 = 50
        // px per button.
        int pill = (anchoTamanos - (TAMANOS.length - 1) * 4) / TAMANOS.length;
        for (int i = 0; i < TAMANOS.length; i++) {
            final int idx = i;
            tamanoButtons[i] = addRenderableWidget(Button.builder(
                            Component.literal(TAMANOS[i]), b -> elegirTamano(idx))
                    .bounds(x + i * (pill + 4), y + FILA_TAMANO, pill, 18).build());
        }

        // Pared o piso para el mural, en la misma fila que el tamaño.
        int anchoPlano = (anchoTamanos - 4) / 2;
        for (int i = 0; i < PLANOS.length; i++) {
            final int idx = i;
            planoButtons[i] = addRenderableWidget(Button.builder(
                            Component.literal(PLANOS[i]), b -> elegirPlano(idx))
                    .bounds(x + i * (anchoPlano + 4), y + FILA_TAMANO, anchoPlano, 18).build());
        }

        // The value box keeps its text across re-init. Only the first build preloads the default
        // for the current measure, e.g. 48 for index 0.
        String valor = valueBox == null ? String.valueOf(TAMANO_DEFECTO[tamano]) : valueBox.getValue();
        valueBox = new EditBox(font, x + inner - anchoValor, y + FILA_TAMANO, anchoValor, 18,
                Component.literal("valor"));
        valueBox.setValue(valor);
        addRenderableWidget(valueBox);

        // Subir una imagen propia como referencia. Si ya la hay, se la podes quitar
        // de un click.
        imagenButton = addRenderableWidget(Button.builder(Component.literal(""), b -> {
            if (imagenDatos != null) { imagenNombre = ""; imagenDatos = null; refresh(); }
            else SelectorImagen.buscar();
        }).bounds(x, y + FILA_IMAGEN, inner, 18).build());
        // Cuando se elige una imagen, queda guardada para la próxima invocación.
        SelectorImagen.escuchar((nombre, datos) -> {
            imagenNombre = nombre == null ? "" : nombre;
            imagenDatos = datos;
            refresh();
        });

        // El plan son botones, uno por pieza.
        for (int i = 0; i < MAX_PIEZAS; i++) {
            final int idx = i;
            piezaButtons[i] = addRenderableWidget(Button.builder(
                            Component.literal(""), b -> construirPieza(idx))
                    .bounds(x, y + FILA_PIEZAS + i * ALTO_PIEZA, inner, 18).build());
        }

        replanButton = addRenderableWidget(Button.builder(
                        Component.literal("Proyectar otra cosa"), b -> volverAlFormulario())
                .bounds(x, y + FILA_REPLAN, inner, 20).build());

        buildButton = addRenderableWidget(Button.builder(Component.literal("Construir"),
                        b -> enviar())
                .bounds(x, y + FILA_CONSTRUIR, inner, 22).build());

        cancelButton = addRenderableWidget(Button.builder(Component.literal("Cancelar"),
                        b -> cancelar())
                .bounds(left() + PANEL_W / 2 - 50, y + PANEL_H - 32, 100, 20).build());

        refresh();
    }

    private void elegirModo(Modo nuevo) {
        modo = nuevo;
        // Si ya hay un plan hecho, vuelve a verse; si se sale del plan, se vuelve al formulario.
        if (nuevo == Modo.PROYECTO && hayPlan()) estado = Estado.PLAN;
        else if (estado == Estado.PLAN) estado = Estado.FORMULARIO;
        // The mural always preloads 64. Other modes load the default of the current measure.
        valueBox.setValue(String.valueOf(modo == Modo.MURAL ? 64 : TAMANO_DEFECTO[tamano]));
        refresh();
    }

    private void elegirTamano(int idx) {
        tamano = idx;
        valueBox.setValue(String.valueOf(TAMANO_DEFECTO[tamano]));
        refresh();
    }

    private void elegirMotor(int idx) {
        motor = idx;
        refresh();
    }

    private void elegirPlano(int idx) {
        plano = idx;
        refresh();
    }

    private void cancelar() {
        // The server is told to stop only during an invocation. From ERROR this just goes back to
        // the form.
        if (estado == Estado.INVOCANDO) {
            // Pedir el corte al servidor.
            PacketDistributor.sendToServer(new Payloads.Cancelar());
        }
        volverAlFormulario();
    }

    /** Vuelve al formulario; si había un plan, lo descarta. */
    private void volverAlFormulario() {
        if (estado == Estado.PLAN) {
            // Leaving the plan clears the static plan too, so hayPlan() turns false for later
            // screens.
            planNombres = List.of(); planNotas = List.of(); planMotores = List.of(); planTitulo = "";
            java.util.Arrays.fill(piezaHecha, false);
        }
        estado = Estado.FORMULARIO;
        mensajeError = "";
        progreso = "";
        refresh();
    }

    // ─── estado ────────────────────────────────────────────────────────────

    /** No se eligió cuánto usar y el tamaño lo decide el pedido. */
    private boolean automatico() {
        // Solo las construcciones tienen un "automático".
        return modo == Modo.CONSTRUCCION && TAMANO_SERVIDOR[tamano] == 4;
    }

    private void refresh() {
        boolean form = estado == Estado.FORMULARIO;
        boolean plan = estado == Estado.PLAN;
        boolean construccion = modo == Modo.CONSTRUCCION;
        boolean proyecto = modo == Modo.PROYECTO;

        boolean ajustes = form && ajustesAbiertos;

        int x = left() + 18;
        int y = top();
        int inner = PANEL_W - 36;

        // Se escribe mientras la conversación sigue y no espera respuesta del servidor.
        boolean escribiendo = form && !conv.terminada() && !conv.esperando();
        promptBox.setVisible(escribiendo);
        promptBox.active = escribiendo;
        promptBox.setPosition(x, y + FILA_ENTRADA);
        promptBox.setWidth(inner - 22 - 4); // le deja lugar al botón de enviar
        // Si hay opciones, invitan a contestar con ellas o con palabras propias.
        promptBox.setHint(Component.literal(conv.opciones().isEmpty()
                ? "escribe qué quieres construir" : "o escríbelo con tus palabras…"));
        buildButton.visible = escribiendo;
        buildButton.active = escribiendo;
        // Una flecha en el botón chiquito: así queda claro dónde mandar.
        buildButton.setMessage(Component.literal("➤"));
        buildButton.setPosition(x + inner - 22, y + FILA_ENTRADA);
        buildButton.setWidth(22);

        // Las opciones salen de la misma conversación y se reparten el ancho, sin importar
        // cuántas sean.
        List<String> ops = form && !conv.terminada() ? conv.opciones() : List.of();
        int cuantos = Math.min(ops.size(), opcionButtons.length);
        int ancho = cuantos == 0 ? 0 : (inner - (cuantos - 1) * 4) / cuantos;
        for (int i = 0; i < opcionButtons.length; i++) {
            boolean hay = i < cuantos;
            opcionButtons[i].visible = hay;
            if (hay) {
                opcionButtons[i].setMessage(Component.literal(ops.get(i)));
                opcionButtons[i].setPosition(x + i * (ancho + 4), y + FILA_OPCIONES);
                opcionButtons[i].setWidth(ancho);
            }
        }

        // Rehacer a la izquierda e "Invocar" a la derecha, los dos prendidos una vez
        // terminada la conversación.
        boolean cerrada = form && conv.terminada();
        int anchoRehacer = 84;
        rehacerButton.visible = cerrada;
        rehacerButton.active = cerrada;
        rehacerButton.setPosition(x, y + FILA_ENTRADA);
        rehacerButton.setWidth(anchoRehacer);
        invocarButton.visible = cerrada;
        invocarButton.active = cerrada;
        invocarButton.setPosition(x + anchoRehacer + 6, y + FILA_ENTRADA);
        invocarButton.setWidth(inner - anchoRehacer - 6);

        // El botón para abrir estos ajustes, arriba a la derecha de la carta.
        ajustesButton.visible = form;
        ajustesButton.setMessage(Component.literal(ajustesAbiertos ? "ocultar" : "ajustes"));
        ajustesButton.setPosition(left() + PANEL_W - 18 - 54, y + 74);

        // El panel de al lado, solo cuando está abierto y en el formulario.
        int ax = ajustesLeft() + 10;
        int aw = AJUSTES_W - 20;
        int fila = y + 34;
        for (int i = 0; i < modoButtons.length; i++) {
            modoButtons[i].visible = ajustes;
            modoButtons[i].active = ajustes && MODOS_VISIBLES[i] != modo;
            modoButtons[i].setPosition(ax, fila + i * 20);
            modoButtons[i].setWidth(aw);
        }
        fila += modoButtons.length * 20 + 10;

        // Sizes are laid out two per row. Five sizes take (5 + 1) / 2 = 3 rows.
        int filasTamano = (tamanoButtons.length + 1) / 2;
        // Los tamaños van dos por renglón.
        int mitad = (aw - 4) / 2;
        for (int i = 0; i < tamanoButtons.length; i++) {
            boolean hay = ajustes && (construccion || proyecto);
            tamanoButtons[i].visible = hay;
            tamanoButtons[i].active = hay && i != tamano;
            tamanoButtons[i].setPosition(ax + (i % 2) * (mitad + 4), fila + (i / 2) * 20);
            tamanoButtons[i].setWidth(mitad);
        }
        for (int i = 0; i < planoButtons.length; i++) {
            boolean hay = ajustes && modo == Modo.MURAL;
            planoButtons[i].visible = hay;
            planoButtons[i].active = hay && i != plano;
            // Wall and floor sit on the first size row. They never clash with the size buttons,
            // which are hidden in mural mode.
            planoButtons[i].setPosition(ax + i * (mitad + 4), fila);
            planoButtons[i].setWidth(mitad);
        }
        fila += filasTamano * 20 + 6;

        valueBox.setVisible(ajustes);
        valueBox.active = ajustes;
        valueBox.setPosition(ax, fila); valueBox.setWidth(54);
        fila += 26;

        imagenButton.visible = ajustes;
        imagenButton.active = ajustes;
        imagenButton.setPosition(ax, fila); imagenButton.setWidth(aw);
        imagenButton.setMessage(Component.literal(imagenDatos != null
                ? "quitar " + recortar(imagenNombre, 14) : "imagen de referencia"));

        // Las piezas se prenden solas según cuántas hay.
        for (int i = 0; i < MAX_PIEZAS; i++) {
            boolean hay = plan && i < planNombres.size();
            piezaButtons[i].visible = hay;
            if (hay) {
                // Each piece shows the per-object price, or "hecha, rehacer" once built. Building
                // it again is still allowed.
                piezaButtons[i].setMessage(Component.literal(String.format("%s %d · %s%s",
                        piezaHecha[i] ? "✓" : "▸", i + 1, planNombres.get(i),
                        piezaHecha[i] ? "   hecha, rehacer" : "   " + conv.precioObjeto() + " créditos")));
            }
        }
        replanButton.visible = plan;

        // The bottom button shows only while invoking or on error. On error it reads "Volver", and
        // in both cases it returns to the form.
        cancelButton.visible = !form && !plan; // la fila de abajo
        cancelButton.setMessage(Component.literal(estado == Estado.ERROR ? "Volver" : "Cancelar"));
    }

    private int value(int porDefecto) {
        // Empty or non-numeric text falls back to the default. Any integer that parses is returned
        // as is, including zero or a negative number.
        try { return Integer.parseInt(valueBox.getValue().trim()); }
        catch (NumberFormatException e) { return porDefecto; }
    }

    /** La imagen que va en esta invocación, o vacía si no se eligió ninguna. */
    private byte[] imagenElegida() {
        // An empty array instead of null. Payloads always get an array, and length 0 means no
        // image.
        return imagenDatos == null ? new byte[0] : imagenDatos;
    }

    private static String nombreModo(Modo m) {
        return switch (m) {
            case CONSTRUCCION -> "Construcción";
            case MURAL -> "Mural";
            case CUADRO -> "Cuadro";
            case PROYECTO -> "Proyecto";
        };
    }

    // ─── invocar ───────────────────────────────────────────────────────────

    /** Invoca una pieza del plan con el tamaño y el motor elegidos. */
    private void construirPieza(int indice) {
        // Valores leídos antes del callback: cuando llegue el pase pueden haber cambiado.
        int modoServidor = TAMANO_SERVIDOR[tamano];
        // Automatic sizing sends value 0 whatever the value box holds.
        int valor = automatico() ? 0 : value(TAMANO_DEFECTO[tamano]);
        int elMotor = motor;
        invocar("creacion", pase -> new Payloads.RequestPieza(indice, modoServidor, valor, elMotor, pase));
    }

    /**
     * El circuito de toda invocación, en una sola parte: mostrar que se está trabajando, pedir
     * el pase para el producto y mandar el pedido armado con ese pase.
     */
    private void invocar(String producto,
            java.util.function.Function<String, CustomPacketPayload> pedido) {
        // The state has to be INVOCANDO before the link check, because mostrarError drops any
        // message unless the screen is invoking. Without this order, the "not linked" error would
        // be lost.
        estado = Estado.INVOCANDO;
        invocandoDesde = System.currentTimeMillis();
        progreso = "preparando…";
        refresh();
        if (!CuentaCliente.vinculado()) {
            mostrarError("Tu juego no está vinculado a una cuenta."
                    + " Abre el enlace del chat para vincularlo.");
            CuentaCliente.login();
            return;
        }
        CuentaCliente.conPase(producto,
                pase -> {
                    // La red tarda y el jugador puede haber cerrado o cancelado mientras tanto.
                    if (abierta != this || estado != Estado.INVOCANDO) return;
                    PacketDistributor.sendToServer(pedido.apply(pase));
                },
                ConstructorScreen::mostrarError);
    }

    private void elegirOpcion(int i) {
        conv.elegir(i);
        despuesDeHablar();
    }

    /** Toma de la conversación qué producto se eligió, si ya se sabe. */
    private void sincronizarModo() {
        Conversacion.Modo m = conv.modo();
        if (m == null) return;
        this.modo = switch (m) {
            case CONSTRUCCION -> Modo.CONSTRUCCION;
            case MURAL -> Modo.MURAL;
            case CUADRO -> Modo.CUADRO;
            case PROYECTO -> Modo.PROYECTO;
        };
    }

    /** Lo entrado cayó como elección o como texto: ahora a ver si se cierra o se sigue. */
    private void despuesDeHablar() {
        // The screen's mode is synced first so that the settings and refresh match the mode the
        // conversation picked.
        sincronizarModo();
        seguirMural();
        if (conv.esperando()) {
            String pedido = conv.ficha().pedido();
            CuentaCliente.conPase("charla", pase -> PacketDistributor.sendToServer(
                            new Payloads.PedirSugerencia(pedido, pase)),
                    error -> recibirSugerencia(0, "", 0, false, 0, 0));
        }
        // Si la conversación fijó un lado, el tamaño pasa a ese valor.
        if (conv.lado() > 0 && conv.modo() != Conversacion.Modo.MURAL) {
            tamano = 0;
            if (valueBox != null) valueBox.setValue(String.valueOf(conv.lado()));
        }
        // Lo escrito ya sirvió: se limpia para no mandarlo de nuevo.
        if (promptBox != null) promptBox.setValue("");
        refresh();
    }

    /**
     * En el mural, copia de la conversación el plano y el ancho elegidos, y pide el saldo
     * una sola vez.
     */
    private void seguirMural() {
        if (conv.modo() != Conversacion.Modo.MURAL) return;
        Conversacion.Paso paso = conv.paso();
        if (paso == Conversacion.Paso.MURAL_ANCHO || paso == Conversacion.Paso.LISTA)
            plano = conv.muralPiso() ? 1 : 0;
        if (paso == Conversacion.Paso.LISTA && valueBox != null)
            valueBox.setValue(String.valueOf(conv.muralAncho()));
        // The balance is requested once per screen instance; a new screen asks again. Unlimited
        // accounts are passed as -1 credits, which dibujarFicha shows as "sin límite".
        if (!saldoDelMural) {
            saldoDelMural = true;
            CuentaCliente.saldo(c -> recibirSugerencia(0, "",
                c.ilimitado() ? -1 : c.creditos(), false, c.porObjeto(), c.porImagen()));
        }
    }

    private void enviar() {
        // Synced before branching, since the branch below uses the screen's modo and not the
        // conversation's.
        sincronizarModo();
        // Mientras la conversación no terminó, lo escrito es la siguiente respuesta.
        if (!conv.terminada()) {
            conv.escribir(promptBox.getValue());
            despuesDeHablar();
            return;
        }
        // El mural y el cuadro mandan qué dibujar; el resto, el pedido completo.
        Conversacion.Modo modoConv = conv.modo();
        // Mural and cuadro send only the "what" field. Construcción and proyecto send the full
        // request.
        String text = (modoConv == Conversacion.Modo.MURAL || modoConv == Conversacion.Modo.CUADRO)
                ? conv.ficha().que() : conv.ficha().pedido();
        // With no text and no image there is nothing to send. Focus goes back to the box and no
        // pass is requested.
        if (text.isEmpty() && imagenElegida().length == 0) { promptBox.setFocused(true); return; }

        if (modo == Modo.CUADRO) {
            // No hay tamaño que elegir: la medida sale del soporte.
            int entidad = cuadroEntidad;
            String estilo = conv.ficha().estilo();
            invocar("cuadro", pase -> new Payloads.RequestCuadro(entidad, text, estilo, pase));
        } else if (modo == Modo.PROYECTO) {
            invocar("charla", pase -> new Payloads.RequestPlan(text, pase));
        } else if (modo == Modo.CONSTRUCCION) {
            int modoServidor = TAMANO_SERVIDOR[tamano];
            int valor = value(TAMANO_DEFECTO[tamano]);
            int elMotor = motor;
            byte[] imagen = imagenElegida();
            invocar("creacion",
                    pase -> new Payloads.RequestPrompt(text, modoServidor, valor, elMotor, imagen, pase));
        } else {
            // Ya con el plano y el ancho elegidos.
            boolean piso = plano == 1;
            // Falls back to 64, the same default elegirModo loads for the mural.
            int ancho = value(64);
            byte[] imagen = imagenElegida();
            invocar("mural", pase -> new Payloads.RequestMural(text, piso, ancho, imagen, pase));
        }
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // Enter sends only from the form and only while the input box has focus. Other keys go to
        // the default handling.
        if ((key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) && estado == Estado.FORMULARIO && promptBox.isFocused()) {
            enviar(); return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    // ─── render ────────────────────────────────────────────────────────────

    /**
     * El fondo: un velo oscuro, la carta, el círculo de runas girando detrás y el logo arriba.
     * Mientras se invoca, el círculo se ve más y gira más rápido.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // partial is added on every frame, so the turning speed depends on the frame rate. The
        // value is used as degrees.
        giro += partial * 0.55f;
        g.fill(0, 0, width, height, VELO);

        int x = left(), y = top();
        dibujarCarta(g, x, y);

        boolean invocando = estado == Estado.INVOCANDO;

        // El círculo, tenue y lento; más visible y rápido mientras se invoca.
        dibujarCirculo(g, x + PANEL_W / 2, y + (invocando ? 147 : 150),
                invocando ? 172 : 168,
                invocando ? 0.50f : 0.10f, invocando ? giro : giro * 0.15f);

        // El logo, centrado arriba.
        blit(g, LOGO, x + (PANEL_W - 200) / 2, y + 10, 200, 63, 600, 188, 1f, 0);

        // Una línea fina bajo el logo.
        g.fill(x + 18, y + FILA_MODO - 6, x + PANEL_W - 18, y + FILA_MODO - 5, 0x2BE8B84B);

        if (estado == Estado.FORMULARIO && ajustesAbiertos) dibujarAjustes(g);

        switch (estado) {
            case FORMULARIO  -> dibujarFormulario(g, x, y);
            case INVOCANDO   -> dibujarInvocando(g, x, y);
            case ERROR       -> dibujarError(g, x, y);
            case PLAN        -> dibujarPlan(g, x, y);
        }
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Antes de dibujar, para que la nota de la pieza señalada se pinte en ese mismo cuadro.
        if (estado == Estado.PLAN) {
            piezaMirada = -1;
            for (int i = 0; i < MAX_PIEZAS; i++) {
                if (piezaButtons[i] != null && piezaButtons[i].visible
                        && piezaButtons[i].isMouseOver(mouseX, mouseY)) { piezaMirada = i; break; }
            }
        }
        super.render(g, mouseX, mouseY, partial);
    }

    /**
     * La carta: el fondo casi opaco, dos marcos dorados tenues y las cuatro esquinas.
     */
    private void dibujarCarta(GuiGraphics g, int x, int y) {
        g.fill(x, y, x + PANEL_W, y + PANEL_H, CARTA);
        // Dos trazos dorados: uno firme apenas, el otro casi invisible.
        marco(g, x, y, PANEL_W, PANEL_H, 0x66E8B84B);
        marco(g, x + 4, y + 4, PANEL_W - 8, PANEL_H - 8, 0x33E8B84B);

        int e = 18;
        blit(g, ESQ_SI, x + 2, y + 2, e, e, e, e, 1f, 0);
        blit(g, ESQ_SD, x + PANEL_W - 2 - e, y + 2, e, e, e, e, 1f, 0);
        blit(g, ESQ_II, x + 2, y + PANEL_H - 2 - e, e, e, e, e, 1f, 0);
        blit(g, ESQ_ID, x + PANEL_W - 2 - e, y + PANEL_H - 2 - e, e, e, e, e, 1f, 0);
    }

    private void dibujarFormulario(GuiGraphics g, int x, int y) {
        int izq = x + 18, ancho = PANEL_W - 36;
        int piso = y + FILA_CHARLA_PISO;
        int tope = y + FILA_CHARLA_TOPE;

        // Terminada la conversación, lo que importa es lo armado, no la charla.
        if (conv.terminada()) { dibujarFicha(g, x, y); return; }

        // La charla se parte en líneas: las del sistema a la izquierda, las del jugador a la
        // derecha.
        List<String> lineas = new ArrayList<>();
        List<Boolean> deSistema = new ArrayList<>();
        for (Conversacion.Turno t : conv.turnos()) {
            for (net.minecraft.network.chat.FormattedText parte
                    : font.getSplitter().splitLines(t.texto(), ancho - 20, net.minecraft.network.chat.Style.EMPTY)) {
                lineas.add(parte.getString());
                deSistema.add(t.deSistema());
            }
        }

        // Example: (200 - 88) / 11 = 10 lines fit. Only the last 10 are drawn, bottom-aligned to
        // the floor row.
        int caben = Math.max(1, (piso - tope) / 11);
        int desde = Math.max(0, lineas.size() - caben); // se ve la charla más reciente
        int fila = piso - (lineas.size() - desde) * 11;
        for (int i = desde; i < lineas.size(); i++) {
            String linea = lineas.get(i);
            if (deSistema.get(i)) {
                g.drawString(font, linea, izq, fila, TEXTO, false);
            } else {
                // Player lines are right-aligned by subtracting their width from the right edge.
                g.drawString(font, linea, izq + ancho - font.width(linea), fila, TEAL, false);
            }
            fila += 11;
        }

        // La ayuda del paso actual, en letra chica bajo las opciones.
        if (!conv.terminada()) {
            String ayuda = conv.ayuda();
            if (!ayuda.isEmpty()) chico(g, ayuda, izq, y + FILA_AYUDA, ancho, 2);
        }
    }

    /**
     * El panel de ajustes al lado de la carta: el título arriba y, abajo, qué significa el
     * tamaño elegido. Los botones los ubica refresh().
     */
    private void dibujarAjustes(GuiGraphics g) {
        int x = ajustesLeft(), y = top();
        g.fill(x, y, x + AJUSTES_W, y + PANEL_H, CARTA);
        // El mismo trazo tenue de la carta, sin las decoraciones de las esquinas.
        g.fill(x, y, x + AJUSTES_W, y + 1, 0x33E8B84B);
        g.fill(x, y + PANEL_H - 1, x + AJUSTES_W, y + PANEL_H, 0x33E8B84B);

        g.drawString(font, "AJUSTES", x + 10, y + 18, APAGADO, false);

        // Abajo: lo que significa el tamaño elegido, que casi nunca es evidente.
        int fila = y + PANEL_H - 52;
        for (net.minecraft.network.chat.FormattedText linea : font.getSplitter()
                .splitLines(TAMANO_AYUDA[tamano], AJUSTES_W - 20,
                        net.minecraft.network.chat.Style.EMPTY)) {
            g.drawString(font, linea.getString(), x + 10, fila, APAGADO, false);
            fila += 10;
        }
    }

    /**
     * Lo armado, leído de un vistazo: lo que se eligió y lo que cuesta.
     */
    private void dibujarFicha(GuiGraphics g, int x, int y) {
        int izq = x + 18, ancho = PANEL_W - 36;
        int arriba = y + FILA_CHARLA_TOPE + 10;
        Ficha f = conv.ficha();

        g.drawString(font, "TU PEDIDO", izq, arriba, ORO, false);
        g.fill(izq, arriba + 12, izq + ancho, arriba + 13, 0x2BE8B84B);

        int fila = arriba + 22;
        fila = campo(g, izq, fila, ancho, "Qué", f.que());
        fila = campo(g, izq, fila, ancho, "Tamaño", conv.lado() + " bloques de lado");
        String consecuencia = f.consecuenciaDelTamano();
        if (!consecuencia.isBlank()) {
            fila += chico(g, consecuencia, izq + 56, fila, ancho - 56, 2) + 3;
        }
        fila = campo(g, izq, fila, ancho, "Entorno",
                f.entorno() == null ? "sola" : f.entorno().etiqueta());
        fila = campo(g, izq, fila, ancho, "Estilo",
                f.estilo() == null || f.estilo().isBlank() ? "general" : f.estilo());

        // El precio y, si se conoce, el saldo que queda.
        int costoY = y + FILA_OPCIONES - 24;
        g.fill(izq, costoY - 8, izq + ancho, costoY - 7, 0x1AFFFFFF);
        // Mural and cuadro are priced at the image price; everything else at the per-object price.
        int cuesta = (modo == Modo.MURAL || modo == Modo.CUADRO)
                ? conv.precioMural() : conv.precioObjeto();
        g.drawString(font, "Cuesta " + cuesta + " créditos", izq, costoY, TEXTO, false);
        // Zero credits means the balance is not known, so nothing is drawn. A negative value means
        // unlimited.
        if (conv.creditos() != 0) {
            String q = conv.creditos() < 0 ? "sin límite" : "te quedan " + conv.creditos();
            g.drawString(font, q, izq + ancho - font.width(q), costoY, APAGADO, false);
        }
    }

    /**
     * Texto chico: se achica dibujando con la pose de matrices escalada. {@code maxLineas}
     * corta lo que no entra. Devuelve el alto ocupado.
     */
    private int chico(GuiGraphics g, String texto, int x, int y, int ancho, int maxLineas) {
        // El wrap se hace ya achicado: la línea que cabe a escala completa se partía de más.
        int anchoReal = (int) (ancho / ESCALA_CHICA);
        List<FormattedCharSequence> lineas = font.split(Component.literal(texto), anchoReal);
        int alto = 0;
        g.pose().pushPose();
        g.pose().scale(ESCALA_CHICA, ESCALA_CHICA, 1f);
        for (int i = 0; i < Math.min(lineas.size(), maxLineas); i++) {
            // Coordinates are divided by the scale so that, once scaled, they land back on x and y
            // (e.g. 100 / 0.75 ≈ 133, then * 0.75 ≈ 100).
            g.drawString(font, lineas.get(i), (int) (x / ESCALA_CHICA), (int) ((y + alto) / ESCALA_CHICA),
                    APAGADO, false);
            // alto counts screen pixels, 8 per line. Two lines return 16.
            alto += ALTO_CHICO;
        }
        g.pose().popPose();
        return alto;
    }

    // Etiqueta y valor de un renglón de la ficha: clave tenue, valor claro.
    private int campo(GuiGraphics g, int x, int y, int ancho, String etiqueta, String valor) {
        g.drawString(font, etiqueta + ":", x, y, APAGADO, false);
        g.drawString(font, font.plainSubstrByWidth(valor == null ? "" : valor, ancho - 56), x + 56, y, TEXTO, false);
        return y + 13;
    }

    // Acorta el texto a max caracteres, con puntos suspensivos.
    private static String recortar(String s, int max) {
        if (s == null) return "";
        // Example: max 14 with a 20-character name keeps 13 characters plus "…", 14 in total. max
        // must be at least 1.
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    private void dibujarPlan(GuiGraphics g, int x, int y) {
        g.drawString(font, planTitulo, x + 18, y + 92, ORO, false);

        int hechas = 0;
        // Only the first six pieces count, matching the buttons, even if the plan brings more
        // names.
        for (int i = 0; i < planNombres.size() && i < MAX_PIEZAS; i++) {
            if (piezaHecha[i]) hechas++;
        }
        String estadoPlan = hechas + " de " + Math.min(planNombres.size(), MAX_PIEZAS) + " construidas";
        g.drawString(font, estadoPlan, x + 18, y + 104, APAGADO, false);

        // Con el mouse sobre una pieza, se muestra dónde va.
        String nota = (piezaMirada >= 0 && piezaMirada < planNotas.size())
                ? planNotas.get(piezaMirada)
                : "pasá el mouse por una pieza para ver dónde va";
        int color = piezaMirada >= 0 ? TEAL : 0x4E555C;
        int fila = y + FILA_NOTA_PIEZA;
        for (FormattedCharSequence linea : font.split(Component.literal(nota), PANEL_W - 36)) {
            g.drawString(font, linea, x + 18, fila, color, false);
            fila += 11;
            // Stops after three lines: they are drawn at +234, +245 and +256, then 267 goes past
            // 256.
            if (fila > y + FILA_NOTA_PIEZA + 22) break;
        }
    }

    // Un renglón de texto apagado.
    private void linea(GuiGraphics g, int x, int y, String texto) {
        g.drawString(font, texto, x + 18, y, 0x4E555C, false);
    }

    // Mientras se invoca: el kero flotando, el título con puntos, el progreso y el tiempo.
    private void dibujarInvocando(GuiGraphics g, int x, int y) {
        int cx = x + PANEL_W / 2, cy = y + 143;
        float flote = Mth.sin(giro * 0.05f) * 2.5f;
        blit(g, KERO, cx - 16, (int) (cy - 16 + flote), 32, 32, 32, 32, 1f, 0);

        // Sin recuadro: solo una sombrita para que el texto se lea sobre el fondo.
        g.fill(x + 30, cy + 22, x + PANEL_W - 30, cy + 66, 0xA60B0E11);
        String titulo = "Invocando";
        // Cycles through 0 to 3 dots, one step every 400 ms.
        int puntos = (int) ((System.currentTimeMillis() - invocandoDesde) / 400) % 4;
        String espera = titulo + ".".repeat(puntos);
        // Se centra sin los puntos, para que el título no salte al animarse.
        g.drawString(font, espera, cx - font.width(titulo) / 2, cy + 26, ORO, false);

        // Lo que informa el servidor; hasta entonces, lo que se pidió.
        String detalle = progreso.isEmpty() ? promptBox.getValue().trim() : progreso;
        if (!detalle.isEmpty()) {
            // Cabe lo que cabe, y si no, se corta con puntos suspensivos.
            String corto = font.plainSubstrByWidth(detalle, PANEL_W - 60);
            if (!corto.equals(detalle)) corto += "…";
            g.drawString(font, corto, cx - font.width(corto) / 2, cy + 40, APAGADO, false);
        }
        String tiempo = (System.currentTimeMillis() - invocandoDesde) / 1000 + "s";
        g.drawString(font, tiempo, cx - font.width(tiempo) / 2, cy + 54, 0x4A5158, false);
    }

    private void dibujarError(GuiGraphics g, int x, int y) {
        int cx = x + PANEL_W / 2, cy = y + 100;
        g.drawString(font, "No se pudo", cx - font.width("No se pudo") / 2, cy, ROJO, false);
        int fila = cy + 18;
        for (FormattedCharSequence linea : font.split(Component.literal(mensajeError), PANEL_W - 48)) {
            g.drawString(font, linea, cx - font.width(linea) / 2, fila, APAGADO, false);
            fila += 11;
            // Error lines stop once they pass 50 px above the card's bottom edge.
            if (fila > y + PANEL_H - 50) break;
        }
    }

    // ─── primitivas ────────────────────────────────────────────────────────

    /** Un marco fino de un pixel. */
    private void marco(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Pinta el círculo centrado en un punto, rotado sobre su centro. Rota la pila de
     * matrices en vez de las coordenadas.
     */
    private void dibujarCirculo(GuiGraphics g, int cx, int cy, int lado, float alfa, float grados) {
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0);
        g.pose().mulPose(Axis.ZP.rotationDegrees(grados));
        // Shifting back by half the side centers the texture on the rotation point.
        g.pose().translate(-lado / 2.0, -lado / 2.0, 0);
        RenderSystem.enableBlend();
        g.setColor(1f, 1f, 1f, alfa);
        // The 200x200 texture is stretched to lado x lado.
        g.blit(CIRCULO, 0, 0, lado, lado, 0, 0, 200, 200, 200, 200);
        // The color is reset after drawing; otherwise the alpha would carry over to everything
        // drawn next.
        g.setColor(1f, 1f, 1f, 1f);
        g.pose().popPose();
    }

    /**
     * Pinta una textura con transparencia y opcionalmente girada. Rota la pila de matrices sobre
     * el centro, así sirve para cualquier imagen sin tener que pensar en las coordenadas.
     */
    private void blit(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h,
                      int texW, int texH, float alfa, float grados) {
        g.pose().pushPose();
        // Without rotation, a plain translate to x,y is enough.
        if (grados != 0) {
            g.pose().translate(x + w / 2.0, y + h / 2.0, 0);
            g.pose().mulPose(Axis.ZP.rotationDegrees(grados));
            g.pose().translate(-w / 2.0, -h / 2.0, 0);
        } else {
            g.pose().translate(x, y, 0);
        }
        RenderSystem.enableBlend();
        g.setColor(1f, 1f, 1f, alfa);
        g.blit(tex, 0, 0, w, h, 0, 0, texW, texH, texW, texH);
        g.setColor(1f, 1f, 1f, 1f);
        g.pose().popPose();
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    // ─── assets ────────────────────────────────────────────────────────────
    private static ResourceLocation gui(String nombre) {
        return ResourceLocation.fromNamespaceAndPath("kerocraft", "textures/gui/" + nombre + ".png");
    }
    private static final ResourceLocation CIRCULO = gui("circulo");
    private static final ResourceLocation LOGO = gui("logo");     // el logo de la cabecera
    private static final ResourceLocation SELLO = gui("sello");
    private static final ResourceLocation ESQ_SI = gui("esquina_si");
    private static final ResourceLocation ESQ_SD = gui("esquina_sd");
    private static final ResourceLocation ESQ_II = gui("esquina_ii");
    private static final ResourceLocation ESQ_ID = gui("esquina_id");
    private static final ResourceLocation KERO = ResourceLocation.fromNamespaceAndPath("kerocraft", "textures/item/kero.png");

    // Las formas de medir el tamaño y el código que recibe el servidor para cada una.
    private static final String[] TAMANOS = {"Tamaño", "Bloques", "Altura", "Largo", "Automático"};
    /**
     * TAMANOS, TAMANO_SERVIDOR, TAMANO_DEFECTO and TAMANO_AYUDA are read with the same index and
     * must stay the same length. The codes do not follow the index order: "Largo" sends 5 and
     * "Automático" sends 4.
     */
    private static final int[] TAMANO_SERVIDOR = {0, 1, 2, 5, 4};
    // El valor que se precarga al elegir cada medida.
    private static final int[] TAMANO_DEFECTO = {48, 4000, 12, 60, 0};
    // Qué significa cada medida, en términos que se entienden sin fórmula.
    private static final String[] TAMANO_AYUDA = {
            "qué tan grande, midiendo el lado más largo",
            "cuántos bloques gastar como máximo",
            "qué tan alto: un bloque es un metro, tú mides 1,8",
            "cuánto mide de lado: una cancha son 105, una plaza 40",
            "no lo eliges tú, lo decide la forma de lo que pediste",
    };
    private static final String AVISO_COSTO = "dos minutos y 31 centavos: se dibuja y se convierte en volumen";
    private static final String PLANOS[] = {"Pared", "Piso"};
    private static final String[] PLANO_AYUDA = {
            "vertical, se ve el costado de los bloques",
            "horizontal, se ve la tapa de los bloques",
    };

    // Paleta.
    private static final int ORO = 0xE8B84B;
    private static final int TEAL = 0x2AD8C6;
    private static final int TEXTO = 0xE9EDF1;
    private static final int APAGADO = 0x767E85;
    private static final int ROJO = 0xE06C75;
    private static final int CARTA = 0xF20D1013;  // fondo de la carta, casi opaco
    private static final int VELO = 0xC4000000;   // el oscurecido detrás de la carta
}
