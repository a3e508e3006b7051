/*
 * Serves the dialogue actions a player picks at an NPC. The client sends the NPC id, the action
 * number and an optional value. The server, on its main thread, checks the sender's state, the
 * character, a living master in reach and a half-second limit, then runs the matching service.
 * Services are chosen by the text key id:action: Popo's 1 summons the shadow dummy, and Dende's or
 * Piccolo's 1 heal the player, refill resources and sync stats.
 */
package com.dragonminez.common.network.C2S;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.PacketRateLimiter;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;


/**
 * A service an NPC's dialogue offers: the NPC's id, the number of the action and, for actions
 * that take one (a weight), a value (0 when none). The player must stand by a master.
 */
public class NPCActionC2S {

    /**
     * Cap on the id's length, used by both encode and decode so the two ends agree.
     */
    private static final int NPC_CAP = 64;
    /** How close a master must be. */
    private static final double REACH = 8.0D;
    /** One service per player per half second. */
    private static final long INTERVAL_NANOS = 500_000_000L;

    private final String npcId;
    private final int action;
    private final int value;

    public NPCActionC2S(String npcId, int action) {
        this(npcId, action, 0);
    }

    public NPCActionC2S(String npcId, int action, int value) {
        // A null id becomes empty so encode always has a string to write; an empty id matches no
        // service.
        this.npcId = npcId == null ? "" : npcId;
        this.action = action;
        this.value = value;
    }

    public static void encode(NPCActionC2S msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.npcId, NPC_CAP);
        // Written as id, action, value; decode reads them back in this same order.
        buf.m_130130_(msg.action);
        buf.m_130130_(msg.value);
    }

    public static NPCActionC2S decode(FriendlyByteBuf buf) {
        return new NPCActionC2S(buf.m_130136_(NPC_CAP), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(NPCActionC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || !player.m_6084_() || player.m_5833_()) return;
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null || !data.getStatus().isHasCreatedCharacter()) return;
            if (!masterNearby(player)) return;
            // The limit is checked last because allow records the time when it passes, so a
            // request refused for distance or state does not start the half-second window.
            if (!PacketRateLimiter.allow(player.m_20148_(), "npc_action", System.nanoTime(), INTERVAL_NANOS)) return;
            // For example, npcId dende with action 1 gives the key dende:1; the value only reaches
            // the log for unhandled keys.
            String service = msg.npcId + ":" + msg.action;
            switch (service) {
                // Shadow training: every master's training page calls Popo's action 1.
                case "popo:1" -> SummonPlayerShadowDummyC2S.summon(player,
                        data.getStatus().getShadowDummyPercent() > 0 ? data.getStatus().getShadowDummyPercent() : 100);
                case "dende:1", "piccolo:1" -> {
                    player.m_21153_(player.m_21233_());
                    data.getResources().refill();
                    NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
                }
                default -> LogUtil.debug(Env.SERVER, "[Network] NPC service {} (value {}) is not handled", service, msg.value);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    private static boolean masterNearby(ServerPlayer player) {
        return !player.m_284548_().m_6443_(MastersEntity.class, player.m_20191_().m_82400_(REACH),
                master -> master.m_6084_()).isEmpty();
    }
}
