/*
 * Runs the question-and-answer dialogue that builds a request one step at a time. Each question is
 * stored as a system turn and each answer as a player turn in `turnos`. `paso` records which
 * question is pending, and `elegir` (an index into `opciones()`) or `escribir` (free text) fills
 * the matching field and moves it on. Buildings stop at ESPERANDO_SUGERENCIA until the caller
 * passes the computed size and prices to `sugerencia`. Murals and pictures skip that wait and
 * reach LISTA by shorter routes. At LISTA, `ficha()` packs the answers.
 */
package ar.pelbefen.kerocraft.engine.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * La conversaci&oacute;n con la que se arma un pedido: una pregunta por paso,
 * que se contesta eligiendo una opci&oacute;n o escribiendo, y al final la ficha.
 */
public final class Conversacion {

    /**
     * PROYECTO is not among the choices offered at MODO; only `en(PROYECTO)` starts it, through
     * `arrancar`.
     */
    public enum Modo {
        CONSTRUCCION, MURAL, CUADRO, PROYECTO
    }

    /** En qu&eacute; pregunta est&aacute; la conversaci&oacute;n. */
    public enum Paso {
        /**
         * Building route: MODO, QUE, ESPERANDO_SUGERENCIA, DETALLE, ENTORNO, ESTILO, LISTA. Mural
         * route: MODO, QUE, MURAL_PLANO, MURAL_ANCHO, LISTA. Picture route: MODO, QUE, ESTILO,
         * LISTA. Typing a description at MODO skips QUE, or goes through VOLUMEN_O_PLANO when no
         * mode can be guessed.
         */
        MODO, QUE, VOLUMEN_O_PLANO, ESPERANDO_SUGERENCIA, DETALLE, ENTORNO, ESTILO,
        LISTA, MURAL_ANCHO, MURAL_PLANO
    }

    private static final Modo[] MODOS_OFRECIDOS = {
            Modo.CONSTRUCCION, Modo.MURAL, Modo.CUADRO};

    /** Un mensaje de la conversaci&oacute;n, del sistema o del jugador. */
    public record Turno(boolean deSistema, String texto) {
    }

    /**
     * The transcript; `turnos()` hands back this same list, so callers see each new turn as it is
     * added.
     */
    private final List<Turno> turnos = new ArrayList<>();
    private Paso paso = Paso.MODO;

    private Modo modo;
    private String que = "";
    private Ficha.Detalle detalle = Ficha.Detalle.RECOMENDADO;
    private Ficha.Entorno entorno;
    private String estilo = "";
    /**
     * Set only by `sugerencia`; the DETALLE options and help text build on it.
     */
    private int ladoSugerido;
    /**
     * Stays 0 unless a number is typed at DETALLE.
     */
    private int ladoEscrito;
    private String porQueEseLado = "";
    private int creditos;
    private int precioObjeto;
    private int precioMural;
    private boolean nombrePropio;
    /**
     * Starts at the first width offered; a typed width is clamped to 8..256 instead.
     */
    private int muralAncho = 32;
    private boolean muralPiso;

    /**
     * Starts at MODO with the opening question as the first turn.
     */
    public Conversacion() {
        preguntar("\u00bfQu\u00e9 quieres hacer?");
    }

    /** Una conversaci&oacute;n que arranca con el modo ya conocido. */
    public static Conversacion en(Modo m) {
        Conversacion c = new Conversacion();
        // Drops the opening question, so the transcript starts with the mode's own question and
        // `paso` is already QUE.
        c.turnos.clear();
        c.arrancar(m);
        return c;
    }

    public List<Turno> turnos() {
        return turnos;
    }

    public Paso paso() {
        return paso;
    }

    public Modo modo() {
        return modo;
    }

    public boolean esperando() {
        return paso == Paso.ESPERANDO_SUGERENCIA;
    }

    public boolean terminada() {
        return paso == Paso.LISTA;
    }

    /**
     * Las respuestas que se ofrecen ahora. Vac&iacute;o cuando pide texto libre.
     *
     * <p>No hay una opci&oacute;n para pedir un {@link Modo#PROYECTO}.</p>
     */
    public List<String> opciones() {
        // Depends only on `paso`; steps that expect typing, waiting or nothing more give an empty
        // list, and `elegir` then ignores every index.
        return switch (paso) {
            case MODO -> List.of("Una construcci\u00f3n", "Un mural", "Un cuadro");
            case VOLUMEN_O_PLANO -> List.of("Con volumen", "Plano, en bloques");
            // Each label shows the side that level gives for `ladoSugerido`, so these are only
            // meaningful after `sugerencia` has run.
            case DETALLE -> List.of(
                    "Poco (" + Ficha.Detalle.MENOS.lado(ladoSugerido) + ")",
                    "Regular (" + Ficha.Detalle.RECOMENDADO.lado(ladoSugerido) + ")",
                    "Detallado (" + Ficha.Detalle.MAS.lado(ladoSugerido) + ")");
            case ENTORNO -> List.of("Sola", "Con entorno");
            // The first style in either list is taken as "no style" by `elegir`.
            case ESTILO -> modo == Modo.CUADRO
                    ? Ficha.estilosDeCuadro() : Ficha.estilosConGeneral();
            case MURAL_ANCHO -> List.of("32", "64", "128");
            case MURAL_PLANO -> List.of("En una pared", "En el piso");
            default -> List.of();
        };
    }

