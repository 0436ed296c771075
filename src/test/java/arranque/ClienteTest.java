/*
 * Plays the client features end to end on the shared game run by Partida: linking an account, the
 * constructor block with its credit checks and refund, a mural preview built from a dropped
 * reference image and its placement, and paintings with generated, framed and uploaded images. The
 * tests share one account and world, so each begins with vincular and creditos to set a known
 * state rather than relying on test order. correr sends commands and returns their output; hasta
 * returns the output once its check passes.
 */
package arranque;

import static arranque.Partida.correr;
import static arranque.Partida.hasta;
import static org.junit.jupiter.api.Assertions.*;

import ar.pelbefen.kerocraft.mod.ModContent;
import ar.pelbefen.kerocraft.mod.client.CuadrosCliente;
import ar.pelbefen.kerocraft.mod.client.CuadrosPintados;
import ar.pelbefen.kerocraft.mod.client.CuentaCliente;
import ar.pelbefen.kerocraft.mod.client.PreviewState;
import ar.pelbefen.kerocraft.mod.net.Payloads;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.decoration.Painting;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import portal.PortalKero;

/** Los trabajos del cliente, desde el arranque y contra el portal sustituto, como los haria un jugador. */
class ClienteTest {
    /**
     * Shared handle to the running client and server.
     */
    private static final Arranque A = Partida.A;

    @Test
    void cuenta() throws Exception {
        // The starting link state is kept so the test can relink at the end and leave later tests
        // as it found them.
        boolean estaba = CuentaCliente.vinculado();
        hasta(s -> s.contains("vinculado."), "/kerocraft logout");
        // Both commands run while unlinked: cuenta reports no link, and the second logout says it
        // was not linked.
        String s = hasta(x -> x.contains("no estaba vinculado"), "/kerocraft cuenta", "/kerocraft logout");
        assertTrue(s.contains("todavía no está vinculado"), s);

        assertTrue(vincular().contains("Te quedan"));
        // Linking leaves exactly one saved session under the game folder's home directory.
        assertEquals(1, Partida.CARPETA.resolve("home/.kerocraft/sesiones").toFile().list().length);
        s = hasta(x -> x.contains("Una invocación"), "/kerocraft login", "/kerocraft cuenta");
        // The account report lists the prices: 10 for an invocation and 4 for a mural.
        assertTrue(s.contains("ya está vinculado") && s.contains("cuesta 10 y un mural 4"), s);

        hasta(x -> x.contains("ya no está vinculado"), "/kerocraft logout");
        assertFalse(CuentaCliente.vinculado());
        if (estaba) vincular();
    }

    @Test
    void constructor() throws Exception {
        vincular();
        creditos(0);
        // Stands at a spot, places a constructor block two blocks east, interacts with it, and
        // types a prompt on its first screen.
        String s = correr("ir 300 80 300 0 0", "poner 302 80 300 kerocraft:constructor", "bloque 302 80 300",
                "ticks 1", "boton una construcción", "escribir una torre de piedra", "tecla ENTER");
        assertTrue(s.contains("[pantalla] ConstructorScreen"), s);
        // The detail choices appear only after the prompt is handled, so the test waits for that
        // button.
        hasta(x -> hayBoton("Regular"));
        s = correr("pantalla", "boton regular", "boton sola", "boton general", "pantalla");
        assertTrue(s.contains("¿Cuánto detalle?") && s.contains("Cuesta 10 créditos"), s);

        // Sin creditos no se genera nada.
        hasta(x -> hayBoton("Volver"), "boton invocar");
        // With zero credits the screen reports the shortfall and no preview starts.
        assertTrue(correr("pantalla").contains("No te alcanzan los créditos"));
        assertFalse(PreviewState.active());

        creditos(20);
        hasta(x -> x.contains("Te quedan 20."), "boton volver", "boton invocar");
        s = correr("pantalla");
        assertTrue(s.contains("Invocando") && !s.contains("preparando"), s);
        hasta(x -> x.contains("Cancelado."), "boton cancelar");
        assertFalse(PreviewState.active());

        // Once the preview is active no screen is open, and the overlay text shows the prompt.
        hasta(x -> PreviewState.active(), "boton invocar");
        assertNull(A.cliente.screen);
        assertTrue(correr("pantalla").contains("una torre de piedra"));
        correr("tecla X");

        // Una referencia toda de un color no da malla: la imagen ya cobrada se devuelve.
        Path lisa = Partida.CARPETA.resolve("lisa.png");
        // A new TYPE_INT_RGB image is all black, so this reference has a single color.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", lisa.toFile());
        creditos(10);
        correr("bloque 302 80 300", "ticks 1", "boton ajustes", "soltar " + lisa, "ticks 1",
                "boton una construcción", "escribir una torre de piedra", "tecla ENTER");
        hasta(x -> hayBoton("Regular"));
        hasta(x -> hayBoton("Volver"), "boton regular", "boton sola", "boton general", "boton invocar");
        assertTrue(correr("pantalla").contains("Se te devolvieron"));
        // After the refund the balance is back to 10.
        assertTrue(hasta(x -> x.contains("Una invocación"), "tecla ESC", "/kerocraft cuenta").contains("te quedan 10"));
    }

