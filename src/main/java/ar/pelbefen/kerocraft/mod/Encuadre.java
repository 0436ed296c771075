package ar.pelbefen.kerocraft.mod;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * La imagen colgada en una pintura y cómo se encuadra en el marco.
 *
 * @param imagen id de la imagen en {@link CuadrosDisco}; vacío si no tiene
 * @param x      corrimiento horizontal, -1..1 (0 = centrada)
 * @param y      corrimiento vertical, -1..1, positivo hacia arriba
 * @param zoom   acercamiento, 1 = sin acercar
 * @param encaje 0 llena el marco recortando, 1 la muestra entera, 2 la estira
 */
public record Encuadre(String imagen, float x, float y, float zoom, int encaje) {

    /** Sin imagen: el valor de toda pintura nueva. */
    public static final Encuadre VACIO = new Encuadre("", 0f, 0f, 1f, 0);

    /** Se guarda con la pintura. */
    public static final Codec<Encuadre> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("imagen").forGetter(Encuadre::imagen),
            Codec.FLOAT.fieldOf("x").forGetter(Encuadre::x),
            Codec.FLOAT.fieldOf("y").forGetter(Encuadre::y),
            Codec.FLOAT.fieldOf("zoom").forGetter(Encuadre::zoom),
            Codec.INT.fieldOf("encaje").forGetter(Encuadre::encaje)
    ).apply(i, Encuadre::new));

    /** Tope del acercamiento. */
    private static final float ZOOM_MAX = 8f;

    /** Una imagen nueva, centrada, llenando el marco. */
    public static Encuadre de(String imagen) {
        return new Encuadre(imagen, 0f, 0f, 1f, 0);
    }

    public boolean vacio() {
        return imagen == null || imagen.isEmpty();
    }

    /**
     * La misma imagen con otro encuadre. Los valores llegan de la red: se acotan, y un NaN
     * deja el valor que había.
     */
    public Encuadre con(float x, float y, float zoom, int encaje) {
        return new Encuadre(imagen,
                Float.isNaN(x) ? this.x : acotar(x, -1f, 1f),
                Float.isNaN(y) ? this.y : acotar(y, -1f, 1f),
                Float.isNaN(zoom) ? this.zoom : acotar(zoom, 1f, ZOOM_MAX),
                Math.max(0, Math.min(2, encaje)));
    }

    /**
     * Dónde cae la imagen en el marco: {@code {anchoCubierto, altoCubierto, u0, u1, v0, v1}}. Los
     * dos primeros son la fracción del marco que se dibuja (centrada); los otros, la porción de
     * la textura que se ve, en fracciones (v crece hacia abajo).
     *
     * @param proporcionMarco  ancho / alto del marco
     * @param proporcionImagen ancho / alto de la imagen
     */
    public float[] calcular(float proporcionMarco, float proporcionImagen) {
        // Alto de la imagen en altos de marco; su ancho en anchos de marco sale de las proporciones.
        float relacion = proporcionImagen / proporcionMarco;
        float alto = switch (encaje) {
            case 1 -> Math.min(1f, 1f / relacion);   // entera: cabe completa
            case 2 -> 1f;                            // estirada: ocupa el marco
            default -> Math.max(1f, 1f / relacion);  // llena: cubre el marco
        };
        float ancho = encaje == 2 ? 1f : alto * relacion;
        float[] u = eje(ancho * zoom, -x);
        float[] v = eje(alto * zoom, y);
        return new float[] {u[0], v[0], u[1], u[2], v[1], v[2]};
    }

    /**
     * Un eje: si la imagen no llega a cubrirlo se dibuja entera y más chica; si lo pasa, se
     * recorta y el corrimiento elige qué parte se ve (-1 el principio, 1 el final).
     */
    private static float[] eje(float largo, float corrimiento) {
        if (largo <= 1f) return new float[] {largo, 0f, 1f};
        float visible = 1f / largo;
        float desde = (1f - visible) / 2f * (1f + corrimiento);
        return new float[] {1f, desde, desde + visible};
    }

    private static float acotar(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
