package ar.pelbefen.kerocraft.mod;

import ar.pelbefen.kerocraft.engine.build.Build;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Pone un {@link Build} en el mundo, un pedazo por tick, para que la colocacion sea
 * visible y no congele el servidor. Guarda lo que habia ANTES de pisarlo para poder
 * deshacer.
 */
public final class WorldPlacer {

    /** Bloques por tick sugeridos. */
    public static final int PER_TICK = 4000;

    private final ServerLevel level;
    private final BlockPos anchor;
    private final Build build;
    /** Estado real por id de paleta (parseado una sola vez). */
    private final BlockState[] palette;
    private final int perTick;

    private int cursor;          // siguiente indice de build a colocar
    private int placed;

    // Snapshot para deshacer: posicion + estado previo, en orden de colocacion.
    private final java.util.List<BlockPos> undoPos = new java.util.ArrayList<>();
    private final java.util.List<BlockState> undoState = new java.util.ArrayList<>();

    /** El plano que se establecio. */
    private Build origen;

    public WorldPlacer(ServerLevel level, BlockPos anchor, Build build, int perTick) {
        this.level = level;
        this.anchor = anchor;
        this.build = build;
        this.perTick = Math.max(1, perTick);
        this.palette = resolvePalette(level, build);
    }

    private static BlockState[] resolvePalette(ServerLevel level, Build build) {
        HolderLookup.RegistryLookup<Block> lookup =
                level.registryAccess().lookupOrThrow(Registries.BLOCK);
        List<String> states = build.palette();
        BlockState[] out = new BlockState[states.size()];
        for (int i = 0; i < states.size(); i++) {
            String raw = states.get(i);
            if (i == 0 || raw.equals("minecraft:air")) { out[i] = Blocks.AIR.defaultBlockState(); continue; }
            try {
                out[i] = BlockStateParser.parseForBlock(lookup, raw, false).blockState();
            } catch (Exception e) {
                out[i] = Blocks.STONE.defaultBlockState(); // estado que no se pudo parsear
            }
        }
        return out;
    }

    /** Coloca hasta perTick bloques. @return true cuando termino de colocarlo todo. */
    public boolean tick() {
        int budget = perTick;
        while (cursor < build.volume() && budget > 0) {
            int i = cursor++;
            int id = build.at(i);
            if (id == 0) continue; // aire: skip (no pisar con aire, respeta lo existente)
            BlockState state = palette[id];
            if (state == null || state.isAir()) continue;

            int x = i % build.width;
            int rest = i / build.width;
            int z = rest % build.length;
            int y = rest / build.length;
            BlockPos pos = anchor.offset(x, y, z);

            undoPos.add(pos);
            undoState.add(level.getBlockState(pos));
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
            placed++;
            budget--;
        }
        return cursor >= build.volume();
    }

    public int placed() { return placed; }
    public BlockPos anchor() { return anchor; }
    public Build build() { return build; }

    /** Recuerda el plano de origen, que viaja con el undo. */
    public WorldPlacer conOrigen(Build b) { this.origen = b; return this; }

    /** Snapshot para deshacer. */
    public Undo snapshot() {
        return new Undo(List.copyOf(undoPos), List.copyOf(undoState), origen);
    }

    /**
     * Restaura el terreno a su estado previo (en orden inverso para que los bloques
     * soportados — antorchas, etc. — queden bien).
     *
     * <p>{@code origen} es el plano que se establecio.
     */
    public record Undo(List<BlockPos> positions, List<BlockState> previous, Build origen) {
        public int size() { return positions.size(); }
        public int restore(ServerLevel level) {
            int n = 0;
            for (int i = positions.size() - 1; i >= 0; i--) {
                level.setBlock(positions.get(i), previous.get(i), Block.UPDATE_CLIENTS);
                n++;
            }
            return n;
        }
    }
}
