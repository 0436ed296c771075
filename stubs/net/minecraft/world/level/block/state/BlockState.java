// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;

public class BlockState {
    private final Block block;
    private final Map<String, String> propiedades;

    // sustituto: el real guarda propiedades tipadas; aqui nombre=valor tal como se leyeron
    public BlockState(Block block, Map<String, String> propiedades) {
        this.block = block;
        this.propiedades = propiedades;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block.properties.isAir;
    }

    // sin datapacks no hay etiquetas cargadas
    public boolean is(TagKey<Block> tag) {
        return false;
    }

    // el aire y lo reemplazable (el agua) se dejan pisar
    public boolean canBeReplaced() {
        return isAir() || block.properties.replaceable;
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hitResult) {
        return block.useWithoutItem(this, level, hitResult.getBlockPos(), player, hitResult);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && block == s.block && propiedades.equals(s.propiedades);
    }

    @Override
    public int hashCode() {
        return 31 * block.hashCode() + propiedades.hashCode();
    }

    // como se escribe: minecraft:oak_stairs[facing=north,half=bottom]
    @Override
    public String toString() {
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(block));
        if (propiedades.isEmpty()) return id;
        return id + propiedades.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(",", "[", "]"));
    }
}
