package ar.pelbefen.kerocraft.engine.ai;

import ar.pelbefen.kerocraft.engine.voxel.Voxelizer;

import java.util.ArrayList;
import java.util.List;

public record Ficha(String que, Ficha.Detalle detalle, Ficha.Entorno entorno, String estilo, int ladoSugerido,
        int ladoEscrito) {

    /**
     * Sin lado escrito por la persona. Para los llamadores que no tienen ese campo.
     */
    public Ficha(String que, Detalle detalle, Entorno entorno, String estilo) {
        this(que, detalle, entorno, estilo, 0, 0);
    }

    /**
     * Sin lado escrito: manda el botón.
     */
    public Ficha(String que, Detalle detalle, Entorno entorno, String estilo, int ladoSugerido) {
        this(que, detalle, entorno, estilo, ladoSugerido, 0);
    }

    /**
     * Cuánto detalle se pide: cada nivel escala el lado sugerido por su factor.
     */
    public enum Detalle {
        MENOS("menos", 0.62, "más rápido, se pierde el detalle chico"),
        RECOMENDADO("recomendado", 1.00, "lo que necesita esto para entenderse"),
        MAS("más", 1.50, "más detalle, más bloques y más coste");

        private final String etiqueta;
        private final double factor;
        private final String queSeVe;

        public String consecuencia() {
            return switch (this) {
                case MENOS -> "Entra menos detalle. Rinde si la construcción es simple.";
                case RECOMENDADO -> "";
                case MAS -> "Entra el detalle fino. Más bloques y más espera.";
            };
        }

        Detalle(String etiqueta, double factor, String queSeVe) {
            this.etiqueta = etiqueta;
            this.factor = factor;
            this.queSeVe = queSeVe;
        }

        public String etiqueta() {
            return etiqueta;
        }

        /**
         * El lado pedido: el sugerido (o 64 si no hay) escalado por el factor y acotado.
         */
        public int lado(int sugerido) {
            int base = sugerido > 0 ? sugerido : 64;
            return acotar((int) Math.round(base * factor));
        }

        public static int acotar(int lado) {
            return Math.max(16, Math.min(Voxelizer.maxFine(), lado));
        }

        /**
         * Una línea de lo que se ve con este nivel.
         */
        public String queSeVe() {
            return queSeVe;
        }
    }

    /**
     * Qué entra además del objeto. Es una instrucción al modelo, no un efecto del programa.
     */
    public enum Entorno {
        SOLA("sola", "solo eso, sin terreno ni base alrededor"),
        CON_ENTORNO("con entorno", "con su terreno y lo que lo rodea");

        private final String etiqueta;
        private final String descripcion;

        Entorno(String etiqueta, String descripcion) {
            this.etiqueta = etiqueta;
            this.descripcion = descripcion;
        }

        public String etiqueta() {
            return etiqueta;
        }

        public String descripcion() {
            return descripcion;
        }
    }

    public static final String[] ESTILOS = {"medieval", "moderno", "futurista", "rústico", "japonés", "victoriano"};

    /**
     * Los estilos con "General" adelante.
     */
    public static List<String> estilosConGeneral() {
        List<String> l = new ArrayList<>();
        l.add("General");
        l.addAll(List.of(ESTILOS));
        return l;
    }

    public static final String[] ESTILOS_CUADRO = {"óleo", "acuarela", "tinta", "pixel art", "anime", "fotografía"};

    public static List<String> estilosDeCuadro() {
        List<String> l = new ArrayList<>();
        l.add("General");
        l.addAll(List.of(ESTILOS_CUADRO));
        return l;
    }

    /**
     * El pedido completo: qué, el estilo si no está ya nombrado, y el entorno.
     */
    public String pedido() {
        StringBuilder sb = new StringBuilder(que == null ? "" : que.trim());
        if (estilo != null && !estilo.isBlank() && !contiene(sb, estilo)) {
            sb.append(", de estilo ").append(estilo.trim());
        }
        if (entorno != null) sb.append(", ").append(entorno.descripcion());
        return sb.toString();
    }

    private static boolean contiene(CharSequence texto, String palabra) {
        return texto.toString().toLowerCase().contains(palabra.trim().toLowerCase());
    }

    /**
     * Cuántos bloques de lado va a pedir la generación. El número escrito manda. Si no hay, gana el botón. Y si tampoco hay botón, mandan 64.
     */
    public int lado() {
        if (ladoEscrito > 0) return Detalle.acotar(ladoEscrito);
        return detalle == null ? 64 : detalle.lado(ladoSugerido);
    }

    /** Lo que pasa con el tamaño. Con un número escrito, se compara contra el sugerido; si no, lo dice el botón de detalle. */
    public String consecuenciaDelTamano() {
        if (ladoEscrito > 0) {
            if (ladoSugerido > 0 && ladoEscrito != ladoSugerido)
                return ladoEscrito < ladoSugerido
                        ? "Por debajo de " + ladoSugerido + ": puede perder detalle."
                        : "Por encima de " + ladoSugerido + ": más detalle y más espera.";
            return "";
        }
        return detalle == null ? "" : detalle.consecuencia();
    }

    /** El motivo del lado, solo cuando se eligió Recomendado. */
    public String aviso(String porQueEseLado) {
        if (detalle == null) return "";
        return detalle == Detalle.RECOMENDADO && porQueEseLado != null ? porQueEseLado : "";
    }
}
