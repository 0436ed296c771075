// Sustituto del juego (authlib): solo lo que KeroCraft llama.
package com.mojang.authlib.minecraft;

import java.util.UUID;

public interface MinecraftSessionService {

    void joinServer(UUID profileId, String authenticationToken, String serverId);
}
