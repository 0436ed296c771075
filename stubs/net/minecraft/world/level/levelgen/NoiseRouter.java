// Sustituto del juego (Minecraft 1.21.1): de las funciones del enrutador de ruido, solo la que da el terreno.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction finalDensity) {
}
