package ar.pelbefen.kerocraft.mod.client;

import ar.pelbefen.kerocraft.engine.mundo.Islas;
import ar.pelbefen.kerocraft.engine.mundo.Mapa;
import ar.pelbefen.kerocraft.engine.mundo.Suelo;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

/**
 * Una maqueta del mapa armada como una malla de columnas, una por celda, para mostrarla en la GUI
 * (perspectiva con profundidad, rotación y zoom). Dos variantes:
 * <ul>
 *   <li>{@link #de(Mapa)}: alturas y tipos de suelo del mapa, con el relieve exagerado.</li>
 *   <li>{@link #de(Islas, ToIntFunction, ToIntFunction)}: las capas ya pintadas, cada columna con
 *       los colores que le dan las funciones recibidas.</li>
 * </ul>
 *
 * <p>La malla se construye centrada en el origen ({@link #armar}); la escala y la rotación van en
 * {@link #dibujar}. Un flag por celda ({@link #vacia}) marca las celdas sin nada que dibujar.
 */
public final class Maqueta implements AutoCloseable {

    /** Resolución máxima de la malla (celdas por lado). */
    static final int LADO = 150;

    private final int n;
    private final float[] techo;
    /** Por celda: altura del piso de la columna. */
    private final float[] piso;
    private final int[] colorTapa;
    private final int[] colorCostado;
    /** Nada que dibujar en esta celda (fuera del mapa, o vacía). */
    private final boolean[] vacia;
    /** Factor con el que se multiplica la altura para que el relieve se lea mejor. */
    private final float exageracion;
    /** Ancho de una celda de maqueta en bloques (para llevar alturas de bloques a unidades de celda). */
    private final float celda;

    private VertexBuffer buffer;

    private Maqueta(int n,
                    float[] techo, float[] piso,
                    int[] colorTapa, int[] colorCostado,
                    boolean[] vacia,
                    float exageracion, float celda) {
        this.n = n;
        this.techo = techo;
        this.piso = piso;
        this.colorTapa = colorTapa;
        this.colorCostado = colorCostado;
        this.vacia = vacia;
        this.exageracion = exageracion;
        this.celda = celda;
    }

