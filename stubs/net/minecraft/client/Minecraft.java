// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama, más el constructor y runTasks() para el arranque.
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {

    public static final boolean ON_OSX = System.getProperty("os.name").toLowerCase().contains("mac");

    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Options options = new Options();
    public LocalPlayer player;
    public Screen screen;

    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final Queue<Runnable> tareas = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Corre, en orden, las tareas encoladas hasta ahora; las que estas encolen quedan para la próxima vuelta. */
    public void runTasks() {
        for (int n = tareas.size(); n > 0; n--) {
            tareas.poll().run();
        }
    }

    /**
     * Always queues until runTasks, while the real method runs the task at once when called on the
     * game thread outside a running task.
     */
    public void execute(Runnable tarea) {
        tareas.add(tarea);
    }

    /**
     * Unlike the real method, the old screen gets no removed() call, and null is kept as it is.
     */
    public void setScreen(Screen nueva) {
        screen = nueva;
        if (nueva != null) {
            nueva.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void resizeDisplay() {
    }

    /** La sesión es la del jugador local. */
    public User getUser() {
        return new User(player.getGameProfile().getName(), player.getGameProfile().getId(), "");
    }

    /** Sin sesión de Mojang: presentarse siempre sale bien. */
    public MinecraftSessionService getMinecraftSessionService() {
        return (perfil, token, servidor) -> {};
    }
}
