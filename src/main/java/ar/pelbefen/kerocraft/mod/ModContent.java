package ar.pelbefen.kerocraft.mod;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Lo que el Kero pone en el juego: el bloque del constructor, sus items, la
 * pestaña del inventario creativo y la imagen adjunta a las pinturas.
 */
public final class ModContent {
    private ModContent() {}

    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("kerocraft");
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("kerocraft");
    public static final DeferredRegister<CreativeModeTab> TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "kerocraft");

    // el bloque del constructor: negro, resistente, con luz propia
    public static final DeferredBlock<Block> CONSTRUCTOR = BLOCKS.registerBlock(
        "constructor",
        ConstructorBlock::new,
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_BLACK)
            .strength(3.0f, 6.0f)
            .requiresCorrectToolForDrops()
            .sound(SoundType.NETHERITE_BLOCK)
            // se ilumina solo
            .lightLevel(state -> 7)
    );

    public static final DeferredItem<BlockItem> CONSTRUCTOR_ITEM = ITEMS.registerSimpleBlockItem(
        "constructor", CONSTRUCTOR);

    // imagen en el marco: adjunto de las pinturas
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
        DeferredRegister.create(
            NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "kerocraft");
    // por defecto vacio; se serializa con el codec de Encuadre
    public static final DeferredHolder<
            AttachmentType<?>, AttachmentType<Encuadre>>
        IMAGEN_CUADRO = ATTACHMENTS.register("imagen_cuadro", () ->
            AttachmentType.builder(() -> Encuadre.VACIO)
                .serialize(Encuadre.CODEC)
                .build());

    // el CUADRO: imagen en el marco
    public static final DeferredItem<Item> CUADRO_ITEM = ITEMS.registerItem(
        "cuadro",
        CuadroItem::new,
        new Item.Properties().stacksTo(1)
    );

    // el item de encuadre: abre el encuadre de una pintura
    public static final DeferredItem<Item> ENCUADRE_ITEM =
        ITEMS.registerItem("encuadre", EncuadreItem::new, new Item.Properties().stacksTo(1));

    public static final DeferredItem<Item> KERO = ITEMS.registerItem(
        "kero",
        KeroItem::new,
        new Item.Properties()
    );

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
        TABS.register("kerocraft", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.kerocraft"))
            .icon(() -> new ItemStack(KERO.get()))
            .displayItems((params, output) -> {
                output.accept(KERO.get());
                output.accept(CONSTRUCTOR_ITEM.get());
                output.accept(CUADRO_ITEM.get());
                output.accept(ENCUADRE_ITEM.get());
            })
            .build());

    /** Llamado desde KeroCraft, con el bus de eventos del mod. */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        TABS.register(bus);
        ATTACHMENTS.register(bus);
    }
}
