// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; el jugador del cliente, sin nivel propio.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {

    public final ClientPacketListener connection = new ClientPacketListener();

    public LocalPlayer(GameProfile profile) {
        super(null, profile);
    }
}
