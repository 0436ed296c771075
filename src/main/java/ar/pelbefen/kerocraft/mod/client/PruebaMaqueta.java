package ar.pelbefen.kerocraft.mod.client;

import ar.pelbefen.kerocraft.mod.Engine;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;

/**
 * Chequeo visual: muestra una maqueta sola, la mueve y saca tres fotos.
 * Se activa con un archivo marcador en la carpeta de configuración y, al
 * terminar, cierra el juego solo.
 *
 * Dos clases de marcador, porque cada uno fotografía cosas distintas:
 * <ul>
 *   <li><b>una ruta</b>: va directo a la maqueta de ese archivo.</li>
 *   <li><b>pantalla</b>: abre la creación de mundo, pasa sola a la pestaña
 *       nueva y la fotografía a dos escalas.</li>
 * </ul>
 */
final class PruebaMaqueta extends Screen {

    private static final float[][] ANGULOS = {
            {30f, 35f, 1.0f},
            {135f, 60f, 1.4f},
            {250f, 15f, 0.9f},
    };

    private final Maqueta maqueta;
    private int cuadros;
    private int toma;

    private PruebaMaqueta(Maqueta maqueta) {
        super(Component.literal("Prueba de maqueta"));
        this.maqueta = maqueta;
    }

    /** Archivo de marcador: si existe, al entrar al juego se pone la prueba. */
    static Path marcador() {
        return Engine.configDir(Minecraft.getInstance().gameDirectory.toPath())
                .resolve("probar_maqueta.txt");
    }

    /** Pendiente de la prueba de pantalla (ver {@link #alTick}). */
    private static boolean pantallaPendiente;

    /**
     * Se llama al abrirse una pantalla: desde el título lee el marcador y
     * arranca la prueba que pida; en la creación de mundo pendiente pasa a
     * la pestaña nueva y empieza a contar ticks.
     */
    static void siCorresponde(Screen pantalla) {
        var mc = Minecraft.getInstance();
        // This is checked before the title-screen test because the creation screen opened from the
        // marker arrives here. The flag is cleared so the jump happens only once.
        if (pantallaPendiente && pantalla instanceof CreateWorldScreen cws) {
            pantallaPendiente = false;
            // Setting the counter to 0 starts the count in alTick; -1 keeps it idle.
            mc.execute(() -> { mc.setScreen(new MundoScreen(cws)); esperaPantalla = 0; });
            return;
        }
        if (!(pantalla instanceof TitleScreen)) return;
        var marca = marcador();
        if (!Files.isRegularFile(marca)) return;
        try {
            var dice = Files.readString(marca).trim();
            if (dice.equals("pantalla")) {
                // The marker is deleted before the test opens so the next launch does not repeat
                // it.
                Files.delete(marca);
                pantallaPendiente = true;
                // `pantalla` queda como padre de la creación de mundo.
                mc.execute(() -> CreateWorldScreen.openFresh(mc, pantalla));
                return;
            }
            var mapa = java.nio.file.Path.of(dice);
            // The marker is deleted only after the path parses. If Path.of throws, the file stays
            // and the error is logged.
            Files.delete(marca);
            var prueba = desde(mapa);
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(prueba));
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger("KeroCraft").error("prueba de maqueta", e);
        }
    }

    /** Muestra {@code .kislas} o {@code .kmapa} según el archivo que sea. */
    static Screen desde(java.nio.file.Path archivo) throws Exception {
        if (archivo.toString().endsWith(".kislas")) {
            var is = ar.pelbefen.kerocraft.engine.mundo.Islas.leer(archivo);
            // Colores de cara superior y lateral de cada bloque de la paleta.
            var paleta = ar.pelbefen.kerocraft.engine.palette.Palette
                    .bundled("minecraft-1.21.1", ar.pelbefen.kerocraft.engine.palette.Palette.DEFAULT_EXCLUDED);
            var c = new java.util.HashMap<String, int[]>();
            // Ids with no palette entry fall back to gray 0x888888 for both the top and side
            // colors.
            for (var e : paleta.entries()) c.put(e.id(), new int[] {e.faceRgb("up"), e.faceRgb("side")});
            return new PruebaMaqueta(Maqueta.de(is,
                    id -> c.getOrDefault(id, new int[] {0x888888, 0})[0],
                    id -> c.getOrDefault(id, new int[] {0, 0x888888})[1]));
        }
        // Any extension other than .kislas is read as a map.
        return new PruebaMaqueta(Maqueta.de(ar.pelbefen.kerocraft.engine.mundo.Mapa.leer(archivo)));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        // This is a centered square 10 px from the top. With a 854×480 GUI, l=460 and x=197.
        int l = Math.min(width, height) - 20;
        int x = (width - l) / 2, y = 10;
        g.fill(x, y, x + l, y + l, 0xFF141820);
        // The index is clamped so that a frame drawn after the third shot, before the game stops,
        // does not run past the table.
        var a = ANGULOS[Math.min(toma, ANGULOS.length - 1)];
        maqueta.dibujar(g, x, y, l, a[0], a[1], a[2]);
    }

    @Override
    public void tick() {
        // The first shot comes at tick 80 and then one every 20 ticks (80, 100, 120), so the model
        // has time to render before the first shot and 20 ticks at each new angle.
        if (++cuadros < 80 || (cuadros % 20) != 0) return;
        var mc = Minecraft.getInstance();
        Screenshot.grab(mc.gameDirectory, "maqueta_" + (toma + 1) + ".png",
                mc.getMainRenderTarget(), m -> {});
        // The counter moves on only after the shot, so render keeps drawing the angle just
        // photographed until this point. The next angle then has 20 ticks to show before its shot.
        toma++;
        if (toma >= ANGULOS.length) {
            maqueta.close();
            mc.stop();
        }
    }

    /** Ticks desde que se abrió la pestaña, o -1 si no hay prueba. */
    private static int esperaPantalla = -1;

    /** Llamado una vez por tick, desde el cliente. */
    static void alTick() {
        if (esperaPantalla < 0) return;
        esperaPantalla++;
        var mc = Minecraft.getInstance();
        if (esperaPantalla == 60) {
            // 60 ticks ≈ 3 s.
            Screenshot.grab(mc.gameDirectory, "pantalla_1.png",
                    mc.getMainRenderTarget(), m -> {});
            // The resize applies scale 4 before the second shot, which comes 40 ticks later.
            mc.options.guiScale().set(4);
            mc.resizeDisplay();
        } else if (esperaPantalla == 100) {
            Screenshot.grab(mc.gameDirectory, "pantalla_2.png",
                    mc.getMainRenderTarget(), m -> {});
            mc.options.guiScale().set(0); // volver a automático
            // Resetting to -1 stops alTick from counting again.
            esperaPantalla = -1;
            mc.stop();
        }
    }
}
