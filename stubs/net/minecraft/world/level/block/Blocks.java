// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

// BuiltInRegistries.BLOCK los inscribe como minecraft:air, minecraft:stone y minecraft:water
public class Blocks {
    public static final Block AIR = new Block(BlockBehaviour.Properties.of().air());
    public static final Block STONE = new Block(BlockBehaviour.Properties.of());
    public static final Block WATER = new Block(BlockBehaviour.Properties.of().replaceable());
}
