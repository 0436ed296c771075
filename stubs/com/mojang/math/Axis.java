// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {

    Axis XP = r -> new Quaternionf().rotationX(r);
    Axis YP = r -> new Quaternionf().rotationY(r);
    Axis ZP = r -> new Quaternionf().rotationZ(r);

    Quaternionf rotation(float radianes);

    default Quaternionf rotationDegrees(float grados) {
        return rotation((float) Math.toRadians(grados));
    }
}
