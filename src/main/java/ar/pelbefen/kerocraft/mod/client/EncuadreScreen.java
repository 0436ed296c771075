package ar.pelbefen.kerocraft.mod.client;

import ar.pelbefen.kerocraft.mod.Encuadre;
import ar.pelbefen.kerocraft.mod.net.Payloads;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Ventana de encuadre de un cuadro inteligente. El recorte se hace sobre una preview
 * con la proporción real de la pared.
 *
 * <p>Arrastrar mueve la imagen, la rueda acerca, y cada cambio se envía al servidor en
 * el momento. No se pausa el juego.</p>
 */
public class EncuadreScreen extends Screen {

    private static final int LADO = 150;

    private final int entidad;
    private final int anchoMarco;
    private final int altoMarco;
    private Encuadre e;

    private int px, py, pw, ph; // el rectángulo de la preview
    private boolean arrastrando;
    /** Estado de la subida de una imagen nueva desde el PC. */
    private String subida = "";

    public EncuadreScreen(Payloads.AbrirEncuadre msg) {
        super(Component.literal("Encuadre"));
        this.entidad = msg.entidad();
        this.anchoMarco = Math.max(1, msg.ancho());
        this.altoMarco = Math.max(1, msg.alto());
        this.e = new Encuadre(msg.imagen(), msg.x(), msg.y(), msg.zoom(), msg.encaje());
    }

    @Override
    protected void init() {
        // La preview respeta la proporción REAL de la pared.
        int lado = Math.max(60, Math.min(LADO, height - 176));
        float prop = (float) anchoMarco / altoMarco;
        pw = prop >= 1f ? lado : (int) (lado * prop);
        ph = prop >= 1f ? (int) (lado / prop) : lado;
        px = width / 2 - pw / 2;
        py = Math.max(30, (height - (ph + 150)) / 2 + 26);

        int y = py + ph + 12;
        int ancho = 74;
        int x0 = width / 2 - (ancho * 3 + 8) / 2;

        addRenderableWidget(Button.builder(Component.literal("Llenar"), b -> modo(0))
            .bounds(x0, y, ancho, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Entera"), b -> modo(1))
            .bounds(x0 + ancho + 4, y, ancho, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Estirar"), b -> modo(2))
            .bounds(x0 + (ancho + 4) * 2, y, ancho, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Centrar"), b -> aplicar(e.con(0f, 0f, 1f, e.encaje())))
            .bounds(width / 2 - 78, y + 24, 74, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Listo"), b -> onClose())
            .bounds(width / 2 + 4, y + 24, 74, 20).build());

        // Subir una imagen o GIF desde el PC.
        addRenderableWidget(Button.builder(Component.literal("Agregar imagen o GIF"), b -> {
                subida = "elige un archivo…";
                SubirImagenCuadro.elegir(entidad, texto -> subida = texto);
            })
            .tooltip(Tooltip.create(
                Component.literal("PNG, JPG o GIF desde tu PC. Gratis, no usa créditos.")))
            .bounds(width / 2 - 78, y + 48, 156, 20).build());
    }

    private void modo(int encaje) {
        aplicar(e.con(e.x(), e.y(), e.zoom(), encaje));
    }

    private void aplicar(Encuadre nuevo) {
        this.e = nuevo;
        // Se envía el ajuste al servidor.
        PacketDistributor.sendToServer(new Payloads.AjustarCuadro(
            entidad, e.x(), e.y(), e.zoom(), e.encaje()));
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float parcial) {
        super.render(g, mx, my, parcial);
        g.drawCenteredString(font, "Encuadre", width / 2, py - 26, 0xFFFFFF);

        // Marco de la pared.
        g.fill(px - 1, py - 1, px + pw + 1, py + ph + 1, 0xFF3A4047);
        g.fill(px, py, px + pw, py + ph, 0xFF14181C);

        // Si en la pared hay una imagen distinta, se toma su encuadre.
        Encuadre enPared = CuadrosPintados.de(entidad);
        if (enPared != null && !enPared.imagen().equals(e.imagen())) {
            this.e = enPared;
            this.subida = "";
        }

        CuadrosCliente.Imagen img = e.vacio() ? null : CuadrosCliente.textura(e.imagen());
        if (e.vacio()) {
            g.drawCenteredString(font, "sin imagen todavía", width / 2, py + ph / 2 - 4, 0xFF8A9199);
        } else if (img == null) {
            g.drawCenteredString(font, "cargando…", width / 2, py + ph / 2 - 4, 0xFF8A9199);
        } else {
            float[] q = e.calcular((float) anchoMarco / altoMarco, img.proporcion());
            int dw = Math.max(1, Math.round(pw * q[0]));
            int dh = Math.max(1, Math.round(ph * q[1]));
            int dx = px + (pw - dw) / 2;
            int dy = py + (ph - dh) / 2;
            // Porción de la textura que cabe en ese tamaño (el resto se recorta).
            float u0 = q[2] * img.ancho();
            float v0 = q[4] * img.alto();
            int uw = Math.max(1, Math.round((q[3] - q[2]) * img.ancho()));
            int vh = Math.max(1, Math.round((q[5] - q[4]) * img.alto()));
            g.blit(img.textura(), dx, dy, dw, dh, u0, v0, uw, vh, img.ancho(), img.alto());
        }

        // La ayuda y el modo, debajo de la preview.
        String ayuda = "arrastra para mover · rueda para acercar";
        g.drawCenteredString(font, ayuda, width / 2, py + ph + 92, 0xFF8A9199);
        String estado = subida.isEmpty()
            ? String.format("%s · %.1fx", nombre(e.encaje()), e.zoom())
            : subida;
        g.drawCenteredString(font, estado, width / 2, py + ph + 104,
            subida.isEmpty() ? 0xFF6E757C : 0xFFE8B84B);
    }

    private static String nombre(int encaje) {
        return switch (encaje) {
            case 1 -> "entera";
            case 2 -> "estirada";
            default -> "llenando";
        };
    }

    @Override
    public boolean mouseClicked(double mx, double my, int boton) {
        if (boton == 0 && dentro(mx, my)) {
            arrastrando = true;
            return true;
        }
        return super.mouseClicked(mx, my, boton);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int boton) {
        arrastrando = false;
        return super.mouseReleased(mx, my, boton);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int boton, double dx, double dy) {
        if (!arrastrando) return super.mouseDragged(mx, my, boton, dx, dy);
        // Arrastrar mueve la imagen adentro de la ventana; la Y va invertida.
        float nx = e.x() + (float) (dx / pw) * 2f;
        float ny = e.y() - (float) (dy / ph) * 2f;
        aplicar(e.con(nx, ny, e.zoom(), e.encaje()));
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dxs, double dys) {
        if (!dentro(mx, my)) return super.mouseScrolled(mx, my, dxs, dys);
        float nz = e.zoom() * (dys > 0 ? 1.1f : 0.9090909f);
        aplicar(e.con(e.x(), e.y(), nz, e.encaje()));
        return true;
    }

    private boolean dentro(double mx, double my) {
        return mx >= px && mx <= px + pw && my >= py && my <= py + ph;
    }

    @Override
    public boolean isPauseScreen() {
        return false; // no pausa el mundo
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float parcial) {
        // Sin el fondo oscurecido por defecto: el mundo se ve por detrás.
    }
}
