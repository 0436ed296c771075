/*
 * Checks the chat flow that turns a typed request into a Ficha: the first message opens
 * construction mode and waits, a size suggestion moves it to the detail step, and later answers
 * fill in side, surroundings and style, in that order.
 */
package ar.pelbefen.kerocraft.engine.ai;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConversacionTest {

    @Test
    void pedidoEscritoHastaLaFicha() {
        Conversacion c = new Conversacion();
        c.escribir("una casa de piedra");
        assertEquals(Conversacion.Modo.CONSTRUCCION, c.modo());
        assertTrue(c.esperando());
        c.sugerencia(40, "es simple", 100, false, 10, 5);
        assertEquals(Conversacion.Paso.DETALLE, c.paso());

        // At the detail step, blank or numberless replies must add no turn and leave the step
        // unchanged.
        int turnos = c.turnos().size();
        c.escribir("   ");
        c.escribir("no sé");   // sin número: se ignora
        assertEquals(turnos, c.turnos().size());
        assertEquals(Conversacion.Paso.DETALLE, c.paso());

        c.escribir("48");
        c.escribir("con entorno");
        c.escribir("medieval");
        assertTrue(c.terminada());
        Ficha f = c.ficha();
        assertEquals(48, f.lado());
        assertEquals(Ficha.Entorno.CON_ENTORNO, f.entorno());
        assertEquals("una casa de piedra, de estilo medieval, con su terreno y lo que lo rodea", f.pedido());
    }

    @Test
    void decirQueVaSinEntornoLaDejaSola() {
        Conversacion c = new Conversacion();
        c.escribir("una casa de piedra");
        c.sugerencia(40, "es simple", 100, false, 10, 5);
        c.escribir("48");
        // The surroundings answer comes right after the side, as in the first test.
        c.escribir("sin entorno");
        assertEquals(Ficha.Entorno.SOLA, c.ficha().entorno());
    }
}
