// Sustituto del juego: el arranque. Hace la parte de NeoForge y Minecraft y nada mas: carga KeroCraft como
// NeoForge, levanta un servidor con su nivel y un cliente con un jugador en el mismo proceso, y lee lineas escritas.
package arranque;

import ar.pelbefen.kerocraft.mod.KeroCraft;
import ar.pelbefen.kerocraft.mod.client.ClientInit;
import ar.pelbefen.kerocraft.mod.client.ClientSide;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import ar.pelbefen.kerocraft.engine.json.Json;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.EventBus;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;
import org.lwjgl.system.MemoryStack;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterPresetEditorsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * {@code java arranque.Arranque <carpeta> [nivelOp] [nombre]}, y despues una linea por accion:
 * <pre>
 *   /kerocraft ...            un comando (primero los del cliente, despues los del servidor)
 *   mano kero|cuadro|encuadre|nada   el item en la mano      agachar si|no
 *   ir x y z [giro cabeceo]   moverse y mirar
 *   poner x y z bloque        poner un bloque              bloque x y z      clic derecho en un bloque
 *   colgar x y z norte|sur|este|oeste [ancho alto]        colgar una pintura (dice su numero)
 *   pintura n                 clic derecho en la pintura n
 *   tecla R|T|G|H|M|V|X|ENTER|ESC     escribir texto     boton etiqueta     soltar archivo (arrastrarlo a la ventana)
 *   pantalla                  lo que muestra la pantalla abierta
 *   ticks n                   dejar pasar n ticks         salir | volver | parar
 *   crear preset              desde el titulo, crear un mundo de ese tipo (kerocraft:mundo, kerocraft:islas) y su editor
 *   nuevo [preset]            un mundo nuevo de ese tipo (sin tipo, uno vacio); se vuelve a entrar en su spawn
 *   clic etiqueta [f]         clic en lo que dice eso (a la fraccion f de su ancho, 0 a 1)     bioma x y z   (como F3)
 *   decir texto               hablar en el chat (todos lo ven con el nombre visible de quien habla)
 *   ventana ancho alto        cambiar el tamano de la ventana (la pantalla abierta se vuelve a armar)
 * </pre>
 */
public final class Arranque {
    private static final Map<String, Integer> TECLAS = Map.of("R", InputConstants.KEY_R, "T", InputConstants.KEY_T,
            "G", InputConstants.KEY_G, "H", InputConstants.KEY_H, "M", InputConstants.KEY_M,
            "V", InputConstants.KEY_V, "X", InputConstants.KEY_X, "ENTER", InputConstants.KEY_RETURN, "ESC", 256);

    public final Path carpeta;
    /** El servidor del mundo en que se juega: cambia al crear un mundo nuevo. */
    public MinecraftServer servidor;
    private final int nivelOp;
    public final Minecraft cliente;
    public final CommandDispatcher<CommandSourceStack> comandos = new CommandDispatcher<>();
    public final CommandDispatcher<CommandSourceStack> comandosCliente = new CommandDispatcher<>();
    public final Map<ResourceKey<WorldPreset>, PresetEditor> editores = new HashMap<>();
    private final GameProfile perfil;
    private final Level nivelCliente;
    private ServerPlayer jugador;
    private Screen mostrada;
    private final List<Painting> pinturas = new java.util.ArrayList<>();

