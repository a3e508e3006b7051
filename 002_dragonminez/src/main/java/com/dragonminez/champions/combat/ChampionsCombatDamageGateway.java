/*
 * Routes combat damage from an attacker to a target. The float overloads apply damage through
 * m_6469_; the BigDecimal overloads commit it through ChampionsExactHealthService.damage. Each
 * family hands off to the other depending on whether the target is exact-health. Every path
 * validates both entities, checks ChampionsCombatEligibility and
 * ChampionsCombatService.claimFlowDamage, then drops repeats using a HitKey built from session,
 * attacker, target, tick and the thread's step index. It then posts a ChampionsCombatImpactEvent
 * that may cancel the hit or change its amount, and applies the damage. During that call the
 * source is registered with flowDamageSource, and the hurt frames are optionally zeroed. The
 * shared HITS table is capped in size, pruned every server tick and cleared when the server stops.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.api.event.ChampionsCombatImpactEvent;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatDamageGateway {
    /**
     * Upper bound on remembered hits; trimHits evicts the entries with the oldest tick until the
     * size is back at this value.
     */
    private static final int MAX_HITS = 8192;
    /**
     * Maps each hit key to the clock tick at which it was recorded; the tick handler and trimHits
     * both age entries by this value.
     */
    private static final Map<HitKey, Long> HITS = new HashMap<>();
    /**
     * A one-element array lets step and endStep mutate the value in place without replacing the
     * ThreadLocal's content.
     */
    private static final ThreadLocal<int[]> STEP = ThreadLocal.withInitial(() -> new int[1]);
    /** Sets the current thread's step index so hits within one tick stay distinct. */
    public static void step(int index) { STEP.get()[0] = Math.max(0, index); }
    /** Resets the current thread's step index. */
    public static void endStep() { STEP.get()[0] = 0; }

    private ChampionsCombatDamageGateway() {
    }

    public static boolean hurt(LivingEntity attacker, LivingEntity target, float amount, boolean bypassFrames) {
        return hurt(attacker, target, amount, bypassFrames, "NORMAL");
    }

    public static boolean hurt(LivingEntity attacker, LivingEntity target, float amount,
                               boolean bypassFrames, String impactMode) {
        // NaN, infinities, zero and negative amounts are rejected before any redirect to the exact
        // path.
        if (!Float.isFinite(amount) || amount <= 0.0F) return false;
        if (target != null && ChampionsExactHealthService.isExact(target)) return hurt(
                attacker, target, BigDecimal.valueOf(amount), bypassFrames, impactMode);
        if (attacker == null || target == null || !attacker.m_6084_() || !target.m_6084_()
                || attacker.m_9236_() != target.m_9236_() || attacker.m_9236_().m_5776_()) return false;
        if (!ChampionsCombatEligibility.canTarget(attacker, target)) return false;
        // Runs before the duplicate check, so a refused claim records nothing in HITS.
        if (!ChampionsCombatService.claimFlowDamage(attacker, target)) return false;
        var lease = ChampionsCombatCoordinator.lease(attacker.m_20148_());
        // Without a lease, all hits fall back to one fixed UUID built from two zero longs, and all
        // unleased attackers share it in their keys.
        UUID sessionId = lease == null ? new UUID(0L, 0L) : lease.session();
        var session = ChampionsCombatEngine.byId(sessionId);
        String ability = session == null ? "dragonminez:champions_combat" : session.ability();
        long now = clock(attacker);
        // Two calls at tick 100 with step 0 for the same session, attacker and target give equal
        // keys, and the second returns false. Calling step(1) between them makes the keys differ,
        // so both land.
        HitKey key = new HitKey(sessionId, attacker.m_20148_(), target.m_20148_(), now, STEP.get()[0]);
        if (HITS.putIfAbsent(key, now) != null) return false;
        trimHits();
        ChampionsCombatImpactEvent event = new ChampionsCombatImpactEvent(
                sessionId, ability, attacker, target, amount, impactMode);
        // post returns true when a listener cancels the event. A listener can also drop the amount
        // to zero or below to stop the hit.
        if (MinecraftForge.EVENT_BUS.post(event) || event.amount() <= 0.0F) return false;

        DamageSource source = attacker instanceof ServerPlayer player
                ? player.m_269291_().m_269075_(player)
                : attacker.m_269291_().m_269333_(attacker);
        // Hurt frames are cleared only for the duration of this hit; the higher value is restored afterwards.
        int originalInvulnerability = target.f_19802_;
        try {
            // The source stays registered only while m_6469_ runs; the finally block clears it
            // even if that call throws.
            ChampionsCombatService.flowDamageSource(attacker, source);
            if (bypassFrames) target.f_19802_ = 0;
            return target.m_6469_(source, event.amount());
        } finally {
            ChampionsCombatService.flowDamageSource(attacker, null);
            // Keeps the larger of the original and post-hit counters. For example, original 4 and
            // the hit sets 20 gives 20; original 15, bypass zeroes it, and the hit sets 10 gives
            // 15.
            target.f_19802_ = Math.max(originalInvulnerability, target.f_19802_);
        }
    }

    /**
     * Same as {@link #hurt(LivingEntity, LivingEntity, float, boolean, String)} but uses a
     * caller-resolved damage source.
     */
    public static boolean hurt(LivingEntity attacker, LivingEntity target, float amount,
                               boolean bypassFrames, String impactMode, DamageSource source) {
        if (!Float.isFinite(amount) || amount <= 0.0F) return false;
        // The exact redirect happens before the null-source check; a null source is then refused
        // on the exact path.
        if (target != null && ChampionsExactHealthService.isExact(target)) return hurt(
                attacker, target, BigDecimal.valueOf(amount), bypassFrames, impactMode, BigDecimal.ZERO, source);
        if (attacker == null || target == null || !attacker.m_6084_() || !target.m_6084_()
                || attacker.m_9236_() != target.m_9236_() || attacker.m_9236_().m_5776_()
                || source == null) return false;
        if (!ChampionsCombatEligibility.canTarget(attacker, target)) return false;
        if (!ChampionsCombatService.claimFlowDamage(attacker, target)) return false;
        var lease = ChampionsCombatCoordinator.lease(attacker.m_20148_());
        UUID sessionId = lease == null ? new UUID(0L, 0L) : lease.session();
        var session = ChampionsCombatEngine.byId(sessionId);
        String ability = session == null ? "dragonminez:champions_combat" : session.ability();
        long now = clock(attacker);
        HitKey key = new HitKey(sessionId, attacker.m_20148_(), target.m_20148_(), now, STEP.get()[0]);
        if (HITS.putIfAbsent(key, now) != null) return false;
        trimHits();
        ChampionsCombatImpactEvent event = new ChampionsCombatImpactEvent(
                sessionId, ability, attacker, target, amount, impactMode);
        if (MinecraftForge.EVENT_BUS.post(event) || event.amount() <= 0.0F) return false;
        int originalInvulnerability = target.f_19802_;
        try {
            ChampionsCombatService.flowDamageSource(attacker, source);
            if (bypassFrames) target.f_19802_ = 0;
            return target.m_6469_(source, event.amount());
        } finally {
            ChampionsCombatService.flowDamageSource(attacker, null);
            target.f_19802_ = Math.max(originalInvulnerability, target.f_19802_);
        }
    }

    public static boolean hurt(LivingEntity attacker, LivingEntity target,
                               BigDecimal amount, boolean bypassFrames) {
        return hurt(attacker, target, amount, bypassFrames, "NORMAL");
    }

    /** Exact-health overload without defense penetration. */
    public static boolean hurt(LivingEntity attacker, LivingEntity target,
                               BigDecimal amount, boolean bypassFrames, String impactMode) {
        return hurt(attacker, target, amount, bypassFrames, impactMode, BigDecimal.ZERO);
    }

    public static boolean hurt(LivingEntity attacker, LivingEntity target,
                               BigDecimal amount, boolean bypassFrames, String impactMode,
                               BigDecimal defensePenetration) {
        // Chooses the default source by attacker kind; a null attacker yields a null source, which
        // the exact path refuses.
        DamageSource source = attacker instanceof ServerPlayer player
                ? player.m_269291_().m_269075_(player)
                : attacker == null ? null : attacker.m_269291_().m_269333_(attacker);
        return hurt(attacker, target, amount, bypassFrames, impactMode, defensePenetration, source);
    }

    /** Exact-health ability strike with a caller-resolved source. */
    public static boolean hurt(LivingEntity attacker, LivingEntity target,
                               BigDecimal amount, boolean bypassFrames, String impactMode,
                               BigDecimal defensePenetration, DamageSource source) {
        // Non-exact targets get a saturated float projection of the amount and go to the float
        // overload with the same source. That overload sees a non-exact target and does not
        // redirect back.
        if (target != null && !ChampionsExactHealthService.isExact(target)) return hurt(
                attacker, target, ExactNumericPolicy.toFloatSaturated(amount), bypassFrames,
                impactMode, source);
        if (attacker == null || target == null || amount == null || amount.signum() <= 0
                || !attacker.m_6084_() || !target.m_6084_()
                || attacker.m_9236_() != target.m_9236_() || attacker.m_9236_().m_5776_()
                || !ChampionsCombatEligibility.canTarget(attacker, target)
                || !ChampionsExactHealthService.isExact(target)) return false;
        if (!ChampionsCombatService.claimFlowDamage(attacker, target)) return false;
        BigDecimal validatedAmount;
        try {
            // Normalization failures are treated as a rejected hit rather than propagated.
            validatedAmount = ExactNumericPolicy.normalizeComputedDecimal(amount);
        } catch (IllegalArgumentException invalidMagnitude) {
            return false;
        }
        // Unless frames are bypassed, a counter above 10 refuses the exact hit; for example, 11 is
        // rejected and logged, while 10 passes.
        if (!bypassFrames && target.f_19802_ > 10) {
            ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.DAMAGE,
                    "rejected reason=hurt_frames attacker=%s target=%s frames=%d mode=%s",
                    attacker.m_20148_(), target.m_20148_(), target.f_19802_, impactMode);
            return false;
        }
        var lease = ChampionsCombatCoordinator.lease(attacker.m_20148_());
        UUID sessionId = lease == null ? new UUID(0L, 0L) : lease.session();
        var session = ChampionsCombatEngine.byId(sessionId);
        String ability = session == null ? "dragonminez:champions_combat" : session.ability();
        long now = clock(attacker);
        HitKey key = new HitKey(sessionId, attacker.m_20148_(), target.m_20148_(), now, STEP.get()[0]);
        if (HITS.putIfAbsent(key, now) != null) return false;
        trimHits();
        // Listeners receive only a float view of the exact amount; a very large BigDecimal becomes
        // a saturated float here.
        float projection = ExactNumericPolicy.toFloatSaturated(validatedAmount);
        ChampionsCombatImpactEvent legacy = new ChampionsCombatImpactEvent(
                sessionId, ability, attacker, target, projection, impactMode);
        if (MinecraftForge.EVENT_BUS.post(legacy)) return false;
        BigDecimal effectiveAmount;
        // A listener may have replaced the exact context with a legacy scalar.  Only
        // that replacement may be promoted; a valid float echo must not erase exactness.
        if (legacy.amount() == projection) effectiveAmount = validatedAmount;
        else {
            if (!Float.isFinite(legacy.amount()) || legacy.amount() <= 0.0F) return false;
            effectiveAmount = BigDecimal.valueOf(legacy.amount());
        }
        // Only this path checks the source here, after the hit key and the event have already been
        // processed.
        if (source == null) return false;
        UUID hitId = attackIdentity(source, sessionId, attacker, target, impactMode, now, STEP.get()[0]);
        // Both ids use the same tick and step as the hit key, so the identities line up with
        // deduplication.
        UUID impactId = impactIdentity(hitId, source, sessionId, attacker, target, impactMode, now, STEP.get()[0]);
        int originalInvulnerability = target.f_19802_;
        try {
            ChampionsCombatService.flowDamageSource(attacker, source);
            if (bypassFrames) target.f_19802_ = 0;
            // A null defense penetration is treated as zero; the ability id and both identities
            // travel with the commit.
            boolean committed = ChampionsExactHealthService.damage(attacker, target,
                    effectiveAmount, source, true, impactId, ability,
                    defensePenetration == null ? BigDecimal.ZERO : defensePenetration, impactMode, hitId);
            ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.DAMAGE,
                    "commit attacker=%s target=%s hit=%s impact=%s ability=%s amount=%s committed=%s frames=%d",
                    attacker.m_20148_(), target.m_20148_(), hitId, impactId, ability,
                    effectiveAmount.stripTrailingZeros().toEngineeringString(), committed, target.f_19802_);
            return committed;
        } finally {
            ChampionsCombatService.flowDamageSource(attacker, null);
            target.f_19802_ = Math.max(originalInvulnerability, target.f_19802_);
        }
    }

    private static java.util.UUID attackIdentity(DamageSource source, java.util.UUID sessionId,
                                                 LivingEntity attacker, LivingEntity target, String impactMode, long tick, int step) {
        // The hit id depends on the source and mode. When a direct entity other than the attacker
        // carries the hit, that entity's UUID is the id. A STRIKE with a real session gets a
        // name-based UUID of "strike:session:target", so every tick gives the same id. Anything
        // else hashes session, attacker, target and tick, adding "/step" only when step is above
        // 0; for example, tick 100 gives "...:100" and step 2 gives "...:100/2". The mode is
        // trimmed and upper-cased, so " strike " counts as STRIKE.
        if (source != null) {
            Entity direct = source.m_7640_();
            // A direct entity other than the attacker (e.g. a projectile) supplies the hit identity.
            if (direct != null && direct != attacker) return direct.m_20148_();
        }
        // Strike hits keep one identity per session and target, independent of the tick.
        String mode = impactMode == null ? "" : impactMode.trim().toUpperCase(Locale.ROOT);
        if ("STRIKE".equals(mode) && sessionId != null && !sessionId.equals(new UUID(0L, 0L)))
            return UUID.nameUUIDFromBytes(("strike:" + sessionId + ":" + target.m_20148_())
                    .getBytes(StandardCharsets.UTF_8));
        return java.util.UUID.nameUUIDFromBytes((sessionId + ":" + attacker.m_20148_() + ":"
                + target.m_20148_() + ":" + tick + (step > 0 ? "/" + step : ""))
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Hits carried by a separate direct entity reuse the hit identity as impact identity;
     * otherwise the impact is derived by {@link #strikeImpact}.
     */
    static UUID impactIdentity(UUID hitId, DamageSource source, UUID sessionId, LivingEntity attacker,
                               LivingEntity target, String impactMode, long tick, int step) {
        // Mirrors the direct-entity rule of attackIdentity, so a carried hit uses one UUID for
        // both hit and impact.
        if (source != null) {
            Entity direct = source.m_7640_();
            if (direct != null && direct != attacker) return hitId;
        }
        return strikeImpact(hitId, impactMode, sessionId, tick, step);
    }

    /** For session strikes, derives an impact id from the hit id, tick and step; otherwise returns the hit id. */
    static UUID strikeImpact(UUID hitId, String impactMode, UUID sessionId, long tick, int step) {
        String mode = impactMode == null ? "" : impactMode.trim().toUpperCase(Locale.ROOT);
        // Outside session strikes the impact id equals the hit id. Inside them, the hit id stays
        // constant per target while the impact id changes with each tick and step.
        if (!"STRIKE".equals(mode) || sessionId == null || sessionId.equals(new UUID(0L, 0L)) || hitId == null)
            return hitId;
        return UUID.nameUUIDFromBytes(("impact:" + hitId + ":" + tick
                + (step > 0 ? "/" + step : "")).getBytes(StandardCharsets.UTF_8));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Works only at the END phase. The cutoff is the server's m_129921_ value minus 2; for
        // example, at 100 the cutoff is 98, so entries from 97 and earlier go, and 98 to 100 stay.
        if (event.phase != TickEvent.Phase.END || HITS.isEmpty()) return;
        long cutoff = event.getServer().m_129921_() - 2L;
        HITS.entrySet().removeIf(entry -> entry.getValue() < cutoff);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        HITS.clear();
    }

    private static long clock(LivingEntity entity) {
        MinecraftServer server = entity.m_20194_();
        // Uses the server's m_129921_ counter when a server is available, otherwise m_46467_ from
        // the entity's m_9236_. HITS ages entries on the server counter either way.
        return server != null ? server.m_129921_() : entity.m_9236_().m_46467_();
    }

    private static void trimHits() {
        // Each pass scans the whole map for the smallest tick. Ties between equal ticks are broken
        // by stream order. Because it runs after each insert, it usually removes at most one
        // entry.
        while (HITS.size() > MAX_HITS) {
            HitKey oldest = HITS.entrySet().stream().min(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey).orElse(null);
            if (oldest == null) break;
            HITS.remove(oldest);
        }
    }

    /**
     * Record equality covers all five components, so a different step or tick makes a distinct
     * hit.
     */
    private record HitKey(UUID session, UUID attacker, UUID target, long tick, int step) {
    }
}
