package ar.pelbefen.kerocraft.mod.client;

import ar.pelbefen.kerocraft.mod.Encuadre;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.PaintingRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.decoration.PaintingVariant;

/**
 * El renderizado de los cuadros del mod encima del de vanilla.
 *
 * <p>Los cuadros colgados son {@code minecraft:painting} y se dibujan como siempre. Lo que esto
 * agrega es la imagen del cuadro como textura dinámica, aplicando el encuadre que se eligió
 * desde {@link EncuadreScreen}.
 */
public class CuadroPaintingRenderer extends PaintingRenderer {

    /** Cuánto se adelanta la imagen sobre el plano del marco para no pelear con él (z-fighting). */
    private static final float ADELANTE = 0.001f;
    /** Grosor del marco (1/32 de bloque) desde el que se mide dónde cae la imagen. */
    private static final float FRENTE = 1f / 32f;

    public CuadroPaintingRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void render(Painting pintura, float yRot, float parcial,
                       PoseStack pose, MultiBufferSource buffers, int luz) {
        // Primero el cuadro de vanilla, intacto.
        super.render(pintura, yRot, parcial, pose, buffers, luz);

        // Framings are keyed by entity id. A painting without one is drawn as plain vanilla.
        Encuadre e = CuadrosPintados.de(pintura.getId());
        if (e == null) {
            return;
        }
        CuadrosCliente.Imagen img = CuadrosCliente.textura(e.imagen());
        // Until the texture arrives, only the vanilla painting shows.
        if (img == null) {
            return; // todavía no llegó la imagen
        }

        PaintingVariant variante = pintura.getVariant().value();
        float w = variante.width();
        float h = variante.height();

        pose.pushPose();

        // El mismo giro que usa vanilla para dibujar el cuadro.
        pose.mulPose(Axis.YP.rotationDegrees(180.0f - yRot));

        // Cuánto se muestra y dónde cae sale del encuadre.
        float[] c = e.calcular(w / h, img.proporcion());
        float mx = w / 2f * c[0];
        float my = h / 2f * c[1];

        VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(img.textura()));
        PoseStack.Pose postura = pose.last();
        // The image sits just in front of the frame's front face: 1/32 + 0.001 = 0.03225 blocks
        // toward -Z.
        float z = -(FRENTE + ADELANTE);

        // Un quad delante del frente del cuadro, con la normal hacia -Z.
        vertice(postura, vc, mx, -my, z, c[2], c[5], luz);
        vertice(postura, vc, -mx, -my, z, c[3], c[5], luz);
        vertice(postura, vc, -mx, my, z, c[3], c[4], luz);
        vertice(postura, vc, mx, my, z, c[2], c[4], luz);

        pose.popPose();
    }

    private void vertice(PoseStack.Pose postura, VertexConsumer vc,
                         float x, float y, float z, float u, float v, int luz) {
        // A color of -1 is opaque white, so the texture is not tinted.
        vc.addVertex(postura, x, y, z)
                .setColor(-1)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(luz)
                .setNormal(postura, 0f, 0f, -1f);
    }
}
