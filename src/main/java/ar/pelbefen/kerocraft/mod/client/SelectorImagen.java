package ar.pelbefen.kerocraft.mod.client;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Dos formas de elegir la imagen de un proyecto sin escribir rutas:
 * arrastrarla sobre la ventana, o abrir el explorador de archivos.
 *
 * Las dos caen en el mismo camino: lo que se carga vuelve como bytes PNG ya
 * achicados, para que la pantalla no tenga que saber de dónde salieron.
 */
public final class SelectorImagen {

    /** Lado máximo, en píxeles, de la imagen que se devuelve. */
    public static final int LADO_MAXIMO = 1024;

    /**
     * A null value means no screen is listening, so drops and picker results are ignored.
     */
    private static BiConsumer<String, byte[]> destino;
    private static GLFWDropCallback anterior;
    private static boolean enganchado;

    private SelectorImagen() {}

    /** Empieza a escuchar arrastres y avisa a {@code quien}. */
    public static void escuchar(BiConsumer<String, byte[]> quien) {
        destino = quien;
        engancharArrastre();
    }

    /** Al salir de la pantalla deja de avisar, para que no llegue a una vieja. */
    public static void dejarDeEscuchar() {
        destino = null;
    }

    /** Abre el explorador de archivos en un hilo aparte: el juego no se traba. */
    public static void buscar() {
        new Thread(() -> {
            String ruta;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // There are four slots for the four patterns. flip sets the limit so the dialog
                // sees exactly four.
                var filtros = stack.mallocPointer(4);
                filtros.put(stack.UTF8("*.png"));
                filtros.put(stack.UTF8("*.jpg"));
                filtros.put(stack.UTF8("*.jpeg"));
                filtros.put(stack.UTF8("*.webp"));
                filtros.flip();
                ruta = TinyFileDialogs.tinyfd_openFileDialog(
                        "Elegí una imagen para construir", "",
                        filtros, "Imágenes", false);
            } catch (Throwable t) {
                // Any failure of the dialog ends quietly, and nothing reaches the destination.
                return;
            }
            if (ruta != null) {
                // Loading is queued to the client thread.
                Minecraft.getInstance().execute(() -> cargar(Path.of(ruta)));
            }
        }, "kerocraft-selector").start();
    }

    private static void engancharArrastre() {
        // The drop hook is installed once per process. Later calls to escuchar only swap the
        // destination.
        if (enganchado) return;
        enganchado = true;
        long ventana = Minecraft.getInstance().getWindow().getWindow();
        // GLFW returns the callback this one replaces; it is kept so unused drops can be passed on
        // to it.
        anterior = GLFW.glfwSetDropCallback(ventana, (win, cantidad, nombres) -> {
            boolean tomado = false;
            if (destino != null) {
                // Solo si la pantalla activa pidió imagen (destino != null).
                for (int i = 0; i < cantidad; i++) {
                    var ruta = GLFWDropCallback.getName(nombres, i);
                    var bajo = ruta.toLowerCase();
                    if (bajo.endsWith(".png") || bajo.endsWith(".jpg")
                            || bajo.endsWith(".jpeg") || bajo.endsWith(".webp")) {
                        Path p = Path.of(ruta);
                        Minecraft.getInstance().execute(() -> cargar(p));
                        tomado = true;
                        // Only the first image in a multi-file drop is loaded.
                        break;
                    }
                }
            }
            // Lo que no es imagen (o nadie escucha) sigue al callback viejo.
            if (!tomado && anterior != null) anterior.invoke(win, cantidad, nombres);
        });
    }

    private static void cargar(Path archivo) {
        // This is checked again because the screen may have stopped listening between the pick and
        // the load.
        if (destino == null) return;
        try {
            byte[] png = achicar(Files.readAllBytes(archivo));
            destino.accept(archivo.getFileName().toString(), png);
        } catch (Exception e) {
            // Any read or decode failure is reported as (null, null).
            destino.accept(null, null);
        }
    }

    /** Redimensiona a {@link #LADO_MAXIMO} si hace falta y reescribe como PNG. */
    private static byte[] achicar(byte[] original) throws Exception {
        var img = ImageIO.read(new ByteArrayInputStream(original));
        if (img == null) throw new IllegalArgumentException("no es una imagen legible");
        int lado = Math.max(img.getWidth(), img.getHeight());
        if (lado > LADO_MAXIMO) {
            // A 2048×1000 image gives a scale of 0.5, which yields 1024×500.
            double escala = (double) LADO_MAXIMO / lado;
            // The floor of 1 keeps very thin images from reaching a zero size.
            int w = Math.max(1, (int) (img.getWidth() * escala));
            int h = Math.max(1, (int) (img.getHeight() * escala));
            // ARGB keeps transparency from the source.
            var chica = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            var g = chica.createGraphics();
            g.drawImage(img.getScaledInstance(w, h, BufferedImage.SCALE_AREA_AVERAGING), 0, 0, null);
            g.dispose();
            img = chica;
        }
        var out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
