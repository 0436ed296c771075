package ar.pelbefen.kerocraft.mod.client;

import ar.pelbefen.kerocraft.engine.palette.BlockEntry;
import ar.pelbefen.kerocraft.engine.palette.Palette;
import ar.pelbefen.kerocraft.mod.net.Payloads;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Dibuja la previsualizacion como un *fantasma* en el mundo (silueta de caras exteriores),
 * anclada en {@link PreviewState#anchor()}. Construye una lista de caras de bloque a partir del
 * grid de {@link PreviewState} y las dibuja translucidas con {@code RenderType.debugQuads()}.
 */
public final class GhostRenderer {

    /** alpha del fantasma (0-255). */
    private static final int ALPHA = 130;

    /** Una cara de bloque: esquina de la celda + lado + color. */
    private record Face(float x, float y, float z, int side, int rgb) {}

    private static final List<Face> FACES = new ArrayList<>();
    private static boolean dirty = true;
    private static Map<String, Integer> colorByState;

    private GhostRenderer() {}

    /** Marca para reconstruir la malla. */
    public static void markDirty() { dirty = true; }

    private static Map<String, Integer> colors() {
        if (colorByState == null) {
            colorByState = new HashMap<>();
            try {
                Palette pal = Palette.bundled("minecraft-1.21.1", Palette.DEFAULT_EXCLUDED);
                for (BlockEntry e : pal.entries()) {
                    colorByState.put(e.id(), e.rgb());
                    for (String v : e.variants().values()) colorByState.put(v, e.rgb());
                }
            } catch (Exception ignored) {}
        }
        return colorByState;
    }

    /** Reconstruye {@link #FACES} desde {@link PreviewState} (caras exteriores, ya orientadas). */
    private static void rebuild() {
        FACES.clear();
        dirty = false;
        if (!PreviewState.active()) return;
        Payloads.Preview ps = PreviewState.preview();
        int[] oriented = PreviewState.orientedSize();
        int w = oriented[0], h = oriented[1], l = oriented[2];
        List<String> palette = ps.palette();
        Map<String, Integer> map = colors();

        final int[] dx = {0, 0, 0, 0, -1, 1};     // desplazamiento al vecino por lado
        final int[] dy = {1, -1, 0, 0, 0, 0};
        final int[] dz = {0, 0, -1, 1, 0, 0};
        for (int py = 0; py < h; py++) for (int pz = 0; pz < l; pz++) for (int px = 0; px < w; px++) {
            int cid = PreviewState.at(px, py, pz);
            if (cid == 0) continue;
            String state = cid < palette.size() ? palette.get(cid) : "";
            // id del bloque sin las propiedades de estado
            String id = state.contains("[") ? state.substring(0, state.indexOf('[')) : state;
            int rgb = map.getOrDefault(id, 0x9AA0A6);
            for (int s = 0; s < 6; s++) {
                int nx = px + dx[s], ny = py + dy[s], nz = pz + dz[s];
                boolean outside = nx < 0 || ny < 0 || nz < 0 || nx >= w || ny >= h || nz >= l;
                if (outside || PreviewState.at(nx, ny, nz) == 0) {
                    FACES.add(new Face(px, py, pz, s, rgb));
                }
            }
        }
    }

    /**
     * Dibuja el relleno translucido de las caras y encima el contorno de la pieza, vaciando cada
     * lote con {@code endBatch}.
     */
    public static void render(PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 camera) {
        if (!PreviewState.active()) return;
        if (dirty) rebuild();
        if (FACES.isEmpty()) return;
        BlockPos anchor = PreviewState.anchor();
        pose.pushPose();
        pose.translate(anchor.getX() - camera.x, anchor.getY() - camera.y, anchor.getZ() - camera.z);
        Matrix4f m = pose.last().pose();
        VertexConsumer vc = buffers.getBuffer(RenderType.debugQuads());
        for (Face f : FACES) {
            int r = (f.rgb() >> 16) & 0xFF, g = (f.rgb() >> 8) & 0xFF, b = f.rgb() & 0xFF;
            float luz = switch (f.side()) { case 0 -> 1.00f; case 1 -> 0.55f; case 2, 3 -> 0.80f; default -> 0.66f; };
            r = (int) (r * luz); g = (int) (g * luz); b = (int) (b * luz);
            emit(vc, m, f, r, g, b);
        }
        buffers.endBatch(RenderType.debugQuads());
        // contorno de la pieza, dibujado despues del relleno translucido
        int[] oz = PreviewState.orientedSize();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        LevelRenderer.renderLineBox(pose, lines, 0, 0, 0, oz[0], oz[1], oz[2], 0.16f, 0.85f, 0.80f, 0.85f);
        buffers.endBatch(RenderType.lines());
        pose.popPose();
    }

    private static void emit(VertexConsumer vc, Matrix4f m, Face f, int r, int g, int b) {
        float x = f.x(), y = f.y(), z = f.z();
        float x1 = x + 1, y1 = y + 1, z1 = z + 1;
        // side: 0=top,1=bottom,2=north(-z),3=south(+z),4=west(-x),5=east(+x)
        switch (f.side()) {
            case 0 -> q(vc, m, r, g, b, x, y1, z,  x, y1, z1,  x1, y1, z1,  x1, y1, z);
            case 1 -> q(vc, m, r, g, b, x, y, z,   x1, y, z,   x1, y, z1,   x, y, z1);
            case 2 -> q(vc, m, r, g, b, x, y, z,   x, y1, z,   x1, y1, z,   x1, y, z);
            case 3 -> q(vc, m, r, g, b, x1, y, z1, x1, y1, z1, x, y1, z1,   x, y, z1);
            case 4 -> q(vc, m, r, g, b, x, y, z1,  x, y1, z1,  x, y1, z,    x, y, z);
            default -> q(vc, m, r, g, b, x1, y, z, x1, y1, z,  x1, y1, z1,   x1, y, z1);
        }
    }

    private static void q(VertexConsumer vc, Matrix4f m, int r, int g, int b,
                                 float ax, float ay, float az, float bx, float by, float bz,
                                 float cx, float cy, float cz, float dx, float dy, float dz) {
        vc.addVertex(m, ax, ay, az).setColor(r, g, b, ALPHA);
        vc.addVertex(m, bx, by, bz).setColor(r, g, b, ALPHA);
        vc.addVertex(m, cx, cy, cz).setColor(r, g, b, ALPHA);
        vc.addVertex(m, dx, dy, dz).setColor(r, g, b, ALPHA);
    }

    /** Cantidad de caras de la malla actual. */
    public static int faceCount() { return FACES.size(); }

    /** Vacia la malla y la marca para reconstruir. */
    public static void reset() { FACES.clear(); dirty = true; }

    static Minecraft mc() { return Minecraft.getInstance(); }
}
