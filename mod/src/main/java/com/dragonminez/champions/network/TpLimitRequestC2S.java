/*
 * Handles a client's empty request for its training-limit display. The server answers each player
 * at most once per 20 ticks of the counter read from player.f_8924_, replying with a TpLimitS2C
 * built from ChampionsNumericApi.trainingLimitDisplay.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.api.numeric.ChampionsNumericApi;
import com.dragonminez.common.network.NetworkHandler;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TpLimitRequestC2S() {
    // Pedidos repetidos dentro deste intervalo (em ticks do servidor) são ignorados.
    private static final int MIN_TICKS = 20;
    /**
     * Keyed by the player object itself through a WeakHashMap, so an entry can be dropped once the
     * player object is no longer referenced elsewhere. It is only touched inside enqueued work.
     */
    private static final Map<ServerPlayer, Integer> LAST = new WeakHashMap<>();

    public TpLimitRequestC2S(FriendlyByteBuf buffer) { this(); }
    public static void encode(TpLimitRequestC2S message, FriendlyByteBuf buffer) {}

    public static void handle(TpLimitRequestC2S message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer player = ctx.getSender();
        ctx.enqueueWork(() -> {
            if (player == null || player.f_8924_ == null) return;
            int now = player.f_8924_.m_129921_();
            Integer last = LAST.get(player);
            // A negative difference does not block, so the request is answered and the stamp
            // reset. With last at 100, a request at 110 is dropped and one at 120 passes.
            if (last != null && now - last >= 0 && now - last < MIN_TICKS) return;
            LAST.put(player, now);
            NetworkHandler.sendToPlayer(TpLimitS2C.of(ChampionsNumericApi.trainingLimitDisplay(player)), player);
        });
        ctx.setPacketHandled(true);
    }
}
