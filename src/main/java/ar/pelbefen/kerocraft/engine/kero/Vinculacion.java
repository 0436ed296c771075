package ar.pelbefen.kerocraft.engine.kero;

import ar.pelbefen.kerocraft.engine.json.Json;

import java.io.IOException;
import java.util.Map;

/**
 * Vinculacion del juego con una cuenta del portal, por codigo: el juego pide
 * un codigo, la persona lo aprueba en la web desde el enlace, y el juego
 * consulta cada tanto hasta recibir el token de la sesion.
 *
 * El desafio de la solicitud sirve para que el juego se presente ante Mojang
 * y la web confirme que la cuenta de Minecraft es de quien vincula.
 */
public final class Vinculacion {

    /** Lo que la web entrega al pedir: el codigo, el enlace para aprobar y cada cuantos segundos consultar. */
    public record Solicitud(String codigo, String url, String desafio, int intervalo) {}

    /** Una consulta: el estado y, si se aprobo, el token, la cuenta y sus creditos. */
    public record Paso(String estado, String token, String nombre, int regalo, int creditos) {
        public boolean pendiente() {
            return "pendiente".equals(estado);
        }

        public boolean aprobada() {
            return "aprobada".equals(estado);
        }
    }

    private Vinculacion() {}

    /** Pide un codigo para este jugador de Minecraft. */
    public static Solicitud pedir(String sitio, String uuid, String nombre) throws IOException {
        Map<String, Object> r = KeroWeb.json(KeroWeb.llamar(KeroWeb.base(sitio), "/api/vincular", null,
                KeroWeb.form("uuid", uuid, "nombre", nombre)));
        return new Solicitud(Json.strOf(r, "codigo", ""), Json.strOf(r, "url", ""),
                Json.strOf(r, "desafio", ""), Math.max(1, Json.intOf(r, "intervalo", 5)));
    }

    /** Pide a la web que compruebe ante Mojang la presentacion hecha con el desafio. */
    public static boolean verificar(String sitio, Solicitud s) throws IOException {
        return Boolean.TRUE.equals(KeroWeb.json(KeroWeb.llamar(KeroWeb.base(sitio), "/api/vincular/verificar",
                null, KeroWeb.form("codigo", s.codigo()))).get("verificado"));
    }

    /** En que anda la solicitud. */
    public static Paso consultar(String sitio, Solicitud s) throws IOException {
        Map<String, Object> r = KeroWeb.json(KeroWeb.llamar(KeroWeb.base(sitio), "/api/vincular/consultar",
                null, KeroWeb.form("codigo", s.codigo())));
        return new Paso(Json.strOf(r, "estado", ""), Json.strOf(r, "token", ""), Json.strOf(r, "nombre", ""),
                Json.intOf(r, "regalo", 0), Json.intOf(r, "creditos", 0));
    }

    /** Por que termino una solicitud que no se aprobo. */
    public static String explicar(String estado) {
        return switch (estado == null ? "" : estado) {
            case "rechazada" -> "La vinculación se rechazó en la web.";
            case "vencida" -> "El código venció. Escribe  /kerocraft login  para empezar de nuevo.";
            default -> "La web no aprobó la vinculación (" + estado + ").";
        };
    }
}
