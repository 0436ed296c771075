package ar.pelbefen.kerocraft.engine.kero;

import ar.pelbefen.kerocraft.engine.json.Json;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * Consulta de la ultima version del MOD publicada en el portal (GET
 * /api/mod/version). Es solo un AVISO: no actualiza nada, indica la version
 * mas nueva, lo que cambio, y a donde ir por ella.
 *
 * La version NO se compara como texto sino numericamente
 * (1.6.10 es mas nueva que 1.6.9, algo que ordenar los textos no resuelve).
 */
public final class Actualizacion {

    /** La ultima version publicada del MOD y dos datos utiles para el aviso. */
    public record Ultima(String version, String notas, String descarga) {}

    private Actualizacion() {}

    /** Como {@link #consultar(String, String)} sin informar la version instalada. */
    public static Ultima consultar(String sitio) throws IOException {
        return consultar(sitio, null);
    }

    /**
     * Consulta la ultima version contra el sitio.
     *
     * @param sitio      url base del portal
     * @param instalada  version del MOD instalado, enviada en la cabecera X-KeroCraft-Version
     * @throws IOException si el sitio no responde o la respuesta no se entiende
     */
    public static Ultima consultar(String sitio, String instalada) throws IOException {
        // Trailing slashes are removed so the appended path does not produce "//api".
        String base = sitio == null || sitio.isBlank()
                ? "https://portal-del-mod.example" : sitio.trim().replaceAll("/+$", "");
        HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        HttpRequest.Builder pedido = HttpRequest.newBuilder(
                        URI.create(base + "/api/mod/version"))
                .timeout(Duration.ofSeconds(10))
                .GET();
        // Se informa la version instalada solo si se conoce.
        if (instalada != null && !instalada.isBlank()) {
            pedido.header("X-KeroCraft-Version", instalada);
        }
        HttpResponse<String> res;
        try {
            res = http.send(pedido.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an IOException, so
            // callers can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("La consulta se interrumpio", e);
        }
        // Any status other than 200, including other 2xx codes and 304, is treated as a failure.
        if (res.statusCode() != 200) {
            throw new IOException("el servidor devolvio " + res.statusCode());
        }
        Map<String, Object> cuerpo;
        try {
            cuerpo = Json.obj(Json.parse(res.body()));
        } catch (RuntimeException e) {
            throw new IOException("respuesta ilegible");
        }
        String version = Json.strOf(cuerpo, "version", "").trim();
        if (version.isEmpty()) {
            throw new IOException("la respuesta no trae version");
        }
        return new Ultima(version, Json.strOf(cuerpo, "notas", "").trim(),
                Json.strOf(cuerpo, "descarga", base + "/kerocraft.jar").trim());
    }

    /**
     * Indica si {@code candidata} es una version mas nueva que {@code actual}.
     * Compara los segmentos numericos de izquierda a derecha: 1.6.10 &gt; 1.6.9,
     * 1.7 &gt; 1.6.9, 2.0.0-rc &gt; 1.9. El sufijo (lo que sigue a los numeros
     * iniciales, como -rc1) solo decide empates en los numeros: distintas fases
     * se comparan como texto y no se finge un orden que no existe.
     */
    public static boolean esMasNueva(String candidata, String actual) {
        if (candidata == null || actual == null) return false;
        String a = candidata.trim(), b = actual.trim();
        // An identical string is never newer, which avoids announcing the version that is already
        // installed.
        if (a.isEmpty() || b.isEmpty() || a.equals(b)) return false;
        int[] na = numeros(a), nb = numeros(b);
        if (na == null || nb == null) return false; // sin numeros no hay forma de ordenar
        for (int i = 0; i < Math.max(na.length, nb.length); i++) {
            // Missing segments count as zero, so 1.6 and 1.6.0 tie here and neither is newer than
            // the other.
            int x = i < na.length ? na[i] : 0, y = i < nb.length ? nb[i] : 0;
            if (x != y) return x > y;
        }
        // Mismo numero base: gana la version SIN sufijo (1.6.10 > 1.6.10-rc1), y
        // entre sufijos el orden alfabetico alcanza para no avisar en falso.
        String sa = sufijo(a), sb = sufijo(b);
        if (sa.isEmpty() && !sb.isEmpty()) return true;
        if (!sa.isEmpty() && sb.isEmpty()) return false;
        return sa.compareToIgnoreCase(sb) > 0;
    }

    // Los segmentos numericos del inicio: "1.6.9-rc1" -> [1, 6, 9].
    private static int[] numeros(String v) {
        // With limit 2 the first piece is everything before the first character that is neither a
        // digit nor a dot. For "1.6.9-rc1" that is "1.6.9".
        String cabeza = v.split("[^0-9.]", 2)[0]; // hasta la primera letra, guion u otro simbolo
        String[] partes = cabeza.split("\\.");
        int[] salida = new int[partes.length];
        int usados = 0;
        for (String p : partes) {
            // Empty segments are skipped, so "1..6" reads as [1, 6]. A version like "rc1" yields
            // no numbers and returns null.
            if (p.isEmpty()) continue;
            try { salida[usados++] = Integer.parseInt(p); }
            catch (NumberFormatException e) { return null; } // segmento demasiado grande para un int
        }
        if (usados == 0) return null;
        int[] recortado = new int[usados];
        System.arraycopy(salida, 0, recortado, 0, usados);
        return recortado;
    }

    // El sufijo tras los numeros: "1.6.9-rc1" -> "-rc1", "1.6.9" -> "".
    private static String sufijo(String v) {
        // Uses the same cut as numeros, so the numbers and the suffix always split at the same
        // point.
        String cabeza = v.split("[^0-9.]", 2)[0];
        return v.substring(cabeza.length());
    }
}
