/*
 * Checks server-side work in the shared game from `Partida`: commands typed as lines, packets sent
 * as the client sends them, logging out and back in, and the replacement portal's version notice
 * and distinctions. A single model, `caja.glb`, is written once before the tests and used by every
 * build. Tests that change shared state (the models folder, `kerocraft.properties`, the player's
 * op level, the player's position) restore it in finally blocks or with a closing "ir" line. Later
 * tests can therefore assume the defaults that `Partida` set up. Block checks go through
 * `nivel()`, because another test class may have replaced the server.
 */
package arranque;

import static arranque.Partida.A;
import static arranque.Partida.CARPETA;
import static org.junit.jupiter.api.Assertions.*;

import ar.pelbefen.kerocraft.engine.build.PipelineTest;
import ar.pelbefen.kerocraft.mod.Distinciones;
import ar.pelbefen.kerocraft.mod.Engine;
import ar.pelbefen.kerocraft.mod.PendientesDisco;
import ar.pelbefen.kerocraft.mod.client.PreviewState;
import ar.pelbefen.kerocraft.mod.net.Payloads;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Los trabajos del servidor desde el arranque: comandos, paquetes, salir y volver, y el portal. */
class ServidorTest {
    /**
     * The models folder of the shared game folder; tests move it aside and back, so its path must
     * stay fixed.
     */
    static final Path MODELOS = Engine.modelsDir(CARPETA);

    @BeforeAll
    static void modelo() throws Exception {
        // Runs once before all tests, so every build can find `caja.glb`.
        Files.createDirectories(MODELOS);
        Files.write(MODELOS.resolve("caja.glb"), PipelineTest.glb());
    }

    /** La linea que devuelve al jugador adonde esta. */
    static String aqui() {
        // Built before a test moves the player, and run at its end to bring the player back.
        var p = A.jugador().position();
        return "ir " + p.x + " " + p.y + " " + p.z;
    }

    @Test
    void modelosListaLosGlbYSinNingunoDiceDondePonerlos() throws Exception {
        Path aparte = CARPETA.resolve("modelos-aparte");
        // Moving the folder away gives the empty case; the finally block moves it back even if the
        // command fails, so later tests still see `caja.glb`.
        Files.move(MODELOS, aparte);
        String vacio;
        try {
            vacio = Partida.correr("/kerocraft modelos");
        } finally {
            Files.move(aparte, MODELOS);
        }
        assertTrue(vacio.contains("No hay modelos. Pon archivos .glb en " + MODELOS), vacio);
        assertTrue(Partida.correr("/kerocraft modelos").contains("  caja.glb"));
    }

    @Test
    void construirConCadaTamanoYFormaPoneLosBloquesEnElNivel() {
        String volver = aqui();
        String[] pedidos = {"tamano 20 edificio", "bloques 600 macizo", "altura 7 escultura",
                "largo 12 macizo edificio", "jugadores 1 macizo escultura", "libre"};
        for (int i = 0; i < pedidos.length; i++) {
            // Each build starts 100 blocks further east (i = 0 → 5000, i = 5 → 5500), so no build
            // lands on an earlier one.
            String dicho = Partida.correr("ir " + (5000 + 100 * i) + " 300 5000", "/kerocraft construir caja " + pedidos[i]);
            // Captures width, height, length, block count and the corner x, y, z into `n[0..6]`;
            // `n[3]` is the count that `puestos` must reach.
            Matcher m = Pattern.compile("(\\d+)x(\\d+)x(\\d+)  (\\d+) bloques\n.*formas.*\n.*jugador.*\n"
                    + ".*motor  \\d+ ms, colocando desde (-?\\d+) (-?\\d+) (-?\\d+)").matcher(dicho);
            assertTrue(m.find(), dicho);
            int[] n = new int[7];
            for (int k = 0; k < 7; k++) n[k] = Integer.parseInt(m.group(k + 1));
            // en los ticks siguientes aparecen en el nivel tantos bloques como dice el informe
            assertTrue(A.hasta(() -> puestos(n) == n[3], 10), dicho);
        }
        Partida.correr(volver);
    }

