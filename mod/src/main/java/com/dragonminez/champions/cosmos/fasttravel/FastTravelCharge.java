/*
 * Takes and returns the price of a fast trip. charge treats free requests, zero amounts, the
 * resource "none" and players for whom m_7500_ holds as approved at no cost. A "ki" price is
 * handled locally: it is a percentage of the player's maximum energy, taken from the stats
 * capability. Any other resource goes through FastTravelCoreBridge, and only when the
 * championscore mod is loaded. The returned Receipt records what was taken, and refund uses it to
 * put that amount back.
 */
package com.dragonminez.champions.cosmos.fasttravel;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

public final class FastTravelCharge {

    private static final Logger LOGGER = LogUtils.getLogger();

    private FastTravelCharge() {}

    /**
     * APPROVED is the only result that lets a trip go ahead with a receipt; the other three carry
     * a null receipt.
     */
    public enum Result { APPROVED, INSUFFICIENT, UNAVAILABLE, DENIED }

    /**
     * For ki, amount holds the percent that was charged and ki holds the exact energy removed. For
     * Core charges, coreTransaction holds the id used for a refund.
     */
    public record Receipt(String resource, long amount, UUID coreTransaction, BigDecimal ki) {

        public static Receipt free(String resource) { return new Receipt(resource, 0L, null, null); }

        /**
         * A free receipt has amount 0, so it is never paid and refund treats it as done.
         */
        public boolean paid() {
            return amount > 0 && (coreTransaction != null
                    || (ki != null && ki.signum() > 0));
        }
    }

    public record Outcome(Result result, Receipt receipt) {}

    public static Outcome charge(ServerPlayer player, String resource, long amount, boolean free,
                                 String body, UUID session) {
        // A null resource counts as "none", which the next check treats as free.
        String res = resource == null ? "none" : resource;
        if (free || amount <= 0L || "none".equals(res) || player.m_7500_()) {
            return new Outcome(Result.APPROVED, Receipt.free(res));
        }
        // Ki is checked before the mod check, so ki prices work without championscore.
        if ("ki".equals(res)) return chargeKi(player, amount);
        if (!ModList.get().isLoaded("championscore")) {
            return new Outcome(Result.UNAVAILABLE, null);
        }
        try {
            // The operation key is "fasttravel:" plus the session, so the same session always
            // gives the same key string.
            FastTravelCoreBridge.Charged c = FastTravelCoreBridge.charge(
                    player.m_20148_(), res, amount, "dmz_fast_travel:" + body, "fasttravel:" + session);
            // The transaction id is dropped on any non-approved result, so nothing is kept to
            // refund.
            if (c.result() != Result.APPROVED) return new Outcome(c.result(), null);
            return new Outcome(Result.APPROVED,
                    new Receipt(res, amount, c.transaction(), null));
        } catch (Throwable t) {
            LOGGER.warn("[viagem-rapida] the {} charge of {} failed: {}", res,
                    player.m_36316_().getName(), t.toString());
            return new Outcome(Result.UNAVAILABLE, null);
        }
    }

    public static boolean refund(ServerPlayer player, Receipt r) {
        if (r == null || !r.paid()) return true;
        // Ki refunds add the stored energy back, capped at the current maximum when that is
        // positive. The new value is synced to the player and to those tracking them. The result
        // is false only when the player has no stats capability.
        if (r.ki() != null) {
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> {
                        BigDecimal now = data.getResources().getCurrentEnergyExact();
                        BigDecimal max = data.getMaxEnergyExact();
                        BigDecimal back = now.add(r.ki());
                        if (max != null && max.signum() > 0 && back.compareTo(max) > 0) back = max;
                        data.getResources().setCurrentEnergyExact(back);
                        NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(player), player);
                        return true;
                    }).orElse(false);
        }
        try {
            // A null coreTransaction makes the bridge return false, which is logged as a failed
            // refund.
            boolean ok = FastTravelCoreBridge.refund(r.coreTransaction());
            if (!ok) LOGGER.error("[viagem-rapida] REFUND FAILED: {} {} of {} (Core transaction {}); reconcile it by hand",
                    r.amount(), r.resource(), player.m_36316_().getName(), r.coreTransaction());
            return ok;
        } catch (Throwable t) {
            LOGGER.error("[viagem-rapida] REFUND FAILED: {} {} of {} (Core transaction {}): {}",
                    r.amount(), r.resource(), player.m_36316_().getName(), r.coreTransaction(), t.toString());
            return false;
        }
    }

    /**
     * Returns maxKi × min(percent,100) / 100, rounded up at 6 decimals. For example, 10.000001 and
     * 50 give 5.0000005, which rounds up to 5.000001. A percent of 150 is priced as 100. The
     * result is zero for a null or non-positive max or a non-positive percent.
     */
    static BigDecimal kiPrice(BigDecimal maxKi, long percent) {
        if (maxKi == null || maxKi.signum() <= 0 || percent <= 0L) return BigDecimal.ZERO;
        return maxKi.multiply(BigDecimal.valueOf(Math.min(100L, percent)))
                .divide(BigDecimal.valueOf(100L), 6, RoundingMode.CEILING);
    }

    /**
     * Uses the same price check as chargeKi without taking anything; false when the player has no
     * stats capability.
     */
    public static boolean canPayKi(ServerPlayer player, long percent) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> {
                    BigDecimal need = kiPrice(data.getMaxEnergyExact(), percent);
                    return data.getResources().getCurrentEnergyExact().compareTo(need) >= 0;
                })
                .orElse(false);
    }

    private static Outcome chargeKi(ServerPlayer player, long percent) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> {
                    BigDecimal need = kiPrice(data.getMaxEnergyExact(), percent);
                    BigDecimal now = data.getResources().getCurrentEnergyExact();
                    // A zero price, for example when the maximum energy is 0, is approved as free
                    // instead of writing an empty receipt.
                    if (need.signum() <= 0) {
                        return new Outcome(Result.APPROVED, Receipt.free("ki"));
                    }
                    if (now.compareTo(need) < 0) {
                        return new Outcome(Result.INSUFFICIENT, (Receipt) null);
                    }
                    // The deduction is synced to the client before the receipt is returned; the
                    // receipt keeps the exact amount so refund can return it.
                    data.getResources().setCurrentEnergyExact(now.subtract(need));
                    NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(player), player);
                    return new Outcome(Result.APPROVED, new Receipt("ki", percent, null, need));
                })
                .orElse(new Outcome(Result.UNAVAILABLE, (Receipt) null));
    }
}
