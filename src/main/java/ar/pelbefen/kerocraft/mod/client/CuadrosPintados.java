package ar.pelbefen.kerocraft.mod.client;

import ar.pelbefen.kerocraft.mod.Encuadre;

import java.util.HashMap;
import java.util.Map;

/**
 * El encuadre de cada cuadro colgado, tal como lo mandó el servidor.
 *
 * <p>Lo alimenta {@link ClientSide#cuadroPintado}.
 */
public final class CuadrosPintados {

    /** Entidad del cuadro → su encuadre. */
    private static final Map<Integer, Encuadre> PINTADOS = new HashMap<>();

    private CuadrosPintados() {}

    /**
     * Anota (o borra, si viene vacío) el encuadre de la entidad.
     */
    public static void anotar(int entidad, Encuadre e) {
        if (e == null || e.vacio()) {
            PINTADOS.remove(entidad);
        } else {
            PINTADOS.put(entidad, e);
        }
    }

    /** El encuadre con el que se pintó el cuadro, o {@code null} si no tiene. */
    public static Encuadre de(int entidad) {
        return PINTADOS.get(entidad);
    }

    /** Al salir del mundo: lo del servidor anterior no sirve con el siguiente. */
    public static void olvidar() {
        PINTADOS.clear();
    }
}
