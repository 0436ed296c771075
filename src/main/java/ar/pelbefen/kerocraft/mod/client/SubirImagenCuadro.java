package ar.pelbefen.kerocraft.mod.client;

import ar.pelbefen.kerocraft.mod.CuadrosDisco;
import ar.pelbefen.kerocraft.mod.ImagenPropia;
import ar.pelbefen.kerocraft.mod.net.Payloads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Abre el explorador de archivos del sistema para elegir la imagen de un
 * marco y, si está bien, se la manda al servidor en trozos.
 *
 * PNG, JPG y GIF. Las fijas pasan por {@link ImagenPropia#prepararFija}.
 * Los GIF se mandan tal cual llegaron, pero se revisa por adelantado que
 * quepan.
 */
public final class SubirImagenCuadro {

    private static final org.slf4j.Logger LOG =
            org.slf4j.LoggerFactory.getLogger("kerocraft");

    /** Tope del archivo elegido, en bytes. */
    private static final long ARCHIVO_MAX = 25L << 20;

    private static volatile boolean eligiendo;

    private SubirImagenCuadro() {}

    /**
     * Abre el selector y sube la imagen al marco. Corre todo en un hilo
     * aparte. {@code estado} avisa en qué va, siempre desde el hilo del
     * juego.
     */
    public static void elegir(int entidad, Consumer<String> estado) {
        if (eligiendo) return;
        eligiendo = true;
        var hilo = new Thread(() -> {
            try {
                var ruta = ventana();
                if (ruta == null) { enJuego(() -> estado.accept("")); return; }
                enJuego(() -> estado.accept("preparando…"));
                byte[] datos = preparar(Path.of(ruta));
                // Se guarda en el disco del cliente.
                String id = CuadrosDisco.guardar(
                        Minecraft.getInstance().gameDirectory.toPath(), datos);
                var partes = Payloads.SubirImagen.partir(entidad,
                        ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE), datos);
                enJuego(() -> {
                    // Se precarga antes de mandarla al servidor.
                    CuadrosCliente.precargar(id);
                    for (var p : partes) PacketDistributor.sendToServer(p);
                    estado.accept(ImagenPropia.esGif(datos) ? "GIF subido" : "imagen subida");
                });
                LOG.info("imagen propia {} ({} bytes) subida en {} trozos",
                        id, datos.length, partes.size());
            } catch (Rechazo r) {
                enJuego(() -> estado.accept(r.getMessage()));
            } catch (Exception e) {
                LOG.warn("no se pudo subir la imagen: {}", e.toString());
                enJuego(() -> estado.accept("No se pudo abrir ese archivo."));
            } finally {
                eligiendo = false;
            }
        }, "kerocraft-subir-imagen");
        hilo.setDaemon(true);
        hilo.start();
    }

    /** La ventana nativa de elegir archivo; null si se canceló. */
    private static String ventana() {
        try (MemoryStack pila = MemoryStack.stackPush()) {
            String[] patrones = {"*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp"};
            var filtros = pila.mallocPointer(patrones.length);
            for (var p : patrones) filtros.put(pila.UTF8(p));
            filtros.flip();
            return TinyFileDialogs.tinyfd_openFileDialog(
                    "Elige una imagen o un GIF", null, filtros, "Imágenes y GIF", false);
        }
    }

    /** Revisa el archivo y lo deja listo para mandar; {@link Rechazo} diciendo por qué no. */
    private static byte[] preparar(Path archivo) throws Exception {
        if (Files.size(archivo) > ARCHIVO_MAX)
            throw new Rechazo("El archivo pesa demasiado.");
        byte[] original = Files.readAllBytes(archivo);
        if (ImagenPropia.esGif(original)) {
            if (original.length > 4194304)
                throw new Rechazo("El GIF pesa más de 4 MB.");
            String problema = ImagenPropia.problema(original);
            if (problema != null) throw new Rechazo(problema);
            return original;
        }
        try {
            return ImagenPropia.prepararFija(original);
        } catch (java.io.IOException e) {
            throw new Rechazo("Ese archivo no es una imagen que se pueda colgar. Usa PNG, JPG o GIF.");
        }
    }

    private static void enJuego(Runnable r) {
        Minecraft.getInstance().execute(r);
    }

    /** Mensaje para el usuario: no es un error inesperado. */
    private static final class Rechazo extends Exception {
        Rechazo(String motivo) { super(motivo); }
    }
}
