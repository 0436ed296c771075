package ar.pelbefen.kerocraft.engine.voxel;

import static org.junit.jupiter.api.Assertions.*;

import ar.pelbefen.kerocraft.engine.color.Referencia;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

/** El color de cada celda: el promedio de sus muestras y el ajuste de luz contra la referencia. */
class ColorDeCeldaTest {

    @Test
    void muestrasOscurasYClarasPromedianAlMedio() {
        // A single cell grid collects every sample.
        VoxelGrid g = new VoxelGrid(1, 1, 1, 1f, new float[3]);
        // 300 black and 300 white samples average 127.5 per channel, so red must fall within 4 of
        // 128.
        for (int k = 0; k < 600; k++) g.addSample(0, k % 2 == 0 ? 0x000000 : 0xFFFFFF);
        int r = g.color(0) >> 16 & 0xFF;
        assertTrue(Math.abs(r - 128) <= 4, "rojo " + r);
    }

    @Test
    void elVeloDeUnaEsculturaOscureceLaPiezaMasClaraQueLaReferencia() throws Exception {
        // La referencia: un motivo gris de 30 a 90 sobre fondo blanco.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++) {
                // An 8 pixel white border surrounds a ramp from 30 at x=8 to 90 at x=55, since 47
                // * 60 / 47 is 60.
                int v = x < 8 || y < 8 || x >= 56 || y >= 56 ? 255 : 30 + (x - 8) * 60 / 47;
                img.setRGB(x, y, v << 16 | v << 8 | v);
            }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        Referencia ref = Referencia.desde(png.toByteArray());

        // La pieza, gris de 100 a 199: su piso queda por encima del de la referencia.
        VoxelGrid g = new VoxelGrid(100, 1, 1, 1f, new float[3]);
        // Cell i gets grey 100 + i, so the piece spans 100 to 199.
        for (int i = 0; i < 100; i++) g.addSample(i, (100 + i) * 0x010101);
        Niveles.Report r = Niveles.estirar(g, ref, true);
        // Stretching must lower the piece's level by at least the reference's luzP2, less one for
        // rounding.
        assertTrue(r.despues() <= r.antes() - ref.luzP2() + 1, r + " / " + ref);
    }
}
