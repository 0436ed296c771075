// Sustituto del juego (NeoForge 21.1): solo lo que KeroCraft llama.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

// Un solo proceso: lo que va al cliente llega al Minecraft local, si el destinatario es su jugador; lo que
// va al servidor llega como el ServerPlayer con el UUID del jugador local. Cada payload pasa por su codec.
public final class PacketDistributor {
    // sustituto: lo pone el arranque
    public static MinecraftServer server;

    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        LocalPlayer local = Minecraft.getInstance().player;
        ServerPlayer player = server.getPlayerList().getPlayers().stream()
            .filter(p -> p.getUUID().equals(local.getUUID())).findFirst().orElse(null);
        for (CustomPacketPayload p : all(payload, payloads)) {
            deliver(PayloadRegistrar.TO_SERVER, p, () -> player, server::execute);
        }
    }

    // sin cliente en el proceso, o para otro jugador, no llega a nadie
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        LocalPlayer local = Minecraft.getInstance() == null ? null : Minecraft.getInstance().player;
        if (local == null || !local.getUUID().equals(player.getUUID())) return;
        for (CustomPacketPayload p : all(payload, payloads)) {
            deliver(PayloadRegistrar.TO_CLIENT, p, () -> Minecraft.getInstance().player, Minecraft.getInstance()::execute);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) sendToPlayer(player, payload, payloads);
    }

    // todos los jugadores del mismo nivel siguen a la entidad
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player != entity && player.level() == entity.level()) sendToPlayer(player, payload, payloads);
        }
    }

    private static List<CustomPacketPayload> all(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        return Stream.concat(Stream.of(payload), Arrays.stream(payloads)).toList();
    }

    // codifica en un buffer nuevo, decodifica la copia y encola su handler en el lado que la recibe
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Map<CustomPacketPayload.Type<?>, PayloadRegistrar.Channel<?>> table,
            CustomPacketPayload payload, Supplier<Player> player, Executor side) {
        PayloadRegistrar.Channel<T> channel = (PayloadRegistrar.Channel<T>) table.get(payload.type());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        channel.codec().encode(buf, (T) payload);
        T copy = channel.codec().decode(buf);
        IPayloadContext context = new IPayloadContext() {
            public Player player() {
                return player.get();
            }

            public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        };
        side.execute(() -> channel.handler().handle(copy, context));
    }
}
