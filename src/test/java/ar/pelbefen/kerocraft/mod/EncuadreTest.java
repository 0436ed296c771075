package ar.pelbefen.kerocraft.mod;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EncuadreTest {

    @Test
    void elCodecGuardaElEncuadreYElVacio() {
        Encuadre e = new Encuadre("ab", 0.5f, -0.25f, 2f, 1);
        assertEquals(e, Encuadre.CODEC.decode(Encuadre.CODEC.encode(e)));
        assertEquals(Encuadre.VACIO, Encuadre.CODEC.decode(Encuadre.CODEC.encode(Encuadre.VACIO)));
    }

    @Test
    void calcularRecortaSegunElEncaje() {
        // Marco de 2:1 e imagen cuadrada.
        Encuadre e = Encuadre.de("ab");
        // The last four values are the visible u and v ranges. In fill mode a square image in a
        // 2:1 frame keeps its whole width and shows the middle half of its height.
        assertArrayEquals(new float[] {1, 1, 0, 1, 0.25f, 0.75f}, e.calcular(2, 1));      // llena: recorta alto
        assertArrayEquals(new float[] {0.5f, 1, 0, 1, 0, 1}, e.con(0, 0, 1, 1).calcular(2, 1)); // entera
        assertArrayEquals(new float[] {1, 1, 0, 1, 0, 1}, e.con(0, 0, 1, 2).calcular(2, 1));    // estirada
        // Corrida hacia abajo del todo se ve la parte de arriba; acercada al doble, el centro.
        assertArrayEquals(new float[] {1, 1, 0, 1, 0, 0.5f}, e.con(0, -1, 1, 0).calcular(2, 1));
        assertArrayEquals(new float[] {1, 1, 0.25f, 0.75f, 0.25f, 0.75f}, e.con(0, 0, 2, 2).calcular(2, 1));
    }

    @Test
    void conAcotaYNoAceptaNaN() {
        // NaN keeps the old x of 0.5; y 5 is clamped to 1, zoom 100 to 8 and fit 7 to 2.
        Encuadre e = new Encuadre("ab", 0.5f, 0f, 1f, 0).con(Float.NaN, 5f, 100f, 7);
        assertEquals(new Encuadre("ab", 0.5f, 1f, 8f, 2), e);
    }
}
