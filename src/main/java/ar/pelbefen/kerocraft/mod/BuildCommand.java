package ar.pelbefen.kerocraft.mod;

import ar.pelbefen.kerocraft.engine.analyze.Habitability;
import ar.pelbefen.kerocraft.engine.build.Build;
import ar.pelbefen.kerocraft.engine.build.Habitador;
import ar.pelbefen.kerocraft.engine.build.Pipeline;
import ar.pelbefen.kerocraft.engine.shape.ShapeFitter;
import ar.pelbefen.kerocraft.engine.voxel.VoxelGrid;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /kerocraft construir <modelo> [macizo] [tamano <lado>|bloques <n>|altura <n>|largo <n>|jugadores <n>|libre] [escultura|edificio]}
 *
 * <p>Permisos: {@code construir} y {@code modelos} piden nivel 2 y el
 * servidor en modo taller ({@link Ajustes#taller}); {@code deshacer} pide
 * nivel 2. La colocacion se reparte en ticks (ver {@link BuildQueue}).
 */
public final class BuildCommand {

    /** Tope de lado pedible por comando. */
    private static final int TECHO_PEDIBLE = 1024;

    private BuildCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Nodes filtered by requires are hidden from suggestions and cannot be parsed. The
        // esTaller check re-reads kerocraft.properties each time it runs.
        var raiz = Commands.literal("kerocraft")
            // Lista los modelos disponibles.
            .then(Commands.literal("modelos")
                .requires(BuildCommand::esTaller)
                .executes(BuildCommand::listModels))
            // Restaura la construccion mas reciente; pide nivel de permiso 2.
            .then(Commands.literal("deshacer")
                .requires(src -> src.hasPermission(2))
                .executes(BuildCommand::undo))
            .then(Commands.literal("construir")
                .requires(BuildCommand::esTaller)
                .then(withSizings(Commands.argument("modelo", StringArgumentType.string())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                        Engine.availableModels(gameDir(ctx)), builder)))));
        dispatcher.register(raiz);
    }

    /**
     * Cuelga del {@code <modelo>} las opciones de tamano Y las formas:
     * <pre>
     *   &lt;modelo&gt;
     *   &lt;modelo&gt; macizo
     *   &lt;modelo&gt; escultura
     *   &lt;modelo&gt; edificio
     *   &lt;modelo&gt; tamano &lt;lado&gt;
     *   &lt;modelo&gt; tamano &lt;lado&gt; macizo
     *   &lt;modelo&gt; bloques &lt;n&gt;
     *   &lt;modelo&gt; altura &lt;n&gt;             (alto exacto, ancho/largo por proporcion)
     *   &lt;modelo&gt; largo &lt;n&gt;             (largo exacto, alto/ancho por proporcion)
     *   &lt;modelo&gt; jugadores &lt;n&gt;         (tamano pensado para n jugadores)
     *   &lt;modelo&gt; libre
     * </pre>
     */
    private static ArgumentBuilder<CommandSourceStack, ?> withSizings(
            ArgumentBuilder<CommandSourceStack, ?> modelArg) {
        // Solo el modelo: tamano por defecto y forma neutra.
        modelArg.executes(ctx -> run(ctx, new Pipeline.Sizing.Fixed(64), false, Modo.NEUTRO));

        // Las formas cuelgan directo del modelo con el tamano por defecto.
        modelArg.then(solidPair(Commands.literal("macizo"), ctx -> new Pipeline.Sizing.Fixed(64), true));
        // The bare model, macizo, escultura and edificio all default to Fixed(64); keep these four
        // in step so the forms match the plain command.
        modelArg.then(esculturaLeaf(ctx -> new Pipeline.Sizing.Fixed(64)));
        modelArg.then(edificioLeaf(ctx -> new Pipeline.Sizing.Fixed(64)));

        // Brigadier rejects a side outside 8..TECHO_PEDIBLE before run is called, so Fixed never
        // receives an out-of-range value.
        modelArg.then(Commands.literal("tamano")
            .then(sizeLeaf(Commands.argument("n", IntegerArgumentType.integer(8, TECHO_PEDIBLE)),
                ctx -> new Pipeline.Sizing.Fixed(IntegerArgumentType.getInteger(ctx, "n")))));

        // Budget is a block count, not a side, hence its own range of 50..250000.
        modelArg.then(Commands.literal("bloques")
            .then(sizeLeaf(Commands.argument("n", IntegerArgumentType.integer(50, 250_000)),
                ctx -> new Pipeline.Sizing.Budget(IntegerArgumentType.getInteger(ctx, "n")))));

        // altura|largo <n>: escala por proporcion atada al eje NOMBRADO.
        modelArg.then(Commands.literal("altura")
            .then(sizeLeaf(Commands.argument("n", IntegerArgumentType.integer(2, TECHO_PEDIBLE)),
                ctx -> new Pipeline.Sizing.Scaled(
                    IntegerArgumentType.getInteger(ctx, "n"), Pipeline.Sizing.Axis.Y))));
        // Same range as altura, but the scale is tied to the LARGO axis and the other two sides
        // follow the model's proportions.
        modelArg.then(Commands.literal("largo")
            .then(sizeLeaf(Commands.argument("n", IntegerArgumentType.integer(2, TECHO_PEDIBLE)),
                ctx -> new Pipeline.Sizing.Scaled(
                    IntegerArgumentType.getInteger(ctx, "n"), Pipeline.Sizing.Axis.LARGO))));

        // jugadores <n>: tamano segun la cantidad de jugadores. Se combina con
        // las formas (edificio, macizo, escultura) como cualquier otro sizing.
        modelArg.then(Commands.literal("jugadores")
            .then(sizeLeaf(Commands.argument("n", IntegerArgumentType.integer(1, 100)),
                ctx -> Pipeline.Sizing.Scaled.players(IntegerArgumentType.getInteger(ctx, "n")))));

        // Sin numero: tamano libre con los valores por defecto.
        modelArg.then(sizeLeaf(Commands.literal("libre"), ctx -> Pipeline.Sizing.Free.defaults()));

        return modelArg;
    }

    /**
     * Terminales de un tamano: ejecutar, {@code macizo} y las formas:
     * <pre>
     *   &lt;sizing&gt;
     *   &lt;sizing&gt; macizo [escultura|edificio]
     *   &lt;sizing&gt; escultura
     *   &lt;sizing&gt; edificio
     * </pre>
     */
    private static ArgumentBuilder<CommandSourceStack, ?> sizeLeaf(
            ArgumentBuilder<CommandSourceStack, ?> node,
            java.util.function.Function<com.mojang.brigadier.context.CommandContext<CommandSourceStack>, Pipeline.Sizing> sizing) {
        // The sizing is built at execution time from the same context, so the "n" argument is read
        // from the parsed command.
        node.executes(ctx -> run(ctx, sizing.apply(ctx), false, Modo.NEUTRO));
        // Only the macizo branch passes solid=true. "macizo escultura" reaches a solid sculpture
        // through this child, while escultura and edificio hung directly on the sizing stay
        // hollow.
        node.then(solidPair(Commands.literal("macizo"), sizing, true));
        node.then(esculturaLeaf(sizing));
        node.then(edificioLeaf(sizing));
        return node;
    }

    /** Terminal {@code macizo [escultura|edificio]}. */
    private static ArgumentBuilder<CommandSourceStack, ?> solidPair(
            ArgumentBuilder<CommandSourceStack, ?> node,
            java.util.function.Function<com.mojang.brigadier.context.CommandContext<CommandSourceStack>, Pipeline.Sizing> sizing, boolean solid) {
        node.then(esculturaLeaf(sizing, solid));
        node.then(edificioLeaf(sizing, solid));
        return node.executes(ctx -> run(ctx, sizing.apply(ctx), solid, Modo.NEUTRO));
    }

    /** Terminal {@code escultura}. */
    private static ArgumentBuilder<CommandSourceStack, ?> esculturaLeaf(
            java.util.function.Function<com.mojang.brigadier.context.CommandContext<CommandSourceStack>, Pipeline.Sizing> sizing) {
        // This overload is the non-solid form used directly under a sizing or a model.
        return esculturaLeaf(sizing, false);
    }

    private static ArgumentBuilder<CommandSourceStack, ?> esculturaLeaf(
            java.util.function.Function<com.mojang.brigadier.context.CommandContext<CommandSourceStack>, Pipeline.Sizing> sizing, boolean solid) {
        return Commands.literal("escultura")
            .executes(ctx -> run(ctx, sizing.apply(ctx), solid, Modo.ESCULTURA));
    }

    /** Terminal {@code edificio}. */
    private static ArgumentBuilder<CommandSourceStack, ?> edificioLeaf(
            java.util.function.Function<com.mojang.brigadier.context.CommandContext<CommandSourceStack>, Pipeline.Sizing> sizing) {
        return edificioLeaf(sizing, false);
    }

    /**
     * Edificio is the only mode that run later tries to furnish with Habitador.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> edificioLeaf(
            java.util.function.Function<com.mojang.brigadier.context.CommandContext<CommandSourceStack>, Pipeline.Sizing> sizing, boolean solid) {
        return Commands.literal("edificio")
            .executes(ctx -> run(ctx, sizing.apply(ctx), solid, Modo.EDIFICIO));
    }

    /** Forma pedida para la construccion. */
    private enum Modo { NEUTRO, ESCULTURA, EDIFICIO }

    /**
     * The server directory is the root for both the models folder and kerocraft.properties.
     */
    private static java.nio.file.Path gameDir(CommandContext<CommandSourceStack> ctx) {
        return ctx.getSource().getServer().getServerDirectory();
    }

    /** Puede usar kerocraft: nivel de permiso 2 y servidor en modo taller,
     *  leido de kerocraft.properties en cada consulta. */
    public static boolean esTaller(ServerPlayer player) {
        return player.hasPermissions(2)
            && Ajustes.taller(player.server.getServerDirectory());
    }

    /**
     * This overload feeds Brigadier's requires and applies the same rule as the ServerPlayer
     * overload: permission level 2 plus workshop mode.
     */
    private static boolean esTaller(CommandSourceStack source) {
        return source.hasPermission(2)
            && Ajustes.taller(source.getServer().getServerDirectory());
    }

    /**
     * Returns the number of models as the command result, or 0 when the folder is empty.
     */
    private static int listModels(CommandContext<CommandSourceStack> ctx) {
        var source = ctx.getSource();
        Path dir = Engine.modelsDir(gameDir(ctx));
        List<String> models = Engine.availableModels(gameDir(ctx));

        if (models.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No hay modelos. Pon archivos .glb en "
                + dir).withStyle(ChatFormatting.YELLOW), false);
            return 0;
        }

        source.sendSuccess(() -> Component.literal(models.size() + " modelo(s) en " + dir)
            .withStyle(ChatFormatting.AQUA), false);
        for (String m : models) {
            source.sendSuccess(() -> Component.literal("  " + m)
                .withStyle(ChatFormatting.GRAY), false);
        }
        return models.size();
    }

    private static int run(CommandContext<CommandSourceStack> ctx, Pipeline.Sizing sizing,
                           boolean solid, Modo modo) {
        var source = ctx.getSource();

        String name = StringArgumentType.getString(ctx, "modelo");
        Path model = Engine.resolveModel(gameDir(ctx), name);
        // A null return means the name did not resolve; the message shows the folder that was
        // searched.
        if (model == null) {
            source.sendFailure(Component.literal("No encuentro el modelo " + name
                + " en " + Engine.modelsDir(gameDir(ctx))));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("Procesando " + name + "...")
            .withStyle(ChatFormatting.GRAY), false);

        // Un modelo malo o un trabajo imposible NO tumba el server: se
        // reporta en el chat y listo.
        Pipeline.Result result;
        // Catching Exception keeps a bad model from reaching Brigadier as an unhandled error;
        // Errors still propagate.
        try {
            result = Engine.build(model, sizing, solid, true, modo == Modo.ESCULTURA);
        } catch (Exception e) {
            source.sendFailure(Component.literal(
                "El modelo no se pudo procesar: " + e.getMessage()));
            return 0;
        }

        // Solo los EDIFICIOS con interior se habitan.
        Habitador.Report hab = null;
        // Furnishing is attempted only for edificio with an interior. If it throws, the build is
        // still queued, just unfurnished.
        if (modo == Modo.EDIFICIO && Pipeline.tieneInterior(result)) {
            try {
                hab = Habitador.apply(result.build(), Engine.palette(), Habitador.Options.completo());
            } catch (Exception ignorado) {
                // Si falla, se coloca sin habitar.
                hab = null;
            }
        }
        // This effectively final copy is needed because the chat lambda below captures it.
        final Habitador.Report habitado = hab;

        // Posicion: centrada en la fuente del comando, a su altura.
        Vec3 at = source.getPosition();
        // Integer division centres the footprint on the source; for example, width 64 shifts x by
        // -32, and width 65 also shifts by -32, leaving the extra column on the +x side. Y is
        // kept, so the build starts at the source's height.
        BlockPos anchor = BlockPos.containing(at).offset(
            -result.build().width / 2, 0, -result.build().length / 2);
        ServerLevel level = source.getLevel();

        // Placement is spread over later ticks, so the report that follows describes blocks not
        // yet in the world.
        BuildQueue.enqueue(ownerOf(source),
            new WorldPlacer(level, anchor, result.build(), WorldPlacer.PER_TICK));

        report(source, name, result, anchor);
        if (habitado != null && habitado.niveles() > 0) {
            source.sendSuccess(() -> Component.literal(String.format(
                "  habitable  %d piso(s), %s", habitado.niveles(),
                habitado.abrioPuerta() ? "con entrada" : "sin entrada"))
                .withStyle(ChatFormatting.GRAY), false);
        }
        // The command result is the block count of the queued build, not the number of blocks
        // placed so far.
        return result.build().blockCount();
    }

    /** Resumen en el chat: tamano, formas, habitabilidad y tiempo. */
    private static void report(CommandSourceStack source, String name, Pipeline.Result r, BlockPos anchor) {
        Build b = r.build();
        VoxelGrid g = r.grid();
        ShapeFitter.Report shapes = r.shapes();

        // Analisis de habitabilidad: donde se entra parado, ambientes, entrada, techo.
        Habitability.Report hab = Habitability.analyze(g);

        source.sendSuccess(() -> Component.literal(name + "  ")
            .withStyle(ChatFormatting.AQUA)
            .append(Component.literal(g.sx + "x" + g.sy + "x" + g.sz + "  ")
                .withStyle(ChatFormatting.WHITE))
            .append(Component.literal(b.blockCount() + " bloques")
                .withStyle(ChatFormatting.GRAY)), false);

        source.sendSuccess(() -> Component.literal("  formas  ")
            .withStyle(ChatFormatting.DARK_GRAY)
            .append(Component.literal(shapes.stairsPlaced() + " escaleras, "
                + shapes.slabsPlaced() + " losas, " + shapes.distinctStates() + " estados")
                .withStyle(ChatFormatting.GRAY)), false);

        // Zero standing cells collapses the line to "no interior space"; the rest of the report is
        // skipped.
        String habitat = hab.standing() == 0
            ? "sin espacio interior"
            : hab.standing() + " celdas donde entrás parado, "
                + hab.rooms() + " ambiente(s), "
                + (hab.enterable() ? "con entrada" : "SIN entrada")
                + ", techo máximo " + hab.tallest();
        source.sendSuccess(() -> Component.literal("  jugador  ")
            .withStyle(ChatFormatting.DARK_GRAY)
            .append(Component.literal(habitat).withStyle(hab.livable()
                ? ChatFormatting.GREEN : ChatFormatting.GRAY)), false);

        source.sendSuccess(() -> Component.literal("  motor  ")
            .withStyle(ChatFormatting.DARK_GRAY)
            .append(Component.literal(r.totalMillis() + " ms, colocando desde "
                + anchor.getX() + " " + anchor.getY() + " " + anchor.getZ()
                + "   (/kerocraft deshacer para volver atrás)")
                .withStyle(ChatFormatting.DARK_GRAY)), false);
    }

    /** ID del dueño de {@code source}: el jugador, o consola si no es uno. */
    private static UUID ownerOf(CommandSourceStack source) {
        // getPlayer is null for non-player sources, such as the console or command blocks, which
        // then share CONSOLE as owner.
        ServerPlayer player = source.getPlayer();
        return player != null ? player.getUUID() : CONSOLE;
    }

    /** Un solo dueño para toda la consola del servidor. */
    private static final UUID CONSOLE = new UUID(0L, 0L);

    private static int undo(CommandContext<CommandSourceStack> ctx) {
        var source = ctx.getSource();
        // Undo only touches builds enqueued under this owner; 0 means nothing was restored.
        int restored = BuildQueue.undo(ownerOf(source), source.getLevel());
        if (restored == 0) {
            source.sendFailure(Component.literal("No hay nada para deshacer"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(restored + " bloques restaurados")
            .withStyle(ChatFormatting.GREEN), false);
        return restored;
    }
}