    /** Una l&iacute;nea con el criterio, para quien no sabe qu&eacute; elegir. */
    public String ayuda() {
        return switch (paso) {
            case MODO -> "una construcci\u00f3n tiene volumen; un mural son bloques planos; "
                    + "un cuadro es una imagen";
            case VOLUMEN_O_PLANO -> "con volumen se arma y se coloca; plano es una imagen "
                    + "hecha de bloques";
            // Puts the model's reason first when `sugerencia` supplied one.
            case DETALLE ->
                    porQueEseLado.isBlank()
                            ? "m\u00e1s lado, m\u00e1s detalle; menos alcanza si la construcci\u00f3n "
                            + "es simple"
                            : porQueEseLado + " \u00b7 m\u00e1s lado, m\u00e1s detalle";
            case ENTORNO -> "con entorno trae el terreno, y ese terreno tambi\u00e9n "
                    + "cuesta bloques";
            case ESTILO -> modo == Modo.CUADRO
                    ? "con qu\u00e9 parece pintado, o escribe el que quieras"
                    : (nombrePropio
                    ? "es un personaje conocido: el estilo no se le aplica"
                    : "General no impone ninguno, o escribe el que quieras");
            default -> "";
        };
    }

    // ----------------------------------------------------- las decisiones

    public void elegir(int i) {
        List<String> ops = opciones();
        // An index outside the current options records nothing and leaves the step unchanged.
        if (i < 0 || i >= ops.size()) {
            return;
        }
        switch (paso) {
            case MODO -> {
                Modo elegido = MODOS_OFRECIDOS[i];
                responder(ops.get(i));
                if (elegido == Modo.PROYECTO) {
                    preguntar("Todav\u00eda no. Elige una construcci\u00f3n, un mural o un cuadro.");
                    return;
                }
                arrancar(elegido);
            }
            case VOLUMEN_O_PLANO -> {
                modo = i == 0 ? Modo.CONSTRUCCION : Modo.MURAL;
                responder(ops.get(i).toLowerCase());
                // This step is only reached from typed text at MODO, where `que` is already set,
                // so `seguirSegunModo` goes straight past QUE.
                seguirSegunModo();
            }
            case DETALLE -> {
                detalle = Ficha.Detalle.values()[i];
                responder(ops.get(i));
                preguntar("\u00bfVa sola o con entorno?");
                paso = Paso.ENTORNO;
            }
            case ENTORNO -> {
                // 0 es "Sola" y 1 "Con entorno": el orden es el del \u00edndice.
                entorno = i == 0 ? Ficha.Entorno.SOLA : Ficha.Entorno.CON_ENTORNO;
                responder(ops.get(i).toLowerCase());
                preguntar("\u00bfAlg\u00fan estilo?");
                paso = Paso.ESTILO;
            }
            case ESTILO -> {
                // La primera opci\u00f3n no impone ning\u00fan estilo.
                estilo = i == 0 ? "" : ops.get(i);
                responder(ops.get(i));
                // No question follows; `terminada()` now turns true.
                paso = Paso.LISTA;
            }
            case MURAL_ANCHO -> {
                // Cannot fail, because every option at this step is a plain number.
                muralAncho = Integer.parseInt(ops.get(i));
                responder(ops.get(i) + " bloques de ancho");
                preguntar(AJUSTES_DEL_MURAL);
                paso = Paso.LISTA;
            }
            case MURAL_PLANO -> {
                // Index 1 is "En el piso"; anything else means a wall.
                muralPiso = i == 1;
                responder(ops.get(i).toLowerCase());
                preguntar("\u00bfDe qu\u00e9 ancho, en bloques?");
                paso = Paso.MURAL_ANCHO;
            }
            default -> {
            }
        }
    }

    private static final String AJUSTES_DEL_MURAL =
            "Listo. Si quieres cambiar d\u00f3nde va o el ancho, est\u00e1 en Ajustes.";