    /** La vista previa de un mural hecho sobre una imagen de referencia soltada en la ventana. */
    @Test
    void vistaPreviaConReferencia() throws Exception {
        vincular();
        creditos(4);
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        // Left half red and right half blue; the preview palette is expected to hold three
        // entries.
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, x < 8 ? 0xFF0000 : 0x0000FF);
        Path png = Partida.CARPETA.resolve("ref.png");
        ImageIO.write(img, "png", png.toFile());

        String s = correr("ir 300 80 340 0 0", "poner 302 80 340 kerocraft:constructor", "bloque 302 80 340",
                "ticks 1", "boton ajustes", "soltar " + png, "ticks 1", "pantalla");
        assertTrue(s.contains("[quitar ref.png]"), s);
        hasta(x -> PreviewState.active(), "boton un mural", "escribir una bandera", "tecla ENTER",
                "boton en una pared", "boton 32", "ticks 1", "ventana 900 500", "boton invocar");
        // La referencia llena el mural: 32x32 de rojo y azul.
        assertTrue(PreviewState.preview().summary().contains("32x32   1024 bloques"), PreviewState.preview().summary());
        assertEquals(3, PreviewState.preview().palette().size(), PreviewState.preview().palette().toString());

        // After these keys the overlay reports a 90 degree turn, a 90 degree tip and mirroring,
        // and the 32 x 32 wall now lies as 32 x 1 x 32, with the anchor at Y 81.
        s = correr("tecla R", "tecla T", "tecla M", "tecla G", "tecla G", "tecla H", "pantalla");
        assertTrue(s.contains("32 x 1 x 32") && s.contains("giro 90   vuelco 90   espejado"), s);
        assertEquals(81, PreviewState.anchor().getY());

        // Discarding offers recovery with V, which brings back the same preview marked as
        // recovered.
        hasta(x -> x.contains("Aprieta V"), "tecla X");
        assertFalse(PreviewState.active());
        hasta(x -> PreviewState.active(), "tecla V");
        assertTrue(PreviewState.preview().summary().startsWith("recuperado"));

