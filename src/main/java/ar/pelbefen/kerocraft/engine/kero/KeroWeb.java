package ar.pelbefen.kerocraft.engine.kero;

import ar.pelbefen.kerocraft.engine.ai.Proveedor;
import ar.pelbefen.kerocraft.engine.json.Json;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;

/**
 * Cliente del portal: la IA, los creditos, los pases, la galeria y la cuenta.
 *
 * La credencial es el token de la sesion (lo que guarda {@link Credenciales})
 * o un pase efimero sacado con {@link #pase}: el portal sabe cual es cual.
 * Cada pedido pagado devuelve una invocacion, con la que despues se pide
 * la devolucion o se publica lo que salio de ella.
 *
 * Los pedidos van como formulario; las respuestas son JSON, salvo las
 * imagenes y las mallas, que vienen crudas con la invocacion en la
 * cabecera X-Invocacion.
 */
public final class KeroWeb implements Proveedor {

    /** La credencial no vale: el juego no esta vinculado o se revoco. */
    public static class SinVincular extends IOException {
        public SinVincular(String m) { super(m); }
    }

    /** Los creditos no alcanzan para lo pedido. */
    public static class SinCreditos extends IOException {
        public SinCreditos(String m) { super(m); }
    }

    /** Se uso todo lo que trae el plan gratuito. */
    public static class TopeAlcanzado extends IOException {
        public TopeAlcanzado(String m) { super(m); }
    }

    /** La construccion es demasiado grande para la galeria de la cuenta. */
    public static class NoEntra extends IOException {
        public NoEntra(String m) { super(m); }
    }

    /** La cuenta con todo lo que la web sabe de ella. porMundo 0: el mapa cuesta como una imagen. */
    public record Sesion(Proveedor.Cuenta cuenta, String distincion, boolean verificado, int porMundo) {}

    /** Resultado de verificar la cuenta de Minecraft, y los creditos de bienvenida si los hubo. */
    public record Verificacion(boolean verificado, int regalo) {}

    /**
     * One client shared by every instance: it connects within 5 seconds and follows redirects.
     * Each request also gets its own 3-minute timeout in llamar.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private final String base;
    private final String credencial;
    private String ultimaInvocacion;

    /** @param credencial el token de la sesion o un pase */
    public KeroWeb(String sitio, String credencial) {
        // Trailing slashes are stripped so that routes, which all start with "/", join without a
        // doubled slash.
        this.base = base(sitio);
        this.credencial = credencial;
    }

    // ── pases ────────────────────────────────────────────────────────────

    /** Un pase efimero para un producto ("charla", "creacion", "mural", "cuadro", "mundo"). */
    public String pase(String producto) throws IOException {
        // If the answer has no "pase" field, an empty string comes back.
        return Json.strOf(json(post("/api/pase", form("producto", producto))), "pase", "");
    }

    /** Da el pase por terminado. Si falla, el pase vence solo. */
    public void cerrarPase() {
        try {
            post("/api/pase/cerrar", "");
        } catch (IOException ignorado) {
            // se vence igual
        }
    }

    // ── IA ───────────────────────────────────────────────────────────────

    @Override
    public Texto texto(String sistema, String usuario, int maxTokensSalida, boolean jsonEstricto) throws IOException {
        // The flag travels as the text "true" or "false".
        return texto(form("sistema", sistema, "usuario", usuario,
                "max", String.valueOf(maxTokensSalida), "json", String.valueOf(jsonEstricto)));
    }

    @Override
    public Texto texto(String sistema, String usuario, byte[] imagenJpeg, String mime, int maxTokensSalida)
            throws IOException {
        // A null image turns into a null base64 value, which form drops, so the request then goes
        // without "imagen".
        return texto(form("sistema", sistema, "usuario", usuario, "max", String.valueOf(maxTokensSalida),
                "imagen", base64(imagenJpeg), "mime", mime));
    }

    private Texto texto(String formulario) throws IOException {
        Map<String, Object> r = json(post("/api/texto", formulario));
        // Missing fields fall back to "" and 0, so a partial answer yields an empty Texto rather
        // than an error.
        return new Texto(Json.strOf(r, "texto", ""), Json.intOf(r, "tokensEntrada", 0),
                Json.intOf(r, "tokensSalida", 0), Json.strOf(r, "modelo", ""));
    }

    @Override
    public byte[] imagen(String prompt, String producto) throws IOException {
        // With no reference, the "referencia" field is left out of the form.
        return imagen(prompt, producto, null);
    }

