// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; la cámara está en el jugador local.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {

    public Vec3 getPosition() {
        var jugador = Minecraft.getInstance().player;
        return jugador == null ? new Vec3(0, 0, 0) : jugador.position();
    }
}
