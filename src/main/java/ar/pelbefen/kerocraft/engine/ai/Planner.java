/*
 * Asks a language model, through Proveedor, to split a build request into separately built pieces,
 * and turns its JSON reply into a Plan. plan sends the fixed system prompt with the request,
 * strips any code fence with limpiar, and parses the result. It then keeps only entries that have
 * a prompt, forces their motor to 2 and clamps their size.
 */
package ar.pelbefen.kerocraft.engine.ai;

import ar.pelbefen.kerocraft.engine.json.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parte un pedido en piezas que se construyen por separado y después se colocan a mano.
 */
public final class Planner {

    public record Pieza(String nombre, String prompt, int motor, int tamano, String comoEncaja) {
    }

    public record Plan(String titulo, List<Pieza> piezas) {
        public boolean vacio() {
            return piezas == null || piezas.isEmpty();
        }
    }

    /**
     * Tope de piezas por plan.
     */
    public static final int MAX_PIEZAS = 6;

    /**
     * The %d is filled with MAX_PIEZAS once, when the class loads, so changing the cap also
     * changes the limit the model is told.
     */
    private static final String SISTEMA = """
            Sos un planificador de obra para Minecraft. Recibis un pedido y lo partis en
            piezas que se construyen POR SEPARADO y despues se colocan a mano.

            Contesta SOLO con JSON, sin texto alrededor y sin markdown:

            {"titulo": "...",
             "piezas": [
               {"nombre": "...", "prompt": "...", "motor": 1, "tamano": 32,
                "como_encaja": "..."}
             ]}

            Reglas:

            - Entre 2 y %d piezas. Menos de 2 no es un proyecto: si el pedido es una sola
              cosa, devolve igual las 2 partes que mas sentido tengan por separado.
            - Cada pieza tiene que ser algo que se sostiene SOLO. Una pared suelta o "el
              techo del granero" no son piezas: la pieza es el granero entero.
            - "prompt" va en INGLES y describe la pieza sola, como si fuera lo unico que se
              construye. Nunca menciones a las otras piezas ahi adentro.
            - CADA PIEZA ES UNA SOLA CONSTRUCCION. Nunca un conjunto. "Plaza con
              casas alrededor" o "grupo de cabanas" NO son piezas validas: si el pedido
              tiene varias casas, cada casa es su propia pieza. Partir de verdad es todo
              el trabajo: una pieza que adentro tiene varias construcciones vuelve como un
              bulto y arruina el proyecto.
            - "motor": siempre 2.
            - "tamano": el lado en bloques, entre 16 y 96. Las piezas importantes mas
              grandes que las de acompanamiento: si todo mide igual, el conjunto se ve
              plano.
            - "como_encaja" va en CASTELLANO, una sola linea, y le habla a la persona que
              va a colocarla: donde va respecto de las otras. Es lo unico que se lee
              mientras se construye.
            - Si el pedido nombra algo con nombre propio, ese nombre va TAL CUAL en su
              prompt. No lo describas ni lo traduzcas.
            """.formatted(MAX_PIEZAS);

    private final Proveedor proveedor;

    public Planner(Proveedor proveedor) {
        this.proveedor = proveedor;
    }

    /**
     * Throws IOException when the reply is not a JSON object or yields no usable piece, so a
     * returned plan is never vacio.
     */
    public Plan plan(String pedido) throws IOException {
        Proveedor.Texto r = proveedor.texto(SISTEMA, "Pedido: " + pedido, 4000, false);
        Map<String, Object> root = Json.obj(Json.parse(limpiar(r.texto())));
        if (root == null) throw new IOException("El plan vino vacío");

        // The title falls back to the raw request text.
        String titulo = Json.strOf(root, "titulo", pedido);
        List<Pieza> piezas = new ArrayList<>();
        Object lista = root.get("piezas");
        if (lista instanceof List<?> l) {
            for (Object o : l) {
                Map<String, Object> p = Json.obj(o);
                if (p == null) continue;
                String prompt = Json.strOf(p, "prompt", null);
                // Entries without a non-blank prompt are skipped before counting, so they neither
                // use up the cap nor take a default number.
                if (prompt == null || prompt.isBlank()) continue;
                // The default name numbers from the pieces kept so far: after two kept pieces, an
                // unnamed one becomes "pieza 3". The motor is always 2 whatever the reply says,
                // and the size defaults to 32.
                piezas.add(new Pieza(
                        Json.strOf(p, "nombre", "pieza " + (piezas.size() + 1)),
                        prompt, 2,
                        clamp(Json.intOf(p, "tamano", 32), 16, 96),
                        Json.strOf(p, "como_encaja", "")));
                // Extra pieces beyond the cap are dropped silently.
                if (piezas.size() >= MAX_PIEZAS) break;
            }
        }
        if (piezas.isEmpty()) throw new IOException("El plan no trajo ninguna pieza");
        return new Plan(titulo, piezas);
    }

    /**
     * El modelo a veces pone el json en un cerco de código pese al pedido.
     */
    static String limpiar(String texto) {
        // A null reply becomes an empty string, which the parser receives.
        if (texto == null) return "";
        String t = texto.trim();
        // For "```json\n{...}\n```", ini is the first newline and fin is the last fence, leaving
        // just {...}. With no newline, or no closing fence after it, the text stays unchanged.
        if (t.startsWith("```")) {
            int ini = t.indexOf('\n');
            int fin = t.lastIndexOf("```");
            if (ini > 0 && fin > ini) t = t.substring(ini + 1, fin).trim();
        }
        return t;
    }

    /**
     * Examples: 120 becomes 96, 8 becomes 16, and 40 stays 40.
     */
    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
