// Sustituto del juego (NeoForge 21.1): solo lo que KeroCraft llama.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.neoforged.bus.api.Event;

/**
 * Only the stage and pose stack are kept, with AFTER_TRANSLUCENT_BLOCKS as the one stage;
 * NeoForge's event also carries camera and matrices.
 */
public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack) {
        this.stage = stage;
        this.poseStack = poseStack;
    }

    public Stage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public static class Stage {
        public static final Stage AFTER_TRANSLUCENT_BLOCKS = new Stage();

        private Stage() {}
    }
}
