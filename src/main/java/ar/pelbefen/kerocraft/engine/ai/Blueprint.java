package ar.pelbefen.kerocraft.engine.ai;

/**
 * Lo que queda del intérprete de planos: quitar el cerco de código con que el modelo
 * a veces envuelve el json.
 */
public final class Blueprint {

    private Blueprint() {
    }

    /** Igual que Planner.limpiar: nulo da "", y si empieza con ``` se quitan la primera línea y el ``` final. */
    public static String stripFences(String texto) {
        if (texto == null) return "";
        String t = texto.trim();
        if (t.startsWith("```")) {
            int ini = t.indexOf('\n');
            int fin = t.lastIndexOf("```");
            if (ini > 0 && fin > ini) t = t.substring(ini + 1, fin).trim();
        }
        return t;
    }
}
