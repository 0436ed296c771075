// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama; marca que hay conexión.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
