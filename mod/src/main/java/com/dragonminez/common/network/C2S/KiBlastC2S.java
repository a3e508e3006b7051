package com.dragonminez.common.network.C2S;

import com.dragonminez.champions.fight.cadeia.CadeiaKi;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.PacketRateLimiter;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A basic ki blast from the hand: {@code firing} true fires one orb in the colours given (main
 * and border), false ends the volley. The orb costs a share of the player's ki and hits with a
 * share of the player's ki damage; a chain rush (see {@link CadeiaKi}) changes those numbers.
 */
public class KiBlastC2S {
    /** Share of the player's ki damage a basic orb deals. */
    private static final double DAMAGE_SHARE = 0.5D;
    /** Share of the player's maximum ki a basic orb costs. */
    private static final BigDecimal COST_SHARE = new BigDecimal("0.02");
    private static final float SPEED = 1.5F;
    private static final float SIZE = 0.6F;
    /** At most one orb per 200 ms. */
    private static final long INTERVAL_NANOS = 200_000_000L;

    /**
     * The numbers of a changed orb: damage and cost as multipliers of the basic orb's, how long it
     * lives (ticks), and what to do with the orb once it is out.
     */
    public record Ajuste(double damage, double cost, int lifeTicks, Consumer<KiBlastEntity> saiu) {
    }

    private final boolean firing;
    private final int color;
    private final int borderColor;

    public KiBlastC2S(boolean firing, int color, int borderColor) {
        this.firing = firing;
        this.color = color;
        this.borderColor = borderColor;
    }

    /**
     * The write order must match the read order in decode.
     */
    public static void encode(KiBlastC2S msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.firing);
        buf.writeInt(msg.color);
        buf.writeInt(msg.borderColor);
    }

    public static KiBlastC2S decode(FriendlyByteBuf buf) {
        return new KiBlastC2S(buf.readBoolean(), buf.readInt(), buf.readInt());
    }

    public static void handle(KiBlastC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The end of a volley needs nothing on the server: each orb was paid when fired.
            if (player == null || !msg.firing || !player.m_6084_() || player.m_5833_()) return;
            fire(player, msg.color & 0xFFFFFF, msg.borderColor & 0xFFFFFF);
        });
        ctx.get().setPacketHandled(true);
    }

    private static void fire(ServerPlayer player, int color, int border) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !data.getStatus().isHasCreatedCharacter() || data.getStatus().isStunned()) return;
        if (!PacketRateLimiter.allow(player.m_20148_(), "ki_blast", System.nanoTime(), INTERVAL_NANOS)) return;
        Ajuste ajuste = CadeiaKi.ajuste(player, System.currentTimeMillis());
        double damageFactor = ajuste == null ? 1.0D : ajuste.damage();
        double costFactor = ajuste == null ? 1.0D : ajuste.cost();
        BigDecimal cost = data.getMaxEnergyExact().multiply(COST_SHARE).multiply(BigDecimal.valueOf(costFactor));
        if (data.getResources().getCurrentEnergyExact().compareTo(cost) < 0) return;

        KiBlastEntity orb = new KiBlastEntity(player.m_284548_(), player);
        orb.setupKiBlastPlayer(player, (float) (data.getKiDamage() * DAMAGE_SHARE * damageFactor), SPEED,
                color, border, border, SIZE);
        if (ajuste != null && ajuste.lifeTicks() > 0) orb.setMaxLife(ajuste.lifeTicks());
        orb.capturePvpFormPower();
        if (!player.m_284548_().m_7967_(orb)) return;
        data.getResources().removeEnergyExact(cost);
        if (ajuste != null && ajuste.saiu() != null) ajuste.saiu().accept(orb);
        NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
    }
}
