// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike the game, which checks each property name and value against the block's state definition
 * and rejects a repeated property, this stub keeps any pair as plain strings, lets a repeated name
 * overwrite the earlier one, and ignores allowNbt.
 */
public class BlockStateParser {

    // lee "id[prop=valor,...]"; sin definiciones de propiedades, se guardan tal como vienen
    public static BlockResult parseForBlock(HolderLookup<Block> bloques, String texto, boolean allowNbt)
            throws CommandSyntaxException {
        int corte = texto.indexOf('[');
        String id = corte < 0 ? texto : texto.substring(0, corte);
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) throw new CommandSyntaxException("Invalid block id: " + id);
        Block block = bloques.get(ResourceKey.create(Registries.BLOCK, rl))
                .orElseThrow(() -> new CommandSyntaxException("Unknown block type '" + rl + "'")).value();
        if (corte < 0) return new BlockResult(block.defaultBlockState());
        if (!texto.endsWith("]")) throw new CommandSyntaxException("Expected ']' in " + texto);
        Map<String, String> propiedades = new LinkedHashMap<>();
        for (String par : texto.substring(corte + 1, texto.length() - 1).split(",")) {
            if (par.isBlank()) continue;
            int igual = par.indexOf('=');
            if (igual <= 0) throw new CommandSyntaxException("Expected value for property in " + texto);
            propiedades.put(par.substring(0, igual).trim(), par.substring(igual + 1).trim());
        }
        return new BlockResult(propiedades.isEmpty() ? block.defaultBlockState() : new BlockState(block, propiedades));
    }

    public record BlockResult(BlockState blockState) {}
}
