/*
 * Parses a JSON string into Java maps, lists, doubles, booleans and nulls by recursive descent
 * over one shared cursor. parse builds a throwaway reader, skips whitespace, reads one value and
 * rejects anything left over; valor picks a reader from the current character, and objeto and
 * arreglo call valor again for each member. The static accessors let callers walk the result with
 * defaults instead of type checks: a missing or wrongly typed value gives null for a map, an empty
 * list, or the supplied default.
 */
package ar.pelbefen.kerocraft.engine.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lector de JSON mínimo, de una pasada (descenso recursivo).
 * Objetos a {@link LinkedHashMap} (conserva el orden), arreglos a {@link List},
 * números a {@link Double}, true/false a {@link Boolean}, null a null.
 * Los errores de sintaxis salen como {@link IllegalArgumentException}.
 */
public final class Json {

    private final String s;
    /**
     * Cursor into s; each reader advances it past what it consumed, and error reports its value.
     */
    private int i;

    private Json(String s) {
        this.s = s;
    }

    public static Object parse(String text) {
        Json p = new Json(text);
        p.blancos();
        Object v = p.valor();
        p.blancos();
        // Trailing content fails, e.g. "1 2" throws at position 2.
        if (p.i < p.s.length()) throw p.error("sobra texto");
        return v;
    }

    // --- accesos que toleran un mapa nulo ---

    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(Object v) {
        // A non-map yields null while arr yields an empty list, so child can return null but list
        // never does.
        return v instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> arr(Object v) {
        return v instanceof List<?> l ? (List<Object>) l : List.of();
    }

    public static List<Object> list(Map<String, Object> m, String key) {
        return m == null ? List.of() : arr(m.get(key));
    }

    public static Map<String, Object> child(Map<String, Object> m, String key) {
        return m == null ? null : obj(m.get(key));
    }

    public static String strOf(Map<String, Object> m, String key, String def) {
        Object v = m == null ? null : m.get(key);
        return v instanceof String t ? t : def;
    }

    public static int intOf(Map<String, Object> m, String key, int def) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Number n ? n.intValue() : def;
    }

    public static double dblOf(Map<String, Object> m, String key, double def) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Number n ? n.doubleValue() : def;
    }

    // --- lector ---

    private Object valor() {
        if (i >= s.length()) throw error("fin inesperado");
        char c = s.charAt(i);
        switch (c) {
            case '{': return objeto();
            case '[': return arreglo();
            case '"': return cadena();
            case 't': return palabra("true", Boolean.TRUE);
            case 'f': return palabra("false", Boolean.FALSE);
            case 'n': return palabra("null", null);
            default:
                // A number must start with '-' or a digit, so "+1" and ".5" are rejected here.
                if (c == '-' || (c >= '0' && c <= '9')) return numero();
                throw error("valor inesperado '" + c + "'");
        }
    }

    private Map<String, Object> objeto() {
        Map<String, Object> m = new LinkedHashMap<>();
        // Skips the opening brace; objeto is only entered when valor saw '{'.
        i++;
        blancos();
        if (mira('}')) return m;
        while (true) {
            blancos();
            // Keys must be strings; this check also rejects a trailing comma such as {"a":1,}.
            if (i >= s.length() || s.charAt(i) != '"') throw error("se esperaba una clave");
            String k = cadena();
            blancos();
            espera(':');
            blancos();
            // A repeated key overwrites the earlier value but keeps the first key's position in
            // the LinkedHashMap.
            m.put(k, valor());
            blancos();
            if (mira('}')) return m;
            espera(',');
        }
    }

    private List<Object> arreglo() {
        List<Object> l = new ArrayList<>();
        i++;
        blancos();
        if (mira(']')) return l;
        while (true) {
            blancos();
            l.add(valor());
            blancos();
            // A trailing comma such as [1,] fails in the next valor call, which sees ']'.
            if (mira(']')) return l;
            espera(',');
        }
    }

    private String cadena() {
        i++; // la comilla
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (i >= s.length()) throw error("cadena sin cerrar");
            // Raw control characters inside a string are copied as they are.
            char c = s.charAt(i++);
            if (c == '"') return sb.toString();
            if (c != '\\') { sb.append(c); continue; }
            if (i >= s.length()) throw error("escape sin cerrar");
            char e = s.charAt(i++);
            switch (e) {
                case '"', '\\', '/' -> sb.append(e);
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'n' -> sb.append('\n');
                case 'r' -> sb.append('\r');
                case 't' -> sb.append('\t');
                case 'u' -> {
                    if (i + 4 > s.length()) throw error("escape \\u corto");
                    try {
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("escape \\u invalido");
                    }
                    i += 4;
                }
                default -> throw error("escape invalido \\" + e);
            }
        }
    }

    private Double numero() {
        int ini = i;
        if (s.charAt(i) == '-') i++;
        while (i < s.length() && "0123456789.eE+-".indexOf(s.charAt(i)) >= 0) i++;
        try {
            return Double.valueOf(s.substring(ini, i));
        } catch (NumberFormatException ex) {
            throw error("numero invalido");
        }
    }

    private Object palabra(String w, Object v) {
        // Checks only the letters, so "trueX" passes here and fails afterwards on the unexpected
        // 'X'.
        if (!s.startsWith(w, i)) throw error("se esperaba " + w);
        i += w.length();
        return v;
    }

    private boolean mira(char c) {
        // Consumes the character only when it matches, leaving the cursor unchanged otherwise.
        if (i < s.length() && s.charAt(i) == c) { i++; return true; }
        return false;
    }

    private void espera(char c) {
        if (!mira(c)) throw error("se esperaba '" + c + "'");
    }

    /**
     * Character.isWhitespace accepts more than JSON's four whitespace characters.
     */
    private void blancos() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private IllegalArgumentException error(String que) {
        // The position is the cursor when the error is built, usually the offending character.
        return new IllegalArgumentException("JSON: " + que + " en la posicion " + i);
    }
}
