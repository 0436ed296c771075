// Sustituto del juego (NeoForge 21.1): solo lo que KeroCraft llama.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
