package ar.pelbefen.kerocraft.engine.ai;

import java.io.IOException;
import java.util.function.IntConsumer;

/**
 * Lo que el programa necesita de un proveedor de IA: texto, imágenes, mallas y cuenta.
 */
public interface Proveedor {

    /**
     * Lo que devolvió una consulta, y lo que costó.
     */
    record Texto(String texto, int tokensEntrada, int tokensSalida, String modelo) {
        public int tokens() {
            // Tokens sent and received both count, e.g. 120 in plus 30 out gives 150.
            return tokensEntrada + tokensSalida;
        }
    }

    /**
     * Cuánto tiene cada cuál y a qué precio.
     */
    record Cuenta(String nombre, int creditos, int porImagen, int porMalla, boolean ilimitado) {

        /**
         * Imagen más mallado: lo que cuesta un objeto entero.
         */
        public int porObjeto() {
            // The price of a whole object is both steps added, e.g. 4 per image plus 20 per mesh
            // gives 24.
            return porImagen + porMalla;
        }

        public boolean alcanzaPara(int precio) {
            // An unlimited account passes for any price without looking at credits; otherwise
            // exactly enough is enough, so 10 credits cover a price of 10.
            return ilimitado || creditos >= precio;
        }
    }

    /**
     * Una malla en GLB, lo que tardó y cómo se invocó.
     */
    record Malla(byte[] glb, long millis, String invocacion) {
    }

    /**
     * @param jsonEstricto true cuando la salida se parsea como JSON.
     */
    Texto texto(String sistema, String usuario, int maxTokensSalida, boolean jsonEstricto) throws IOException;

    /**
     * Lo mismo pero con una imagen.
     */
    Texto texto(String sistema, String usuario, byte[] imagenJpeg, String mime, int maxTokensSalida) throws IOException;

    /**
     * Una imagen a partir del prompt.
     */
    byte[] imagen(String prompt, String producto) throws IOException;

    /**
     * Una sola imagen, con referencia opcional.
     */
    byte[] imagen(String prompt, String producto, byte[] referenciaPng) throws IOException;

    /**
     * Malla a partir de una imagen; progreso recibe el avance.
     */
    Malla malla(byte[] imagenPng, String mime, String pedido, int lado, IntConsumer progreso)
            throws IOException;

    /**
     * Si este proveedor genera mallas.
     */
    boolean puedeMallas();

    /**
     * Saldo y precios.
     */
    Cuenta cuenta() throws IOException;

    /**
     * Malla desde un prompt de solo texto, sin imagen intermedia.
     */
    Malla mallaDeTexto(String prompt, int lado, IntConsumer progreso) throws IOException;
}
