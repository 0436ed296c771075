package ar.pelbefen.kerocraft.engine.ai;

/**
 * Los textos que se agregan al pedido para que el modelo de im&aacute;genes dibuje
 * el <em>tipo de imagen</em> que hace falta: formas simples, colores planos y
 * nada de realismo fotogr&aacute;fico.
 */
public final class Estilos {

    private static final String SIN_REALISMO =
            "simplified readable shapes with clean silhouettes, clear distinct local colors true to the subject,"
                    + " not exaggerated, cel shaded with hard edged areas of flat color, at most two tones per surface,"
                    + " even frontal lighting, no soft gradients, no ambient occlusion, no soft shading inside the shape,"
                    + " not photorealistic, no photographic texture, no film grain,"
                    + " no monochrome marble or stone statue look";
    private static final String ESTILO_MALLA =
            "stylized low poly 3D game asset, with clear three-dimensional volume and depth, " + SIN_REALISMO;
    private static final String ESTILO_MURAL = "flat stylized illustration, " + SIN_REALISMO;

    private Estilos() {
    }

    /**
     * Para la imagen de referencia de una construcci&oacute;n con volumen: el sujeto
     * entero, en vista de tres cuartos, solo sobre un fondo liso.
     */
    public static String promptDeReferencia(String pedido) {
        return pedido + ", full body, centered, plain neutral background"
                + ", " + ESTILO_MALLA
                + ", three-quarter view from eye level, never a top-down plan or flat overhead view"
                + ", the subject completely alone, nothing else in the scene, no props, no extra objects, no people"
                + ", no ground plane, no floor, no cast shadow, no horizon line, the subject isolated"
                + " on a completely flat uniform background"
                + ", square 1:1 image";
    }

    /**
     * Para el mural y el cuadro: una imagen plana vista desde arriba, sin perspectiva
     * ni sombras, que llena el cuadro.
     */
    public static String promptDeSuperficiePlana(String pedido) {
        return pedido
                + ", top-down orthographic plan view seen straight from directly above, perfectly flat 2D layout"
                   + " filling the frame, no perspective, no tilt, no shadows, no 3D depth, plain background"
                + ", " + ESTILO_MURAL
                + ", the subject completely alone, nothing else in the scene";
    }
}
