/*
 * Registers the world-generation codecs (density function, biome source and island chunk
 * generator), ties the active-world state in MundoActivo to server start and stop, and overrides
 * spawn placement when that state supplies a position. It also adds an operator command that
 * checks the generated terrain against the source data. The command measures whichever world
 * MundoActivo currently holds: the island layout if there is one, otherwise the height map. Both
 * reports need the world to have been loaded through MundoActivo.alArrancar.
 */
package ar.pelbefen.kerocraft.mod.mundo;

import ar.pelbefen.kerocraft.engine.mundo.Islas;
import ar.pelbefen.kerocraft.engine.mundo.Mapa;
import ar.pelbefen.kerocraft.mod.Ajustes;
import ar.pelbefen.kerocraft.mod.Engine;

import com.mojang.serialization.MapCodec;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registro de los mundos propios de KeroCraft: los presets del mapa y de las
 * islas, sus tipos de generación y el comando para medir el terreno.
 * Todo lo que se registra vive en {@code kerocraft}.
 */
public final class Mundos {

    /** Preset del mapa. */
    public static final ResourceKey<WorldPreset> PRESET = ResourceKey.create(
            Registries.WORLD_PRESET,
            ResourceLocation.fromNamespaceAndPath("kerocraft", "mundo"));

    /** Preset de las islas sueltas. */
    public static final ResourceKey<WorldPreset> PRESET_ISLAS = ResourceKey.create(
            Registries.WORLD_PRESET,
            ResourceLocation.fromNamespaceAndPath("kerocraft", "islas"));

    private static final DeferredRegister<MapCodec<? extends DensityFunction>> DENSIDADES =
            DeferredRegister.create(Registries.DENSITY_FUNCTION_TYPE, "kerocraft");

    private static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOMAS =
            DeferredRegister.create(Registries.BIOME_SOURCE, "kerocraft");

