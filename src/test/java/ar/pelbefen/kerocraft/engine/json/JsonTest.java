/*
 * Exercises the Json helper. Parsing keeps object keys in source order and returns numbers as
 * Double. The typed getters fall back to their default when the map is null or the key is missing
 * or of another type, instead of throwing. Malformed input throws an unchecked exception, and
 * Blueprint.stripFences removes a code fence before parsing.
 */
package ar.pelbefen.kerocraft.engine.json;

import static org.junit.jupiter.api.Assertions.*;

import ar.pelbefen.kerocraft.engine.ai.Blueprint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void valoresOrdenYEscapes() {
        Map<String, Object> m = Json.obj(Json.parse(
                " {\"b\": 1, \"a\": [true, null, -2.5e1], \"s\": \"x\\u00e9\\n\\\"\", \"o\": {}} "));
        assertEquals(List.of("b", "a", "s", "o"), new ArrayList<>(m.keySet()));
        assertEquals(1.0, m.get("b"));
        assertEquals(Arrays.asList(true, null, -25.0), m.get("a"));
        assertEquals("xé\n\"", Json.strOf(m, "s", null));
        assertEquals(1, Json.intOf(m, "b", 0));
        // "s" holds a string, so intOf returns the given default 7 instead of converting.
        assertEquals(7, Json.intOf(m, "s", 7));
        assertEquals(0.0, Json.dblOf(m, "falta", 0));
        assertNotNull(Json.child(m, "o"));
    }

    @Test
    void loQueNoEsNoRompe() {
        Map<String, Object> m = Json.obj(Json.parse("{\"a\": [1], \"n\": 2}"));
        assertNull(Json.obj(Json.parse("[1]")));
        assertNull(Json.child(m, "a"));
        assertTrue(Json.list(m, "n").isEmpty());
        assertTrue(Json.arr("x").isEmpty());
        assertTrue(Json.list(null, "a").isEmpty());
        assertNull(Json.child(null, "a"));
        assertNull(Json.strOf(null, "a", null));
        assertEquals(3, Json.intOf(null, "n", 3));
    }

    @Test
    void erroresSinChequear() {
        assertThrows(RuntimeException.class, () -> Json.parse("{\"a\":"));
        // Text left over after a complete value is an error, not ignored.
        assertThrows(RuntimeException.class, () -> Json.parse("{} x"));
        assertThrows(RuntimeException.class, () -> Json.parse("\"\\u12\""));
    }

    /** Router lee el json que el modelo a veces devuelve en un cerco de código. */
    @Test
    void jsonEnCerco() {
        String r = "```json\n{\"destino\": \"objeto\"}\n```";
        assertEquals("objeto", Json.strOf(Json.obj(Json.parse(Blueprint.stripFences(r))), "destino", null));
        // A null reply becomes an empty string, not null.
        assertEquals("", Blueprint.stripFences(null));
    }
}
