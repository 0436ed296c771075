// Sustituto del portal web del autor (IA, cobros e inicio de sesion): las respuestas de texto de la IA.
package portal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * La IA de texto del portal sustituto: contesta el JSON que piden el Router
 * (clasificar un pedido) y el Planner (partirlo en piezas), sacado de las
 * palabras del pedido. Se reconoce cual se pide por el formato que trae el sistema.
 */
final class Textos {

    private static final Set<String> ARTICULOS = Set.of("un", "una", "unos", "unas", "el", "la", "los", "las",
            "a", "an", "the", "de", "del", "mi");
    private static final Set<String> EDIFICIOS = Set.of("casa", "torre", "castillo", "puente", "muralla", "arena",
            "templo", "tienda", "faro", "estacion", "estación", "edificio", "gimnasio", "iglesia", "palacio",
            "estadio", "molino", "granero", "cabaña", "house", "tower", "castle", "bridge", "temple", "building");
    private static final Set<String> VARIAS = Set.of("aldea", "ciudad", "pueblo", "barrio", "village", "city", "town");
    private static final Set<String> PLANAS = Set.of("cancha", "pista", "tablero", "mosaico", "helipuerto",
            "calle", "pitch", "court");

    private Textos() {}

    static String responder(String sistema, String usuario) {
        if (sistema.contains("\"piezas\"")) return planear(usuario.replaceFirst("^Pedido:\\s*", "").trim());
        if (sistema.contains("\"destino\"")) return clasificar(usuario.trim());
        return "Recibido: " + usuario.trim();
    }

    /** Lo que el Router pide: se mira la primera palabra con contenido, que es lo que se construye. */
    static String clasificar(String pedido) {
        List<String> palabras = contenido(pedido);
        String cosa = palabras.isEmpty() ? "" : palabras.get(0).toLowerCase();
        boolean varias = es(VARIAS, cosa);
        boolean plana = es(PLANAS, cosa);
        boolean edificio = varias || es(EDIFICIOS, cosa);
        List<String> propios = palabras.stream()
                .filter(p -> Character.isUpperCase(p.charAt(0)) && !pedido.startsWith(p)).toList();
        boolean propio = !propios.isEmpty();
        int lado = varias ? 128 : plana ? 96 : edificio ? 64 : propio ? 48 : 40;
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("destino", edificio ? "edificio" : "objeto");
        r.put("nombre_propio", propio);
        r.put("escena", varias);
        r.put("superficie_plana", plana);
        r.put("motivo", varias ? "son varias construcciones" : edificio ? "es arquitectura" : "es algo con silueta");
        r.put("prompt", edificio ? "a building: " + pedido : propio ? String.join(" ", propios) : pedido);
        r.put("nombre", titulo(palabras.subList(0, Math.min(4, palabras.size()))));
        r.put("lado_sugerido", lado);
        r.put("por_que_ese_lado", varias ? "cada casa es una parte chica de la escena"
                : plana ? "lo que importa es que entre entera"
                : edificio ? "a este tamaño se ven las ventanas" : "es una figura, no necesita más");
        return json(r);
    }

    /** Lo que el Planner pide: cada parte del pedido separada por comas, "y" o "con" es una pieza. */
    static String planear(String pedido) {
        List<String> partes = new ArrayList<>();
        for (String p : pedido.split("\\s*(?:[,;]|\\by\\b|\\bcon\\b|\\band\\b|\\bwith\\b)\\s*")) {
            if (!p.isBlank()) partes.add(p.trim());
        }
        if (partes.size() < 2) partes.add("entrada de " + pedido);
        List<Object> piezas = new ArrayList<>();
        String principal = titulo(contenido(partes.get(0)));
        for (int i = 0; i < partes.size(); i++) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("nombre", titulo(contenido(partes.get(i))));
            p.put("prompt", partes.get(i));
            p.put("motor", 2);
            p.put("tamano", i == 0 ? 64 : 32);
            p.put("como_encaja", i == 0 ? "va en el centro" : "va al lado de " + principal);
            piezas.add(p);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("titulo", titulo(contenido(pedido)));
        r.put("piezas", piezas);
        return json(r);
    }

    static int palabras(String texto) {
        return texto.isBlank() ? 0 : texto.trim().split("\\s+").length;
    }

    private static List<String> contenido(String texto) {
        return Arrays.stream(texto.split("[^\\p{L}\\p{N}-]+"))
                .filter(p -> !p.isEmpty() && !ARTICULOS.contains(p.toLowerCase())).toList();
    }

    /** La palabra, o su singular sin la s final. */
    private static boolean es(Set<String> grupo, String palabra) {
        return grupo.contains(palabra) || palabra.endsWith("s") && grupo.contains(palabra.substring(0, palabra.length() - 1));
    }

    private static String titulo(List<String> palabras) {
        StringBuilder sb = new StringBuilder();
        for (String p : palabras) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
        }
        return sb.toString();
    }

    /** JSON de mapas, listas, textos, numeros y booleanos. */
    static String json(Object v) {
        if (v instanceof Map<?, ?> m) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof List<?> l) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : l) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(o));
            }
            return sb.append(']').toString();
        }
        if (v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        StringBuilder sb = new StringBuilder("\"");
        for (char c : String.valueOf(v).toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
