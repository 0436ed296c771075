package ar.pelbefen.kerocraft.engine.ai;

/**
 * Lo que queda del intérprete de planos: quitar el cerco de código con que el modelo
 * a veces envuelve el json.
 */
public final class Blueprint {

    private Blueprint() {
    }

    /** El mismo cerco que limpia Planner: nulo da "", y si empieza con ``` se quitan la primera línea y el ``` final. */
    public static String stripFences(String texto) {
        return Planner.limpiar(texto);
    }
}
