/*
 * Checks colour helpers: RGB packing clamps each channel to 0..255, Lab conversion under D65, and
 * CIEDE2000 distances to four decimals.
 */
package ar.pelbefen.kerocraft.engine.color;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ColorMathTest {

    @Test
    void packRgbRecortaCadaCanal() {
        // 300 clamps to 255 and -5 to 0, while 128 passes through.
        assertEquals(0xFF0080, ColorMath.packRgb(300, -5, 128));
    }

    @Test
    void labD65() {
        assertArrayEquals(new double[] {100, 0, 0}, ColorMath.rgbToLab(0xFFFFFF), 0.01);
        // The high byte is set here; the expected Lab is the one for the RGB part alone.
        assertArrayEquals(new double[] {53.24, 80.09, 67.20}, ColorMath.rgbToLab(0xAAFF0000), 0.01);
    }

    /** Pares de referencia de Sharma, Wu y Dalal (2005). */
    @Test
    void ciede2000() {
        assertEquals(2.0425, ColorMath.ciede2000(new double[] {50, 2.6772, -79.7751},
                new double[] {50, 0, -82.7485}), 1e-4);
        assertEquals(2.3669, ColorMath.ciede2000(new double[] {50, 0, 0},
                new double[] {50, -1, 2}), 1e-4);
        assertEquals(2.0373, ColorMath.ciede2000(new double[] {22.7233, 20.0904, -46.6940},
                new double[] {23.0331, 14.9730, -42.5619}), 1e-4);
    }
}
