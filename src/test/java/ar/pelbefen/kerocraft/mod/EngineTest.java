/*
 * Checks that Engine lists and resolves only models inside its models folder, given a name without
 * its extension. A .glb placed one level up is neither listed nor reachable through "../", and an
 * unknown name gives null.
 */
package ar.pelbefen.kerocraft.mod;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineTest {

    @Test
    void encuentraUnModeloYNoSaleDeLaCarpeta(@TempDir Path dir) throws Exception {
        Path casa = Files.createDirectories(Engine.modelsDir(dir)).resolve("casa.glb");
        Files.write(casa, new byte[] {1});
        Files.write(dir.resolve("kerocraft").resolve("fuera.glb"), new byte[] {1});

        assertEquals(List.of("casa.glb"), Engine.availableModels(dir));
        assertEquals(casa.toAbsolutePath(), Engine.resolveModel(dir, "casa"));
        assertNull(Engine.resolveModel(dir, "../fuera.glb"));
        assertNull(Engine.resolveModel(dir, "nada"));
    }
}
