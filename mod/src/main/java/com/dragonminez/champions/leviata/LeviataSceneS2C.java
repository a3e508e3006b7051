/*
 * Carries a scene from server to client as one JSON string written with Gson, and on arrival hands
 * it to LeviataClient on the client's main thread.
 */
package com.dragonminez.champions.leviata;

import com.dragonminez.champions.leviata.client.LeviataClient;
import com.google.gson.Gson;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record LeviataSceneS2C(LeviataScene scene) {
    /**
     * The same length cap is passed when writing and when reading, so both sides agree on the
     * limit.
     */
    public static final int MAX_JSON = 16 * 1024;
    private static final Gson GSON = new Gson();

    public static void encode(LeviataSceneS2C packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(GSON.toJson(packet.scene), MAX_JSON);
    }

    public static LeviataSceneS2C decode(FriendlyByteBuf buffer) {
        return new LeviataSceneS2C(GSON.fromJson(buffer.m_130136_(MAX_JSON), LeviataScene.class));
    }

    public static void handle(LeviataSceneS2C packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            // enqueueWork defers the call to the main thread, and DistExecutor runs the client
            // callback only on the client distribution.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> LeviataClient.accept(packet.scene)));
        }
        // Set outside the direction check, so a packet arriving the other way is still marked
        // handled.
        context.setPacketHandled(true);
    }
}
