package arranque;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;
import portal.PortalKero;

/**
 * Una sola partida por JVM (el mod, como en el juego, se carga una vez): el arranque en una carpeta
 * temporal, con el portal sustituto en un puerto libre y {@code kero.sitio} apuntando a el.
 */
public final class Partida {
    public static final Path CARPETA;
    public static final HttpServer PORTAL;
    public static final String SITIO;
    public static final Arranque A;
    /** Lo que se imprimio al arrancar y entrar. */
    public static final String AL_ENTRAR;

    static {
        try {
            CARPETA = Files.createTempDirectory("kerocraft-partida");
            // Set before the portal and the Arranque start, so code that reads user.home
            // afterwards gets a folder inside the temporary one.
            System.setProperty("user.home", CARPETA.resolve("home").toString());
            Path distinciones = CARPETA.resolve("distinciones.properties");
            Files.writeString(distinciones, "");
            // Port 0 lets the system choose a free port; the real one is read back on the next
            // line.
            PORTAL = PortalKero.iniciar(0, "9.9.9", distinciones);
            SITIO = "http://127.0.0.1:" + PORTAL.getAddress().getPort();
            // Written before the Arranque is built, so the first entry already sees kero.sitio and
            // kero.taller.
            ajustes("kero.taller=si");
            Arranque[] a = new Arranque[1];
            // A lambda cannot assign the static final A, so the constructor's result passes
            // through the one-slot array.
            AL_ENTRAR = capturar(new ByteArrayOutputStream(), () -> a[0] = new Arranque(CARPETA, 4, "Kero"));
            A = a[0];
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Partida() {}

    /** Reescribe kerocraft.properties con el sitio del portal y las llaves dadas. */
    public static void ajustes(String... llaves) throws java.io.IOException {
        Files.writeString(CARPETA.resolve("kerocraft.properties"),
                "kero.sitio=" + SITIO + "\n" + String.join("\n", llaves) + "\n");
    }

    /** Corre las lineas y devuelve lo que imprimieron. */
    public static String correr(String... lineas) {
        return hasta(impreso -> true, lineas);
    }

    /** Corre las lineas y deja pasar ticks hasta que lo impreso cumpla la condicion (60 s a lo sumo); devuelve lo impreso. */
    public static synchronized String hasta(Predicate<String> listo, String... lineas) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        boolean[] cumplida = new boolean[1];
        String salida = capturar(buf, () -> {
            for (String l : lineas) A.linea(l);
            // The condition reads the whole capture buffer, so it also sees what the lines printed
            // before the ticks began.
            cumplida[0] = A.hasta(() -> listo.test(buf.toString(StandardCharsets.UTF_8)), 60);
        });
        if (!cumplida[0]) throw new AssertionError(salida);
        return salida;
    }

    private static synchronized String capturar(ByteArrayOutputStream buf, Runnable r) {
        PrintStream antes = System.out;
        // Autoflush, so each println reaches buf before the condition reads it.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            r.run();
        } finally {
            System.setOut(antes);
        }
        String salida = buf.toString(StandardCharsets.UTF_8);
        // Echoed to the real output only after it is restored, so a capture never writes into
        // itself.
        antes.print(salida);
        return salida;
    }
}