    /** @param producto el producto que se cobra: "mural", "creacion", "cuadro" o "mundo" */
    @Override
    public byte[] imagen(String prompt, String producto, byte[] referenciaPng) throws IOException {
        HttpResponse<byte[]> r = post("/api/imagen",
                form("prompt", prompt, "producto", producto, "referencia", base64(referenciaPng)));
        // Every call overwrites this, and it is null when the header is missing. Read it before
        // the next imagen on this instance.
        ultimaInvocacion = r.headers().firstValue("X-Invocacion").orElse(null);
        return r.body();
    }

    /** La invocacion cobrada por el ultimo {@link #imagen} de esta instancia. */
    public String ultimaInvocacion() {
        return ultimaInvocacion;
    }

    /**
     * @param mime      el tipo de la imagen ("image/png")
     * @param lado      el lado en bloques que se busca
     * @param progreso  recibe el avance en porcentaje
     */
    @Override
    public Malla malla(byte[] imagenPng, String mime, String pedido, int lado, IntConsumer progreso)
            throws IOException {
        return mallar(form("imagen", base64(imagenPng), "mime", mime, "pedido", pedido,
                "lado", String.valueOf(lado)), progreso);
    }

    @Override
    public Malla mallaDeTexto(String prompt, int lado, IntConsumer progreso) throws IOException {
        return mallar(form("pedido", prompt, "lado", String.valueOf(lado)), progreso);
    }

