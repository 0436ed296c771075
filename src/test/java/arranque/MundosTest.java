/*
 * Drives the single in-process game from `Partida` through written lines to check drawn worlds,
 * and starts a second game process for the mock-up check. The first two tests run inside
 * `conCuentaNueva`, which links a fresh account, clears the pending drawing files, runs the body
 * with the account token, and always ends by making an empty world and restoring the old
 * credentials. Inside, `abrir` and `dibujar` open the preset editor and wait for `mundo.png`, then
 * "nuevo" builds the world. The last test needs none of that shared state.
 */
package arranque;

import static arranque.Partida.A;
import static arranque.Partida.CARPETA;
import static arranque.Partida.SITIO;
import static org.junit.jupiter.api.Assertions.*;

import ar.pelbefen.kerocraft.engine.kero.Credenciales;
import ar.pelbefen.kerocraft.engine.kero.Vinculacion;
import ar.pelbefen.kerocraft.engine.mundo.Islas;
import ar.pelbefen.kerocraft.engine.mundo.Mapa;
import ar.pelbefen.kerocraft.engine.mundo.Relieve;
import ar.pelbefen.kerocraft.mod.mundo.MundoActivo;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;
import portal.PortalKero;

/** Los trabajos del mundo desde el arranque: el mapa que dibuja la IA, el mundo nuevo que lo adopta y la maqueta. */
class MundosTest {
    /**
     * Folder that `MundoActivo.pendiente` gives for `CARPETA`; drawn files wait here until a new
     * world takes them.
     */
    static final Path PENDIENTE = MundoActivo.pendiente(CARPETA);

    /**
     * Like a `Runnable` that receives the account token and may throw, so the bodies can call the
     * portal and touch files.
     */
    interface Prueba {
        void correr(String token) throws Exception;
    }

