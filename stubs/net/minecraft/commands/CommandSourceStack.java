// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Messages go to standard output, prefixed with the source's text name, and allowLogging is
 * ignored, whereas the game delivers them to the source and, when allowed, also broadcasts
 * successes to operators.
 */
public class CommandSourceStack {
    private final Vec3 worldPosition;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    private final Entity entity;

    // sustituto: el real lleva ademas rotacion, nombre visible y a quien le llegan los mensajes
    public CommandSourceStack(Vec3 worldPosition, ServerLevel level, int permissionLevel, String textName,
                              MinecraftServer server, Entity entity) {
        this.worldPosition = worldPosition;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
    }

    public boolean hasPermission(int nivel) {
        return permissionLevel >= nivel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Vec3 getPosition() {
        return worldPosition;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer jugador ? jugador : null;
    }

    // los mensajes salen por la salida estandar, uno por linea
    public void sendSuccess(Supplier<Component> mensaje, boolean allowLogging) {
        System.out.println("[chat " + textName + "] " + mensaje.get().getString());
    }

    public void sendFailure(Component mensaje) {
        System.out.println("[chat " + textName + "] " + mensaje.getString());
    }
}
