package com.dragonminez.champions.combat;

import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Pure rules of the percent-HP guard: how much a percent-of-max-HP hit may
 * deal, how repeated percent hits on the same target decay, and the posture
 * and break-chain helpers that go with it.
 *
 * <p>One switch controls the guard - {@value #SWITCH} (system property,
 * default {@code true}); {@code false} turns it off.
 */
public final class PercentHpGuard {

    /**
     * System property of the guard switch. Any value other than
     * {@code false} (case-insensitive) keeps the guard on. Read on every call.
     */
    public static final String SWITCH = "dragonminez.champions.percentHpGuard";

    /**
     * Precision used for the BigDecimal arithmetic.
     */
    private static final MathContext MC = new MathContext(40, RoundingMode.HALF_EVEN);

    /**
     * Test-only tri-state override of the switch (null = read the property).
     */
    private static volatile Boolean devOverride;

    /**
     * Shared per-target ledger of recent casts.
     */
    private static final Stacking STACKING = new Stacking();

    private PercentHpGuard() {
    }

    /* ------------------------------------------------------------------ */
    /*  The switch                                                          */
    /* ------------------------------------------------------------------ */

    /**
     * {@code true} = the percent-HP guard is active. The dev override wins when
     * set; otherwise the system property decides.
     */
    public static boolean enabled() {
        // Reads the volatile once, so the null check and the returned value come from the same
        // snapshot even if another thread changes the override in between.
        Boolean o = devOverride;
        if (o != null) {
            return o.booleanValue();
        }
        // A missing property defaults to "true", so the guard is on unless set; trim lets " false
        // " switch it off, and an empty or other value keeps it on.
        return !"false".equalsIgnoreCase(System.getProperty(SWITCH, "true").trim());
    }

    /**
     * Test-only switch pin: {@code null} restores real property reads.
     */
    public static void devOverride(Boolean value) {
        devOverride = value;
    }

    /* ------------------------------------------------------------------ */
    /*  The per-hit cap                                                     */
    /* ------------------------------------------------------------------ */

    /**
     * How much HP one percent-HP hit actually deals to a guarded target.
     * The share is {@code targetMax x ratio}; when {@code hitCap} is positive
     * it is further limited to {@code attackerHit x hitCap}, and finally
     * scaled by the stacking factor (clamped to {@code [0,1]}).
     *
     * @param targetMax    the guarded target's max HP
     * @param ratio        the technique's percent as a fraction (0.10 = 10%)
     * @param attackerHit  the caster's strongest hit magnitude, or {@code null}
     * @param hitCap       max multiples of that hit to deal (0 = no hit cap)
     * @param stackFactor  the stacking decay this hit earned (1 = fresh)
     * @return the damage to deal; {@code ZERO} on bad input, never negative
     */
    public static BigDecimal share(BigDecimal targetMax, double ratio,
                                   BigDecimal attackerHit, double hitCap, double stackFactor) {
        // NaN fails "ratio <= 0.0", so the isFinite check is what rejects it; ZERO here means the
        // technique deals nothing.
        if (targetMax == null || targetMax.signum() <= 0
                || ratio <= 0.0 || !Double.isFinite(ratio)) {
            return BigDecimal.ZERO;
        }
        // Example: targetMax 1,000,000 and ratio 0.10 give a share of 100,000.
        BigDecimal share = targetMax.multiply(BigDecimal.valueOf(ratio), MC);
        // A NaN or infinite hitCap leaves the share uncapped; with the cap active, a null
        // attackerHit counts as zero and so zeroes the share.
        if (hitCap > 0.0 && Double.isFinite(hitCap)) {
            BigDecimal hit = attackerHit == null ? BigDecimal.ZERO : attackerHit.max(BigDecimal.ZERO);
            // Example: attackerHit 2,000 and hitCap 5 cap the 100,000 share at 10,000.
            share = share.min(hit.multiply(BigDecimal.valueOf(hitCap), MC));
        }
        // A non-finite stack factor counts as fresh (1.0); example: factor 0.25 turns 10,000 into
        // 2,500.
        double f = Double.isFinite(stackFactor) ? Math.max(0.0, Math.min(1.0, stackFactor)) : 1.0;
        if (f < 1.0) {
            share = share.multiply(BigDecimal.valueOf(f), MC);
        }
        return share.max(BigDecimal.ZERO);
    }

    /* ------------------------------------------------------------------ */
    /*  Stacking (repeated percent hits on one target)                      */
    /* ------------------------------------------------------------------ */

