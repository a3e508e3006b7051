/*
 * Routes Flow combat damage through one gate: float requests pass eligibility, a same-tick dedupe
 * map and a cancellable ChampionsCombatImpactEvent before m_6469_ on the target, while
 * exact-health targets take the BigDecimal path, which also validates magnitude, checks body
 * refusal and f_19802_, and commits through ChampionsExactHealthService with derived hit and
 * impact UUIDs. Float and BigDecimal overloads forward to each other by whether the target is
 * exact, so either entry reaches the matching path. All paths share HITS, keyed by session,
 * attacker, target, tick and the thread-local step ordinal. Burst callers set step before each hit
 * and endStep after; marcar sets a per-thread ability label the exact path prefers.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.api.event.ChampionsCombatImpactEvent;
import com.dragonminez.champions.bosses.multidao.BossQuadros;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;
import java.util.HashMap;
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

/**
 * Single Flow damage write path. It proves target eligibility, coalesces
 * same-tick hits per attacker and target, caps the tracked hit set, and exposes
 * the extensible pre-damage event.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatDamageGateway {

    /**
     * Once HITS grows past this size, trimHits evicts the entries with the lowest recorded tick
     * until the size is back at this bound.
     */
    private static final int MAX_HITS = 8192;
    /**
     * Values are the tick each key was recorded at; both the tick handler's expiry and trimHits
     * order entries by this value.
     */
    private static final Map<HitKey, Long> HITS = new HashMap<>();
    // Ordinal do hit na rajada autoritativa atual, parte da chave e da identidade do hit;
    // fora dela (ataques normais) o ordinal é constante zero.
    private static final ThreadLocal<int[]> STEP = ThreadLocal.withInitial(() -> new int[1]);

    /** Posiciona o ordinal do próximo hit da rajada autoritativa atual. */
    public static void step(int index) {
        // Negative indices clamp to 0, which the identity helpers treat like a normal attack
        // because they append "/step" only for positive ordinals.
        STEP.get()[0] = Math.max(0, index);
    }

    /** Encerra a trilha de rajada; ataques normais voltam ao ordinal constante zero. */
    public static void endStep() {
        // The ThreadLocal outlives the burst, so without this reset a leftover ordinal would
        // change the HitKey and hit identities of later ordinary hits on this thread.
        STEP.get()[0] = 0;
    }

    /**
     * Per-thread ability label; while unset, the exact path reports the session's ability instead.
     */
    private static final ThreadLocal<String> MARCA = new ThreadLocal<>();

    public static void marcar(String ability) {
        // Null or blank input clears the label rather than storing an empty one.
        if (ability == null || ability.isBlank()) MARCA.remove();
        else MARCA.set(ability);
    }

    /**
     * Reading does not clear the label, so it keeps overriding until marcar is called with null or
     * blank.
     */
    public static String abilityMarcada(String daSessao) {
        String m = MARCA.get();
        return m != null ? m : daSessao;
    }

    private ChampionsCombatDamageGateway() {
    }

    /**
     * Applies a float request through the eligibility, coalescing and pre-impact-event
     * contract. Exact targets are delegated to the BigDecimal path.
     */
    public static boolean hurt(LivingEntity attacker, LivingEntity target,
                               float amount, boolean bypassFrames) {
        // Defaults the impact mode to "NORMAL".
        return hurt(attacker, target, amount, bypassFrames, "NORMAL");
    }

    public static boolean hurt(LivingEntity attacker, LivingEntity target,
                               float amount, boolean bypassFrames, String impactMode) {
        // NaN, infinities, zero and negatives are rejected before anything else, including the
        // exact-target redirect.
        if (!Float.isFinite(amount) || amount <= 0.0F) return false;
        // BigDecimal.valueOf(float) widens to double, so 0.1F arrives as 0.10000000149011612; that
        // overload builds its own source and, with an exact target, stays on the exact path.
        if (target != null && ChampionsExactHealthService.isExact(target)) {
            return hurt(attacker, target, BigDecimal.valueOf(amount), bypassFrames, impactMode);
        }
        // Every precondition is checked before claimFlowDamage, so a rejected request consumes no
        // claim and records nothing in HITS.
        if (attacker == null || target == null
                || !attacker.m_6084_() || !target.m_6084_()
                || attacker.m_9236_() != target.m_9236_() || attacker.m_9236_().m_5776_()
                || !ChampionsCombatEligibility.canTarget(attacker, target)) return false;
        // A refused claim returns before the dedupe map is touched.
        if (!ChampionsCombatService.claimFlowDamage(attacker, target)) return false;

        ChampionsCombatCoordinator.Lease lease = ChampionsCombatCoordinator.lease(attacker.m_20148_());
        // Attackers without a lease share one fixed session id, so their hits dedupe by attacker,
        // target, tick and step alone.
        UUID sessionId = lease == null ? new UUID(0L, 0L) : lease.session();
        ChampionsCombatEngine.Session session = ChampionsCombatEngine.byId(sessionId);
        // Falls back to a generic ability id whenever the engine has no session for this id,
        // including leaseless attackers.
        String ability = session == null ? "dragonminez:champions_combat" : session.ability();
        long now = clock(attacker);
        HitKey key = new HitKey(sessionId, attacker.m_20148_(), target.m_20148_(), now, STEP.get()[0]);
        // putIfAbsent rejects the second identical request: two swings at tick 1200, step 0, on
        // the same target record once and drop the second; distinct step ordinals let several hits
        // land in one tick.
        if (HITS.putIfAbsent(key, now) != null) return false;
        trimHits();

        ChampionsCombatImpactEvent event = new ChampionsCombatImpactEvent(
                sessionId, ability, attacker, target, amount, impactMode);
        // A cancelled event, or a listener lowering the amount to zero or below, drops the hit
        // after its key is already in HITS, so a same-tick retry with the same step is still
        // rejected.
        if (MinecraftForge.EVENT_BUS.post(event) || event.amount() <= 0.0F) return false;

        // Players get an m_269075_ source from their m_269291_; other attackers get m_269333_.
        DamageSource source = attacker instanceof ServerPlayer player
                ? player.m_269291_().m_269075_(player)
                : attacker.m_269291_().m_269333_(attacker);
        // f_19802_ is saved before bypass zeroes it; the finally block keeps the larger of saved
        // and post-hit values, so saved 5, zeroed, hit sets 20 leaves 20, while a hit that leaves
        // 0 restores 5.
        int originalInvulnerability = target.f_19802_;
        try {
            // The value registered here for the attacker is reset to null in finally even if
            // m_6469_ throws.
            ChampionsCombatService.flowDamageSource(attacker, source);
            if (bypassFrames) target.f_19802_ = 0;
            return target.m_6469_(source, event.amount());
        } finally {
            ChampionsCombatService.flowDamageSource(attacker, null);
            target.f_19802_ = Math.max(originalInvulnerability, target.f_19802_);
        }
    }

    /**
     * Float overload with a caller-supplied damage source; a missing source is rejected.
     */
    public static boolean hurt(LivingEntity attacker, LivingEntity target,
                               float amount, boolean bypassFrames, String impactMode,
                               DamageSource source) {
        // Unlike the previous overload, the caller supplies the source, and a null source fails
        // the guard below instead of being built.
        if (!Float.isFinite(amount) || amount <= 0.0F) return false;
        if (target != null && ChampionsExactHealthService.isExact(target)) {
            // Exact targets keep the caller's source and get zero defense penetration.
            return hurt(attacker, target, BigDecimal.valueOf(amount), bypassFrames, impactMode,
                    BigDecimal.ZERO, source);
        }
        if (attacker == null || target == null
                || !attacker.m_6084_() || !target.m_6084_()
                || attacker.m_9236_() != target.m_9236_() || attacker.m_9236_().m_5776_()
                || source == null
                || !ChampionsCombatEligibility.canTarget(attacker, target)) return false;
        if (!ChampionsCombatService.claimFlowDamage(attacker, target)) return false;

        ChampionsCombatCoordinator.Lease lease = ChampionsCombatCoordinator.lease(attacker.m_20148_());
        UUID sessionId = lease == null ? new UUID(0L, 0L) : lease.session();
        ChampionsCombatEngine.Session session = ChampionsCombatEngine.byId(sessionId);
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

    /** Applies one BigDecimal strike; non-exact targets are routed to the float path. */
    public static boolean hurt(LivingEntity attacker, LivingEntity target, BigDecimal amount,
                               boolean bypassFrames) {
        // Defaults the impact mode to "NORMAL".
        return hurt(attacker, target, amount, bypassFrames, "NORMAL");
    }

    public static boolean hurt(LivingEntity attacker, LivingEntity target, BigDecimal amount,
                               boolean bypassFrames, String impactMode) {
        // Defaults defense penetration to zero.
        return hurt(attacker, target, amount, bypassFrames, impactMode, BigDecimal.ZERO);
    }

    /** Applies one exact BigDecimal strike with the authored defense penetration (may be 0). */
    public static boolean hurt(LivingEntity attacker, LivingEntity target, BigDecimal amount,
                               boolean bypassFrames, String impactMode,
                               BigDecimal defensePenetration) {
        // A null attacker yields a null source; the next overload then rejects it in its own guard
        // or in the float overload it forwards to.
        DamageSource source = attacker instanceof ServerPlayer player
                ? player.m_269291_().m_269075_(player)
                : attacker == null ? null : attacker.m_269291_().m_269333_(attacker);
        return hurt(attacker, target, amount, bypassFrames, impactMode, defensePenetration, source);
    }

    /**
     * Exact BigDecimal write path with a caller-supplied damage source.
     */
    public static boolean hurt(LivingEntity attacker, LivingEntity target, BigDecimal amount,
                               boolean bypassFrames, String impactMode,
                               BigDecimal defensePenetration, DamageSource source) {
        // Non-exact targets convert through toFloatSaturated and enter the float overload with the
        // caller's source; that overload's isExact check is false there, so control does not
        // bounce back.
        if (target != null && !ChampionsExactHealthService.isExact(target)) {
            return hurt(attacker, target, ExactNumericPolicy.toFloatSaturated(amount),
                    bypassFrames, impactMode, source);
        }
        if (attacker == null || target == null || amount == null || amount.signum() <= 0
                || !attacker.m_6084_() || !target.m_6084_() || attacker.m_9236_() != target.m_9236_()
                || attacker.m_9236_().m_5776_()
                || !ChampionsCombatEligibility.canTarget(attacker, target)
                || !ChampionsExactHealthService.isExact(target)) return false;
        if (!ChampionsCombatService.claimFlowDamage(attacker, target)) return false;
        // Magnitudes rejected by the exact numeric policy drop the hit.
        BigDecimal validatedAmount;
        try {
            // A magnitude the policy refuses drops the hit after claimFlowDamage has run but
            // before anything is recorded in HITS.
            validatedAmount = ExactNumericPolicy.normalizeComputedDecimal(amount);
        } catch (IllegalArgumentException invalidMagnitude) {
            return false;
        }

        // O corpo do alvo pode recusar o hit; checado antes da porta de invulnerabilidade.
        if (!bypassFrames && BossQuadros.recusaNoCorpo(target, attacker)) return false;

        // Without bypass, hits are refused while f_19802_ exceeds 10 and logged as hurt_frames;
        // the float paths have no such check here.
        if (!bypassFrames && target.f_19802_ > 10) {
            ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.DAMAGE,
                    "rejected reason=hurt_frames attacker=%s target=%s frames=%d mode=%s",
                    attacker.m_20148_(), target.m_20148_(), target.f_19802_, impactMode);
            return false;
        }

        ChampionsCombatCoordinator.Lease lease = ChampionsCombatCoordinator.lease(attacker.m_20148_());
        UUID sessionId = lease == null ? new UUID(0L, 0L) : lease.session();
        ChampionsCombatEngine.Session session = ChampionsCombatEngine.byId(sessionId);
        // A marked ability overrides both the session ability and the generic default.
        String ability = abilityMarcada(session == null ? "dragonminez:champions_combat" : session.ability());
        long now = clock(attacker);
        HitKey key = new HitKey(sessionId, attacker.m_20148_(), target.m_20148_(), now, STEP.get()[0]);
        if (HITS.putIfAbsent(key, now) != null) return false;
        trimHits();

        // Float carrier for the legacy event, which only carries float amounts.
        float projection = ExactNumericPolicy.toFloatSaturated(validatedAmount);
        ChampionsCombatImpactEvent legacy = new ChampionsCombatImpactEvent(
                sessionId, ability, attacker, target, projection, impactMode);
        if (MinecraftForge.EVENT_BUS.post(legacy)) return false;
        BigDecimal effectiveAmount;
        // Float equality detects an untouched amount; a listener writing back the same float is
        // treated as untouched too.
        if (legacy.amount() == projection) {
            // Default legacy relay: preserve the caller's exact bits instead of passing the
            // rounded carrier back to exact health.
            effectiveAmount = validatedAmount;
        } else if (Float.isFinite(legacy.amount()) && legacy.amount() > 0.0F) {
            // Explicit legacy amounts are the compatibility contract; BigDecimal.valueOf
            // preserves their decimal spelling.
            effectiveAmount = BigDecimal.valueOf(legacy.amount());
        } else {
            // A replacement that is non-finite, zero or negative cancels the hit.
            return false;
        }
        // This null check runs after the event was posted and the key recorded, so a rejected
        // source still blocks same-key retries this tick.
        if (source == null) return false;
        // Both identities use the step ordinal as it stands at this call.
        UUID hitId = attackIdentity(source, sessionId, attacker, target, impactMode, now, STEP.get()[0]);
        UUID impactId = impactIdentity(hitId, source, sessionId, attacker, target, impactMode, now, STEP.get()[0]);
        int originalInvulnerability = target.f_19802_;
        try {
            ChampionsCombatService.flowDamageSource(attacker, source);
            if (bypassFrames) target.f_19802_ = 0;
            // Null defense penetration is passed as zero; the boolean result of the exact service
            // is what this method returns.
            boolean committed = ChampionsExactHealthService.damage(attacker, target,
                    effectiveAmount, source, true, impactId, ability,
                    defensePenetration == null ? BigDecimal.ZERO : defensePenetration, impactMode, hitId);
            ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.DAMAGE,
                    "commit attacker=%s target=%s hit=%s impact=%s ability=%s amount=%s committed=%s frames=%d",
                    attacker.m_20148_(), target.m_20148_(), hitId, impactId, ability,
                    effectiveAmount.stripTrailingZeros().toEngineeringString(), committed,
                    target.f_19802_);
            return committed;
        } finally {
            ChampionsCombatService.flowDamageSource(attacker, null);
            target.f_19802_ = Math.max(originalInvulnerability, target.f_19802_);
        }
    }

    /**
     * Derives the stable hit identity of an attack.
     */
    private static UUID attackIdentity(DamageSource source, UUID sessionId,
                                       LivingEntity attacker, LivingEntity target,
                                       String impactMode, long tick, int step) {
        // Fonte indireta (entidade direta diferente do atacante): o id é o da própria entidade direta.
        if (source != null) {
            // For an indirect source, every hit delivered by the same direct entity shares that
            // entity's UUID, whatever the target or tick.
            Entity direct = source.m_7640_();
            if (direct != null && direct != attacker) return direct.m_20148_();
        }
        String mode = impactMode == null ? "" : impactMode.trim().toUpperCase(java.util.Locale.ROOT);
        // Strikes dentro de uma sessão compartilham um id por sessão e alvo; os demais
        // hits ganham um id por tick e ordinal da rajada.
        if ("STRIKE".equals(mode) && sessionId != null && !sessionId.equals(new UUID(0L, 0L))) {
            // Repeated strikes on one target within a session share this id regardless of tick or
            // step; strikeImpact separates their impacts.
            return UUID.nameUUIDFromBytes(("strike:" + sessionId + ":" + target.m_20148_())
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // Name-based UUID of "session:attacker:target:tick", with "/step" only when positive: tick
        // 1200, step 3 hashes "…:1200/3"; identical inputs give the same id.
        return UUID.nameUUIDFromBytes((sessionId + ":" + attacker.m_20148_() + ":"
                + target.m_20148_() + ":" + tick + (step > 0 ? "/" + step : ""))
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Attack and impact identities diverge only for session STRIKE impacts; hits from an
     * indirect source keep one shared identity.
     */
    static UUID impactIdentity(UUID hitId, DamageSource source, UUID sessionId,
                               LivingEntity attacker, LivingEntity target,
                               String impactMode, long tick, int step) {
        if (source != null) {
            // Indirect-source hits keep the hit id as impact id, matching attackIdentity's use of
            // the direct entity.
            Entity direct = source.m_7640_();
            if (direct != null && direct != attacker) {
                return hitId;
            }
        }
        return strikeImpact(hitId, impactMode, sessionId, tick, step);
    }

    /**
     * Deriva a identidade do impacto de um strike autoritativo a partir do hit, do tick e,
     * quando positivo, do ordinal da rajada. Outros modos mantêm o id do hit.
     */
    static UUID strikeImpact(UUID hitId, String impactMode, UUID sessionId, long tick, int step) {
        String mode = impactMode == null ? "" : impactMode.trim().toUpperCase(java.util.Locale.ROOT);
        // Non-STRIKE modes, leaseless sessions and a null hit id keep the hit id unchanged.
        if (!"STRIKE".equals(mode) || sessionId == null
                || sessionId.equals(new UUID(0L, 0L)) || hitId == null) {
            return hitId;
        }
        // Mixing tick and positive step into the hashed string gives each strike in a session its
        // own impact id while the hit id stays shared.
        return UUID.nameUUIDFromBytes(("impact:" + hitId + ":" + tick + (step > 0 ? "/" + step : ""))
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase prunes, and an empty map skips the scan.
        if (event.phase != TickEvent.Phase.END || HITS.isEmpty()) return;
        // At tick 1000 the cutoff is 998: entries from ticks 998 to 1000 stay, 997 and older are
        // removed.
        long cutoff = event.getServer().m_129921_() - 2L;
        HITS.entrySet().removeIf(entry -> entry.getValue() < cutoff);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Clearing on stop means a later server start in the same JVM begins with no recorded
        // hits.
        HITS.clear();
    }

    private static long clock(LivingEntity entity) {
        // Uses m_129921_ from the server when m_20194_ returns one, otherwise m_46467_ from the
        // entity's level.
        MinecraftServer server = entity.m_20194_();
        return server != null ? server.m_129921_() : entity.m_9236_().m_46467_();
    }

    private static void trimHits() {
        // Each pass scans all entries for the lowest tick; since trimHits runs after every insert,
        // usually a single entry is evicted.
        while (HITS.size() > MAX_HITS) {
            HitKey oldest = HITS.entrySet().stream()
                    .min(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse(null);
            if (oldest == null) break;
            HITS.remove(oldest);
        }
    }

    /**
     * Equality covers all five components, so the same attacker and target in one tick differ only
     * by session or step.
     */
    private record HitKey(UUID session, UUID attacker, UUID target, long tick, int step) {
    }
}
