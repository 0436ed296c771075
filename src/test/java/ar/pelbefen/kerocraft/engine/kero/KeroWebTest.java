/*
 * Runs KeroWeb, Vinculacion, Actualizacion, Router and Planner over loopback HTTP against a
 * PortalKero server started once for the class. Each test links a new account with a random device
 * id through vincular, which also checks the link flow: a pending poll, approval by fetching the
 * returned URL, then a poll carrying the name and a token. Credits are granted only through
 * PortalKero.darCreditos, never through the client.
 */
package ar.pelbefen.kerocraft.engine.kero;

import static org.junit.jupiter.api.Assertions.*;

import ar.pelbefen.kerocraft.engine.ai.Planner;
import ar.pelbefen.kerocraft.engine.ai.Proveedor;
import ar.pelbefen.kerocraft.engine.ai.Router;
import ar.pelbefen.kerocraft.engine.mesh.GlbReader;
import ar.pelbefen.kerocraft.engine.mesh.Mesh;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import portal.PortalKero;

/** KeroWeb y Vinculacion contra el portal sustituto, arrancado en un puerto libre. */
class KeroWebTest {

    static HttpServer portal;
    static String sitio;

    @BeforeAll
    static void arrancar() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from the server address to
        // build the base URL with a trailing slash. The version string given here is what the
        // update check later reports.
        portal = PortalKero.iniciar(0, "1.7.0", null);
        sitio = "http://127.0.0.1:" + portal.getAddress().getPort() + "/";
    }

    @AfterAll
    static void parar() {
        // Stops with no grace period so the port is released once the class ends.
        portal.stop(0);
    }

    /** Pide el codigo, lo aprueba abriendo el enlace y devuelve el token que llega al consultar. */
    static String vincular(String nombre) throws Exception {
        Vinculacion.Solicitud s = Vinculacion.pedir(sitio, UUID.randomUUID().toString(), nombre);
        assertTrue(Vinculacion.consultar(sitio, s).pendiente());
        HttpResponse<String> web = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(s.url())).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, web.statusCode());
        Vinculacion.Paso paso = Vinculacion.consultar(sitio, s);
        assertTrue(paso.aprobada());
        assertEquals(nombre, paso.nombre());
        assertFalse(paso.token().isBlank());
        return paso.token();
    }

    @Test
    void vinculaYUnaCuentaNuevaEmpiezaSinCreditos() throws Exception {
        Proveedor.Cuenta c = new KeroWeb(sitio, vincular("ana")).cuenta();
        assertEquals("ana", c.nombre());
        assertEquals(0, c.creditos());
        assertTrue(c.porImagen() > 0 && c.porMalla() > 0);
    }

    @Test
    void cobraLaImagenYLaMallaYDevuelveUnaVez() throws Exception {
        KeroWeb kero = new KeroWeb(sitio, vincular("beto"));
        // A new account has zero credits, so the image request throws SinCreditos.
        assertThrows(KeroWeb.SinCreditos.class, () -> kero.imagen("un dragon rojo", "creacion"));

        PortalKero.darCreditos("beto", 20);
        Proveedor.Cuenta precios = kero.cuenta();
        byte[] png = kero.imagen("un dragon rojo", "creacion");
        String deLaImagen = kero.ultimaInvocacion();
        assertNotNull(deLaImagen);
        Proveedor.Malla malla = kero.malla(png, "image/png", "un dragon rojo", 32, pct -> {});
        Mesh mesh = GlbReader.fromGlb(malla.glb());
        assertTrue(mesh.triangleCount() > 0);
        assertEquals(1, mesh.textures().size());
        // Image plus mesh together cost porObjeto: from 20 credits the balance drops to 20 minus
        // porObjeto.
        assertEquals(20 - precios.porObjeto(), kero.cuenta().creditos());

        assertTrue(kero.devolver(malla.invocacion(), "construccion: prueba"));
        // A second refund of the same invocation returns false. After the one refund the balance
        // ends at 20 minus porImagen, so the image price stays charged.
        assertFalse(kero.devolver(malla.invocacion(), "construccion: prueba"));
        assertEquals(20 - precios.porImagen(), kero.cuenta().creditos());
    }

    @Test
    void unProductoDesconocidoLoDice() throws Exception {
        KeroWeb kero = new KeroWeb(sitio, vincular("ceci"));
        IOException e = assertThrows(IOException.class, () -> kero.pase("mapa-estelar"));
        assertTrue(e.getMessage().contains("producto desconocido"));
    }

    @Test
    void routerYPlannerLeenLasRespuestas() throws Exception {
        // The inner client trades the linked token for a pass to the "charla" product, and the
        // outer client uses that pass as its token.
        KeroWeb kero = new KeroWeb(sitio, new KeroWeb(sitio, vincular("dani")).pase("charla"));
        Router.Decision d = Router.classify(kero, "un edificio de aldea medieval");
        assertTrue(d.edificioReal());
        assertFalse(d.escena());
        assertEquals("Edificio Aldea Medieval", d.nombre());

        Planner.Plan plan = new Planner(kero).plan("un castillo con una torre y un puente");
        assertEquals(3, plan.piezas().size());
        assertEquals("una torre", plan.piezas().get(1).prompt());
    }

    @Test
    void avisaDeUnaVersionMasNueva() throws Exception {
        Actualizacion.Ultima u = Actualizacion.consultar(sitio, "1.6.9");
        assertEquals("1.7.0", u.version());
        assertTrue(Actualizacion.esMasNueva(u.version(), "1.6.9"));
    }
}