    /**
     * Register a percent-hit cast at {@code target} and return the decay
     * factor it earned:
     *   <ul>
     *   <li>1st cast in the window -&gt; {@code 1.0} (full share);</li>
     *   <li>2nd -&gt; {@code gamma}; 3rd -&gt; {@code gamma^2}; ... Nth -&gt;
     *       {@code gamma^(N-1)} - every earlier cast on the target counts,
     *       including ones by the same caster.</li>
     * </ul>
     *
     * @param gamma clamped to {@code [0,1]}; {@code >= 1} disables the decay
     */
    public static double registerCast(UUID target, UUID caster, long nowMs,
                                      long windowMs, double gamma) {
        // One ledger is shared by every caller; calls serialize on it.
        return STACKING.register(target, caster, nowMs, windowMs, gamma);
    }

    /* ------------------------------------------------------------------ */
    /*  The attacker-hit quantities the cap reads                           */
    /* ------------------------------------------------------------------ */

    /**
     * The attacker's strongest hit. Players read their stats capability
     * ({@code ONE} when it is missing); non-players take the largest of their
     * exact melee and ki overrides and the {@code ATTACK_DAMAGE} attribute.
     */
    public static BigDecimal strongestHit(LivingEntity e) {
        if (e == null) {
            return BigDecimal.ZERO;
        }
        if (e instanceof Player p) {
            // A player without the capability yields ONE rather than ZERO, so an active hit cap
            // still leaves it a nonzero share.
            StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).resolve().orElse(null);
            return d == null ? BigDecimal.ONE : strongestHit(d);
        }
        BigDecimal best = BigDecimal.ZERO;
        // A runtime failure in the override lookups is swallowed so the attribute below is still
        // consulted; with nothing found the result is ZERO.
        try {
            BigDecimal melee = ChampionsExactHealthService.override(e, "melee");
            BigDecimal ki = ChampionsExactHealthService.override(e, "ki");
            if (melee != null) {
                best = best.max(melee);
            }
            if (ki != null) {
                best = best.max(ki);
            }
        } catch (RuntimeException ignored) {
        }
        AttributeInstance attack = e.m_21051_(Attributes.f_22281_);
        // Non-finite readings are skipped because BigDecimal.valueOf throws on NaN and infinity.
        if (attack != null && Double.isFinite(attack.m_22135_())) {
            best = best.max(BigDecimal.valueOf(attack.m_22135_()));
        }
        return best;
    }

    /**
     * The strongest hit read off a stats capability - the largest of the
     * melee, strike and ki magnitudes, never below 1.0. Null-safe.
     */
    public static BigDecimal strongestHit(StatsData d) {
        if (d == null) {
            return BigDecimal.ONE;
        }
        // The floor of ONE means a stats-bearing player's cap is never below one hitCap worth.
        return d.getMaxMeleeDamageExact()
                .max(d.getMaxStrikeDamageExact())
                .max(d.getMaxKiDamageExact())
                .max(BigDecimal.ONE);
    }

    /**
     * The posture a percent-drain hit may strip: the requested drain, limited
     * to {@code attackerHit x postureHits} when that cap is active.
     *
     * @param requestedBase the drain the effect asks for
     * @param attackerHit   the strongest hit ({@link #strongestHit})
     * @param postureHits   hits-worth cap; {@code <= 0} or non-finite = off
     * @return the posture to drain; never negative, never above the request
     */
    public static BigDecimal postureShare(BigDecimal requestedBase, BigDecimal attackerHit,
                                          double postureHits) {
        if (requestedBase == null || requestedBase.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        // Unlike share, a null attackerHit here lifts the cap and returns the full request.
        if (postureHits <= 0.0 || !Double.isFinite(postureHits) || attackerHit == null) {
            return requestedBase;
        }
        // Example: request 500, attackerHit 80 and postureHits 3 cap the drain at 240.
        return requestedBase.min(attackerHit.max(BigDecimal.ZERO)
                .multiply(BigDecimal.valueOf(postureHits), MC));
    }

    /**
     * Consecutive-break ladder: a break landed within {@code windowTicks} of
     * the previous recovery continues the chain.
     *
     * @param now             the landing time
     * @param lastRecoveredAt recovery time of the previous break (0 = none)
     * @param lastChain       the chain count the previous break carried
     * @param windowTicks     ladder window
     * @return the chain count this break carries (0 = first of the chain, at most 16)
     */
    public static int breakChain(long now, long lastRecoveredAt, int lastChain, int windowTicks) {
        // Example: recovery at 100 with window 40 continues the chain up to now = 140 and resets
        // at 141; a landing before the recovery also resets.
        if (lastRecoveredAt <= 0 || windowTicks <= 0 || now < lastRecoveredAt
                || now - lastRecoveredAt > windowTicks) {
            return 0;
        }
        // A negative previous count restarts at 1; the ladder stops at 16.
        return Math.min(16, Math.max(0, lastChain) + 1);
    }

    /**
     * One chain rung of the stun: {@code base x factor^chain}, never below
     * {@code min(base, 10)} ticks. Unchanged for no chain or a factor of 1 or more.
     */
    public static int chainedStunTicks(int base, int chain, double factor) {
        if (chain <= 0 || !Double.isFinite(factor) || factor >= 1.0) {
            return base;
        }
        // A negative factor is clamped to 0, so t becomes 0 and the floor below decides.
        double t = base * Math.pow(Math.max(0.0, factor), chain);
        // Example: base 60, factor 0.5, chain 3 gives 7.5, rounded to 8, then lifted to the floor
        // of 10; a base of 6 floors at 6.
        return Math.max(Math.min(base, 10), (int) Math.round(t));
    }

    /**
     * One chain rung of the protection window: {@code base + chain x extra},
     * with the bonus capped at 400 ticks.
     */
    public static int chainedProtectionTicks(int base, int chain, int extraPerTicks) {
        // Example: base 100, chain 3, extra 50 gives 250; at chain 10 the 500 bonus is capped at
        // 400.
        return base + Math.min(400, Math.max(0, chain) * Math.max(0, extraPerTicks));
    }

    /* ------------------------------------------------------------------ */
    /*  Logarithm helper                                                    */
    /* ------------------------------------------------------------------ */

    /**
     * Natural log of {@code x}, usable for values far beyond double range.
     * Returns {@code -inf} for null or non-positive input.
     */
    public static double ln(BigDecimal x) {
        if (x == null || x.signum() <= 0) {
            return Double.NEGATIVE_INFINITY;
        }
// Split into mantissa and decimal exponent: ln(mantissa) + digits*ln(10),
// so huge values do not overflow the double conversion.
        int digits = x.precision() - x.scale();
        // Example: 12345.6 has precision 6 and scale 1, so digits is 5 and the mantissa is
        // 0.123456; 0.00123 gives digits -2 and mantissa 0.123.
        BigDecimal mantissa = x.movePointLeft(digits);
        return Math.log(mantissa.doubleValue()) + digits * Math.log(10.0);
    }

    /* ------------------------------------------------------------------ */
    /*  The stacking ledger                                                 */
    /* ------------------------------------------------------------------ */

    /**
     * Per-target hit ledger: which casts landed on one target within the
     * stacking window. Pruned on every registration, so idle targets are
     * dropped.
     */
    static final class Stacking {

        private record Cast(UUID caster, long at) {
        }

        /**
         * Plain HashMap: every access goes through the synchronized register and clear.
         */
        private final Map<UUID, List<Cast>> casts = new HashMap<>();

        synchronized double register(UUID target, UUID caster, long nowMs, long windowMs, double gamma) {
            // A null target is not recorded and always gets the full share.
            if (target == null) {
                return 1.0;
            }
            // A negative window acts as 0, so only casts stamped at the same millisecond survive
            // pruning.
            long window = Math.max(0L, windowMs);
            // Pruning runs before counting so expired casts never decay this hit; it also drops
            // every other target whose list emptied.
            prune(nowMs, window);
            List<Cast> list = casts.computeIfAbsent(target, k -> new ArrayList<>());
            // Counted before this cast is added, so the first cast sees 0; the caster is stored
            // but plays no part in the count.
            int earlier = list.size();
            list.add(new Cast(caster, nowMs));
            // A NaN gamma means no decay; gamma 0 gives 0.0 to every cast after the first.
            double f = Double.isFinite(gamma) ? Math.max(0.0, Math.min(1.0, gamma)) : 1.0;
            if (f >= 1.0 || earlier == 0) {
                return 1.0;
            }
            // Example: gamma 0.5 with 3 earlier casts gives 0.125.
            return Math.pow(f, earlier);
        }

        private void prune(long nowMs, long windowMs) {
            Iterator<Map.Entry<UUID, List<Cast>>> it = casts.entrySet().iterator();
            while (it.hasNext()) {
                List<Cast> list = it.next().getValue();
                // A cast exactly windowMs old is kept; casts stamped after nowMs are dropped.
                list.removeIf(c -> nowMs - c.at() > windowMs || c.at() > nowMs);
                if (list.isEmpty()) {
                    it.remove();
                }
            }
        }

        /**
         * Test/probe isolation: drop every remembered cast.
         */
        synchronized void clear() {
            casts.clear();
        }
    }

    /**
     * Test/probe isolation: drop the stacking ledger.
     */
    public static void clearStacking() {
        STACKING.clear();
    }
}
