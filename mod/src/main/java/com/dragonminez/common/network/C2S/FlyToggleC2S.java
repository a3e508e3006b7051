/*
 * Switches the player's flight through one boolean sent from the client. The handler runs on the
 * server thread, works out the flight state to apply, and writes it to the fly skill only when it
 * differs from the current one. After a change it resets f_19789_ and sends the new stats to the
 * player and to everyone tracking them.
 */
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Switches the player's flight skill on (take-off) or off (landing). Flight needs the skill
 * learned; the change goes to the player and to everyone who sees them.
 */
public class FlyToggleC2S {
    /**
     * The skill key used both for the learned-level check and for the active flag.
     */
    private static final String FLY = "fly";

    private final boolean flying;

    public FlyToggleC2S(boolean flying) {
        this.flying = flying;
    }

    public static void encode(FlyToggleC2S msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.flying);
    }

    public static FlyToggleC2S decode(FriendlyByteBuf buf) {
        return new FlyToggleC2S(buf.readBoolean());
    }

    public static void handle(FlyToggleC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null || !data.getStatus().isHasCreatedCharacter()) return;
            // The request is ANDed with every condition, so a take-off by a stunned player or one
            // with skill level 0 resolves to off, while a landing request always resolves to off.
            boolean on = msg.flying && player.m_6084_() && data.getSkills().getSkillLevel(FLY) > 0
                    && !data.getStatus().isStunned();
            // A repeated request changes nothing and sends no sync packet.
            if (data.getSkills().isSkillActive(FLY) == on) return;
            data.getSkills().setSkillActive(FLY, on);
            player.f_19789_ = 0.0F;
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        });
        ctx.get().setPacketHandled(true);
    }
}
