package com.dragonminez.common.network.C2S;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Status;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkEvent;

/**
 * A held state of the player switched on or off: blocking, or charging ki. The change goes to the
 * player and to everyone who sees them.
 */
public class UpdateStatC2S {

    public enum StatAction {
        BLOCK,
        CHARGE_KI
    }

    private final StatAction action;
    private final boolean value;

    public UpdateStatC2S(StatAction action, boolean value) {
        this.action = action == null ? StatAction.BLOCK : action;
        this.value = value;
    }

    /**
     * The write order must match the read order in decode.
     */
    public static void encode(UpdateStatC2S msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
        buf.writeBoolean(msg.value);
    }

    public static UpdateStatC2S decode(FriendlyByteBuf buf) {
        return new UpdateStatC2S(buf.m_130066_(StatAction.class), buf.readBoolean());
    }

    public static void handle(UpdateStatC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null || !data.getStatus().isHasCreatedCharacter()) return;
            Status status = data.getStatus();
            // Switching off always goes through; switching on needs a player able to act.
            boolean on = msg.value && player.m_6084_() && !player.m_5833_() && !status.isStunned();
            boolean changed;
            if (msg.action == StatAction.BLOCK) {
                changed = status.isBlocking() != on;
                status.setBlocking(on);
            } else {
                // A charge that starts is announced; a listener may refuse it.
                if (on && !status.isChargingKi() && MinecraftForge.EVENT_BUS.post(new DMZEvent.KiChargeEvent(player))) on = false;
                changed = status.isChargingKi() != on;
                status.setChargingKi(on);
            }
            if (changed) NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(player), player);
        });
        ctx.get().setPacketHandled(true);
    }
}
