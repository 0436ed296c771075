// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Painting extends Entity {
    private final BlockPos pos;
    private final Direction direction;
    private final Holder<PaintingVariant> variant;

    // sustituto: en el real este constructor es privado (se crea con Painting.create)
    public Painting(Level level, BlockPos pos, Direction direction, Holder<PaintingVariant> variant) {
        super(level);
        this.pos = pos;
        this.direction = direction;
        this.variant = variant;
        moveTo(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 0, 0);
    }

    public Holder<PaintingVariant> getVariant() {
        return variant;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Direction getDirection() {
        return direction;
    }
}