    /** La malla se encarga y se consulta hasta que esta: 202 trae el avance, 200 el GLB. */
    private Malla mallar(String formulario, IntConsumer progreso) throws IOException {
        // Timing starts before the order is placed, so the reported time includes the wait and
        // every poll.
        long inicio = System.currentTimeMillis();
        String trabajo = Json.strOf(json(post("/api/malla", formulario)), "trabajo", "");
        while (true) {
            // Polls are GETs with the same credential. Any status outside 2xx is thrown by llamar
            // and ends the loop.
            HttpResponse<byte[]> r = llamar(base, "/api/malla/" + trabajo, credencial, null);
            // Any 2xx other than 202 counts as finished, and its body is taken as the GLB.
            if (r.statusCode() != 202) {
                return new Malla(r.body(), System.currentTimeMillis() - inicio,
                        r.headers().firstValue("X-Invocacion").orElse(null));
            }
            // The progress callback is optional. A 202 without "avance" reports 0.
            if (progreso != null) progreso.accept(Json.intOf(json(r), "avance", 0));
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restore the interrupt flag so the caller still sees it after the IOException.
                Thread.currentThread().interrupt();
                throw new IOException("La malla se interrumpio", e);
            }
        }
    }

    @Override
    public boolean puedeMallas() {
        return true;
    }

    // ── cuenta ───────────────────────────────────────────────────────────

    @Override
    public Proveedor.Cuenta cuenta() throws IOException {
        return sesion().cuenta();
    }

    public Sesion sesion() throws IOException {
        Map<String, Object> r = json(llamar(base, "/api/cuenta", credencial, null));
        // Only a JSON true counts for "ilimitado" and "verificado". A missing value or any other
        // value is false.
        Proveedor.Cuenta c = new Proveedor.Cuenta(Json.strOf(r, "nombre", ""), Json.intOf(r, "creditos", 0),
                Json.intOf(r, "porImagen", 0), Json.intOf(r, "porMalla", 0),
                Boolean.TRUE.equals(r.get("ilimitado")));
        return new Sesion(c, Json.strOf(r, "distincion", ""), Boolean.TRUE.equals(r.get("verificado")),
                Json.intOf(r, "porMundo", 0));
    }

    /** Pide la devolucion de lo cobrado por una invocacion. Devuelve si se devolvio. */
    public boolean devolver(String invocacion, String motivo) {
        // This never throws. No invocation, a failed call, or any answer other than "devuelto"
        // true all give false.
        if (invocacion == null || invocacion.isBlank()) return false;
        try {
            return Boolean.TRUE.equals(json(post("/api/devolver",
                    form("invocacion", invocacion, "motivo", motivo))).get("devuelto"));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Guarda en la galeria de la cuenta lo que se coloco.
     *
     * @param dim    {ancho, alto, largo}
     * @param paleta ids de bloque; la celda k es paleta.get(k-1), 0 es aire
     * @param celdas una por celda, en orden x + ancho*(z + largo*y)
     * @throws NoEntra si es demasiado grande para la galeria
     */
    public void publicar(String invocacion, String nombre, int[] dim, List<String> paleta, byte[] celdas)
            throws IOException {
        // dim needs at least three values, sent as "ancho,alto,largo". Palette ids are joined with
        // commas, in palette order.
        post("/api/publicar", form("invocacion", invocacion, "nombre", nombre,
                "dim", dim[0] + "," + dim[1] + "," + dim[2], "paleta", String.join(",", paleta),
                "celdas", base64(celdas)));
    }

    /** Revoca la sesion en la web. */
    public void logout() throws IOException {
        post("/api/logout", "");
    }

    /** El desafio que el juego le presenta a Mojang (serverId de joinServer). */
    public String desafio() throws IOException {
        return Json.strOf(json(post("/api/verificacion/desafio", "")), "desafio", "");
    }

    /** Despues de presentarse ante Mojang con el desafio: la web lo comprueba. */
    public Verificacion confirmarVerificacion(String nombreMinecraft) throws IOException {
        Map<String, Object> r = json(post("/api/verificacion", form("nombre", nombreMinecraft)));
        return new Verificacion(Boolean.TRUE.equals(r.get("verificado")), Json.intOf(r, "regalo", 0));
    }

    /** La distincion publica de un jugador, sin credencial; null si no tiene. */
    public static String distincion(String sitio, UUID jugador) throws IOException {
        // No credential is passed, so no Authorization header is sent.
        String d = Json.strOf(json(llamar(base(sitio), "/api/distincion/" + jugador, null, null)),
                "distincion", "").trim();
        // A blank or missing value is reported as null.
        return d.isEmpty() ? null : d;
    }

    // ── transporte, compartido con Vinculacion ───────────────────────────

    private HttpResponse<byte[]> post(String ruta, String formulario) throws IOException {
        return llamar(base, ruta, credencial, formulario);
    }

    static String base(String sitio) {
        // Example: "  portal// " becomes "portal".
        return sitio.trim().replaceAll("/+$", "");
    }

    /** Pares nombre, valor como formulario; los valores nulos no van. */
    static String form(String... pares) {
        StringBuilder sb = new StringBuilder();
        // Reads name, value pairs. A trailing name without a value is dropped. Only values are
        // URL-encoded; names go as written.
        for (int i = 0; i + 1 < pares.length; i += 2) {
            if (pares[i + 1] == null) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(pares[i]).append('=').append(URLEncoder.encode(pares[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static String base64(byte[] datos) {
        return datos == null ? null : Base64.getEncoder().encodeToString(datos);
    }

    /**
     * GET si no hay formulario, si no POST. Un estado que no es 2xx se vuelve
     * la excepcion que le corresponde, con el mensaje que mando la web.
     */
    static HttpResponse<byte[]> llamar(String base, String ruta, String credencial, String formulario)
            throws IOException {
        HttpRequest.Builder pedido = HttpRequest.newBuilder(URI.create(base + ruta))
                .timeout(Duration.ofMinutes(3));
        // A null or blank credential sends no Authorization header.
        if (credencial != null && !credencial.isBlank()) pedido.header("Authorization", "Bearer " + credencial);
        if (formulario == null) {
            pedido.GET();
        } else {
            pedido.header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(formulario, StandardCharsets.UTF_8));
        }
        HttpResponse<byte[]> res;
        try {
            res = HTTP.send(pedido.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("La consulta se interrumpio", e);
        }
        int s = res.statusCode();
        // Any 2xx is returned as it is, with the body not yet read.
        if (s / 100 == 2) return res;
        String m = s == 429 ? "Demasiados pedidos seguidos. Espera un momento y vuelve a probar."
                : "el servidor devolvio " + s;
        try {
            // An "error" field in the server's JSON replaces the default message. An unreadable
            // body keeps the default.
            m = Json.strOf(json(res), "error", m);
        } catch (IOException ilegible) {
            // queda el mensaje por defecto
        }
        // Callers tell the cases apart by type: 401 not linked, 402 no credits, 403 free limit
        // reached, 413 too big. Everything else is a plain IOException.
        throw switch (s) {
            case 401 -> new SinVincular(m);
            case 402 -> new SinCreditos(m);
            case 403 -> new TopeAlcanzado(m);
            case 413 -> new NoEntra(m);
            default -> new IOException(m);
        };
    }

    static Map<String, Object> json(HttpResponse<byte[]> res) throws IOException {
        try {
            // The body is decoded as UTF-8. Parse errors and bodies that are not a JSON object all
            // end as "respuesta ilegible".
            Map<String, Object> cuerpo = Json.obj(Json.parse(new String(res.body(), StandardCharsets.UTF_8)));
            if (cuerpo != null) return cuerpo;
        } catch (RuntimeException e) {
            // cae abajo
        }
        throw new IOException("respuesta ilegible");
    }
}
