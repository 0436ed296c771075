// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path serverDirectory;
    private final String levelName;
    private final Queue<Runnable> tareas = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList();
    // los registros del mundo (vacios: se llenan a mano) y detras los de BuiltInRegistries
    private final RegistryAccess.Frozen registryAccess = new RegistryAccess.ImmutableRegistryAccess(List.of(
            new MappedRegistry<>(Registries.LEVEL_STEM), new MappedRegistry<>(Registries.WORLD_PRESET)));
    private final ServerLevel overworld;
    private GameProfile singleplayerProfile;

    // sustituto: el real arranca desde el guardado; aqui un overworld que se genera al pedir cada chunk
    public MinecraftServer(Path serverDirectory) {
        this(serverDirectory, "world");
    }

    // el mundo de ese nombre, en su carpeta dentro de la del servidor
    public MinecraftServer(Path serverDirectory, String levelName) {
        this.serverDirectory = serverDirectory;
        this.levelName = levelName;
        this.overworld = new ServerLevel(this);
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    // todo lo encolado corre en el proximo tick (runTasks)
    public void execute(Runnable tarea) {
        tareas.add(tarea);
    }

    // sustituto: corre en orden lo encolado hasta ahora; lo que se encole mientras, queda para la proxima
    public void runTasks() {
        for (int n = tareas.size(); n > 0; n--) tareas.poll().run();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    // el mundo vive en su carpeta (world si no se dijo otra) dentro de la del servidor, como en un servidor dedicado
    public Path getWorldPath(LevelResource recurso) {
        return serverDirectory.resolve(levelName).resolve(recurso.getId()).normalize();
    }

    public void setSingleplayerProfile(GameProfile perfil) {
        this.singleplayerProfile = perfil;
    }

    public boolean isSingleplayerOwner(GameProfile perfil) {
        return singleplayerProfile != null && perfil.getName().equalsIgnoreCase(singleplayerProfile.getName());
    }

    public int getProfilePermissions(GameProfile perfil) {
        return playerList.opLevel(perfil);
    }
}