    /** Los bloques en la caja de ancho x alto x largo (n[0..2]) desde la esquina n[4..6]. */
    static int puestos(int[] n) {
        // Checks every cell of the box and counts the non-air ones; a 20×10×10 box means 2000
        // lookups per poll.
        int puestos = 0;
        for (int x = 0; x < n[0]; x++)
            for (int y = 0; y < n[1]; y++)
                for (int z = 0; z < n[2]; z++)
                    if (!nivel().getBlockState(new BlockPos(n[4] + x, n[5] + y, n[6] + z)).isAir()) puestos++;
        return puestos;
    }

    @Test
    void construirRechazaUnModeloQueNoEstaYSinTallerONivel2NoSeOfrece() throws Exception {
        // An unknown model name must be reported by name.
        assertTrue(Partida.correr("/kerocraft construir nada").contains("No encuentro el modelo nada"));
        var perfil = A.jugador().getGameProfile();
        // Saved so the finally block can give back the original op level.
        int nivel = A.servidor.getPlayerList().opLevel(perfil);
        String dicho;
        try {
            // With no keys, `kero.taller` is dropped from the properties, so both commands run
            // without the workshop setting.
            Partida.ajustes();
            dicho = Partida.correr("/kerocraft construir caja", "/kerocraft modelos");
            Partida.ajustes("kero.taller=si");
            // Workshop back on, but op level 1, for the third command.
            A.servidor.getPlayerList().op(perfil, 1);
            dicho += Partida.correr("/kerocraft construir caja");
        } finally {
            Partida.ajustes("kero.taller=si");
            A.servidor.getPlayerList().op(perfil, nivel);
        }
        // Counts error markers by splitting: "a[error]b[error]c[error]d" splits into 4 pieces, so
        // 3 errors.
        assertEquals(3, dicho.split("\\[error]").length - 1, dicho);
    }

    @Test
    void deshacerDevuelveLoQueLaUltimaConstruccionReemplazo() {
        // la caja de 20x10x10 centrada en 9000 300 9000 tiene su pared en 8990 305 9000
        BlockPos pared = new BlockPos(8990, 305, 9000), esquina = new BlockPos(8990, 300, 8995);
        String volver = aqui();
        // Stone is placed first where the box wall will go, so undoing must bring that stone back.
        Partida.correr("poner 8990 305 9000 minecraft:stone", "ir 9000 300 9000", "/kerocraft construir caja tamano 20");
        // Waits until the build reaches the corner before checking the wall.
        assertTrue(A.hasta(() -> !nivel().getBlockState(esquina).isAir(), 10));
        assertNotEquals("minecraft:stone", nivel().getBlockState(pared).toString());
        // Undo reports 644 blocks; the "volver" line then returns the player.
        assertTrue(Partida.correr("/kerocraft deshacer", volver).contains("644 bloques restaurados"));
        assertEquals("minecraft:stone", nivel().getBlockState(pared).toString());
        assertTrue(nivel().getBlockState(esquina).isAir());
        // Clears the stone so the area is left as air.
        Partida.correr("poner 8990 305 9000 minecraft:air");
    }

    /** Pide la caja como la pide el cliente, y espera la vista previa que vuelve. */
    static Payloads.Preview pedirCaja() {
        // Compared by identity below, so any new preview object counts as the reply.
        Payloads.Preview antes = PreviewState.preview();
        PacketDistributor.sendToServer(new Payloads.RequestBuild("caja", 0, 20, false, true));
        assertTrue(A.hasta(() -> PreviewState.preview() != antes, 20));
        return PreviewState.preview();
    }

    @Test
    void requestBuildConstruyeElModeloEnUnaVistaPrevia() {
        String resumen = pedirCaja().summary();
        assertTrue(resumen.startsWith("caja   20x10x10   644 bloques"), resumen);
        // Discarding must leave no active preview within 5 s.
        PacketDistributor.sendToServer(new Payloads.Discard(false));
        assertTrue(A.hasta(() -> !PreviewState.active(), 5));
    }

