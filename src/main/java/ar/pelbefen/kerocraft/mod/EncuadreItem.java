/*
 * Defines an item whose only behaviour of its own is its tooltip: each time hover text is built,
 * it adds one gray line telling the player to right-click a painting to frame its image.
 */
package ar.pelbefen.kerocraft.mod;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Objeto para encuadrar la imagen de un cuadro; el tooltip explica su uso. */
public class EncuadreItem extends Item {
    public EncuadreItem(Properties props) {
        super(props);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lineas, TooltipFlag flag) {
        // The line is appended to the list the game passes in, after whatever that list already
        // holds.
        lineas.add(Component.literal("Click derecho en un cuadro para encuadrar su imagen").withStyle(ChatFormatting.GRAY));
    }
}
