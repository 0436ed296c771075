/*
 * Stores image bytes under the id that CuadrosDisco.guardar returns and reads them back. Ids
 * shaped like relative paths fail validation and read as null, and recibir refuses bytes that do
 * not match the id they arrive with.
 */
package ar.pelbefen.kerocraft.mod;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CuadrosDiscoTest {

    @Test
    void guardaYEncuentraUnaImagenPorSuId(@TempDir Path dir) throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        String id = CuadrosDisco.guardar(dir, png);
        assertTrue(CuadrosDisco.valido(id));
        assertArrayEquals(png, CuadrosDisco.leer(dir, id));
        // Lo que llega con el id de otros bytes no se guarda.
        assertFalse(CuadrosDisco.recibir(dir, id, new byte[] {1}));
    }

    @Test
    void unIdInvalidoNoSeLee(@TempDir Path dir) {
        assertFalse(CuadrosDisco.valido("../../kerocraft.properties"));
        assertNull(CuadrosDisco.leer(dir, "../secreto"));
    }
}
