// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.core.registries;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class BuiltInRegistries {
    // el registro de los registros, por el id de cada uno
    public static final Registry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));

    // sin lista vanilla: todo id de minecraft es un bloque, que se crea la primera vez que se pide
    public static final Registry<Block> BLOCK = inscribir(new MappedRegistry<>(Registries.BLOCK) {
        @Override
        protected Holder.Reference<Block> buscar(ResourceLocation id) {
            if (super.buscar(id) == null && id.getNamespace().equals("minecraft")) {
                Registry.register(this, id, new Block(BlockBehaviour.Properties.of()));
            }
            return super.buscar(id);
        }
    });
    public static final Registry<Item> ITEM = inscribir(new MappedRegistry<>(Registries.ITEM));

    static {
        Registry.register(BLOCK, ResourceLocation.withDefaultNamespace("air"), Blocks.AIR);
        Registry.register(BLOCK, ResourceLocation.withDefaultNamespace("stone"), Blocks.STONE);
    }

    private static <T> Registry<T> inscribir(Registry<T> registro) {
        return Registry.register(REGISTRY, registro.key().location(), registro);
    }
}