    /** Un mensaje escrito en lugar de elegir una opci&oacute;n. */
    public void escribir(String texto) {
        // Null or blank input records no turn and changes nothing.
        String t = texto == null ? "" : texto.trim();
        if (t.isEmpty()) {
            return;
        }
        switch (paso) {
            case MODO -> {
                responder(t);
                // The description is kept even when the mode stays unknown or is PROYECTO.
                que = t;
                // For example, "una bandera azul" contains "bandera" and gives MURAL, so the next
                // question is where it goes; "una casa" gives CONSTRUCCION and starts the size
                // wait.
                Modo adivinado = adivinarModo(t);
                if (adivinado == null) {
                    // La descripci\u00f3n sirve, pero no dijo de qu\u00e9 forma se arma.
                    preguntar("\u00bfCon volumen o plano?");
                    paso = Paso.VOLUMEN_O_PLANO;
                    return;
                }
                // `paso` stays MODO, so the next typed text is read again as a fresh description.
                if (adivinado == Modo.PROYECTO) {
                    // Los proyectos todav\u00eda no se arman; el texto queda guardado.
                    preguntar("Todav\u00eda no. Elige una construcci\u00f3n, un mural o un cuadro.");
                    return;
                }
                modo = adivinado;
                seguirSegunModo();
            }
            case QUE -> {
                responder(t);
                que = t;
                seguirSegunModo();
            }
            case DETALLE -> {
                // For example, "unos 40 bloques" gives 40, and "20x30" gives 2030, because every
                // digit is joined.
                Integer n = numero(t);
                if (n == null) {
                    return; // ya se est\u00e1 esperando; repetir la pregunta no agrega nada
                }
                ladoEscrito = n;
                // A typed side leaves the level at RECOMENDADO and keeps the number in
                // `ladoEscrito`.
                detalle = Ficha.Detalle.RECOMENDADO; // el lado manda sobre el detalle
                responder(n + " de lado");
                preguntar("\u00bfVa sola o con entorno?");
                paso = Paso.ENTORNO;
            }
            case ENTORNO -> {
                // The answer counts as "with surroundings" only if it says "entorno" or "terreno"
                // and no "sin" or "no" comes before that word in the same clause. So "con terreno"
                // gives CON_ENTORNO, "no quiero entorno" gives SOLA, and text with neither word
                // gives SOLA.
                entorno = (t.toLowerCase().contains("entorno") || t.toLowerCase().contains("terreno"))
                        && !t.toLowerCase().matches("(?s).*\\b(sin|no)\\b[^,.;]*(entorno|terreno).*")
                        ? Ficha.Entorno.CON_ENTORNO : Ficha.Entorno.SOLA;
                responder(t);
                preguntar("\u00bfAlg\u00fan estilo?");
                paso = Paso.ESTILO;
            }
            case ESTILO -> {
                // Kept exactly as typed, for pictures as well, with no check against the lists.
                estilo = t;   // el que dijo lo sabe mejor que una lista
                responder(t);
                paso = Paso.LISTA;
            }
            case MURAL_ANCHO -> {
                Integer n = numero(t);
                if (n == null) {
                    return;
                }
                // For example, "500" becomes 256 and "4" becomes 8.
                muralAncho = Math.max(8, Math.min(256, n));
                responder(muralAncho + " bloques de ancho");
                preguntar(AJUSTES_DEL_MURAL);
                paso = Paso.LISTA;
            }
            default -> {
            }
        }
    }

    /**
     * El tama&ntilde;o que calcul&oacute; el modelo, con su precio.
     *
     * <p>Llega de afuera: calcularlo es lo que tarda, y esto no sabe nada de hilos.</p>
     */
    public void sugerencia(int lado, String porQue, int creditosDisponibles,
                           boolean esNombrePropio, int porObjeto, int porMural) {
        // These values are stored even when the call comes too late, so credits and prices can
        // still be read afterwards.
        ladoSugerido = lado;
        porQueEseLado = porQue == null ? "" : porQue;
        creditos = creditosDisponibles;
        nombrePropio = esNombrePropio;
        precioObjeto = porObjeto;
        precioMural = porMural;
        // Only a conversation that is still waiting moves on to DETALLE.
        if (paso != Paso.ESPERANDO_SUGERENCIA) {
            return; // ya no se estaba esperando la sugerencia
        }
        preguntar("\u00bfCu\u00e1nto detalle?");
        paso = Paso.DETALLE;
    }

    /** Volver a preguntar qu&eacute; se quiere construir. */
    public void modificar() {
        // Keeps `modo` and every earlier answer; the next typed text replaces `que` and goes on by
        // `seguirSegunModo`.
        paso = Paso.QUE;
        preguntar("\u00bfQu\u00e9 quieres construir?");
    }

    // -------------------------------------------------------- lo decidido

