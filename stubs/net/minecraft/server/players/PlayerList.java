// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    // sustituto: en el real los jugadores entran y salen por la conexion
    public void add(ServerPlayer jugador) {
        players.add(jugador);
    }

    public void remove(ServerPlayer jugador) {
        players.remove(jugador);
    }

    public void op(GameProfile perfil) {
        ops.add(perfil.getId());
    }

    public boolean isOp(GameProfile perfil) {
        return ops.contains(perfil.getId());
    }
}
