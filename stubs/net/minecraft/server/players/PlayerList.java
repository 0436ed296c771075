// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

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

    // sustituto: el nivel de operador de cada perfil (ops.json en el real)
    public void op(GameProfile perfil, int nivel) {
        ops.put(perfil.getId(), nivel);
    }

    public int opLevel(GameProfile perfil) {
        return ops.getOrDefault(perfil.getId(), 0);
    }
}
