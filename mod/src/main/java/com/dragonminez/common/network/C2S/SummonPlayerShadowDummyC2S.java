package com.dragonminez.common.network.C2S;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.PacketRateLimiter;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Summons the player's shadow: a sparring dummy with the given percent (1 to 100) of the player's
 * health, strength and speed. A player has one shadow at a time; a new one replaces the old.
 */
public class SummonPlayerShadowDummyC2S {
    /** Marks a player's shadow; such a dummy fights without killing. */
    public static final String SHADOW_TAG = "dmz_player_shadow";
    /** The UUID of the player a shadow belongs to. */
    public static final String OWNER_TAG = "dmz_shadow_owner";

    /** One shadow per player per 5 seconds. */
    private static final long COOLDOWN_NANOS = 5_000_000_000L;

    private final int percent;

    public SummonPlayerShadowDummyC2S(int percent) {
        this.percent = Math.max(1, Math.min(100, percent));
    }

    public static void encode(SummonPlayerShadowDummyC2S msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.percent);
    }

    public static SummonPlayerShadowDummyC2S decode(FriendlyByteBuf buf) {
        return new SummonPlayerShadowDummyC2S(buf.m_130242_());
    }

    public static void handle(SummonPlayerShadowDummyC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || !player.m_6084_() || player.m_5833_()) return;
            summon(player, msg.percent);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Summons the player's shadow two blocks ahead, facing the player, with {@code percent} of the
     * player's strength; false when refused (no character, cooldown, or the dummy could not be
     * made).
     */
    public static boolean summon(ServerPlayer player, int percent) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !data.getStatus().isHasCreatedCharacter()) return false;
        if (!PacketRateLimiter.allow(player.m_20148_(), "shadow_dummy", System.nanoTime(), COOLDOWN_NANOS)) return false;
        int share = Math.max(1, Math.min(100, percent));
        clearPlayerShadowDummy(player, data);
        ServerLevel level = player.m_284548_();
        ShadowDummyEntity dummy = MainEntities.SHADOW_DUMMY.get().m_20615_(level);
        if (dummy == null) return false;
        Vec3 look = player.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        Vec3 ahead = horizontal.m_82556_() < 1.0E-6D ? Vec3.f_82478_ : horizontal.m_82541_().m_82490_(2.0D);
        Vec3 at = player.m_20182_().m_82549_(ahead);
        dummy.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_() + 180.0F, 0.0F);
        dummy.copyStatsFromPlayerWithPercent(player, share);
        dummy.getPersistentData().m_128379_(SHADOW_TAG, true);
        dummy.getPersistentData().m_128362_(OWNER_TAG, player.m_20148_());
        if (!level.m_7967_(dummy)) return false;
        dummy.m_6710_(player);
        data.getStatus().setShadowDummyPercent(share);
        data.getStatus().setActiveShadowDummyUUID(dummy.m_20148_());
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        return true;
    }

    /** Removes the player's shadow, wherever it is, and forgets it. */
    public static void clearPlayerShadowDummy(ServerPlayer player, StatsData data) {
        if (player == null || data == null) return;
        UUID id = data.getStatus().getActiveShadowDummyUUID();
        if (id == null) return;
        data.getStatus().setActiveShadowDummyUUID(null);
        discard(player.m_20194_(), id);
    }

    /** The shadow is done (it knocked its owner down): removes it and frees the owner's slot. */
    public static void dismissByDummy(ShadowDummyEntity dummy) {
        if (dummy == null) return;
        MinecraftServer server = dummy.m_20194_();
        if (dummy.getPersistentData().m_128403_(OWNER_TAG) && server != null) {
            ServerPlayer owner = server.m_6846_().m_11259_(dummy.getPersistentData().m_128342_(OWNER_TAG));
            if (owner != null) {
                StatsProvider.get(StatsCapability.INSTANCE, owner).ifPresent(data -> {
                    if (dummy.m_20148_().equals(data.getStatus().getActiveShadowDummyUUID())) {
                        data.getStatus().setActiveShadowDummyUUID(null);
                    }
                });
            }
        }
        dummy.m_146870_();
    }

    private static void discard(MinecraftServer server, UUID id) {
        if (server == null) return;
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity != null) {
                entity.m_146870_();
                return;
            }
        }
    }
}
