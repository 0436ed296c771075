// Sustituto del portal web del autor (IA, cobros e inicio de sesion): servidor local para probar el mod.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * El portal en chico, con el estado en memoria: cuentas, vinculacion por codigo,
 * creditos, pases, devoluciones, la galeria, las distinciones (de un archivo
 * propio) y la IA (texto, imagen y malla hechos aca mismo, ver {@link Textos}
 * y {@link Dibujos}).
 *
 * <pre>java -cp ... portal.PortalKero &lt;puerto&gt; &lt;version&gt; [distinciones.properties]</pre>
 *
 * Una cuenta nueva empieza sin creditos; solo {@link #darCreditos} los da.
 */
public final class PortalKero {

    /** Precios, en creditos. */
    static final int POR_IMAGEN = 4, POR_MALLA = 6, POR_MUNDO = 5;
    /** Lo mas grande que guarda la galeria, en celdas. */
    static final int TOPE_GALERIA = 1 << 20;

    static final class Cuenta {
        final String uuid;
        final String nombre;
        int creditos;
        boolean verificado;
        String desafio;

        Cuenta(String uuid, String nombre) {
            this.uuid = uuid;
            this.nombre = nombre;
        }
    }

    static final class Solicitud {
        final String uuid, nombre, desafio;
        boolean verificada;
        String token;

        Solicitud(String uuid, String nombre, String desafio) {
            this.uuid = uuid;
            this.nombre = nombre;
            this.desafio = desafio;
        }
    }

    static final class Cobro {
        final Cuenta cuenta;
        final int monto;
        boolean devuelto;

        Cobro(Cuenta cuenta, int monto) {
            this.cuenta = cuenta;
            this.monto = monto;
        }
    }

    static final class Trabajo {
        volatile int avance;
        volatile byte[] glb;
        volatile String error;
        final String invocacion;

        Trabajo(String invocacion) {
            this.invocacion = invocacion;
        }
    }

    record Publicada(Cuenta cuenta, String invocacion, String nombre, int[] dim, String[] paleta, byte[] celdas) {}

    /** El pedido no se atiende: estado HTTP y el motivo. */
    static final class Rechazo extends RuntimeException {
        final int estado;

        Rechazo(int estado, String motivo) {
            super(motivo);
            this.estado = estado;
        }
    }

    private static final Map<String, Cuenta> CUENTAS = new ConcurrentHashMap<>();   // por uuid
    private static final Map<String, Cuenta> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Cuenta> PASES = new ConcurrentHashMap<>();
    /** Pases cerrados: ya no gastan, pero lo que se invoco con ellos se sigue pudiendo guardar en la galeria. */
    private static final Map<String, Cuenta> CERRADOS = new ConcurrentHashMap<>();
    private static final Map<String, Solicitud> SOLICITUDES = new ConcurrentHashMap<>();
    private static final Map<String, Cobro> COBROS = new ConcurrentHashMap<>();
    private static final Map<String, Trabajo> TRABAJOS = new ConcurrentHashMap<>();
    static final List<Publicada> GALERIA = new ArrayList<>();
    private static final AtomicInteger CUENTA_INVOCACIONES = new AtomicInteger();
    private static final SecureRandom AZAR = new SecureRandom();

    private final String version;
    private final Path distinciones;

    private PortalKero(String version, Path distinciones) {
        this.version = version;
        this.distinciones = distinciones;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("uso: portal.PortalKero <puerto> <version> [distinciones.properties]");
            System.exit(2);
        }
        HttpServer s = iniciar(Integer.parseInt(args[0]), args[1], args.length > 2 ? Path.of(args[2]) : null);
        System.out.println("portal sustituto en http://127.0.0.1:" + s.getAddress().getPort());
    }

    /** Arranca en loopback; puerto 0 toma uno libre. */
    public static HttpServer iniciar(int puerto, String version, Path distinciones) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        PortalKero portal = new PortalKero(version, distinciones);
        s.createContext("/", portal::atender);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        return s;
    }

    /** Suma creditos a la cuenta de ese nombre o de ese token. Solo para pruebas: no hay ruta HTTP. */
    public static void darCreditos(String nombreOToken, int n) {
        Cuenta c = TOKENS.get(nombreOToken);
        if (c == null) {
            c = CUENTAS.values().stream().filter(x -> x.nombre.equals(nombreOToken)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no hay cuenta " + nombreOToken));
        }
        synchronized (PortalKero.class) {
            c.creditos += n;
        }
    }

    // ── despacho ─────────────────────────────────────────────────────────

    private void atender(HttpExchange ex) throws IOException {
        try {
            responder(ex, rutear(ex));
        } catch (Rechazo r) {
            enviar(ex, r.estado, "application/json", Textos.json(Map.of("error", r.getMessage())));
        } catch (Exception e) {
            enviar(ex, 500, "application/json", Textos.json(Map.of("error", String.valueOf(e.getMessage()))));
        } finally {
            ex.close();
        }
    }

    /** Devuelve un Map (JSON), un String (HTML) o null cuando ya respondio. */
    private Object rutear(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        Map<String, String> f = formulario(ex);
        String cred = ex.getRequestHeaders().getFirst("Authorization");
        cred = cred == null ? "" : cred.replaceFirst("^Bearer ", "");
        if (ruta.startsWith("/vincular/")) return aprobar(ruta.substring("/vincular/".length()));
        if (ruta.startsWith("/api/distincion/")) {
            return Map.of("distincion", distincion(ruta.substring("/api/distincion/".length())));
        }
        if (ruta.startsWith("/api/malla/")) return entregarMalla(ex, ruta.substring("/api/malla/".length()));
        switch (ruta) {
            case "/terminos":
                return "<h1>Términos</h1><p>Esto es el portal sustituto: nada se cobra de verdad "
                        + "y todo se olvida al cerrarlo.</p>";
            case "/api/mod/version":
                return Map.of("version", version, "notas", "Lo nuevo de KeroCraft " + version + ".");
            case "/api/vincular": {
                String codigo = azar(4);
                SOLICITUDES.put(codigo, new Solicitud(f.get("uuid"), f.get("nombre"), azar(8)));
                String host = "http://" + ex.getRequestHeaders().getFirst("Host");
                return Map.of("codigo", codigo, "url", host + "/vincular/" + codigo,
                        "desafio", SOLICITUDES.get(codigo).desafio, "intervalo", 1);
            }
            case "/api/vincular/verificar": {
                // Sin Mojang: el inicio de sesion sustituto da por buena la presentacion.
                Solicitud s = SOLICITUDES.get(String.valueOf(f.get("codigo")));
                if (s != null) s.verificada = true;
                return Map.of("verificado", s != null);
            }
            case "/api/vincular/consultar": {
                Solicitud s = SOLICITUDES.get(String.valueOf(f.get("codigo")));
                if (s == null) return Map.of("estado", "vencida");
                if (s.token == null) return Map.of("estado", "pendiente");
                SOLICITUDES.remove(f.get("codigo"));
                Cuenta c = TOKENS.get(s.token);
                return Map.of("estado", "aprobada", "token", s.token, "nombre", c.nombre,
                        "regalo", 0, "creditos", c.creditos);
            }
            case "/api/cuenta": {
                Cuenta c = quien(cred);
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("nombre", c.nombre);
                r.put("creditos", c.creditos);
                r.put("porImagen", POR_IMAGEN);
                r.put("porMalla", POR_MALLA);
                r.put("porMundo", POR_MUNDO);
                r.put("ilimitado", false);
                r.put("distincion", distincion(c.uuid));
                r.put("verificado", c.verificado);
                return r;
            }
            case "/api/pase": {
                Cuenta c = TOKENS.get(cred);
                if (c == null) throw new Rechazo(401, "sin vincular");
                int precio = precio(f.get("producto"), true);
                if (c.creditos < precio) throw new Rechazo(402, "no alcanzan los créditos");
                String pase = "pase-" + azar(12);
                PASES.put(pase, c);
                return Map.of("pase", pase);
            }
            case "/api/pase/cerrar":
                if (PASES.containsKey(cred)) CERRADOS.put(cred, PASES.remove(cred));
                return Map.of();
            case "/api/texto": {
                quien(cred);
                String texto = Textos.responder(f.getOrDefault("sistema", ""), f.getOrDefault("usuario", ""));
                return Map.of("texto", texto, "tokensEntrada", Textos.palabras(f.get("sistema") + " " + f.get("usuario")),
                        "tokensSalida", Textos.palabras(texto), "modelo", "kero-sustituto");
            }
            case "/api/imagen": {
                Cuenta c = quien(cred);
                int precio = precio(f.get("producto"), false);
                byte[] png = Dibujos.imagen(f.getOrDefault("prompt", ""), bytes(f.get("referencia")));
                ex.getResponseHeaders().add("X-Invocacion", cobrar(c, precio));
                enviar(ex, 200, "image/png", png);
                return null;
            }
            case "/api/malla":
                return Map.of("trabajo", encargarMalla(quien(cred), f));
            case "/api/devolver":
                return Map.of("devuelto", devolver(quien(cred), f.get("invocacion")));
            case "/api/publicar":
                return publicar(CERRADOS.containsKey(cred) ? CERRADOS.get(cred) : quien(cred), f);
            case "/api/logout":
                TOKENS.remove(cred);
                return Map.of();
            case "/api/verificacion/desafio": {
                Cuenta c = quien(cred);
                c.desafio = azar(8);
                return Map.of("desafio", c.desafio);
            }
            case "/api/verificacion": {
                Cuenta c = quien(cred);
                c.verificado |= c.desafio != null;
                return Map.of("verificado", c.verificado, "regalo", 0);
            }
            default:
                throw new Rechazo(404, "no existe " + ruta);
        }
    }

    // ── vinculacion ──────────────────────────────────────────────────────

    /** El enlace de aprobacion: abrirlo es aprobar, como quien aprieta el boton en la web. */
    private static String aprobar(String codigo) {
        Solicitud s = SOLICITUDES.get(codigo);
        if (s == null) throw new Rechazo(404, "ese código no existe o ya se usó");
        Cuenta c = CUENTAS.computeIfAbsent(s.uuid, u -> new Cuenta(u, s.nombre));
        c.verificado |= s.verificada;
        if (s.token == null) {
            s.token = "tok-" + azar(16);
            TOKENS.put(s.token, c);
        }
        return "<h1>Listo</h1><p>El juego de " + c.nombre + " quedó vinculado.</p>";
    }

    private static Cuenta quien(String credencial) {
        Cuenta c = TOKENS.get(credencial);
        if (c == null) c = PASES.get(credencial);
        if (c == null) throw new Rechazo(401, "sin vincular");
        return c;
    }

    private String distincion(String uuid) {
        if (distinciones == null || !Files.isRegularFile(distinciones)) return "";
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(distinciones)) {
            p.load(in);
        } catch (IOException e) {
            return "";
        }
        return p.getProperty(uuid, "").trim();
    }

    // ── cobros ───────────────────────────────────────────────────────────

    /** Lo que cuesta un producto; "charla" (solo texto) no cuesta y solo se pide como pase. */
    private static int precio(String producto, boolean dePase) {
        String p = String.valueOf(producto);
        if (p.equals("charla") && dePase) return 0;
        if (p.equals("creacion")) return dePase ? POR_IMAGEN + POR_MALLA : POR_IMAGEN;
        if (p.equals("mural") || p.equals("cuadro")) return POR_IMAGEN;
        if (p.equals("mundo")) return POR_MUNDO;
        throw new Rechazo(400, "producto desconocido: " + p);
    }

    private static synchronized String cobrar(Cuenta c, int monto) {
        if (c.creditos < monto) throw new Rechazo(402, "no alcanzan los créditos: cuesta " + monto);
        c.creditos -= monto;
        String id = "inv-" + CUENTA_INVOCACIONES.incrementAndGet();
        COBROS.put(id, new Cobro(c, monto));
        return id;
    }

    /** Una invocacion se devuelve una sola vez, y solo a su cuenta. */
    private static synchronized boolean devolver(Cuenta c, String invocacion) {
        Cobro k = COBROS.get(String.valueOf(invocacion));
        if (k == null || k.cuenta != c || k.devuelto) return false;
        k.devuelto = true;
        c.creditos += k.monto;
        return true;
    }

    // ── mallas ───────────────────────────────────────────────────────────

    private static String encargarMalla(Cuenta c, Map<String, String> f) {
        byte[] imagen = bytes(f.get("imagen"));
        String pedido = f.getOrDefault("pedido", "");
        int lado = Integer.parseInt(f.getOrDefault("lado", "32"));
        Trabajo t = new Trabajo(cobrar(c, POR_MALLA));
        String id = azar(8);
        TRABAJOS.put(id, t);
        Thread hilo = new Thread(() -> {
            try {
                byte[] png = imagen != null ? imagen : Dibujos.imagen(pedido, null);
                t.glb = Dibujos.malla(png, lado, a -> t.avance = a);
            } catch (Exception e) {
                devolver(c, t.invocacion); // una malla que no sale no se cobra
                t.error = "no se pudo hacer la malla: " + e.getMessage();
            }
        }, "portal-malla");
        hilo.setDaemon(true);
        hilo.start();
        return id;
    }

    private static Object entregarMalla(HttpExchange ex, String id) throws IOException {
        Trabajo t = TRABAJOS.get(id);
        if (t == null) throw new Rechazo(404, "no hay tal trabajo");
        if (t.error != null) throw new Rechazo(500, t.error);
        if (t.glb == null) {
            enviar(ex, 202, "application/json", Textos.json(Map.of("avance", t.avance)));
            return null;
        }
        TRABAJOS.remove(id);
        ex.getResponseHeaders().add("X-Invocacion", t.invocacion);
        enviar(ex, 200, "model/gltf-binary", t.glb);
        return null;
    }

    // ── galeria ──────────────────────────────────────────────────────────

    private static Map<String, Object> publicar(Cuenta c, Map<String, String> f) {
        String[] d = f.getOrDefault("dim", "").split(",");
        if (d.length != 3) throw new Rechazo(400, "dim debe ser ancho,alto,largo");
        int[] dim = {Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2])};
        long volumen = (long) dim[0] * dim[1] * dim[2];
        if (volumen > TOPE_GALERIA) {
            throw new Rechazo(413, "no entra: " + volumen + " celdas, la galería guarda hasta " + TOPE_GALERIA);
        }
        byte[] celdas = bytes(f.get("celdas"));
        if (celdas == null || celdas.length != volumen) throw new Rechazo(400, "las celdas no son " + volumen);
        synchronized (GALERIA) {
            GALERIA.add(new Publicada(c, f.get("invocacion"), f.get("nombre"), dim,
                    f.getOrDefault("paleta", "").split(","), celdas));
            return Map.of("publicada", GALERIA.size());
        }
    }

    // ── HTTP ─────────────────────────────────────────────────────────────

    /** El formulario del cuerpo (POST) o de la consulta (GET). */
    private static Map<String, String> formulario(HttpExchange ex) throws IOException {
        String crudo = "POST".equals(ex.getRequestMethod())
                ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : ex.getRequestURI().getRawQuery();
        Map<String, String> f = new LinkedHashMap<>();
        if (crudo == null || crudo.isEmpty()) return f;
        for (String par : crudo.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) {
                f.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    private static void responder(HttpExchange ex, Object r) throws IOException {
        if (r instanceof String html) {
            enviar(ex, 200, "text/html; charset=utf-8",
                    ("<!doctype html><meta charset=utf-8><title>KeroCraft</title>" + html)
                            .getBytes(StandardCharsets.UTF_8));
        } else if (r != null) {
            enviar(ex, 200, "application/json", Textos.json(r));
        }
    }

    private static void enviar(HttpExchange ex, int estado, String tipo, String cuerpo) throws IOException {
        enviar(ex, estado, tipo, cuerpo.getBytes(StandardCharsets.UTF_8));
    }

    private static void enviar(HttpExchange ex, int estado, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(estado, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    private static byte[] bytes(String base64) {
        return base64 == null || base64.isEmpty() ? null : Base64.getDecoder().decode(base64);
    }

    private static String azar(int bytes) {
        byte[] b = new byte[bytes];
        AZAR.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