    private static final DeferredRegister<MapCodec<? extends ChunkGenerator>> GENERADORES =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "kerocraft");

    static {
        // The static block runs when the class loads, so these three entries are already queued by
        // the time register attaches the deferred registers to the mod bus.
        DENSIDADES.register("mapa", () -> MapaDensidad.DATA_CODEC);
        BIOMAS.register("mapa", () -> MapaBiomas.CODEC);
        GENERADORES.register("islas", () -> IslasGenerator.CODEC);
    }

    private Mundos() {}

    /** Registra los tipos del mundo y los comandos de herramienta. */
    public static void register(IEventBus modBus) {
        DENSIDADES.register(modBus);
        BIOMAS.register(modBus);
        GENERADORES.register(modBus);

        // MundoActivo is filled before the server starts and cleared once it stops; measurement
        // and spawn placement read that shared state.
        NeoForge.EVENT_BUS.addListener(
                (ServerAboutToStartEvent e) -> MundoActivo.alArrancar(e.getServer()));
        NeoForge.EVENT_BUS.addListener(
                (ServerStoppedEvent e) -> MundoActivo.alApagar());
        NeoForge.EVENT_BUS.addListener(Mundos::alCrearSpawn);

        // /kerocraft mundo medir: compara la altura del mapa con las columnas
        // reales (desvío medio, peor caso).
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> e.getDispatcher()
                .register(Commands.literal("kerocraft")
                        .then(Commands.literal("mundo")
                                .requires(src -> src.hasPermission(2)
                                        && Ajustes.taller(Engine.configDir(src.getServer()
                                                .getServerDirectory())))
                        .then(Commands.literal("medir")
                                .executes(ctx -> medir(ctx.getSource()))))));
    }

    private static int medir(CommandSourceStack source) {
        // An island world takes precedence, so the height map is only consulted when no island
        // layout is active.
        if (MundoActivo.islas() != null) return medirIslas(source);
        Mapa m = MundoActivo.mapa();
        if (m == null) {
            source.sendFailure(Component.literal("Este mundo no tiene mapa."));
            return 0;
        }
        ServerLevel nivel = source.getServer().overworld();
        // A TreeMap keeps the per-soil report lines sorted by soil name.
        java.util.Map<String, double[]> porSuelo =
                new java.util.TreeMap<>();  // nombre → {n, sumaAbs, peor}
        int n = 0, secos = 0;
        double suma = 0, sumaAbs = 0, peor = 0;
        // Se recorre grueso: el objetivo es medir el terreno, no cada columna.
        int paso = Math.max(16, (Math.min(m.ancho, m.largo) - 2
                * (MundoActivo.franja(m) + 16)) / 8);
        // Example: a 1000×800 map with a franja of 20 gives a margen of 36 and a paso of max(16,
        // (800 − 72) / 8) = 91. A 200-wide map would give (200 − 72) / 8 = 16, the floor value.
        int margen = MundoActivo.franja(m) + 16; // dentro del mapa, lejos del borde
        for (int col = margen; col < m.ancho - margen; col += paso) {
            for (int fila = margen; fila < m.largo - margen; fila += paso) {
                int x = col + m.origenX();
                int z = fila + m.origenZ();
                nivel.getChunk(x >> 4, z >> 4); // carga el chunk de la columna
                // El tronco y las hojas de un árbol no son terreno: se bajan
                // hasta dar con un bloque sólido.
                int real = nivel.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
                // The descent stops at the minimum build height, so a column with no solid block
                // ends there instead of looping below the world.
                while (real > nivel.getMinBuildHeight()) {
                    net.minecraft.world.level.block.state.BlockState estado =
                            nivel.getBlockState(new net.minecraft.core.BlockPos(x, real, z));
                    if (estado.is(net.minecraft.tags.BlockTags.LOGS)
                            || estado.is(net.minecraft.tags.BlockTags.LEAVES)
                            || estado.canBeReplaced()) real--;
                    else break;
                }
                // The sign shows the direction of the error. With a map height of 64.7 (floored to
                // 64) and a real top at 66, d = 2, so the world stands above the map.
                double d = real - Math.floor(m.altura(col, fila));
                n++;
                suma += d;
                sumaAbs += Math.abs(d);
                peor = Math.max(peor, Math.abs(d));
                // Only land soils count here, and only when they land within two blocks of the
                // map.
                if (!m.suelo(col, fila).agua() && Math.abs(d) <= 2) secos++;
                double[] a = porSuelo.computeIfAbsent(m.suelo(col, fila).name(),
                        k -> new double[3]);
                // The three slots are the sample count, the sum of absolute errors and the worst
                // absolute error, matching the order used in the per-soil line.
                a[0]++; a[1] += Math.abs(d); a[2] = Math.max(a[2], Math.abs(d));
            }
        }
        // suma / n is the signed bias, and sumaAbs / n is the mean absolute error.
        String informe = String.format(
                "%d puntos: desvio medio %.2f, error medio %.2f, peor %.0f,"
                        + " en tierra a 2 bloques o menos %d",
                n, suma / n, sumaAbs / n, peor, secos);
        source.sendSuccess(() -> Component.literal(informe), false);
        porSuelo.forEach((k, a) -> source.sendSuccess(() -> Component.literal(
                String.format("  %s: %d puntos, error medio %.2f, peor %.0f",
                        k, (int) a[0], a[1] / a[0], a[2])), false));
        // The sample count becomes the command's result value.
        return n;
    }

    private static int medirIslas(CommandSourceStack source) {
        Islas m = MundoActivo.islas();
        ServerLevel nivel = source.getServer().overworld();
        int n = 0;
        int alturaOk = 0;
        int bloqueOk = 0;
        int flotan = 0;
        int vacias = 0;
        int vaciasOk = 0;
        // This aims at about 24 samples along the shorter side, with a step of at least 4.
        // Starting at paso / 2 centres the samples: a width of 480 gives a step of 20 and columns
        // 10, 30, …, 470.
        int paso = Math.max(4, Math.min(m.ancho, m.largo) / 24);
        for (int col = paso / 2; col < m.ancho; col += paso) {
            for (int fila = paso / 2; fila < m.largo; fila += paso) {
                int x = col + m.origenX();
                int z = fila + m.origenZ();
                nivel.getChunk(x >> 4, z >> 4);
                // WORLD_SURFACE counts any non-air block, so unlike the map check, trees and
                // plants are not stripped here.
                int real = nivel.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                if (m.vacia(col, fila)) {
                    vacias++;
                    // Una columna vacía está bien si no tiene ningún bloque:
                    // la superficie queda por debajo del mínimo del mundo.
                    if (real < nivel.getMinBuildHeight()) vaciasOk++;
                    continue;
                }
                n++;
                // Exact equality is required; an off-by-one top counts as wrong.
                if (real == m.arriba(col, fila)) alturaOk++;
                net.minecraft.world.level.block.state.BlockState arriba =
                        nivel.getBlockState(
                                new net.minecraft.core.BlockPos(x, m.arriba(col, fila), z));
                // This compares the block's full registry name, namespace included, against the
                // block the layout expects on top.
                if (net.minecraft.core.registries.BuiltInRegistries.BLOCK
                        .getKey(arriba.getBlock()).toString().equals(m.tapa(col, fila)))
                    bloqueOk++;
                // A column floats when the block just below its lowest island block is air.
                if (nivel.getBlockState(
                        new net.minecraft.core.BlockPos(x, m.abajo(col, fila) - 1, z))
                        .isAir()) flotan++;
            }
        }
        // The island count n leaves out empty columns, which are reported separately as vacias and
        // vaciasOk.
        String informe = String.format(
                "islas: %d columnas con isla, altura exacta %d, bloque de arriba"
                        + " correcto %d, flotan %d; vacias %d, sin nada %d",
                n, alturaOk, bloqueOk, flotan, vacias, vaciasOk);
        source.sendSuccess(() -> Component.literal(informe), false);
        return n;
    }

    /**
     * Pone el spawn donde lo indica el mundo activo; si no indica ninguno,
     * Minecraft elige como siempre.
     */
    private static void alCrearSpawn(net.neoforged.neoforge.event.level.LevelEvent.CreateSpawnPosition e) {
        // A null spawn means the active world has no preference, so the event is left untouched.
        BlockPos libre = MundoActivo.spawn();
        if (libre == null) return;
        e.getSettings().setSpawn(libre, 0);
        // Cancelling the event keeps the game from overriding the position just set.
        e.setCanceled(true);
    }
}
