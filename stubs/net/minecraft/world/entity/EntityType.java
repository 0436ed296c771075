// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.world.entity;

import net.minecraft.world.entity.decoration.Painting;

public final class EntityType<T extends Entity> {
    public static final EntityType<Painting> PAINTING = new EntityType<>();

    private EntityType() {}
}
