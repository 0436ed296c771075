// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.client;

import java.util.UUID;

/**
 * Minecraft's User also carries xuid, client id and account type.
 */
public class User {

    private final String name;
    private final UUID uuid;
    private final String accessToken;

    public User(String name, UUID uuid, String accessToken) {
        this.name = name;
        this.uuid = uuid;
        this.accessToken = accessToken;
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return uuid;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
