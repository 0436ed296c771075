package ar.pelbefen.kerocraft.mod.client;

import ar.pelbefen.kerocraft.engine.ai.Proveedor;
import ar.pelbefen.kerocraft.engine.kero.Credenciales;
import ar.pelbefen.kerocraft.engine.kero.KeroWeb;
import ar.pelbefen.kerocraft.engine.kero.Vinculacion;
import ar.pelbefen.kerocraft.mod.Ajustes;
import ar.pelbefen.kerocraft.mod.Arcoiris;
import ar.pelbefen.kerocraft.mod.Engine;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Todo lo que el cliente hace contra la web de la cuenta.
 */
public final class CuentaCliente {

    private static final Logger LOG = LoggerFactory.getLogger("KeroCraft");

    private static final ExecutorService HILOS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "kerocraft-cuenta");
        t.setDaemon(true);
        return t;
    });

    /** Aviso de creación con IA que se muestra en el chat en cursiva tenue. */
    private static final String AVISO_IA =
        "KeroCraft crea con IA: a veces el resultado no sale como lo imaginabas. "
        + "Los créditos usados no se devuelven.";

    /** Cuánto se espera un aval en la web antes de rendirse. */
    private static final long ESPERA_MAXIMA_MS = 10 * 60 * 1000;

    /** Pase de charla reciclable y el momento hasta el que se reutiliza. */
    private static volatile String paseCharla;
    private static volatile long paseCharlaHasta;

    /** Si hay una vinculación en curso, para no abrir dos. */
    private static volatile boolean vinculando;

    private CuentaCliente() {}

    private static java.nio.file.Path dir() {
        return Engine.configDir(Minecraft.getInstance().gameDirectory.toPath());
    }

    private static Credenciales credenciales() {
        java.nio.file.Path d = dir();
        return Credenciales.cargar(d, Ajustes.sitio(d));
    }

    public static boolean vinculado() {
        return credenciales().vinculada();
    }

    /** Sitio configurado. */
    public static String sitio() {
        return credenciales().sitio();
    }

    /** Cliente de la web con esta sesión en disco, o null si no está vinculado. */
    private static KeroWeb web() {
        Credenciales c = credenciales();
        return c.vinculada() ? new KeroWeb(c.sitio(), c.token()) : null;
    }

    // ── pase ─────────────────────────────────────────────────────────────

    /**
     * Pide un pase efímero y lo entrega con el hilo del juego. Los de charla se
     * reutilizan mientras dura su ventana.
     */
    public static void conPase(String producto, Consumer<String> listo, Consumer<String> fallo) {
        if ("charla".equals(producto) && paseCharla != null
                && System.currentTimeMillis() < paseCharlaHasta) {
            listo.accept(paseCharla);
            return;
        }
        KeroWeb kero = web();
        if (kero == null) {
            fallo.accept("Tu juego todavía no está vinculado a una cuenta. Escribe  /kerocraft login");
            return;
        }
        HILOS.execute(() -> {
            try {
                String pase = kero.pase(producto);
                if ("charla".equals(producto)) {
                    paseCharla = pase;
                    paseCharlaHasta = System.currentTimeMillis() + 25 * 60 * 1000L;
                }
                enJuego(() -> listo.accept(pase));
            } catch (KeroWeb.SinVincular e) {
                enJuego(() -> fallo.accept("Este juego ya no tiene acceso. Escribe  /kerocraft login"));
            } catch (KeroWeb.SinCreditos e) {
                enJuego(() -> fallo.accept("No te alcanzan los créditos."));
            } catch (KeroWeb.TopeAlcanzado e) {
                enJuego(() -> fallo.accept("Ya usaste todos los que trae el plan gratuito."));
            } catch (Exception e) {
                LOG.warn("no se pudo pedir un pase: {}", e.getClass().getSimpleName());
                String m = e.getMessage();
                enJuego(() -> fallo.accept(m != null && !m.isBlank() ? m : "No se pudo hablar con la web."));
            }
        });
    }

    /** La sesión entera, entregada con el hilo del juego. */
    public static void sesion(Consumer<KeroWeb.Sesion> listo) {
        KeroWeb kero = web();
        if (kero == null) return;
        HILOS.execute(() -> {
            try {
                KeroWeb.Sesion s = kero.sesion();
                enJuego(() -> listo.accept(s));
            } catch (Exception e) {
                LOG.warn("no se pudo traer la sesion: {}", e.getClass().getSimpleName());
            }
        });
    }

    /** Saldo actual de la cuenta, entregado con el hilo del juego. */
    public static void saldo(Consumer<Proveedor.Cuenta> listo) {
        KeroWeb kero = web();
        if (kero == null) return;
        HILOS.execute(() -> {
            try {
                Proveedor.Cuenta c = kero.cuenta();
                enJuego(() -> listo.accept(c));
            } catch (Exception e) {
                LOG.warn("no se pudo traer el saldo: {}", e.getClass().getSimpleName());
            }
        });
    }

    // ── vinculación ──────────────────────────────────────────────────────

    /** /kerocraft login: código, verificación contra Mojang, click para aprobar. */
    public static void login() {
        Credenciales guardadas = credenciales();
        if (guardadas.vinculada()) {
            decir("Este juego ya está vinculado"
                    + (guardadas.nombre().isBlank() ? "" : " a la cuenta de " + guardadas.nombre())
                    + ". Escribe  /kerocraft logout  para usar otra.");
            return;
        }
        if (vinculando) {
            decir("Ya hay una vinculación esperando. Abre el enlace de arriba.");
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        String nombre = mc.getUser().getName();
        String uuid = mc.getUser().getProfileId().toString();
        java.nio.file.Path d = dir();
        String sitio = Ajustes.sitio(d);

        vinculando = true;
        HILOS.execute(() -> {
            try {
                vincular(mc, d, sitio, nombre, uuid);
            } finally {
                vinculando = false;
            }
        });
    }

    // ── secuencia de vinculación: pide el código, valida contra Mojang (si se puede),
    // anuncia el enlace y espera a que la web apruebe. Corre fuera del hilo del juego. ──
    private static void vincular(Minecraft mc, java.nio.file.Path d, String sitio,
                                 String nombre, String uuid) {
        Vinculacion.Solicitud solicitud;
        try {
            solicitud = Vinculacion.pedir(sitio, uuid, nombre);
        } catch (Exception e) {
            LOG.warn("vinculacion: no se pudo pedir el codigo: {}", e.getClass().getSimpleName());
            String m = e.getMessage();
            enJuego(() -> decirMal(m != null && m.startsWith("Demasiados")
                    ? m : "No se pudo hablar con la web. Intenta de nuevo en un momento."));
            return;
        }

        // Se presenta ante Mojang y, si lo acepta, se pide a la web que lo verifique.
        boolean verificada = presentarAMojang(mc, solicitud.desafio())
                && intentarVerificar(sitio, solicitud);
        boolean sitioPropio = !"https://sitio-oficial.example".equals(sitio.replaceAll("/+$", ""));

        enJuego(() -> {
            if (sitioPropio) {
                decirMal("Atención: este juego está configurado para vincularse con " + sitio
                        + ", que no es sitio-oficial.example.");
            }
            // El enlace, clicleable.
            enviar(Component.literal("  ▸ Abrir para aprobar")
                    .withStyle(estilo -> estilo.withColor(ChatFormatting.AQUA)
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, solicitud.url()))));
            decir("Se aprueba desde la web con tu cuenta. Aquí se espera.");
            if (!verificada) {
                decirMal("No se pudo verificar tu cuenta de Minecraft con Mojang. "
                        + "Puedes vincular igual, pero sin los créditos de bienvenida.");
            }
        });

        // ── Esperar a que alguien la mire y la apruebe. ──
        long limite = System.currentTimeMillis() + ESPERA_MAXIMA_MS;
        while (System.currentTimeMillis() < limite) {
            try {
                Thread.sleep(solicitud.intervalo() * 1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            Vinculacion.Paso paso;
            try {
                paso = Vinculacion.consultar(sitio, solicitud);
            } catch (Exception e) {
                continue; // un tropiezo de red no cuesta la vinculación: se sigue esperando
            }
            if (paso.pendiente()) continue;

            if (paso.aprobada()) {
                String quien = (paso.nombre() != null && !paso.nombre().isBlank()) ? paso.nombre() : nombre;
                try {
                    new Credenciales(sitio, paso.token(), quien).guardar(d);
                } catch (Exception e) {
                    LOG.error("vinculacion aprobada pero la sesion no se pudo guardar", e);
                    enJuego(() -> decirMal("Se aprobó, pero no se pudo guardar en esta máquina."));
                    return;
                }
                paseCharla = null; // un pase de otra sesión no sirve
                enJuego(() -> {
                    decir("Listo, " + quien + ". Ya puedes invocar.");
                    if (paso.regalo() > 0) {
                        decir("Te regalamos " + paso.regalo() + " créditos de bienvenida.");
                    }
                    decir("Te quedan " + paso.creditos() + " créditos.");
                });
                saludar(new KeroWeb(sitio, paso.token()));
                return;
            }

            // Cualquier otro estado: se dice el motivo y se termina.
            String razon = Vinculacion.explicar(paso.estado());
            enJuego(() -> decirMal(razon));
            return;
        }
        enJuego(() -> decirMal("Se acabó el tiempo. Escribe  /kerocraft login  para empezar de nuevo."));
    }

    private static boolean intentarVerificar(String sitio, Vinculacion.Solicitud solicitud) {
        try {
            return Vinculacion.verificar(sitio, solicitud);
        } catch (Exception e) {
            return false;
        }
    }

    // ── autenticación contra Mojang con la sesión de ESTE juego ──────────

    /** Se presenta ante Mojang con la sesión del juego. Devuelve si lo aceptó. */
    private static boolean presentarAMojang(Minecraft mc, String desafio) {
        if (desafio == null || desafio.isBlank()) return false;
        try {
            mc.getMinecraftSessionService().joinServer(
                    mc.getUser().getProfileId(), mc.getUser().getAccessToken(), desafio);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ── cuenta y cierre ──────────────────────────────────────────────────

    /** /kerocraft cuenta. */
    public static void cuenta() {
        KeroWeb kero = web();
        if (kero == null) {
            decirMal("Tu juego todavía no está vinculado a una cuenta. Escribe  /kerocraft login");
            return;
        }
        HILOS.execute(() -> {
            try {
                Proveedor.Cuenta c = kero.cuenta();
                enJuego(() -> {
                    decir(c.ilimitado() ? c.nombre() + ", tus créditos no tienen límite."
                            : c.nombre() + ", te quedan " + c.creditos() + " créditos.");
                    decir("Una invocación con volumen cuesta " + c.porObjeto()
                            + " y un mural " + c.porImagen() + ".");
                });
            } catch (KeroWeb.SinVincular e) {
                enJuego(() -> decirMal("Este juego ya no tiene acceso. Escribe  /kerocraft login"));
            } catch (Exception e) {
                enJuego(() -> decirMal("No se pudo consultar la cuenta."));
            }
        });
    }

    /** /kerocraft logout: revoca en la web y después borra el archivo en disco. */
    public static void logout() {
        KeroWeb kero = web();
        paseCharla = null; // el pase cacheado pertenecía a esta sesión
        if (kero == null) {
            decir("Este juego no estaba vinculado.");
            return;
        }
        HILOS.execute(() -> {
            try {
                kero.logout(); // la sesión se revoca de veras, no solo acá
            } catch (Exception e) {
                LOG.warn("no se pudo revocar en la web: {}", e.getClass().getSimpleName());
            }
            try {
                Credenciales.borrar(dir());
                enJuego(() -> decir("Listo. Este juego ya no está vinculado."));
            } catch (Exception e) {
                enJuego(() -> decirMal("No se pudo borrar la sesión de esta máquina."));
            }
        });
    }

    // ── entrada al mundo ─────────────────────────────────────────────────

    /**
     * Al entrar: saluda y, si la cuenta todavía no está verificada, intenta
     * verificarla ante Mojang.
     */
    public static void alEntrar() {
        KeroWeb kero = web();
        if (kero == null) return;
        Minecraft mc = Minecraft.getInstance();
        HILOS.execute(() -> {
            try {
                KeroWeb.Sesion sesion = saludar(kero);
                if (sesion == null || sesion.verificado()) return;

                String desafio = kero.desafio();
                if (!presentarAMojang(mc, desafio)) return;
                KeroWeb.Verificacion v = kero.confirmarVerificacion(mc.getUser().getName());
                if (v.verificado() && v.regalo() > 0) {
                    enJuego(() -> decir("Tu cuenta de Minecraft quedó verificada. Te regalamos "
                            + v.regalo() + " créditos de bienvenida."));
                }
            } catch (Exception e) {
                LOG.debug("verificacion en segundo plano: {}", e.getClass().getSimpleName());
            }
        });
    }

    // ── al chat, sin pasar por el servidor ───────────────────────────────

    private static void enJuego(Runnable r) {
        Minecraft.getInstance().execute(r);
    }

    private static void enviar(Component c) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null) p.displayClientMessage(c, false);
    }

    /** Bienvenida con el nombre en arcoíris si hay distinción, seguida del aviso de IA. */
    private static KeroWeb.Sesion saludar(KeroWeb kero) {
        KeroWeb.Sesion sesion;
        try {
            sesion = kero.sesion();
        } catch (Exception e) {
            return null;
        }
        String nombre = sesion.cuenta().nombre();
        boolean conDistincion = sesion.distincion() != null && !sesion.distincion().isBlank();
        enJuego(() -> {
            if (conDistincion && nombre != null && !nombre.isBlank()) {
                enviar(Component.literal("¡Bienvenido, ")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                        .append(Arcoiris.tejer(nombre).withStyle(ChatFormatting.BOLD))
                        .append(Component.literal("!").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));
            }
            avisoIa();
        });
        return sesion;
    }

    /** El recordatorio de que la IA no es determinista, en cursiva tenue. */
    private static void avisoIa() {
        enviar(Component.literal(AVISO_IA).withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    private static void decir(String texto) {
        enviar(Component.literal(texto).withStyle(ChatFormatting.GRAY));
    }

    private static void decirMal(String texto) {
        enviar(Component.literal(texto).withStyle(ChatFormatting.RED));
    }
}