    /**
     * Arma la maqueta del mapa: cada celda toma la altura y el tipo de suelo del centro que le toca;
     * los colores salen de {@link Suelo} y el agua queda a nivel 62.5.
     */
    public static Maqueta de(Mapa m) {
        int n = Math.min(LADO, Math.max(m.ancho, m.largo));
        float celda = (float) Math.max(m.ancho, m.largo) / n;
        float[] techo = new float[n * n];
        float[] piso = new float[n * n];
        int[] tapa = new int[n * n];
        int[] costado = new int[n * n];
        boolean[] vacia = new boolean[n * n];
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int z = 0; z < n; z++) {
            for (int x = 0; x < n; x++) {
                int i = z * n + x;
                int c = (int) ((x + 0.5f) * celda);
                int f = (int) ((z + 0.5f) * celda);
                if (c >= m.ancho || f >= m.largo) { vacia[i] = true; continue; }
                Suelo s = m.suelo(c, f);
                float h = m.altura(c, f);
                if (s.agua()) h = 62.5f;
                techo[i] = h;
                tapa[i] = colorSuelo(s, h);
                costado[i] = s.agua() ? tapa[i] : 0x7A6A55;
                min = Math.min(min, h);
                max = Math.max(max, h);
            }
        }
        // piso común 4 bloques por debajo de la celda más baja
        float base = min - 4;
        Arrays.fill(piso, base);
        return new Maqueta(n, techo, piso, tapa, costado, vacia,
                exagerar(celda, max - base, n), celda);
    }

    /**
     * Arma la maqueta de las capas pintadas: cada columna va del piso al techo, con la tapa y el
     * costado coloreados por las funciones recibidas. Las celdas que {@link Islas} marca vacías
     * quedan {@code vacia}.
     */
    public static Maqueta de(Islas m, ToIntFunction<String> colorArriba,
                             ToIntFunction<String> colorCostado) {
        int n = Math.min(LADO, Math.max(m.ancho, m.largo));
        float celda = (float) Math.max(m.ancho, m.largo) / n;
        float[] techo = new float[n * n];
        float[] piso = new float[n * n];
        int[] tapa = new int[n * n];
        int[] costado = new int[n * n];
        boolean[] vacia = new boolean[n * n];
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int z = 0; z < n; z++) {
            for (int x = 0; x < n; x++) {
                int i = z * n + x;
                int c = (int) ((x + 0.5f) * celda);
                int f = (int) ((z + 0.5f) * celda);
                if (c >= m.ancho || f >= m.largo || m.vacia(c, f)) { vacia[i] = true; continue; }
                techo[i] = m.arriba(c, f) + 1;  // la cara de arriba queda sobre el último bloque
                piso[i] = m.abajo(c, f);
                tapa[i] = colorArriba.applyAsInt(m.tapa(c, f));
                costado[i] = colorCostado.applyAsInt(m.cuerpo(c, f));
                min = Math.min(min, piso[i]);
                max = Math.max(max, techo[i]);
            }
        }
        if (min > max) { min = 0; max = 1; }  // sin capas todavía: maqueta vacía
        // asentar sobre su propio suelo: el punto más bajo queda en 0
        for (int i = 0; i < techo.length; i++) {
            if (!vacia[i]) {
                techo[i] -= min;
                piso[i] -= min;
            }
        }
        // sin exagerar: un bloque mide lo mismo en todos los ejes
        return new Maqueta(n, techo, piso, tapa, costado, vacia, 1f, celda);
    }

    /** Cuánto estirar el eje Y (entre 1 y 6) para que el relieve se lea. */
    private static float exagerar(float celda, float rango, int n) {
        if (rango <= 0) return 1f;
        float real = rango / celda;
        float deseado = n * 0.18f;  // que el relieve ocupe ~un quinto de la caja
        return Math.max(1f, Math.min(6f, deseado / real));
    }

    /** Color plano de la cara de arriba según el tipo de superficie. */
    private static int colorSuelo(Suelo s, float h) {
        return switch (s) {
            case AGUA_PROFUNDA -> 0x2A4E8C;
            case AGUA -> 0x3F76C4;
            case RIO -> 0x4A8BD6;
            case PLAYA -> 0xDCCB8E;
            case PRADERA -> 0x79B04A;
            case BOSQUE -> 0x3B7A33;
            case DESIERTO -> 0xD9BE78;
            case MONTANA -> h > 150 ? 0xA0A0A0 : 0x858A7C;
            case NIEVE -> 0xF2F5F8;
        };
    }

    private void armar() {
        BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // la malla queda centrada en el origen en X y Z
        float mitad = n / 2f;
        boolean alguna = false;
        for (int z = 0; z < n; z++) {
            for (int x = 0; x < n; x++) {
                int i = z * n + x;
                if (vacia[i]) continue;
                alguna = true;
                float x0 = x - mitad, x1 = x0 + 1;
                float z0 = z - mitad, z1 = z0 + 1;
                float t = alto(techo[i]);
                float p = alto(piso[i]);
                quad(b, x0, t, z0, x1, t, z0, x1, t, z1, x0, t, z1, tono(colorTapa[i], 1f)); // tapa
                quad(b, x0, p, z1, x1, p, z1, x1, p, z0, x0, p, z0, tono(colorCostado[i], 0.45f)); // suelo
                // paredes hacia los cuatro vecinos; lado() recorta lo que el vecino tapa
                lado(b, i, x + 1, z, x1, z0, x1, z1, 0.80f, t, p);
                lado(b, i, x - 1, z, x0, z1, x0, z0, 0.80f, t, p);
                lado(b, i, x, z + 1, x1, z1, x0, z1, 0.62f, t, p);
                lado(b, i, x, z - 1, x0, z0, x1, z0, 0.62f, t, p);
            }
        }
        if (!alguna) {
            // maqueta vacía (capas sin pintar todavía): un quad degenerado para que la malla no
            // quede sin vértices (buildOrThrow rompe con un buffer vacío)
            quad(b, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x000000);
        }
        MeshData malla = b.buildOrThrow();
        // STATIC: la malla se sube a la GPU una sola vez y se redibuja cada frame sin retransferir
        buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.bind();
        buffer.upload(malla);
        VertexBuffer.unbind();
    }

    private float alto(float bloques) {
        return bloques / celda * exageracion;
    }

    private void lado(BufferBuilder b, int i, int vx, int vz,
                      float ax, float az, float bx, float bz, float luz, float t, float p) {
        // La pared va de piso a techo, menos la parte que tapa la columna vecina
        float desde = p, hasta = t;
        if (vx >= 0 && vz >= 0 && vx < n && vz < n) {
            int j = vz * n + vx;
            if (!vacia[j]) {
                float vt = alto(techo[j]);
                float vp = alto(piso[j]);
                if (vp <= p && vt >= t) return; // el vecino la tapa entera
                if (vp <= p) desde = Math.max(p, vt);       // tapada por abajo: queda lo de arriba
                else if (vt >= t) hasta = Math.min(t, vp);  // tapada por arriba: queda lo de abajo
            }
        }
        if (hasta <= desde) return;
        int c = tono(colorCostado[i], luz);
        quad(b, ax, hasta, az, bx, hasta, bz, bx, desde, bz, ax, desde, az, c);
    }

    private static void quad(BufferBuilder b,
                             float x1, float y1, float z1, float x2, float y2, float z2,
                             float x3, float y3, float z3, float x4, float y4, float z4, int argb) {
        b.addVertex(x1, y1, z1).setColor(argb);
        b.addVertex(x2, y2, z2).setColor(argb);
        b.addVertex(x3, y3, z3).setColor(argb);
        b.addVertex(x4, y4, z4).setColor(argb);
    }

    /** Multiplica un color 0xRRGGBB por una luz (las caras se sombrean para leer el relieve). */
    private static int tono(int rgb, float luz) {
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * luz));
        int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * luz));
        int bl = Math.min(255, (int) ((rgb & 0xFF) * luz));
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /**
     * Dibuja la maqueta en el cuadrado (x,y,lado) rotada {@code giro}° sobre el eje vertical e
     * {@code inclina}° sobre el horizontal, con test de profundidad y sin culling; el buffer de
     * profundidad se limpia antes y después.
     */
    public void dibujar(GuiGraphics g, int x, int y, int lado, float giro, float inclina, float zoom) {
        if (buffer == null) armar();
        g.flush();
        g.enableScissor(x, y, x + lado, y + lado);
        RenderSystem.clear(256, Minecraft.ON_OSX);
        RenderSystem.enableDepthTest();
        // se dibujan las dos caras de cada quad
        RenderSystem.disableCull();
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x + lado / 2f, y + lado / 2f, 3000);
        float escala = lado / (n * 1.45f) * zoom;
        pose.scale(escala, -escala, escala);
        pose.mulPose(Axis.XP.rotationDegrees(inclina));
        pose.mulPose(Axis.YP.rotationDegrees(giro));
        // el pivote queda en el centro vertical del objeto
        pose.translate(0, -centroVertical(), 0);
        // la pose de la GUI se combina con la matriz de vista actual
        Matrix4f vista = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.last().pose());
        buffer.bind();
        buffer.drawWithShader(vista, RenderSystem.getProjectionMatrix(), GameRenderer.getPositionColorShader());
        VertexBuffer.unbind();
        pose.popPose();
        RenderSystem.enableCull();
        RenderSystem.clear(256, Minecraft.ON_OSX);
        g.disableScissor();
    }

    private float centroVertical() {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 0; i < techo.length; i++) {
            if (vacia[i]) continue;
            min = Math.min(min, alto(piso[i]));
            max = Math.max(max, alto(techo[i]));
        }
        return min > max ? 0 : (min + max) / 2f;
    }

    @Override
    public void close() {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
    }
}