    /** Con una cuenta recien vinculada (sin creditos) en lugar de la que haya; al final, un mundo vacio y todo como antes. */
    static void conCuentaNueva(String nombre, Prueba prueba) throws Exception {
        // Read before the new account is saved over it, so the finally block can put it back.
        Credenciales antes = Credenciales.cargar(CARPETA, SITIO);
        // Null when nobody is in the world, and then the finally block adds no "ir" line.
        var p = A.jugador() == null ? null : A.jugador().position();
        Vinculacion.Solicitud s = Vinculacion.pedir(SITIO, UUID.randomUUID().toString(), nombre);
        // The url is fetched, and its body discarded, before `consultar` asks for the token of
        // this request.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(s.url())).build(),
                HttpResponse.BodyHandlers.discarding());
        String token = Vinculacion.consultar(SITIO, s).token();
        new Credenciales(SITIO, token, nombre).guardar(CARPETA);
        // Clears leftovers from an earlier test; a stale `mundo.kmapa` would break the
        // `assertFalse` checks on it.
        for (String f : new String[] {"mundo.kmapa", "islas.kislas", "mundo.png"}) Files.deleteIfExists(PENDIENTE.resolve(f));
        try {
            prueba.correr(token);
        } finally {
            // Empty preset, so the next test starts from a blank world; with no position the
            // second line is "", which `linea` ignores.
            Partida.correr("nuevo", p == null ? "" : "ir " + p.x + " " + p.y + " " + p.z);
            // A previously unlinked account is restored by deleting the credentials, not by saving
            // the empty ones.
            if (antes.vinculada()) antes.guardar(CARPETA);
            else Credenciales.borrar(CARPETA);
        }
    }

    /** Desde el titulo, el editor del preset con el pedido escrito y el tamano mas chico. */
    static void abrir(String preset, String pedido) {
        // "clic tamaño 0" ends in a number, so `clic` reads 0 as the fraction and clicks the
        // widget's left edge: x = getX() + 0 × (width − 1).
        Partida.correr("crear " + preset, "clic describe", "escribir " + pedido, "clic tamaño 0", "ticks 1");
    }

    static void dibujar() {
        Partida.correr("boton Dibujar");
        // Up to 30 s of ticks for the drawn image to appear.
        assertTrue(A.hasta(() -> Files.exists(PENDIENTE.resolve("mundo.png")), 30));
    }

    @Test
    void elMapaSeDibujaSoloConCreditosYElMundoNuevoSeLevantaSobreEl() throws Exception {
        conCuentaNueva("ana-mundo", token -> {
            abrir("kerocraft:mundo", "Una isla con una bahia");
            Partida.correr("boton Dibujar");
            // The refusal must show on screen without credits, and no map may be written.
            assertTrue(A.hasta(() -> Partida.correr("pantalla").contains("No te alcanzan los créditos."), 10));
            assertFalse(Files.exists(PENDIENTE.resolve("mundo.kmapa")));

            PortalKero.darCreditos(token, 5);
            dibujar();
            // The same output holds the new-world line and the result of "medir", which the last
            // assertion reads.
            String dicho = Partida.correr("boton Listo", "nuevo kerocraft:mundo", "/kerocraft mundo medir");
            Mapa m = MundoActivo.mapa();
            assertEquals(200, m.ancho);
            assertFalse(Files.exists(PENDIENTE.resolve("mundo.kmapa")), "el mundo lo adopto");
            BlockPos spawn = A.servidor.overworld().getLevelData().getSpawnPos();
            assertEquals(MundoActivo.spawn(), spawn);
            // `nuevo` moves the player to the spawn block's centre, hence the +0.5.
            assertEquals(spawn.getX() + 0.5, A.jugador().position().x);
            // MapaBiomas da el bioma del suelo del spawn; MapaDensidad, columnas que se desvian a lo sumo 1 del mapa
            String bioma = Map.of("PRADERA", "plains", "BOSQUE", "forest", "PLAYA", "beach", "DESIERTO", "desert")
                    .get(m.suelo(m.col(spawn.getX()), m.fila(spawn.getZ())).name());
            assertTrue(Partida.correr("bioma " + spawn.getX() + " " + spawn.getY() + " " + spawn.getZ())
                    .contains("[bioma] minecraft:" + bioma));
            // At least one point measured, and the worst deviation is 0 or 1.
            assertTrue(Pattern.compile("[1-9]\\d* puntos: .* peor [01],").matcher(dicho).find(), dicho);
        });
    }

    @Test
    void lasIslasDibujadasLlenanLosChunksQueSePiden() throws Exception {
        conCuentaNueva("beto-islas", token -> {
            PortalKero.darCreditos(token, 5);
            abrir("kerocraft:islas", "Tres islas flotantes");
            dibujar();
            String dicho = Partida.correr("boton Listo", "nuevo kerocraft:islas", "/kerocraft mundo medir");
            Islas is = MundoActivo.islas();
            BlockPos spawn = A.servidor.overworld().getLevelData().getSpawnPos();
            assertEquals(MundoActivo.spawn(), spawn);
            // The block just under the spawn must be the top block the islands give for that
            // column, counted from the islands' origin.
            assertEquals(is.tapa(spawn.getX() - is.origenX(), spawn.getZ() - is.origenZ()), BuiltInRegistries.BLOCK
                    .getKey(A.servidor.overworld().getBlockState(spawn.offset(0, -1, 0)).getBlock()).toString());
            // Backreferences force exact height and correct top block to equal the island column
            // count, and "sin nada" to equal the empty count; MULTILINE lets `$` end the line.
            assertTrue(Pattern.compile("islas: ([1-9]\\d*) columnas con isla, altura exacta \\1, bloque de arriba "
                    + "correcto \\1, .* vacias (\\d+), sin nada \\2$", Pattern.MULTILINE).matcher(dicho).find(), dicho);
        });
    }

    /** Otro juego, desde su comienzo: con el marcador, la prueba se pone en el titulo y el juego se cierra solo. */
    @Test
    void laPruebaDeLaMaquetaCorreAlComienzoYCierraElJuego() throws Exception {
        // A private folder that serves as `user.home` for a separate game process.
        Path dir = Files.createTempDirectory("kerocraft-maqueta");
        Path mapa = dir.resolve("prueba.kmapa");
        // A blank 32×32 image turned into a map and saved for the marker to point at.
        Relieve.generar(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), 200, 1).guardar(mapa);
        Files.writeString(dir.resolve("probar_maqueta.txt"), mapa.toString());
        Files.writeString(dir.resolve("kerocraft.properties"), "kero.sitio=" + SITIO + "\n");
        // Same Java and classpath, with the folder as both the game folder and home; stderr merged
        // so one read gets all output.
        Process juego = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"), "arranque.Arranque", dir.toString())
                .redirectErrorStream(true).start();
        try {
            // With stdin left open, `readLine` in `main` blocks, so the process ends in time only
            // if the game closes itself.
            juego.getOutputStream().write("ticks 500\n".getBytes()); // y la entrada sigue abierta
            juego.getOutputStream().flush();
            assertTrue(juego.waitFor(60, TimeUnit.SECONDS));
            String salida = new String(juego.getInputStream().readAllBytes());
            // The mock-up check must have shown its screen, and the marker file must have been
            // used up.
            assertTrue(salida.contains("[pantalla] PruebaMaqueta"), salida);
            assertFalse(Files.exists(dir.resolve("probar_maqueta.txt")));
        } finally {
            // Kills the process if it is still running after a failed wait.
            juego.destroyForcibly();
        }
    }
}