    public Arranque(Path carpeta, int nivelOp, String nombre) {
        this.carpeta = carpeta;
        // lo que hace NeoForge al cargar el mod: su contenedor, su constructor y los suscriptores anotados
        ModList.get().add(KeroCraft.MODID, new ModContainer(Arranque::version) {});
        IEventBus bus = new EventBus();
        new KeroCraft(bus);
        bus.register(ClientInit.class);
        NeoForge.EVENT_BUS.register(ClientSide.class);
        for (ResourceKey<?> r : List.of(Registries.BLOCK, Registries.ITEM, Registries.CREATIVE_MODE_TAB,
                NeoForgeRegistries.Keys.ATTACHMENT_TYPES, Registries.DENSITY_FUNCTION_TYPE, Registries.BIOME_SOURCE,
                Registries.CHUNK_GENERATOR)) {
            bus.post(new RegisterEvent((ResourceKey) r));
        }
        bus.post(new net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent());
        // el cliente: la ventana del juego y su pantalla de titulo
        cliente = new Minecraft(carpeta.toFile());
        bus.post(new FMLClientSetupEvent());
        bus.post(new EntityRenderersEvent.RegisterRenderers());
        bus.post(new RegisterPresetEditorsEvent(editores));
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(comandosCliente));
        cliente.setScreen(new TitleScreen());
        // el servidor integrado en la misma carpeta, y el jugador que entra
        servidor = new MinecraftServer(carpeta);
        this.nivelOp = nivelOp;
        cargarPresets();
        PacketDistributor.server = servidor;
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(comandos));
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(servidor));
        nivelCliente = new Level(true) {
            public RegistryAccess registryAccess() {
                return servidor.registryAccess();
            }
        };
        perfil = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + nombre).getBytes(StandardCharsets.UTF_8)),
                nombre);
        servidor.getPlayerList().op(perfil, nivelOp);
        cliente.setScreen(null);
        entrar();
    }

    public static void main(String[] args) throws Exception {
        Arranque a = new Arranque(Path.of(args.length > 0 ? args[0] : "."),
                args.length > 1 ? Integer.parseInt(args[1]) : 4, args.length > 2 ? args[2] : "Kero");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l; (l = in.readLine()) != null; ) {
            if (!a.linea(l) || !a.cliente.isRunning()) break;
        }
        a.linea("parar");
        System.exit(0);
    }

    /** Una linea escrita; false despues de parar. */
    public boolean linea(String linea) {
        String[] p = linea.trim().split("\\s+");
        String resto = linea.trim().substring(p[0].length()).trim();
        try {
            if (p[0].startsWith("/")) comando(linea.trim().substring(1));
            else switch (p[0]) {
                case "" -> {}
                case "mano" -> jugador.setItemInHand(InteractionHand.MAIN_HAND, item(p[1]));
                case "agachar" -> {
                    jugador.setShiftKeyDown(p[1].equals("si"));
                    cliente.player.setShiftKeyDown(p[1].equals("si"));
                }
                case "ir" -> {
                    float giro = p.length > 4 ? Float.parseFloat(p[4]) : 0, cabeceo = p.length > 5 ? Float.parseFloat(p[5]) : 0;
                    jugador.moveTo(d(p[1]), d(p[2]), d(p[3]), giro, cabeceo);
                    cliente.player.moveTo(d(p[1]), d(p[2]), d(p[3]), giro, cabeceo);
                }
                case "poner" -> servidor.overworld().setBlock(pos(p), BuiltInRegistries.BLOCK
                        .get(ResourceLocation.tryParse(p[4])).defaultBlockState(), 3);
                case "bloque" -> {
                    BlockState estado = servidor.overworld().getBlockState(pos(p));
                    estado.useWithoutItem(servidor.overworld(), jugador,
                            new BlockHitResult(new Vec3(d(p[1]), d(p[2]), d(p[3])), Direction.UP, pos(p), false));
                }
                case "colgar" -> colgar(p);
                case "pintura" -> pintura(Integer.parseInt(p[1]));
                case "tecla" -> tecla(TECLAS.get(p[1].toUpperCase(Locale.ROOT)));
                case "decir" -> {
                    var dicho = net.minecraft.network.chat.Component.literal("<").append(jugador.getDisplayName())
                            .append(net.minecraft.network.chat.Component.literal("> " + resto));
                    for (ServerPlayer j : servidor.getPlayerList().getPlayers()) j.sendSystemMessage(dicho);
                }
                case "escribir" -> {
                    for (char c : resto.toCharArray()) cliente.screen.charTyped(c, 0);
                }
                case "boton" -> boton(resto);
                case "soltar" -> soltar(Path.of(resto).toAbsolutePath());
                case "pantalla" -> {
                    mostrar(cliente.screen);
                    leer(cliente.screen);
                }
                case "ticks" -> ticks(Integer.parseInt(p[1]));
                case "salir" -> salir();
                case "volver" -> entrar();
                case "crear" -> crear(ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.tryParse(p[1])));
                case "nuevo" -> nuevo(p.length > 1 ? ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.tryParse(p[1])) : null);
                case "clic" -> clic(p);
                case "bioma" -> System.out.println("[bioma] " + bioma(pos(p)));
                case "ventana" -> cliente.screen.init(cliente, Integer.parseInt(p[1]), Integer.parseInt(p[2]));
                case "parar" -> {
                    if (jugador != null) salir();
                    NeoForge.EVENT_BUS.post(new ServerStoppingEvent(servidor));
                    NeoForge.EVENT_BUS.post(new ServerStoppedEvent(servidor));
                    return false;
                }
                default -> System.out.println("[arranque] no entiendo: " + linea);
            }
        } catch (RuntimeException e) {
            System.out.println("[arranque] " + e);
        }
        pantallaNueva();
        return true;
    }

    /** Como Minecraft: si el comando es del cliente corre ahi; si no, va al servidor. */
    private void comando(String cmd) {
        CommandSourceStack fuente = jugador.createCommandSourceStack();
        try {
            comandosCliente.execute(cmd, fuente);
        } catch (CommandSyntaxException noEsDelCliente) {
            comandoDelServidor(cmd, fuente);
        }
    }

    private void comandoDelServidor(String cmd, CommandSourceStack fuente) {
        try {
            comandos.execute(cmd, fuente);
        } catch (CommandSyntaxException e) {
            System.out.println("[error] " + e.getMessage());
        }
    }

    /** Un tick del servidor y uno del cliente. */
    public void tick() {
        // This stub runs only queued tasks and posts only the Post tick events; in NeoForge a tick
        // also posts ServerTickEvent.Pre and ClientTickEvent.Pre.
        servidor.runTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(servidor));
        cliente.runTasks();
        if (cliente.screen != null) cliente.screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        pantallaNueva();
    }

    public void ticks(int n) {
        for (int i = 0; i < n && cliente.isRunning(); i++) {
            tick();
            espera(20);
        }
    }

    /** Deja pasar ticks hasta que se cumpla la condicion, o hasta los segundos dados; dice si se cumplio. */
    public boolean hasta(BooleanSupplier condicion, int segundos) {
        long fin = System.currentTimeMillis() + segundos * 1000L;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) return false;
            tick();
            espera(5);
        }
        return true;
    }

    public ServerPlayer jugador() {
        return jugador;
    }

    private void entrar() {
        jugador = new ServerPlayer(servidor, servidor.overworld(), perfil);
        servidor.getPlayerList().add(jugador);
        cliente.player = new LocalPlayer(perfil);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(jugador));
        for (Entity e : pinturas) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(jugador, e));
        }
        jugador.refreshDisplayName();
        System.out.println("[arranque] " + perfil.getName() + " entro al mundo");
    }

    private void salir() {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(jugador));
        servidor.getPlayerList().remove(jugador);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        cliente.setScreen(null);
        cliente.player = null;
        jugador = null;
        System.out.println("[arranque] " + perfil.getName() + " salio del mundo");
    }

    /** Los presets de mundo de los datos del mod (los de su etiqueta normal), como los carga el juego al arrancar. */
    private void cargarPresets() {
        Registry<WorldPreset> presets = servidor.registryAccess().registryOrThrow(Registries.WORLD_PRESET);
        for (Object id : Json.list(Json.obj(Json.parse(datos("tags/worldgen/world_preset", "minecraft:normal"))), "values")) {
            Map<String, Object> preset = Json.obj(Json.parse(datos("worldgen/world_preset", (String) id)));
            // el generador de su overworld, por los codecs registrados (los del mod y los de vanilla)
            ChunkGenerator generador = ChunkGenerator.CODEC.decode(
                    Json.child(Json.child(Json.child(preset, "dimensions"), "minecraft:overworld"), "generator"));
            Registry.register(presets, ResourceLocation.tryParse((String) id), new WorldPreset(
                    Map.of(LevelStem.OVERWORLD, new LevelStem(Holder.direct(new DimensionType()), generador))));
        }
    }

    // un archivo de los datos del mod: data/<ns>/<carpeta>/<ruta>.json
    private static String datos(String carpeta, String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        try (InputStream in = Arranque.class.getResourceAsStream(
                "/data/" + rl.getNamespace() + "/" + carpeta + "/" + rl.getPath() + ".json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Desde el titulo: crear mundo, elegir su tipo y Personalizar, que abre el editor del preset. */
    private void crear(ResourceKey<WorldPreset> preset) {
        if (jugador != null) salir();
        TitleScreen titulo = new TitleScreen();
        cliente.setScreen(titulo);
        CreateWorldScreen.openFresh(cliente, titulo);
        CreateWorldScreen pantalla = (CreateWorldScreen) cliente.screen;
        pantalla.getUiState().setWorldType(new WorldCreationUiState.WorldTypeEntry(pantalla.getUiState().getSettings()
                .worldgenLoadContext().registryOrThrow(Registries.WORLD_PRESET).getHolder(preset).orElseThrow()));
        cliente.setScreen(editores.get(preset).createEditScreen(pantalla, pantalla.getUiState().getSettings()));
    }

    /**
     * Un mundo nuevo: el jugador sale, este servidor para y arranca otro en una carpeta nueva, con el overworld del
     * preset (sin preset, uno vacio como el del comienzo); se pone el spawn y el jugador entra ahi.
     */
    private void nuevo(ResourceKey<WorldPreset> preset) {
        if (jugador != null) salir();
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(servidor));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(servidor));
        String nombre = "world";
        for (int i = 1; Files.exists(carpeta.resolve(nombre)); i++) nombre = "world-" + i;
        servidor = new MinecraftServer(carpeta, nombre);
        cargarPresets();
        if (preset != null) {
            Registry.register(servidor.registryAccess().registryOrThrow(Registries.LEVEL_STEM), LevelStem.OVERWORLD.location(),
                    servidor.registryAccess().registryOrThrow(Registries.WORLD_PRESET).get(preset).overworld().orElseThrow());
        }
        PacketDistributor.server = servidor;
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(servidor));
        servidor.getPlayerList().op(perfil, nivelOp);
        // el spawn lo pone quien cancele el evento; si nadie, va a la superficie en 0 0
        ServerLevelData datos = servidor.overworld().getLevelData();
        if (!((ICancellableEvent) NeoForge.EVENT_BUS.post(new LevelEvent.CreateSpawnPosition(datos))).isCanceled()) {
            datos.setSpawn(new BlockPos(0, servidor.overworld().getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0), 0), 0);
        }
        pinturas.clear();
        cliente.setScreen(null);
        entrar();
        BlockPos spawn = datos.getSpawnPos();
        jugador.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        cliente.player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        System.out.println("[arranque] mundo nuevo " + nombre + (preset != null ? " (" + preset.location() + ")" : "")
                + ", spawn " + spawn.getX() + " " + spawn.getY() + " " + spawn.getZ());
    }

    /** Un clic (apretar y soltar) en lo que dice la etiqueta, a la fraccion dada de su ancho (al medio si no se da). */
    private void clic(String[] p) {
        boolean conFraccion = p.length > 2 && p[p.length - 1].matches("[0-9.]+");
        String etiqueta = String.join(" ", Arrays.copyOfRange(p, 1, conFraccion ? p.length - 1 : p.length));
        double f = conFraccion ? Double.parseDouble(p[p.length - 1]) : 0.5;
        for (var w : cliente.screen.children()) {
            if (w instanceof AbstractWidget a && a.visible && a.getMessage().getString().toLowerCase(Locale.ROOT)
                    .contains(etiqueta.toLowerCase(Locale.ROOT))) {
                double x = a.getX() + f * (a.getWidth() - 1), y = a.getY() + a.getHeight() / 2.0;
                cliente.screen.mouseClicked(x, y, 0);
                cliente.screen.mouseReleased(x, y, 0);
                return;
            }
        }
        System.out.println("[arranque] no hay nada que diga: " + etiqueta);
    }

    /** Como la pantalla de depuracion: el bioma que la fuente del generador del overworld da a ese lugar. */
    private String bioma(BlockPos pos) {
        LevelStem stem = servidor.registryAccess().registryOrThrow(Registries.LEVEL_STEM).get(LevelStem.OVERWORLD);
        if (stem == null) return "ninguno";
        Holder<Biome> b = stem.generator().getBiomeSource()
                .getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2, new Climate.Sampler());
        return ((Holder.Reference<Biome>) b).key().location().toString();
    }

    private void colgar(String[] p) {
        int ancho = p.length > 6 ? Integer.parseInt(p[5]) : 2, alto = p.length > 6 ? Integer.parseInt(p[6]) : 2;
        Painting pintura = new Painting(servidor.overworld(), pos(p), Direction.valueOf(p[4].toUpperCase(Locale.ROOT)
                .replace("NORTE", "NORTH").replace("SUR", "SOUTH").replace("ESTE", "EAST").replace("OESTE", "WEST")),
                Holder.direct(new PaintingVariant(ancho, alto, ResourceLocation.withDefaultNamespace("kebab"))));
        servidor.overworld().addFreshEntity(pintura);
        pinturas.add(pintura);
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(pintura, servidor.overworld()));
        for (ServerPlayer j : servidor.getPlayerList().getPlayers()) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(j, pintura));
        }
        System.out.println("[arranque] pintura " + pintura.getId() + " colgada");
    }

    /** Clic derecho: primero en el cliente; si nadie lo cancela alli, el servidor. */
    private void pintura(int id) {
        Entity pintura = servidor.overworld().getEntity(id);
        ItemStack mano = jugador.getItemInHand(InteractionHand.MAIN_HAND);
        var enCliente = new PlayerInteractEvent.EntityInteract(cliente.player, nivelCliente, mano, pintura);
        if (((ICancellableEvent) NeoForge.EVENT_BUS.post(enCliente)).isCanceled()) return;
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(jugador, servidor.overworld(), mano, pintura));
    }

    /** Arrastrar un archivo a la ventana: GLFW llama al callback de soltar que tenga la ventana. */
    private void soltar(Path archivo) {
        long ventana = cliente.getWindow().getWindow();
        long actual = GLFW.nglfwSetDropCallback(ventana, 0L);
        GLFW.nglfwSetDropCallback(ventana, actual);
        if (actual == 0L) return;
        try (MemoryStack pila = MemoryStack.stackPush()) {
            GLFWDropCallback.create(actual).invoke(ventana, 1, pila.pointers(pila.UTF8(archivo.toString())).address());
        }
    }

    private void tecla(int codigo) {
        if (cliente.screen != null) cliente.screen.keyPressed(codigo, 0, 0);
        else NeoForge.EVENT_BUS.post(new InputEvent.Key(codigo, InputConstants.PRESS));
    }

    private void boton(String etiqueta) {
        for (var w : cliente.screen.children()) {
            if (w instanceof Button b && b.visible && b.active
                    && b.getMessage().getString().toLowerCase(Locale.ROOT).contains(etiqueta.toLowerCase(Locale.ROOT))) {
                b.onPress();
                return;
            }
        }
        System.out.println("[arranque] no hay boton: " + etiqueta);
    }

    private void pantallaNueva() {
        if (cliente.screen != mostrada) {
            mostrada = cliente.screen;
            if (mostrada != null) mostrar(mostrada);
        }
    }

    /** Lo que la pantalla (o, sin pantalla, el HUD) escribe al dibujarse, como lo leeria quien la mira. */
    private void leer(Screen s) {
        List<String> textos = new java.util.ArrayList<>();
        var g = new net.minecraft.client.gui.GuiGraphics(cliente, null) {
            public int drawString(net.minecraft.client.gui.Font f, String t, int x, int y, int c, boolean sombra) {
                textos.add(t);
                return super.drawString(f, t, x, y, c, sombra);
            }

            public int drawString(net.minecraft.client.gui.Font f, net.minecraft.util.FormattedCharSequence t, int x,
                    int y, int c, boolean sombra) {
                textos.add(t.toString());
                return super.drawString(f, t, x, y, c, sombra);
            }

            public void drawCenteredString(net.minecraft.client.gui.Font f, String t, int x, int y, int c) {
                textos.add(t);
            }

            public void drawCenteredString(net.minecraft.client.gui.Font f, net.minecraft.network.chat.Component t,
                    int x, int y, int c) {
                textos.add(t.getString());
            }
        };
        if (s != null) s.render(g, -1, -1, 0f);
        else NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderGuiEvent.Post(g));
        if (!textos.isEmpty()) System.out.println("[pantalla]   " + String.join(" | ", textos));
    }

    private static void mostrar(Screen s) {
        if (s == null) {
            System.out.println("[pantalla] ninguna");
            return;
        }
        StringBuilder sb = new StringBuilder("[pantalla] " + s.getClass().getSimpleName());
        for (var w : s.children()) {
            if (!(w instanceof AbstractWidget a) || !a.visible) continue;
            if (a instanceof EditBox e) sb.append(" {").append(e.getValue()).append(e.isFocused() ? "_" : "").append('}');
            else sb.append(" [").append(a.getMessage().getString()).append(']');
        }
        System.out.println(sb);
    }

    private static ItemStack item(String nombre) {
        if (nombre.equals("nada")) return ItemStack.EMPTY;
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(KeroCraft.MODID, nombre)));
    }

    private static BlockPos pos(String[] p) {
        return BlockPos.containing(new Vec3(d(p[1]), d(p[2]), d(p[3])));
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static void espera(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // la version del mod, como la lee NeoForge de su neoforge.mods.toml
    private static String version() {
        try (InputStream in = Arranque.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            for (String l : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (l.trim().startsWith("version")) return l.split("\"")[1];
            }
        } catch (Exception ignorado) {
        }
        return "0";
    }
}
