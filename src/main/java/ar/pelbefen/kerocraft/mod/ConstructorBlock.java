/*
 * A block that, when used with an empty hand on the server, sends that player a payload opening
 * the constructor, listing the available models and the .png images found under the server
 * directory.
 */
package ar.pelbefen.kerocraft.mod;

import ar.pelbefen.kerocraft.mod.net.Payloads;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/** El bloque del constructor: usarlo abre el constructor con los modelos y las imágenes del servidor. */
public class ConstructorBlock extends Block {
    public ConstructorBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // On the client the player is not a ServerPlayer, so nothing is sent there; only the
        // server side builds the lists.
        if (player instanceof ServerPlayer jugador) {
            Path dir = jugador.server.getServerDirectory();
            PacketDistributor.sendToPlayer(jugador, new Payloads.OpenConstructor(
                    Engine.availableModels(dir), Engine.listar(Engine.imagesDir(dir), ".png")));
        }
        // SUCCESS on both sides, so the click counts as handled whether or not a payload was sent.
        return InteractionResult.SUCCESS;
    }
}