    @Test
    void loGeneradoSinColocarSeGuardaAlSalirYAlApagarYVuelveConV() {
        Payloads.Preview hecha = pedirCaja();
        // A preview that was never placed is announced on return, with V to see it.
        assertTrue(Partida.correr("salir", "volver", "ticks 1").contains("aprieta V para verlas"));
        // With no screen open, "tecla" posts a key event instead of calling a screen.
        Partida.correr("tecla V");
        assertTrue(A.hasta(() -> PreviewState.preview() != hecha, 5));
        assertTrue(PreviewState.preview().summary().matches("recuperado 1 de \\d+   20x10x10 .*"));
        // al apagarse el servidor se guarda lo de quien sigue conectado
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(A.servidor));
        // After the stop event, the first saved pending build for this player has the box width of
        // 20.
        assertEquals(20, PendientesDisco.cargar(CARPETA, A.jugador().getUUID()).get(0).width);
    }

    @Test
    void alEntrarSeAnunciaLaVersionNuevaSalvoQueEsteApagado() throws Exception {
        // Leaving and returning triggers the portal version check.
        String dicho = Partida.correr("salir", "volver");
        // la consulta al portal va aparte: si no volvio todavia, el aviso llega en algun tick
        for (int i = 0; i < 500 && !dicho.contains("KeroCraft 9.9.9"); i++) dicho += Partida.correr("ticks 1");
        assertTrue(dicho.contains("KeroCraft 9.9.9 ya está disponible.\n[chat Kero]   Lo nuevo de KeroCraft 9.9.9.\n"
                + "[chat Kero]   ▸ Descargar <" + Partida.SITIO + "/kerocraft.jar>"), dicho);
        try {
            // Same login with `kero.avisar_version=no`; the finally block restores the default
            // properties.
            Partida.ajustes("kero.taller=si", "kero.avisar_version=no");
            dicho = Partida.correr("salir", "volver");
        } finally {
            Partida.ajustes("kero.taller=si");
        }
        assertFalse(dicho.contains("9.9.9"), dicho);
    }

    @Test
    void conDistincionElNombreEsArcoirisEnElChatYLaListaHastaQueSale() throws Exception {
        Path archivo = CARPETA.resolve("distinciones.properties");
        UUID id = A.jugador().getUUID();
        // Gives this player's UUID a distinction in the file the portal reads.
        Files.writeString(archivo, id + "=fundador\n");
        Partida.correr("salir", "volver");
        // The tab-list name is set some ticks after login.
        boolean llego = A.hasta(() -> A.jugador().getTabListDisplayName() != null, 10);
        Component chat = A.jugador().getDisplayName(), lista = A.jugador().getTabListDisplayName();
        // Emptying the file and logging out must make the distinction be forgotten.
        Files.writeString(archivo, "");
        Partida.correr("salir");
        boolean olvidada = !Distinciones.tiene(id);
        Partida.correr("volver");
        // Checked only after "volver", so the player is back even when this fails.
        assertTrue(llego && arcoiris(chat) && arcoiris(lista) && olvidada);
        // Without the distinction, the name has no per-letter parts.
        assertEquals(List.of(), A.jugador().getDisplayName().getSiblings());
    }

    /** El nombre, letra por letra, cada una de otro color. */
    static boolean arcoiris(Component nombre) {
        // "Kero" has four letters, so four distinct part colours means each letter has its own
        // colour.
        return nombre != null && nombre.getString().equals("Kero") && nombre.getSiblings().stream()
                .map(l -> l.getStyle().getColor().getValue()).distinct().count() == 4;
    }

    /** El nivel del servidor de ahora: otra prueba puede haber creado un mundo nuevo. */
    private static Level nivel() {
        // Read on every call, because "nuevo" in another test replaces `A.servidor`.
        return A.servidor.overworld();
    }
}
