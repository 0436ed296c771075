// Sustituto del juego (NeoForge 21.1): solo lo que KeroCraft llama.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final Level level;
    private final ItemStack itemStack;

    protected PlayerInteractEvent(Player player, Level level, ItemStack itemStack) {
        super(player);
        this.level = level;
        this.itemStack = itemStack;
    }

    public Level getLevel() {
        return level;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public static class EntityInteract extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;
        /**
         * Starts null in this stub, while NeoForge starts it at InteractionResult.PASS, so an
         * event no listener changed gives null here.
         */
        private InteractionResult cancellationResult;

        public EntityInteract(Player player, Level level, ItemStack itemStack, Entity target) {
            super(player, level, itemStack);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }

        public InteractionResult getCancellationResult() {
            return cancellationResult;
        }

        public void setCancellationResult(InteractionResult result) {
            this.cancellationResult = result;
        }
    }
}
