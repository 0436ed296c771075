package ar.pelbefen.kerocraft.mod.client;

import ar.pelbefen.kerocraft.mod.Encuadre;
import ar.pelbefen.kerocraft.mod.ImagenPropia;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.decoration.Painting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guarda a la carpeta <code>kerocraft/imagenes</code> del minecraft la imagen de un cuadro. Se
 * escribe el archivo tal cual se cargó, con extensión .gif o .png según su contenido.
 */
public final class GuardarCuadro {

    private static final Logger LOG = LoggerFactory.getLogger("kerocraft");
    private static final DateTimeFormatter CUANDO = DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss");

    private GuardarCuadro() {}

    /** La carpeta donde se juntan las imágenes guardadas. */
    public static Path carpeta() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("kerocraft").resolve("imagenes");
    }

    /** Guarda la imagen que el cuadro muestra y avisa en el chat qué pasó. */
    public static void guardar(Painting cuadro) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player there is no chat to report to, so nothing is done.
        if (mc.player == null) return;
        Encuadre e = CuadrosPintados.de(cuadro.getId());
        String id = e == null ? null : e.imagen();
        if (id == null || id.isEmpty()) {
            avisar("Este cuadro todavía no tiene imagen");
            return;
        }
        // These bytes are written to disk unchanged.
        byte[] png = CuadrosCliente.bytes(id);
        if (png == null) {
            // ni siquiera se cargó: se lo pide y se avisa que vuelva a probar en un momento
            CuadrosCliente.textura(id);
            avisar("La imagen todavía se está cargando, probá de nuevo en un segundo");
            return;
        }
        try {
            Path carpeta = carpeta();
            Files.createDirectories(carpeta);
            // The id must have at least 8 characters; a shorter one throws here and ends in the
            // failure message below.
            String sufijo = "-" + id.substring(0, 8) + (ImagenPropia.esGif(png) ? ".gif" : ".png");
            String nombre = "kerocraft-" + LocalDateTime.now().format(CUANDO) + sufijo;
            // La misma imagen guardada antes lleva otra hora en el nombre, pero el mismo final.
            try (var guardadas = Files.list(carpeta)) {
                // Reusing the old file's name makes the existence check below report it as already
                // saved instead of writing a copy.
                nombre = guardadas.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(sufijo))
                        .findFirst().orElse(nombre);
            }
            Path destino = carpeta.resolve(nombre);
            // Also catches a second save of the same image within the same second, since the name
            // only goes down to seconds.
            if (Files.exists(destino)) {
                avisar("Ya la tenías guardada: " + nombre);
                return;
            }
            Files.write(destino, png);
            LOG.info("cuadro guardado en {}", destino);
            avisar("Guardada en .minecraft/kerocraft/imagenes/" + nombre);
        } catch (Exception ex) {
            LOG.warn("no se pudo guardar el cuadro: {}", ex.toString());
            avisar("No se pudo guardar la imagen");
        }
    }

    private static void avisar(String texto) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) mc.player.displayClientMessage(Component.literal(texto), false);
    }
}