        // Se coloca girado y espejado: cada bloque donde la vista previa lo mostraba.
        correr("tecla R", "tecla M");
        var esperado = new HashMap<BlockPos, String>();
        // orientedSize is the size after turning, so the loop walks the preview as it will be
        // placed. Each non-empty cell maps to the anchor plus its offset, with its palette state
        // string.
        int[] t = PreviewState.orientedSize();
        var paleta = PreviewState.preview().palette();
        for (int x = 0; x < t[0]; x++) for (int y = 0; y < t[1]; y++) for (int z = 0; z < t[2]; z++) {
            if (PreviewState.at(x, y, z) != 0) esperado.put(PreviewState.anchor().offset(x, y, z), paleta.get(PreviewState.at(x, y, z)));
        }
        assertEquals(1024, esperado.size());
        // ENTER places the build; the wait passes only once every expected position holds exactly
        // that state string.
        hasta(x -> esperado.entrySet().stream().allMatch(
                e -> A.servidor.overworld().getBlockState(e.getKey()).toString().equals(e.getValue())), "tecla ENTER");
        assertFalse(PreviewState.active());
    }

    @Test
    void cuadros() throws Exception {
        vincular();
        creditos(4);
        int id = colgar();
        Painting cuadro = (Painting) A.servidor.overworld().getEntity(id);
        // With the kero in hand, the painting is used and a subject typed; the next screen asks
        // for a style.
        String s = correr("mano kero", "pintura " + id, "ticks 1", "escribir un gato naranja", "tecla ENTER", "pantalla");
        assertTrue(s.contains("¿Qué quieres en el cuadro?") && s.contains("¿Algún estilo?"), s);
        // The screen closes once the request is sent. The painting's data then names an image
        // whose texture the client has loaded.
        hasta(x -> A.cliente.screen == null, "boton acuarela", "boton invocar");
        String imagen = cuadro.getData(ModContent.IMAGEN_CUADRO).imagen();
        assertNotNull(CuadrosCliente.textura(imagen));

        // Quien vuelve a ver el cuadro recibe su imagen.
        correr("salir", "volver", "ir 300 80 380 0 0");
        hasta(x -> CuadrosPintados.de(id) != null);
        assertEquals(imagen, CuadrosPintados.de(id).imagen());

        // El encuadre queda en el cuadro; la imagen propia lo pinta gratis.
        hasta(x -> cuadro.getData(ModContent.IMAGEN_CUADRO).encaje() == 1, "mano encuadre", "pintura " + id,
                "ticks 1", "boton entera");
        assertTrue(correr("boton listo", "pintura " + id, "ticks 1", "pantalla").contains("entera · 1.0x"));
        Path gif = Partida.CARPETA.resolve("propia.gif");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "gif", gif.toFile());
        // lo que manda SubirImagenCuadro una vez elegido el archivo (el dialogo nativo pide un escritorio)
        byte[] datos = Files.readAllBytes(gif);
        // Runs on the client's executor and sends one packet per chunk from partir.
        A.cliente.execute(() -> Payloads.SubirImagen.partir(id, 7, datos).forEach(PacketDistributor::sendToServer));
        hasta(x -> !cuadro.getData(ModContent.IMAGEN_CUADRO).imagen().equals(imagen));
        // The balance stays at 0 after the upload, so the uploaded image was not charged on top of
        // the earlier painting.
        assertTrue(hasta(x -> x.contains("Una invocación"), "tecla ESC", "/kerocraft cuenta").contains("te quedan 0"));

        // Otro cuadro colgado en el mismo lugar la recuerda, y agachado con el kero se guarda.
        String propia = cuadro.getData(ModContent.IMAGEN_CUADRO).imagen();
        int otro = colgar();
        assertEquals(propia, A.servidor.overworld().getEntity(otro).getData(ModContent.IMAGEN_CUADRO).imagen());
        s = hasta(x -> x.contains("Guardada en"), "agachar si", "mano kero", "pintura " + otro, "ticks 1");
        correr("agachar no", "mano nada");
        // Takes the file name after "imagenes/", up to the next whitespace; 9 is the length of
        // that prefix.
        String nombre = s.substring(s.indexOf("imagenes/") + 9).split("\\s")[0];
        assertTrue(nombre.endsWith(".gif") && Files.isRegularFile(Partida.CARPETA.resolve("kerocraft/imagenes/" + nombre)), s);
    }

    // ── ayudas ──────────────────────────────────────────────────────────

    private static int colgar() {
        // Hangs a painting at a fixed spot; the command output carries the new entity id, parsed
        // below.
        String s = correr("ir 300 80 380 0 0", "colgar 300 81 382 norte 2 1", "ticks 1");
        Matcher m = Pattern.compile("pintura (\\d+) colgada").matcher(s);
        assertTrue(m.find(), s);
        return Integer.parseInt(m.group(1));
    }

    /** Vincula el juego si no lo esta: pide el enlace y lo abre, como una persona. */
    private static String vincular() throws Exception {
        // When already linked this returns an empty string, so a caller that checks the text must
        // start unlinked.
        if (CuentaCliente.vinculado()) return "";
        String s = hasta(x -> x.contains("/vincular/"), "/kerocraft login");
        // The link URL appears between angle brackets; fetching it approves the link, and the
        // response body is discarded.
        Matcher m = Pattern.compile("<(http[^>]*/vincular/[^>]*)>").matcher(s);
        assertTrue(m.find(), s);
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(m.group(1))).build(),
                BodyHandlers.discarding());
        // Returns the confirmation text, which includes the remaining credits.
        return hasta(x -> x.contains("Ya puedes invocar"));
    }

    /** Deja la cuenta con n creditos: solo la prueba los da (o los quita). */
    private static void creditos(int n) {
        // Reads the current balance from the account report and grants the difference, which may
        // be negative, so the balance ends at n.
        Matcher m = Pattern.compile("te quedan (\\d+) créditos")
                .matcher(hasta(x -> x.contains("Una invocación"), "/kerocraft cuenta"));
        assertTrue(m.find());
        PortalKero.darCreditos("Kero", n - Integer.parseInt(m.group(1)));
    }

    private static boolean hayBoton(String etiqueta) {
        // Looks only at visible Button widgets of the open screen and matches a substring of their
        // label; with no screen open it gives false.
        return A.cliente.screen != null && A.cliente.screen.children().stream().anyMatch(
                w -> w instanceof Button b && b.visible && b.getMessage().getString().contains(etiqueta));
    }
}
