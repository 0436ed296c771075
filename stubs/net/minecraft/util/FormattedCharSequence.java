// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.util;

// sin metodos: la Font del sustituto arma sus lineas y lee el texto por su cuenta
public interface FormattedCharSequence {}
