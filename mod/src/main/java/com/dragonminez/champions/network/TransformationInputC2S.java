/*
 * Sends the action key's held or released state and a client-chosen long token to the server. The
 * server passes the press to TransformationPresentationService.manual on the server thread, but
 * only for a sender whose stats capability is present and who has already created a character.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.transformation.TransformationPresentationService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The action key pressed or let go: whether it is held and the client's token of the press, which
 * the transformation presentation echoes back.
 */
public record TransformationInputC2S(boolean held, long input) {

    public TransformationInputC2S(FriendlyByteBuf b) {
        this(b.readBoolean(), b.readLong());
    }

    public static void encode(TransformationInputC2S p, FriendlyByteBuf b) {
        b.writeBoolean(p.held);
        b.writeLong(p.input);
    }

    public static void handle(TransformationInputC2S p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer player = ctx.getSender();
        ctx.enqueueWork(() -> {
            // A null sender and a missing stats capability both end up as null data, so the single
            // check below covers the no-player, no-stats and no-character cases.
            StatsData data = player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data != null && data.getStatus().isHasCreatedCharacter()) {
                // The token is handed over unchanged, so the presentation can match it to the
                // client's own press.
                TransformationPresentationService.manual(player, data, p.held, p.input);
            }
        });
        ctx.setPacketHandled(true);
    }
}
