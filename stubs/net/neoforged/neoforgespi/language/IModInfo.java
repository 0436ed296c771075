// Sustituto del juego (NeoForge 21.1): solo lo que KeroCraft llama.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    // sustituto: el real devuelve un ArtifactVersion; el mod solo usa su toString()
    String getVersion();
}
