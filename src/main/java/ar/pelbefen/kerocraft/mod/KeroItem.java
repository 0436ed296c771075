package ar.pelbefen.kerocraft.mod;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** El Kero: abre el cuadro de una pintura como el CUADRO; el tooltip explica su uso. */
public class KeroItem extends Item {
    public KeroItem(Properties props) {
        super(props);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lineas, TooltipFlag flag) {
        lineas.add(Component.literal("Click derecho en un cuadro para pintarlo").withStyle(ChatFormatting.GRAY));
        lineas.add(Component.literal("Shift + click para guardar la imagen").withStyle(ChatFormatting.DARK_GRAY));
    }
}