    public Ficha ficha() {
        // Builds a new Ficha on each call. On the mural and picture routes `entorno` is never set,
        // so it stays null.
        return new Ficha(que, detalle, entorno, estilo, ladoSugerido, ladoEscrito);
    }

    /** El tama&ntilde;o que se va a pagar: el que eligi&oacute;, o el que sugiri&oacute;. */
    public int lado() {
        // Goes through a whole Ficha so the rule choosing between the typed and the suggested side
        // lives in one place.
        return ficha().lado();
    }

    public int muralAncho() {
        return muralAncho;
    }

    public boolean muralPiso() {
        return muralPiso;
    }

    public int creditos() {
        return creditos;
    }

    public int precioObjeto() {
        return precioObjeto;
    }

    public int precioMural() {
        return precioMural;
    }

    public String porQueEseLado() {
        return porQueEseLado;
    }

    public boolean nombrePropio() {
        return nombrePropio;
    }

    // ------------------------------------------------------------ interno

    private void arrancar(Modo m) {
        // Every mode goes to QUE; only the wording of the question differs.
        modo = m;
        switch (m) {
            case CONSTRUCCION -> {
                preguntar("\u00bfQu\u00e9 quieres construir?");
                paso = Paso.QUE;
            }
            case MURAL -> {
                preguntar("\u00bfQu\u00e9 quieres en el mural?");
                paso = Paso.QUE;
            }
            case CUADRO -> {
                preguntar("\u00bfQu\u00e9 quieres en el cuadro?");
                paso = Paso.QUE;
            }
            case PROYECTO -> {
                preguntar("\u00bfQu\u00e9 quieres armar? Lo parto en piezas.");
                paso = Paso.QUE;
            }
            default -> {
            }
        }
    }

    /**
     * El mural y el cuadro no esperan una sugerencia de tama&ntilde;o: el mural
     * pregunta d&oacute;nde va y el cuadro pasa directo al estilo.
     */
    private void seguirSegunModo() {
        // Any mode other than MURAL or CUADRO, null included, waits for a size suggestion.
        if (modo == Modo.MURAL) {
            preguntar("\u00bfD\u00f3nde va?");
            paso = Paso.MURAL_PLANO;
        } else if (modo == Modo.CUADRO) {
            preguntar("\u00bfAlg\u00fan estilo?");
            paso = Paso.ESTILO;
        } else {
            preguntar("Un segundo, calculo qu\u00e9 tama\u00f1o le queda bien\u2026");
            paso = Paso.ESPERANDO_SUGERENCIA;
        }
    }

    /**
     * Deduce el modo a partir de palabras clave de lo escrito, o {@code null} si
     * no alcanza para decidir.
     */
    private static Modo adivinarModo(String t) {
        // The checks run in a fixed order, so "mural de un castillo" gives MURAL and "cuadro de
        // una casa" gives CUADRO. Matching is by substring, so "planos" also hits "plano".
        String s = t.toLowerCase();
        if (contiene(s, "cuadro", "pintura", "lienzo", "poster", "p\u00f3ster", "afiche")) {
            return Modo.CUADRO;
        }
        if (contiene(s, "mural", "pixel art", "pixelart", "plano", "plana", "bandera",
                "logo", "cartel", "mosaico", "2d", "en la pared", "en el piso")) {
            return Modo.MURAL;
        }
        if (contiene(s, "estatua", "escultura", "casa", "torre", "edificio", "castillo",
                "barco", "puente", "monumento", "3d", "con volumen")) {
            return Modo.CONSTRUCCION;
        }
        if (contiene(s, "proyecto", "aldea", "pueblo", "ciudad")) {
            return Modo.PROYECTO;
        }
        return null;
    }

    /**
     * True when any key appears anywhere in `s`; an empty key list gives false.
     */
    private static boolean contiene(String s, String... claves) {
        for (String k : claves) {
            if (s.contains(k)) {
                return true;
            }
        }
        return false;
    }

    private static Integer numero(String t) {
        // Keeps only the digit characters and drops the rest.
        StringBuilder sb = new StringBuilder();
        for (char c : t.toCharArray()) {
            if (Character.isDigit(c)) {
                sb.append(c);
            }
        }
        if (sb.isEmpty()) {
            return null;
        }
        // A run of digits too long for an int makes `parseInt` throw, which is turned into null
        // like the case with no digits.
        try {
            return Integer.parseInt(sb.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Adds a system turn; `paso` is set separately by each caller.
     */
    private void preguntar(String texto) {
        turnos.add(new Turno(true, texto));
    }

    /**
     * Adds a player turn.
     */
    private void responder(String texto) {
        turnos.add(new Turno(false, texto));
    }
}
