/*
 * Tracks a posture resource for supported living entities. Players keep it in their stats
 * capability; other entities keep it in persistent NBT as an exact decimal string with a double
 * copy. Damage arrives through three routes: the Forge hurt handler (onHurt then applyHurt),
 * applyCommittedDamage, which reads context stored earlier by setHurtContext, and the direct
 * applyPostureDamage. All three end in applyDamage, which reserves the hit id in shared static
 * maps, scales the amount, caps repeated contributions, posts a cancellable event and then
 * subtracts. Reaching zero calls breakPosture, which stuns the target until tick() sees the
 * deadline pass, refills posture and opens a protection window before regeneration resumes. The
 * static maps are keyed by target UUID, pruned by age, and emptied on death, level leave, logout
 * and server stop.
 */
package com.dragonminez.common.numeric;

import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.api.event.ChampionsPostureChangedEvent;
import com.dragonminez.champions.api.event.ChampionsPostureDamageEvent;
import com.dragonminez.champions.api.event.ChampionsPostureRecoveredEvent;
import com.dragonminez.champions.artefatos.ArtefatosCombate;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsKiPvpPolicy;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.champions.combat.furia.FuriaService;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.linhagem.OrigemStun;
import com.dragonminez.champions.npc.ChampionsHybridNpcProfile;
import com.dragonminez.champions.npc.ChampionsHybridNpcService;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainEnchants;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.PlayerSyncRevision;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.StatsSyncGate;
import com.dragonminez.server.events.players.TickHandler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Pipeline de postura dos Champions.
 *
 * Etapas:
 * 1. Dedup do Hit ID;
 * 2. Multiplicadores da categoria de ataque, PvP e bloqueio;
 * 3. Fatores de linhagem, artefatos e fúria;
 * 4. Cap de contribuição multi-hit, incluindo golpes físicos;
 * 5. Evento de dano de postura;
 * 6. Quebra após aplicação bem-sucedida.
 *
 * Parry aplica o contra-ataque configurável ao atacante em vez de retirar postura do defensor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsPostureService {

    /**
     * Keys in the entity's persistent data. Amounts are stored as plain decimal strings (NBT type
     * 8), flags as bytes (type 1) and deadlines as tick longs; for non-players every write to
     * CURRENT also writes a saturated double under LEGACY_CURRENT.
     */
    private static final String INITIALIZED = "ChampionsPostureInitialized";
    private static final String CURRENT = "ChampionsPostureRemainingExact";
    /**
     * Read only when CURRENT is missing or fails to parse; any numeric tag type (99) is accepted.
     */
    private static final String LEGACY_CURRENT = "ChampionsCurrentPoise";
    private static final String MAXIMUM = "ChampionsPostureMaximumExact";
    private static final String DAMAGED_AT = "ChampionsPostureDamagedAt";
    private static final String BROKEN_UNTIL = "ChampionsPostureBrokenUntil";
    private static final String PROTECTED_UNTIL = "ChampionsPostureProtectedUntil";
    private static final String LAST_DAMAGE = "ChampionsPostureLastDamageExact";
    private static final String LAST_HIT = "ChampionsPostureLastHitId";
    private static final String LAST_ATTACKER = "ChampionsPostureLastAttacker";
    private static final String LAST_ABILITY = "ChampionsPostureLastAbility";
    private static final String LAST_TYPE = "ChampionsPostureLastType";
    private static final String BREAK_NO_AI = "ChampionsPostureBreakNoAi";
    private static final String BREAK_TARGET = "ChampionsPostureBreakTarget";
    private static final String BREAK_STUN = "ChampionsPostureBreakStun";
    private static final String BREAK_CHAIN = "ChampionsPostureBreakChain";
    private static final String BREAK_RECOVERED_AT = "ChampionsPostureBreakRecoveredAt";
    /**
     * Per-hit context written by setHurtContext and erased by applyHurt and applyCommittedDamage
     * once used; CONTEXT_BASE takes the place of the raw damage amount as the posture base.
     */
    private static final String CONTEXT_BLOCKED = "ChampionsPostureContextBlocked";
    private static final String CONTEXT_PARRY = "ChampionsPostureContextParry";
    private static final String CONTEXT_BASE = "ChampionsPostureContextBase";
    private static final String CONTEXT_KIND = "ChampionsPostureContextKind";

    /**
     * pruneMaps drops hit ids reserved more than this many ticks ago, or stamped after the current
     * tick, together with their multi-hit totals.
     */
    private static final long HIT_RETENTION_TICKS = 80L;
    /**
     * Size bound on APPLIED_HITS; trimMaps evicts the entry with the smallest reservation tick
     * until the map is back under it.
     */
    private static final int MAX_HITS = 4096;
    /**
     * Dedup map from (target, hit id) to the tick the hit was reserved. pruneMaps, trimMaps,
     * rollbackReservation and forget touch it while holding this map's monitor.
     */
    private static final Map<HitKey, Long> APPLIED_HITS = new HashMap<>();
    /**
     * Running posture total per (target, hit id) for capped source types, so repeated ticks of one
     * beam or strike under the same hit id add up against the multi-hit cap.
     */
    private static final Map<HitKey, BigDecimal> MULTI_HIT_TOTALS = new HashMap<>();
    /**
     * Tick of the last block-style feedback per target, used to limit emitProtectionFeedback to
     * one burst per PROTECTION_FEEDBACK_INTERVAL ticks.
     */
    private static final Map<UUID, Long> LAST_PROTECTION_FEEDBACK = new HashMap<>();
    /**
     * Per target, {tick, whole percent} of the last regeneration sync, read by publishIfChanged to
     * skip redundant syncs.
     */
    private static final Map<UUID, long[]> LAST_REGEN_PUBLISH = new HashMap<>();
    private static final long REGEN_PUBLISH_TICKS = 5L;
    private static final BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100);
    private static final long PROTECTION_FEEDBACK_INTERVAL = 4L;

    private ChampionsPostureService() {
    }

    // ───────────────────────────── Estado público ─────────────────────────────

    public static boolean isSupported(LivingEntity target) {
        // Rejects a null target, and any target whose m_9236_ is null or reports m_5776_. Every
        // mutator below is a no-op for unsupported targets.
        if (target == null || target.m_9236_() == null || target.m_9236_().m_5776_()) {
            return false;
        }
        // Players qualify only while they have the stats capability; other entities must be a
        // Champions NPC or be scaled by PlanetPower.
        if (target instanceof ServerPlayer player) {
            return StatsProvider.get(StatsCapability.INSTANCE, player).isPresent();
        }
        return ChampionsHybridNpcService.isChampionsNpc(target) || PlanetPower.scaled(target);
    }

    public static void ensureInitialized(LivingEntity target) {
        // Called before damage and on every tick, so it must stay idempotent. An unset non-player
        // value already reads as full through remaining(), and the first call marks the entity
        // with INITIALIZED.
        if (!isSupported(target)) {
            return;
        }
        CompoundTag tag = target.getPersistentData();
        BigDecimal max = maximum(target);
        // Entities without a positive maximum get no INITIALIZED flag and no clamping.
        if (max.signum() <= 0) return;
        if (!tag.m_128471_(INITIALIZED)) {
            if (!(target instanceof Player)) {
                BigDecimal current = remaining(target);
                if (current.signum() <= 0 && !tag.m_128425_(CURRENT, 8) && !tag.m_128425_(LEGACY_CURRENT, 99)) {
                    setRemaining(target, max);
                }
            }
            tag.m_128379_(INITIALIZED, true);
        }
        // Runs on every call, not only the first, so impossible deadlines or stale break markers
        // are cleared before any damage or regeneration uses them. Clamping then lowers the
        // remaining value if the maximum has shrunk.
        sanitizeTemporalState(target, tag);
        clampRemaining(target, max);
    }

    public static BigDecimal maximum(LivingEntity target) {
        // Never negative. Players read getMaxPoiseExact from their stats. Other entities use a
        // positive MAXIMUM override written by setMaximum first, then an enabled NPC profile's
        // positive maxPoise, else zero. Zero means the entity has no posture, and applyDamage
        // rejects every hit on it.
        if (target == null) {
            return BigDecimal.ZERO;
        }
        if (target instanceof Player player) {
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(StatsData::getMaxPoiseExact)
                .orElse(BigDecimal.ZERO)
                .max(BigDecimal.ZERO);
        }
        CompoundTag tag = target.getPersistentData();
        BigDecimal override = read(tag, MAXIMUM);
        if (override != null && override.signum() > 0) return override;
        ChampionsHybridNpcProfile profile = ChampionsHybridNpcService.profile(target);
        if (profile != null && profile.enabled() && !(profile.maxPoise() <= 0)) {
            return BigDecimal.valueOf(profile.maxPoise()).max(BigDecimal.ZERO);
        }
        return BigDecimal.ZERO;
    }

    public static BigDecimal remaining(LivingEntity target) {
        // Never negative. For non-players the exact string wins, and the legacy number is used
        // when the string is absent or unparseable. An entity with neither value reads as full
        // (its maximum), which is how a fresh NPC starts at full posture.
        if (target == null) {
            return BigDecimal.ZERO;
        }
        if (target instanceof Player player) {
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> stats.getResources().getCurrentPoiseExact())
                .orElse(BigDecimal.ZERO)
                .max(BigDecimal.ZERO);
        }
        CompoundTag tag = target.getPersistentData();
        BigDecimal exact = read(tag, CURRENT);
        if (exact != null) return exact.max(BigDecimal.ZERO);
        if (tag.m_128425_(LEGACY_CURRENT, 99)) {
            return BigDecimal.valueOf(tag.m_128459_(LEGACY_CURRENT)).max(BigDecimal.ZERO);
        }
        return maximum(target);
    }

    /** Postura acumulada (máximo menos restante). */
    public static BigDecimal accumulated(LivingEntity target) {
        // Clamped to [0, max]. For example, max 200 with 150 remaining gives 50.
        BigDecimal max = maximum(target);
        return max.subtract(remaining(target)).max(BigDecimal.ZERO).min(max);
    }

    public static BigDecimal percent(LivingEntity target) {
        // Returns a fraction from 0 to 1 (not 0 to 100) with 24 decimal places. For example, 50
        // spent of 200 gives 0.25; a zero maximum returns zero instead of dividing.
        BigDecimal max = maximum(target);
        if (max.signum() <= 0) return BigDecimal.ZERO;
        return accumulated(target).divide(max, 24, RoundingMode.HALF_EVEN)
            .max(BigDecimal.ZERO)
            .min(BigDecimal.ONE);
    }

    public static boolean isBroken(LivingEntity target) {
        // The target counts as broken only while BROKEN_UNTIL lies strictly after the current
        // gameTime tick.
        return target != null && target.getPersistentData().m_128454_(BROKEN_UNTIL) > gameTime(target);
    }

    public static boolean isStunned(LivingEntity target) {
        // Tests the STUN effect itself, so it is also true for stuns that did not come from a
        // posture break.
        return target != null && target.m_21023_(MainEffects.STUN.get());
    }

    public static long brokenTicksRemaining(LivingEntity target) {
        if (target == null) return 0L;
        return Math.max(0L, target.getPersistentData().m_128454_(BROKEN_UNTIL) - gameTime(target));
    }

    /**
     * Ticks left in the window after a break during which applyDamage gives only block feedback
     * and tick() skips regeneration; floored at zero.
     */
    public static long protectionTicksRemaining(LivingEntity target) {
        if (target == null) return 0L;
        return Math.max(0L, target.getPersistentData().m_128454_(PROTECTED_UNTIL) - gameTime(target));
    }

    public static BigDecimal lastDamage(LivingEntity target) {
        BigDecimal value = target == null ? null : read(target.getPersistentData(), LAST_DAMAGE);
        return value == null ? BigDecimal.ZERO : value;
    }

    public static java.util.UUID lastHitId(LivingEntity target) {
        // Returns null when the stored text does not parse as a UUID.
        if (target == null) return null;
        try {
            return java.util.UUID.fromString(target.getPersistentData().m_128461_(LAST_HIT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static java.util.UUID lastAttackerUuid(LivingEntity target) {
        if (target == null) return null;
        try {
            return java.util.UUID.fromString(target.getPersistentData().m_128461_(LAST_ATTACKER));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static long lastDamagedTick(LivingEntity target) {
        return target == null ? 0L : Math.max(0L, target.getPersistentData().m_128454_(DAMAGED_AT));
    }

    public static String lastAbility(LivingEntity target) {
        // The ability recorded on the last applied hit, trimmed and cut to 128 characters by
        // boundedAbility.
        return target == null ? "" : target.getPersistentData().m_128461_(LAST_ABILITY);
    }

    public static String lastType(LivingEntity target) {
        return target == null ? "" : target.getPersistentData().m_128461_(LAST_TYPE);
    }

    // ───────────────────────────── Aplicação de dano ──────────────────────────

    /** Remove o contexto de golpe gravado por setHurtContext. */
    public static void clearHurtContext(LivingEntity target) {
        // Called after each applyHurt and in the finally block of applyCommittedDamage, so one
        // hit's context cannot leak into a later, unrelated hit.
        if (target == null) return;
        CompoundTag tag = target.getPersistentData();
        tag.m_128473_(CONTEXT_BLOCKED);
        tag.m_128473_(CONTEXT_PARRY);
        tag.m_128473_(CONTEXT_BASE);
        tag.m_128473_(CONTEXT_KIND);
    }

    public static void setHurtContext(LivingEntity target, BigDecimal postMitigationBase, boolean blocked, boolean parry, SourceType type) {
        // Flags are always overwritten, but the base is stored only when positive. A zero or null
        // base leaves any earlier CONTEXT_BASE in place, and consumers fall back to the damage
        // amount only when no base is stored.
        if (target == null) return;
        CompoundTag tag = target.getPersistentData();
        tag.m_128379_(CONTEXT_BLOCKED, blocked);
        tag.m_128379_(CONTEXT_PARRY, parry);
        if (postMitigationBase != null && postMitigationBase.signum() > 0) {
            tag.m_128359_(CONTEXT_BASE, canonical(postMitigationBase));
        }
        if (type != null) tag.m_128359_(CONTEXT_KIND, type.name());
    }

    public static Result applyDamage(
        LivingEntity attacker,
        LivingEntity target,
        BigDecimal postMitigation,
        DamageSource source,
        java.util.UUID hitId,
        String ability,
        SourceType hintedType,
        boolean blocked,
        boolean parry,
        boolean parryPunishment
    ) {
        // Shared core of every entry point. It rejects removed, non-alive or unsupported targets,
        // null or non-positive amounts, and pairs that ChampionsCombatEligibility refuses.
        // Rejected calls reserve nothing and change no state.
        if (!isSupported(target) || target.m_213877_() || !target.m_6084_() || target.m_21224_()
            || postMitigation == null || postMitigation.signum() <= 0) {
            return Result.rejected();
        }
        if (!ChampionsCombatEligibility.canImpact(attacker, target)) {
            return Result.rejected();
        }

        // Initialization may clamp or sanitize before the maximum is read; without a positive
        // maximum the target has no posture to take.
        ensureInitialized(target);
        if (maximum(target).signum() <= 0) return Result.rejected();

        long now = gameTime(target);
        // Without a hit id every call gets a fresh random UUID, so that hit can never be treated
        // as a duplicate.
        java.util.UUID id = hitId == null ? java.util.UUID.randomUUID() : hitId;
        // An explicit type hint overrides classification from the damage source and ability id.
        SourceType type = hintedType == null ? classify(source, ability) : hintedType;
        HitKey key = new HitKey(target.m_20148_(), id);
        // Capped sources (the ki-family types plus STRIKE) may land on the same key repeatedly and
        // are limited by the multi-hit cap instead. MELEE and UNKNOWN hits land once per key, and
        // a repeat returns duplicateResult.
        boolean cappedSource = type.capped() || type == SourceType.STRIKE;
        boolean hadKey;
        BigDecimal previousTotal;

        // The duplicate check and the reservation happen under one lock, so two concurrent
        // applications of one uncapped hit cannot both pass. hadKey and previousTotal are
        // snapshots that rollbackReservation uses to restore exactly this state.
        synchronized (APPLIED_HITS) {
            pruneMaps(now);
            hadKey = APPLIED_HITS.containsKey(key);
            if (!cappedSource && hadKey) {
                return Result.duplicateResult();
            }
            previousTotal = MULTI_HIT_TOTALS.getOrDefault(key, BigDecimal.ZERO);
            // Reserva o Hit ID antes do evento; rollbackReservation desfaz a reserva se nada for aplicado.
            APPLIED_HITS.put(key, now);
            trimMaps();
        }

        CombatConfig config = ConfigManager.getCombatConfig();
        // The multiplier is global × category, then × the PvP cast factor, then × the blocking
        // factor for blocks that are not parries. For example, base 40 with global 1.0, ki 0.65
        // and blocking 0.5 gives 13. A broken config value becomes 0 through finite() and zeroes
        // the whole hit.
        BigDecimal multiplier = finite(config.getPoiseDamageMultiplier())
            .multiply(finite(categoryMultiplier(config, type)));
        double pvpCastMultiplier = ChampionsKiPvpPolicy.incomingPostureMultiplier(target, attacker);
        if (pvpCastMultiplier != 1.0D) {
            multiplier = multiplier.multiply(finite(pvpCastMultiplier));
        }
        if (blocked && !parry) {
            multiplier = multiplier.multiply(finite(config.getPostureBlockingMultiplier()));
        }
        BigDecimal calculated = postMitigation.max(BigDecimal.ZERO).multiply(multiplier);
        // A zero product is reported as accepted with nothing applied. The reservation is undone,
        // so a later hit with the same id can still land.
        if (calculated.signum() <= 0) {
            rollbackReservation(key, cappedSource, hadKey, previousTotal);
            return Result.accepted(BigDecimal.ZERO, BigDecimal.ZERO, false, type);
        }

        CompoundTag targetTag = target.getPersistentData();
        // During a break or the protection window nothing is taken. The reservation is released
        // and rate-limited block feedback is shown instead.
        if (isBroken(target) || protectionTicksRemaining(target) > 0L) {
            ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.DAMAGE,
                "posture protected target=%s hit=%s brokenTicks=%d protectionTicks=%d maximum=%s",
                target.m_20148_(), id, brokenTicksRemaining(target), protectionTicksRemaining(target),
                maximum(target).toEngineeringString());
            rollbackReservation(key, cappedSource, hadKey, previousTotal);
            emitProtectionFeedback(target, attacker);
            return Result.accepted(BigDecimal.ZERO, BigDecimal.ZERO, false, type);
        }

        // On a parry the defender loses nothing. Unless this call is itself the counter, the
        // attacker receives calculated × the parry counter multiplier, capped at the attacker's
        // maximum × the cap percent. For example, calculated 30, counter 0.5, attacker max 200 and
        // cap 0.1 give min(15, 20) = 15.
        if (parry && !parryPunishment) {
            BigDecimal punishment = calculated.multiply(finite(config.getPostureParryCounterMultiplier()));
            if (attacker != null) {
                BigDecimal attackerMax = maximum(attacker);
                BigDecimal cap = attackerMax.multiply(finite(config.getPostureParryCounterCapPercent()));
                punishment = punishment.min(cap);
                if (punishment.signum() > 0) {
                    // The recursive call multiplies its base again by global × melee, so the
                    // punishment is divided by that scale first to cancel it. For example, 15 with
                    // scale 1.5 becomes base 10. A zero scale gives base 0, which the recursive
                    // call rejects.
                    BigDecimal counterScale = finite(config.getPoiseDamageMultiplier())
                        .multiply(finite(categoryMultiplier(config, SourceType.MELEE)));
                    BigDecimal counterBase = counterScale.signum() == 0
                        ? BigDecimal.ZERO
                        : punishment.divide(counterScale,
                            Math.max(24, ExactNumericPolicy.decimalScale() + ExactNumericPolicy.guardDigits()),
                            RoundingMode.HALF_EVEN);
                    // Roles are swapped for the counter, and parryPunishment=true stops it from
                    // being parried again. Its hit id is derived from the parried hit's id, so a
                    // second parry of the same hit id is deduplicated as a MELEE duplicate.
                    applyDamage(
                        target,
                        attacker,
                        counterBase,
                        source,
                        java.util.UUID.nameUUIDFromBytes((id + ":parry").getBytes(StandardCharsets.UTF_8)),
                        "dragonminez:parry_counter",
                        SourceType.MELEE,
                        false,
                        false,
                        true
                    );
                }
            }
            // The parry result reports the defender's calculated amount with zero applied.
            return Result.parried(calculated, type);
        }

        // Lineage, artifact and fury factors apply only to normal hits, not to parry counters.
        // Each factor is skipped unless it is finite, positive and different from 1.
        if (!parryPunishment) {
            double linhagem = LinhagemServico.fatorPostura(attacker, target, blocked);
            if (linhagem != 1.0D && Double.isFinite(linhagem) && linhagem > 0.0D) {
                calculated = calculated.multiply(BigDecimal.valueOf(linhagem));
            }
            double artefatos = ArtefatosCombate.fatorPostura(attacker, target);
            if (artefatos != 1.0D && Double.isFinite(artefatos) && artefatos > 0.0D) {
                calculated = calculated.multiply(BigDecimal.valueOf(artefatos));
            }
            double furia = FuriaService.fatorPostura(attacker, target, type.name());
            if (furia != 1.0D && Double.isFinite(furia) && furia > 0.0D) {
                calculated = calculated.multiply(BigDecimal.valueOf(furia));
            }
        }
        BigDecimal capped = calculated;
        BigDecimal already = BigDecimal.ZERO;
        // Multi-hit cap: the total per (target, hit id) may not exceed maximum × the cap percent.
        // For example, max 200 and cap 0.25 allow 50; with 40 already taken, a calculated 30 is
        // cut to 10. The provisional total written here is replaced by the actually applied amount
        // further down.
        if (cappedSource) {
            already = MULTI_HIT_TOTALS.getOrDefault(key, BigDecimal.ZERO);
            BigDecimal cap = maximum(target).multiply(finite(config.getPostureMultiHitCapPercent()));
            capped = calculated.min(cap.subtract(already).max(BigDecimal.ZERO));
            MULTI_HIT_TOTALS.put(key, already.add(capped));
        }
        // With the cap already used up, the result is accepted with nothing applied and
        // capped=true. The reservation is kept, so the hit id stays marked.
        if (capped.signum() <= 0) {
            return Result.accepted(BigDecimal.ZERO, calculated, true, type);
        }

        // The applied amount is limited by what remains, so posture never drops below zero.
        BigDecimal before = remaining(target);
        BigDecimal applied = capped.min(before);
        // Listeners receive the calculated value, the provisional applied amount and the part cut
        // by the cap, and they may cancel the event or change its amount.
        ChampionsPostureDamageEvent event = new ChampionsPostureDamageEvent(
            id, attacker, target, type.name(), calculated, applied,
            calculated.subtract(capped).max(BigDecimal.ZERO), applied, parryPunishment
        );
        // Cancellation or a non-positive amount from a listener undoes the reservation and reports
        // the hit as cancelled.
        if (MinecraftForge.EVENT_BUS.post(event) || event.amount().signum() <= 0) {
            rollbackReservation(key, cappedSource, hadKey, previousTotal);
            return Result.cancelled(type);
        }
        BigDecimal requested;
        try {
            // If normalize rejects the amount a listener supplied, the hit is handled like a
            // cancellation.
            requested = normalize(event.amount());
        } catch (IllegalArgumentException invalidMagnitude) {
            rollbackReservation(key, cappedSource, hadKey, previousTotal);
            return Result.cancelled(type);
        }
        // A listener cannot push a hit past the cap or past the remaining posture. The excess over
        // capped is reported back through setBlockedByCap, and applied is clamped again. For
        // example, capped 10, remaining 8 and a request of 25 give blockedByCap 15 and applied 8.
        BigDecimal blockedByCap = requested.subtract(capped).max(BigDecimal.ZERO);
        event.setBlockedByCap(blockedByCap);
        applied = requested.min(capped).min(before);
        if (applied.signum() <= 0) {
            rollbackReservation(key, cappedSource, hadKey, previousTotal);
            return Result.accepted(BigDecimal.ZERO, requested, false, type);
        }
        // Replaces the provisional total with already + applied, so the cap counts only what
        // actually landed.
        if (cappedSource) {
            synchronized (APPLIED_HITS) {
                MULTI_HIT_TOTALS.put(key, already.add(applied));
            }
        }
        event.setEffectiveApplied(applied);

        // Commit: write the new remaining value, then stamp DAMAGED_AT, which delays player and
        // NPC regeneration in tick(), and record the last-hit fields read by the getters above.
        BigDecimal next = before.subtract(applied).max(BigDecimal.ZERO);
        setRemaining(target, next);
        targetTag.m_128356_(DAMAGED_AT, now);
        targetTag.m_128359_(LAST_DAMAGE, canonical(applied));
        targetTag.m_128359_(LAST_HIT, id.toString());
        targetTag.m_128359_(LAST_ABILITY, boundedAbility(ability));
        targetTag.m_128359_(LAST_TYPE, type.name());
        if (attacker != null) targetTag.m_128359_(LAST_ATTACKER, attacker.m_20148_().toString());
        // breakPosture runs before ChampionsPostureChangedEvent is posted, so listeners of that
        // event already see the break state.
        boolean broke = next.signum() <= 0;
        if (broke) breakPosture(target, attacker, id);
        MinecraftForge.EVENT_BUS.post(new ChampionsPostureChangedEvent(target, before, next, maximum(target), applied, broke));
        return Result.accepted(applied, requested, false, type, broke);
    }

    public static Result applyCommittedDamage(
        LivingEntity attacker,
        LivingEntity target,
        BigDecimal effectiveDamage,
        DamageSource source,
        java.util.UUID hitId,
        String ability,
        SourceType hintedType
    ) {
        // Entry for damage that has already been committed. effectiveDamage goes to
        // ChampionsStagger, but posture uses the base stored by setHurtContext whenever one
        // exists.
        if (target == null) {
            return Result.rejected();
        }
        // Contexto gravado por setHurtContext ou uma fonte de combate reconhecida autorizam a Postura.
        CompoundTag tag = target.getPersistentData();
        boolean hasCombatContext = tag.m_128425_(CONTEXT_BASE, 8)
            || tag.m_128425_(CONTEXT_KIND, 8)
            || tag.m_128425_(CONTEXT_BLOCKED, 1)
            || tag.m_128425_(CONTEXT_PARRY, 1);
        // With no context key present, the source must pass isCombatDamageSource, so environmental
        // damage is refused.
        if (!hasCombatContext && !ChampionsPostureService.isCombatDamageSource(source)) {
            return Result.rejected();
        }
        BigDecimal base = read(tag, CONTEXT_BASE);
        if (base == null) base = effectiveDamage;
        boolean blocked = tag.m_128471_(CONTEXT_BLOCKED);
        boolean parry = tag.m_128471_(CONTEXT_PARRY);
        // Type precedence: explicit hint, then the stored context kind, then classification from
        // the source and ability.
        SourceType type = hintedType == null ? parseType(tag.m_128461_(CONTEXT_KIND)) : hintedType;
        if (type == SourceType.UNKNOWN) {
            type = ChampionsPostureService.classify(source, ability);
        }
        BigDecimal before = ChampionsPostureService.remaining(target);
        Result result = null;
        // Stagger runs after posture whatever the posture result. The finally block clears the
        // context even if either call throws, then logs the before and after values; the result
        // fields read false when result is null.
        try {
            result = applyDamage(attacker, target, base, source, hitId, ability, type, blocked, parry, false);
            ChampionsStagger.committed(attacker, target, effectiveDamage, source, blocked, parry);
            return result;
        } finally {
            ChampionsPostureService.clearHurtContext(target);
            ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.DAMAGE,
                "posture commit attacker=%s target=%s hit=%s type=%s before=%s after=%s accepted=%s duplicate=%s canceled=%s parried=%s applied=%s broke=%s",
                attacker == null ? "null" : attacker.m_20148_(), target.m_20148_(), hitId, type,
                before.stripTrailingZeros().toEngineeringString(),
                ChampionsPostureService.remaining(target).stripTrailingZeros().toEngineeringString(),
                result != null && result.accepted(), result != null && result.duplicate(),
                result != null && result.cancelled(), result != null && result.parried(),
                result == null ? "null" : result.applied().stripTrailingZeros().toEngineeringString(),
                result != null && result.broke());
        }
    }

    /** Entrada pública para aplicar postura diretamente, sem contexto de golpe. */
    public static Result applyPostureDamage(LivingEntity attacker, LivingEntity target, BigDecimal amount, java.util.UUID hitId, SourceType type) {
        if (target == null || amount == null) return Result.rejected();
        // A source is fetched from the target only because applyDamage needs one. When type is
        // null, the hit is classified from that source and the fixed ability id.
        DamageSource source = target.m_269291_().m_269264_();
        return applyDamage(attacker, target, amount, source, hitId, "dragonminez:posture_api", type, false, false, false);
    }

    public static Result applyHurt(LivingHurtEvent event) {
        // Forge hurt path: refuses cancelled or non-positive events, unsupported targets and
        // non-combat sources. A base stored by setHurtContext takes precedence over the event
        // amount.
        if (event == null || event.isCanceled() || event.getAmount() <= 0.0F) {
            return Result.rejected();
        }
        LivingEntity target = event.getEntity();
        if (!isSupported(target)) return Result.rejected();
        if (!isCombatDamageSource(event.getSource())) {
            return Result.rejected();
        }

        CompoundTag tag = target.getPersistentData();
        BigDecimal base = read(tag, CONTEXT_BASE);
        if (base == null) {
            base = BigDecimal.valueOf(event.getAmount());
        }
        boolean blocked = tag.m_128471_(CONTEXT_BLOCKED);
        boolean parry = tag.m_128471_(CONTEXT_PARRY);
        SourceType type = parseType(tag.m_128461_(CONTEXT_KIND));
        if (type == SourceType.UNKNOWN) {
            // With no usable stored kind, the source's m_19385_ id string serves as the
            // classification hint.
            type = classify(event.getSource(), event.getSource().m_19385_());
        }
        Entity sourceEntity = event.getSource().m_7639_();
        // Ids from hitIdFor make every hurt event from one projectile share a key, while a
        // same-tick repeat from a melee attacker becomes a duplicate.
        Result result = applyDamage(
            sourceEntity instanceof LivingEntity living ? living : null,
            target,
            base,
            event.getSource(),
            hitIdFor(event),
            event.getSource().m_19385_(),
            type,
            blocked,
            parry,
            false
        );
        clearHurtContext(target);
        return result;
    }

    // ───────────────────────────── Mutações autoritativas ─────────────────────

    public static boolean setMaximum(LivingEntity target, BigDecimal value) {
        // Players always get false, since their maximum lives in their stats. Zero (or a negative
        // value) removes the override and every stored remaining value, so the entity falls back
        // to its profile. A positive value keeps the current remaining clamped to it, refilling to
        // full if that leaves nothing. Either way any break or protection is ended and the new
        // state is published.
        if (!isSupported(target) || value == null) return false;
        BigDecimal maximum;
        try {
            maximum = ExactNumericPolicy.normalizeComputedDecimal(value).max(BigDecimal.ZERO);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
        if (target instanceof Player) return false;
        CompoundTag tag = target.getPersistentData();
        if (maximum.signum() == 0) {
            tag.m_128473_(MAXIMUM);
            tag.m_128473_(INITIALIZED);
            tag.m_128473_(CURRENT);
            tag.m_128473_(LEGACY_CURRENT);
        } else {
            tag.m_128359_(MAXIMUM, canonical(maximum));
            BigDecimal current = remaining(target).min(maximum);
            if (current.signum() <= 0) current = maximum;
            setRemaining(target, current);
            tag.m_128379_(INITIALIZED, true);
        }
        clearTemporaryState(target, tag);
        publish(target);
        return true;
    }

    public static boolean setAccumulated(LivingEntity target, BigDecimal value) {
        // Sets spent posture directly: remaining = max − clamp(value, 0, max). For example, max
        // 200 and value 250 give 200 spent and 0 remaining, which starts a break. DAMAGED_AT is
        // stamped as well, delaying regeneration.
        if (!isSupported(target)) return false;
        BigDecimal max = maximum(target);
        if (max.signum() <= 0 || value == null) return false;
        BigDecimal accumulated;
        try {
            accumulated = normalize(value).max(BigDecimal.ZERO).min(max);
        } catch (IllegalArgumentException invalidMagnitude) {
            return false;
        }
        setRemaining(target, max.subtract(accumulated));
        target.getPersistentData().m_128356_(DAMAGED_AT, gameTime(target));
        if (accumulated.signum() >= 0 && accumulated.compareTo(max) >= 0) {
            breakPosture(target, null, java.util.UUID.randomUUID());
        }
        publish(target);
        return true;
    }

    public static void reset(LivingEntity target) {
        // Ends any break and protection at once and refills to maximum. Unlike recover, it posts
        // no recovered event and starts no protection window.
        if (!isSupported(target)) return;
        restoreMobState(target);
        clearBreakStun(target);
        CompoundTag tag = target.getPersistentData();
        tag.m_128473_(BROKEN_UNTIL);
        tag.m_128473_(PROTECTED_UNTIL);
        setRemaining(target, maximum(target));
        publish(target);
    }

    public static boolean recover(LivingEntity target) {
        // Returns false and does nothing unless the target is broken, still carries the break stun
        // or has posture spent. Otherwise it refills, starts the configured protection window and
        // posts ChampionsPostureRecoveredEvent.
        if (!isSupported(target)) return false;
        CompoundTag tag = target.getPersistentData();
        boolean changed = isBroken(target) || tag.m_128471_(BREAK_STUN) || remaining(target).compareTo(maximum(target)) < 0;
        if (!changed) return false;
        tag.m_128473_(BROKEN_UNTIL);
        restoreMobState(target);
        clearBreakStun(target);
        setRemaining(target, maximum(target));
        tag.m_128356_(PROTECTED_UNTIL, gameTime(target) + ConfigManager.getCombatConfig().getPostureBreakProtectionTicks());
        if (changed) MinecraftForge.EVENT_BUS.post(new ChampionsPostureRecoveredEvent(target, maximum(target)));
        publish(target);
        return changed;
    }

    /** Estende a fronteira autoritativa exclusivamente quando ela já está ativa. */
    public static void holdBroken(LivingEntity target, long untilTick) {
        // Only ever moves BROKEN_UNTIL later. For example, a deadline of 500 with untilTick 450
        // stays at 500.
        if (target == null || !isBroken(target)) return;
        CompoundTag tag = target.getPersistentData();
        if (tag.m_128454_(BROKEN_UNTIL) < untilTick) tag.m_128356_(BROKEN_UNTIL, untilTick);
    }

    /** Reaplica a configuração de IA salva enquanto a quebra continuar ativa. */
    public static void thawBrokenMob(LivingEntity target) {
        // Reapplies, via m_21557_, the m_21525_ value saved at break time. It does nothing once
        // the break has ended or when no value was saved.
        if (!(target instanceof Mob mob) || !isBroken(target)) return;
        CompoundTag tag = target.getPersistentData();
        if (tag.m_128425_(BREAK_NO_AI, 1)) {
            mob.m_21557_(tag.m_128471_(BREAK_NO_AI));
        }
    }

    public static void breakPosture(LivingEntity target) {
        breakPosture(target, null, java.util.UUID.randomUUID());
    }

    private static void breakPosture(LivingEntity target, LivingEntity attacker, java.util.UUID hitId) {
        // Does nothing while already broken, and lineage may veto the break entirely. Stun length
        // uses the PvP setting only when both target and attacker are players, then lineage
        // adjusts it.
        if (!isSupported(target) || isBroken(target)) return;
        if (LinhagemServico.ignorarQuebra(target, attacker)) return;
        long now = gameTime(target);
        CombatConfig config = ConfigManager.getCombatConfig();
        boolean pvp = target instanceof Player && attacker instanceof Player;
        int duration = LinhagemServico.atordoamento(
            target,
            pvp ? config.getPvpPostureBreakStunTicks() : config.getPvePostureBreakStunTicks(),
            OrigemStun.QUEBRA_POSTURA
        );
        // With PercentHpGuard enabled, a non-player gets chained breaks. The chain count, computed
        // from the last recovery tick and the window, lengthens the stun and is stored so tick()
        // can also lengthen the following protection.
        if (!(target instanceof Player) && PercentHpGuard.enabled()) {
            int chain = PercentHpGuard.breakChain(
                now,
                target.getPersistentData().m_128454_(BREAK_RECOVERED_AT),
                target.getPersistentData().m_128451_(BREAK_CHAIN),
                config.getPostureBreakChainWindowTicks()
            );
            target.getPersistentData().m_128405_(BREAK_CHAIN, chain);
            duration = PercentHpGuard.chainedStunTicks(duration, chain, config.getPostureBreakChainStunFactor());
        }
        // Zeroes remaining, sets the deadline and removes PROTECTED_UNTIL, so a forced break ends
        // any earlier protection. BREAK_STUN marks the STUN effect as coming from the break, so
        // clearBreakStun removes only that one.
        setRemaining(target, BigDecimal.ZERO);
        target.getPersistentData().m_128356_(BROKEN_UNTIL, now + Math.max(0, duration));
        target.getPersistentData().m_128473_(PROTECTED_UNTIL);
        target.getPersistentData().m_128379_(BREAK_STUN, true);
        if (target instanceof ServerPlayer player) ChampionsAirborneStun.begin(player, duration);
        // Atordoamento pela mesma duração da quebra de postura.
        target.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), Math.max(0, duration), 0, false, false, true));

        if (target instanceof Player player) {
            // Players stop blocking, lose all stamina and start the poise regen cooldown, with a
            // matching effect; their stats are synced at once.
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                stats.getStatus().setBlocking(false);
                stats.getResources().setCurrentStaminaExact(BigDecimal.ZERO);
                int cooldown = config.getPoiseRegenCooldown();
                stats.getCooldowns().setCooldown("PoiseCooldown", cooldown);
                player.m_7292_(new MobEffectInstance(MainEffects.POISE_CD.get(), cooldown, 0, false, false, true));
                if (player instanceof ServerPlayer serverPlayer) {
                    NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(serverPlayer), serverPlayer);
                }
            });
        } else if (target instanceof Mob mob) {
            // Mobs keep their m_21525_ value and the UUID of their current m_5448_ target under
            // BREAK_NO_AI and BREAK_TARGET for restoreMobState. Only then are m_21557_(true),
            // m_26573_ and m_6710_(null) applied.
            CompoundTag tag = target.getPersistentData();
            tag.m_128379_(BREAK_NO_AI, mob.m_21525_());
            LivingEntity oldTarget = mob.m_5448_();
            if (oldTarget != null) tag.m_128359_(BREAK_TARGET, oldTarget.m_20148_().toString());
            else tag.m_128473_(BREAK_TARGET);
            mob.m_21557_(true);
            mob.m_21573_().m_26573_();
            mob.m_6710_(null);
        }

        // Feedback, the break event and the sync follow only a break that actually started, after
        // all of its state is written.
        emitPostureBreakFeedback(target, attacker);
        MinecraftForge.EVENT_BUS.post(new ChampionsPostureBreakEvent(target, attacker, hitId, maximum(target), duration));
        publish(target);
    }

    // ───────────────────────────── Tick ───────────────────────────────────────

    /** Encerra quebras vencidas e regenera a postura fora da proteção. */
    public static void tick(LivingEntity target) {
        // Three phases: an expired break is ended, an active break keeps remaining pinned at zero,
        // and otherwise regeneration runs once protection is over. onServerTick calls this for
        // every online player.
        if (!isSupported(target) || !target.m_6084_()) return;
        ensureInitialized(target);
        CompoundTag tag = target.getPersistentData();
        long now = gameTime(target);
        long brokenUntil = tag.m_128454_(BROKEN_UNTIL);
        // Break expiry restores the mob and removes the break stun, then refills to the value
        // LinhagemServico.voltaDaPostura returns. It then opens the protection window,
        // chain-lengthened for guarded non-players, and records BREAK_RECOVERED_AT for the next
        // chain count.
        if (brokenUntil > 0L && brokenUntil <= now) {
            tag.m_128473_(BROKEN_UNTIL);
            restoreMobState(target);
            clearBreakStun(target);
            setRemaining(target, LinhagemServico.voltaDaPostura(target, maximum(target)));
            int protection = ConfigManager.getCombatConfig().getPostureBreakProtectionTicks();
            if (!(target instanceof Player) && PercentHpGuard.enabled()) {
                protection = PercentHpGuard.chainedProtectionTicks(
                    protection,
                    tag.m_128451_(BREAK_CHAIN),
                    ConfigManager.getCombatConfig().getPostureBreakChainProtectionTicks()
                );
                tag.m_128356_(BREAK_RECOVERED_AT, now);
            }
            tag.m_128356_(PROTECTED_UNTIL, now + protection);
            MinecraftForge.EVENT_BUS.post(new ChampionsPostureRecoveredEvent(target, maximum(target)));
            publish(target);
            return;
        }
        // While broken, any posture restored by other code is pushed back to zero and published.
        if (brokenUntil > now) {
            if (remaining(target).signum() > 0) {
                setRemaining(target, BigDecimal.ZERO);
                publish(target);
            }
            return;
        }
        if (tag.m_128454_(PROTECTED_UNTIL) > now) return;

        // Player regeneration waits for no blocking, no stun, the regen cooldown since DAMAGED_AT,
        // and a positive lineage factor.
        if (target instanceof Player player) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats == null || stats.getStatus().isBlocking() || stats.getStatus().isStunEffect() || target.m_21023_(MainEffects.STUN.get())) {
                return;
            }
            if (now - tag.m_128454_(DAMAGED_AT) < ConfigManager.getCombatConfig().getPoiseRegenCooldown()) return;
            double linhagemRegen = LinhagemServico.fatorRegenGuarda(target);
            if (linhagemRegen <= 0.0D) return;
            BigDecimal max = maximum(target);
            BigDecimal current = remaining(target);
            if (current.compareTo(max) >= 0) return;

            int meditation = stats.getSkills().getSkillLevel("meditation");
            BigDecimal meditationBonus = BigDecimal.ONE;
            if (meditation > 0) {
                meditationBonus = meditationBonus.add(BigDecimal.valueOf(meditation).multiply(BigDecimal.valueOf(0.05D)));
            }
            int enchantment = TickHandler.getTotalArmorEnchantmentLevel(MainEnchants.RESISTANCE_RECOVERY.get(), player);
            // Gain per tick = max(max × 0.10 × lineage × meditation bonus × enchantment
            // multiplier, 1) / 20, where meditation adds 5% per level. For example, max 200 with
            // all factors 1 gives 1 per tick, so a refill from empty takes 200 ticks. The floor of
            // 1 before dividing guarantees at least 0.05 per tick.
            BigDecimal amount = max.multiply(BigDecimal.valueOf(0.10D * linhagemRegen))
                .multiply(meditationBonus)
                .multiply(BigDecimal.valueOf(TickHandler.getRecoveryMultiplier(enchantment)))
                .max(BigDecimal.ONE)
                .divide(BigDecimal.valueOf(20L), 24, RoundingMode.HALF_EVEN);
            setRemaining(target, current.add(amount).min(max));
            // Regeneration uses the throttled sync, since it changes posture every tick.
            publishIfChanged(target);
        } else if (ChampionsHybridNpcService.isChampionsNpc(target) || PlanetPower.scaled(target)) {
            // NPC regeneration ignores blocking and waits 60 ticks after the last hit. It gains
            // max/160 per tick (at least 0.05) scaled by lineage; for example, max 400 gains 2.5
            // per tick and refills from empty in 160 ticks.
            if (target.m_21023_(MainEffects.STUN.get())) return;
            BigDecimal max = maximum(target);
            BigDecimal current = remaining(target);
            if (max.signum() <= 0 || current.compareTo(max) >= 0 || now - tag.m_128454_(DAMAGED_AT) < 60L) return;
            double linhagemRegenNpc = LinhagemServico.fatorRegenGuarda(target);
            if (linhagemRegenNpc <= 0.0D) return;
            BigDecimal amount = max.divide(BigDecimal.valueOf(160L), 24, RoundingMode.HALF_EVEN)
                .max(BigDecimal.valueOf(0.05D))
                .multiply(BigDecimal.valueOf(linhagemRegenNpc));
            setRemaining(target, current.add(amount).min(max));
            publishIfChanged(target);
        }
    }

    // ───────────────────────────── Eventos Forge ──────────────────────────────

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        // At LOWEST priority this sees the amount after other handlers have run. In LEGACY and
        // SHADOW numeric modes no posture is applied and any stored context is discarded.
        if (event.getEntity().m_9236_().m_5776_() || event.isCanceled()) return;
        if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.LEGACY) {
            clearHurtContext(event.getEntity());
            return;
        }
        if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.SHADOW) {
            clearHurtContext(event.getEntity());
            return;
        }
        // Champions NPCs get no posture from this handler, and their stored context is left in
        // place.
        if (ChampionsHybridNpcService.isChampionsNpc(event.getEntity())) return;
        // Entidades com HP exato não recebem postura por este evento.
        if (!ChampionsExactHealthService.isExact(event.getEntity())) {
            applyHurt(event);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Ticks posture for online players at the END phase. Every 20 server ticks it also prunes
        // expired hit ids, so the maps shrink even when no damage arrives.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) tick(player);

        if (event.getServer().m_129921_() % 20L == 0L) {
            synchronized (APPLIED_HITS) {
                pruneMaps(event.getServer().m_129783_().m_46467_());
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Drops the stored base and kind (the flags stay) and every in-memory record for the
        // entity.
        if (event.getEntity().m_9236_().m_5776_()) return;
        event.getEntity().getPersistentData().m_128473_(CONTEXT_BASE);
        event.getEntity().getPersistentData().m_128473_(CONTEXT_KIND);
        forget(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Once a living entity leaves a level, its hit ids are forgotten, so a later hit with an
        // old id is no longer seen as a duplicate.
        if (event.getEntity() instanceof LivingEntity living) forget(living.m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() != null) forget(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Static maps outlive a server within the same process, so they are emptied here.
        synchronized (APPLIED_HITS) {
            APPLIED_HITS.clear();
            MULTI_HIT_TOTALS.clear();
        }
        LAST_PROTECTION_FEEDBACK.clear();
        LAST_REGEN_PUBLISH.clear();
    }

    public static void forget(UUID uuid) {
        // Removes every key whose target is this UUID; hits this entity dealt to others are keyed
        // by their targets and stay.
        if (uuid == null) return;
        synchronized (APPLIED_HITS) {
            APPLIED_HITS.keySet().removeIf(key -> key.target().equals(uuid));
            MULTI_HIT_TOTALS.keySet().removeIf(key -> key.target().equals(uuid));
        }
        LAST_PROTECTION_FEEDBACK.remove(uuid);
        LAST_REGEN_PUBLISH.remove(uuid);
    }

    private static void emitProtectionFeedback(LivingEntity target, LivingEntity attacker) {
        if (target == null || target.m_9236_() == null || target.m_9236_().m_5776_()) return;
        // At most one feedback burst per target every 4 ticks. For example, hits at ticks 10, 12
        // and 14 produce feedback at 10 and 14.
        long now = gameTime(target);
        Long last = LAST_PROTECTION_FEEDBACK.get(target.m_20148_());
        if (last != null && now - last < PROTECTION_FEEDBACK_INTERVAL) return;
        LAST_PROTECTION_FEEDBACK.put(target.m_20148_(), now);
        Vec3 point = feedbackPoint(target, attacker);
        // Mesmo som e partícula do bloqueio normal.
        target.m_9236_().m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
            MainSounds.BLOCK1.get(), SoundSource.PLAYERS, 0.80F, 1.05F + target.m_217043_().m_188501_() * 0.10F);
        if (target.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(MainParticles.BLOCK_PARTICLE.get(), point.f_82479_, point.f_82480_, point.f_82481_,
                0, 0.25D, 0.85D, 1.0D, 1.0D);
        }
    }

    /** Mesmo retorno visual e sonoro da proteção de postura, exposto para golpes durante cast. */
    public static void emitCastingProtectionFeedback(LivingEntity target, LivingEntity attacker) {
        emitProtectionFeedback(target, attacker);
    }

    private static void emitPostureBreakFeedback(LivingEntity target, LivingEntity attacker) {
        if (target == null || target.m_9236_() == null || target.m_9236_().m_5776_()) return;
        // The effect point is offset from a raised centre point along a direction with its y
        // component set to zero, so it stays level; a near-zero direction falls back to m_20154_.
        // Scale is the larger of m_20206_/1.8 and m_20205_/0.9, clamped to 1..3; for example, 3.6
        // and 0.9 give 2.
        Vec3 center = target.m_20191_().m_82399_().m_82520_(0.0D, target.m_20206_() * 0.12D, 0.0D);
        Vec3 direction = attacker == null ? target.m_20154_() : attacker.m_146892_().m_82546_(center);
        direction = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        if (direction.m_82556_() < 1.0E-6D) direction = target.m_20154_();
        Vec3 point = center.m_82549_(direction.m_82541_().m_82490_(target.m_20205_() * 0.5D + 0.35D));
        double scale = Math.max(1.0D, Math.min(3.0D, Math.max(target.m_20206_() / 1.8D, target.m_20205_() / 0.9D)));
        float pitch = 0.90F + target.m_217043_().m_188501_() * 0.10F;

        target.m_9236_().m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
            MainSounds.UNBLOCK.get(), SoundSource.PLAYERS, 1.0F, pitch);
        if (target.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(MainParticles.POSTURE_SHATTER.get(), point.f_82479_, point.f_82480_, point.f_82481_,
                0, scale, 0.0D, 0.0D, 1.0D);
        }
    }

    private static Vec3 feedbackPoint(LivingEntity target, LivingEntity attacker) {
        // A point 0.6 along the normalised direction from m_146892_ toward the attacker (or along
        // m_20154_ without one), then lowered by 0.3.
        Vec3 origin = target.m_146892_();
        Vec3 direction = attacker == null ? target.m_20154_() : attacker.m_20191_().m_82399_().m_82546_(origin);
        if (direction.m_82556_() < 1.0E-6D) direction = target.m_20154_();
        return origin.m_82549_(direction.m_82541_().m_82490_(0.60D)).m_82492_(0.0D, 0.30D, 0.0D);
    }

    // ───────────────────────────── Contratos auxiliares ──────────────────────

    public static SourceType classify(DamageSource source, String hint) {
        // The hint text wins over the source, and its substrings are tested in this order. So
        // "kiblast" maps to EXPLOSION because "blast" is tested first, and "kick" maps to KI
        // because it contains "ki".
        String raw = hint == null ? "" : hint.toLowerCase(Locale.ROOT);
        if (raw.contains("strike")) return SourceType.STRIKE;
        if (raw.contains("beam")) return SourceType.BEAM;
        if (raw.contains("wave")) return SourceType.WAVE;
        if (raw.contains("explosion") || raw.contains("blast")) return SourceType.EXPLOSION;
        if (raw.contains("ki") || raw.contains("kiblast")) return SourceType.KI;
        // Source checks in order: strike damage, then ki blast damage by projectile ki type (DISK
        // counts as PROJECTILE), then a direct entity distinct from the causing one as PROJECTILE,
        // then a living causing entity as MELEE.
        if (source != null) {
            if (MainDamageTypes.isStrikeAttackDamage(source)) return SourceType.STRIKE;
            if (MainDamageTypes.isKiblastDamage(source)) {
                Entity direct = source.m_7640_();
                if (direct instanceof AbstractKiProjectile projectile) {
                    return switch (projectile.getKiType()) {
                        case WAVE -> SourceType.WAVE;
                        case EXPLOSION -> SourceType.EXPLOSION;
                        case DISK -> SourceType.PROJECTILE;
                        default -> SourceType.KI;
                    };
                }
                return SourceType.KI;
            }
            Entity direct = source.m_7640_();
            if (direct != null && direct != source.m_7639_()) return SourceType.PROJECTILE;
            if (source.m_7639_() instanceof LivingEntity) return SourceType.MELEE;
        }
        return SourceType.UNKNOWN;
    }

    /**
     * Rejeita danos ambientais (queda, fogo, afogamento etc.) e aceita fontes com entidade viva
     * ou dano de ki/strike, evitando que efeitos externos consumam Postura sem um ataque real.
     */
    public static boolean isCombatDamageSource(DamageSource source) {
        if (source == null) {
            return false;
        }
        // Matching is by substring on the lowercased id, so an id such as "fireball" is refused
        // even when a living entity caused it.
        String id = source.m_19385_() == null ? "" : source.m_19385_().toLowerCase(Locale.ROOT);
        if (id.contains("fall") || id.contains("fire") || id.contains("lava")
            || id.contains("drown") || id.contains("lightning") || id.contains("cactus")
            || id.contains("freeze") || id.contains("starve") || id.contains("wither")
            || id.contains("out_of_world") || id.contains("cramming")
            || id.contains("fly_into_wall") || id.contains("falling_block")) {
            return false;
        }
        // Past the environmental filter, any living causing or direct entity makes the damage
        // count as combat; otherwise only ki blast or strike damage types do.
        if (source.m_7639_() instanceof LivingEntity || source.m_7640_() instanceof LivingEntity) {
            return true;
        }
        return MainDamageTypes.isKiblastDamage(source) || MainDamageTypes.isStrikeAttackDamage(source);
    }

    public static SourceType parseType(String raw) {
        // Trims, upper-cases and turns "-" and spaces into "_" before matching aliases; for
        // example, " ki-blast " becomes KI_BLAST and then KI. Other enum names such as UNKNOWN
        // pass through valueOf, and anything else is UNKNOWN.
        if (raw == null || raw.isBlank()) return SourceType.UNKNOWN;
        String normalized = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (normalized) {
            case "MELEE", "NORMAL", "PLAYER", "COMBO", "DASH", "GRAB_THROW", "THROW" -> SourceType.MELEE;
            case "STRIKE", "STRIKE_ATTACK", "PHYSICAL_STRIKE" -> SourceType.STRIKE;
            case "KI", "KIBLAST", "KI_BLAST" -> SourceType.KI;
            case "PROJECTILE", "KI_PROJECTILE", "DISK", "BALL" -> SourceType.PROJECTILE;
            case "WAVE", "KI_WAVE" -> SourceType.WAVE;
            case "BEAM", "KI_BEAM" -> SourceType.BEAM;
            case "EXPLOSION", "BLAST", "AREA", "AOE" -> SourceType.EXPLOSION;
            default -> {
                try {
                    yield SourceType.valueOf(normalized);
                } catch (IllegalArgumentException ignored) {
                    yield SourceType.UNKNOWN;
                }
            }
        };
    }

    private static java.util.UUID hitIdFor(LivingHurtEvent event) {
        // A projectile, meaning a direct entity that is neither the causer nor the target, uses
        // its own UUID as the hit id. Otherwise the id is a name UUID over causer, target and
        // current tick, so a second hurt event in the same tick from the same causer is a
        // duplicate; a missing causer is seeded as "unknown".
        DamageSource source = event.getSource();
        Entity direct = source == null ? null : source.m_7640_();
        Entity causing = source == null ? null : source.m_7639_();
        if (direct != null && direct != causing && direct != event.getEntity()) {
            return direct.m_20148_();
        }
        String seed = (causing == null ? "unknown" : causing.m_20148_().toString())
            + ":" + event.getEntity().m_20148_() + ":" + gameTime(event.getEntity());
        return java.util.UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
    }

    public static BigDecimal contributionScale(SourceType type) {
        // The same global × category product applyDamage starts from, without the PvP or blocking
        // factors; a null type counts as MELEE.
        CombatConfig config = ConfigManager.getCombatConfig();
        return finite(config.getPoiseDamageMultiplier())
            .multiply(finite(categoryMultiplier(config, type == null ? SourceType.MELEE : type)));
    }

    private static double categoryMultiplier(CombatConfig config, SourceType type) {
        // AREA and every ki-like type share the ki multiplier, and UNKNOWN is fixed at 1.
        return switch (type) {
            case MELEE -> config.getPostureMeleeMultiplier();
            case STRIKE -> config.getPostureStrikeMultiplier();
            case KI, PROJECTILE, WAVE, BEAM, AREA, EXPLOSION -> config.getPostureKiMultiplier();
            case UNKNOWN -> 1.0D;
        };
    }

    private static BigDecimal finite(double value) {
        // NaN and infinities become 0 and negatives are floored to 0, so a bad config value
        // disables a factor rather than inverting it.
        return Double.isFinite(value) ? BigDecimal.valueOf(Math.max(0.0D, value)) : BigDecimal.ZERO;
    }

    private static BigDecimal normalize(BigDecimal value) {
        // Callers treat an IllegalArgumentException from ExactNumericPolicy as an invalid value.
        // The result is floored at zero and stripped of trailing zeros, so stored strings come out
        // in canonical form.
        return ExactNumericPolicy.normalizeComputedDecimal(value).max(BigDecimal.ZERO).stripTrailingZeros();
    }

    private static String boundedAbility(String ability) {
        if (ability == null || ability.isBlank()) return "";
        String value = ability.trim();
        return value.length() <= 128 ? value : value.substring(0, 128);
    }

    private static void rollbackReservation(HitKey key, boolean cappedSource, boolean hadKey, BigDecimal previousTotal) {
        // Restores the state seen before the reservation. A capped key that was new and had no
        // previous total is removed; otherwise its total goes back to the snapshot. The dedup
        // entry is removed only if this call added it, so an earlier hit's reservation survives.
        synchronized (APPLIED_HITS) {
            if (cappedSource) {
                if (!hadKey && (previousTotal == null || previousTotal.signum() <= 0)) {
                    MULTI_HIT_TOTALS.remove(key);
                } else {
                    MULTI_HIT_TOTALS.put(key, previousTotal == null ? BigDecimal.ZERO : previousTotal);
                }
            }
            if (!hadKey) APPLIED_HITS.remove(key);
        }
    }

    private static void restoreMobState(LivingEntity target) {
        // Runs only when a break snapshot exists. It reapplies the saved BREAK_NO_AI value and
        // retargets the saved UUID when m_8791_ or the level's player list finds a living match
        // that passes m_6084_. Both snapshot keys are removed in every case, so this runs once per
        // break.
        if (!(target instanceof Mob mob)) return;
        CompoundTag tag = target.getPersistentData();
        if (!tag.m_128425_(BREAK_NO_AI, 1) && !tag.m_128425_(BREAK_TARGET, 8)) {
            return;
        }
        mob.m_21557_(tag.m_128471_(BREAK_NO_AI));
        String rawTarget = tag.m_128461_(BREAK_TARGET);
        if (!rawTarget.isBlank() && target.m_9236_() != null) {
            try {
                java.util.UUID uuid = java.util.UUID.fromString(rawTarget);
                Entity restored = target.m_9236_() instanceof ServerLevel serverLevel
                    ? serverLevel.m_8791_(uuid) : null;
                if (restored == null) {
                    for (Player player : target.m_9236_().m_6907_()) {
                        if (uuid.equals(player.m_20148_())) {
                            restored = player;
                            break;
                        }
                    }
                }
                if (restored instanceof LivingEntity living && living.m_6084_()) {
                    mob.m_6710_(living);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        tag.m_128473_(BREAK_NO_AI);
        tag.m_128473_(BREAK_TARGET);
    }

    private static void clearBreakStun(LivingEntity target) {
        // Removes STUN only when the break applied it, so stuns from other causes survive;
        // ChampionsAirborneStun.finish is called either way.
        if (target == null) return;
        CompoundTag tag = target.getPersistentData();
        if (tag.m_128471_(BREAK_STUN)) {
            target.m_21195_(MainEffects.STUN.get());
        }
        tag.m_128473_(BREAK_STUN);
        ChampionsAirborneStun.finish(target);
    }

    private static void setRemaining(LivingEntity target, BigDecimal value) {
        // Every write of remaining goes through here. Null counts as zero, and the value is
        // normalised and clamped to [0, maximum]. Players write to their stats resources; other
        // entities write both the exact string and the double copy.
        BigDecimal max = maximum(target);
        BigDecimal next = normalize(value == null ? BigDecimal.ZERO : value).min(max.max(BigDecimal.ZERO));
        if (target instanceof Player player) {
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> stats.getResources().setCurrentPoiseExact(next));
        } else {
            CompoundTag tag = target.getPersistentData();
            tag.m_128359_(CURRENT, canonical(next));
            tag.m_128347_(LEGACY_CURRENT, ExactNumericPolicy.toDoubleSaturated(next));
        }
    }

    private static void clampRemaining(LivingEntity target, BigDecimal max) {
        // Only ever lowers the remaining value; it never fills it up.
        BigDecimal current = remaining(target);
        if (current.compareTo(max) > 0) setRemaining(target, max);
    }

    private static void publish(LivingEntity target) {
        // Immediate, unthrottled sync: a full stats packet for players, an NPC resource sync
        // otherwise, plus ChampionsExactHealthService.syncToTracking in both cases.
        if (target instanceof ServerPlayer player) {
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        } else {
            ChampionsHybridNpcService.syncResources(target);
        }
        ChampionsExactHealthService.syncToTracking(target);
    }

    /** Descarta o máximo sobrescrito e reinicia a postura a partir do perfil atual. */
    public static void onProfileMaximumChanged(LivingEntity target) {
        // Players are ignored. Removing INITIALIZED reruns the first-call path, and the final
        // setRemaining refills to the new profile maximum regardless of what was stored.
        if (target == null || target instanceof Player) return;
        CompoundTag tag = target.getPersistentData();
        tag.m_128473_(MAXIMUM);
        clearTemporaryState(target, tag);
        tag.m_128473_(INITIALIZED);
        ensureInitialized(target);
        setRemaining(target, maximum(target));
        publish(target);
    }

    private static void clearTemporaryState(LivingEntity target, CompoundTag tag) {
        // Ends a break without refilling: restores the mob, removes the break stun, and drops both
        // deadlines and the feedback throttle entry.
        restoreMobState(target);
        clearBreakStun(target);
        tag.m_128473_(BROKEN_UNTIL);
        tag.m_128473_(PROTECTED_UNTIL);
        LAST_PROTECTION_FEEDBACK.remove(target.m_20148_());
    }

    /**
     * Limpa o estado temporário apenas quando os prazos de quebra/proteção são impossíveis
     * ou quando restam marcas de quebra sem quebra ativa.
     */
    private static void sanitizeTemporalState(LivingEntity target, CompoundTag tag) {
        // A break deadline further ahead than the longer configured stun plus 20 ticks is treated
        // as impossible; for example, 60 and 40 allow up to now + 80. Protection allows the
        // configured ticks plus 20 plus a 16-step chain extension.
        long now = gameTime(target);
        CombatConfig config = ConfigManager.getCombatConfig();
        long maxBreak = Math.max(config.getPvePostureBreakStunTicks(), config.getPvpPostureBreakStunTicks());
        long brokenUntil = tag.m_128454_(BROKEN_UNTIL);
        long protectedUntil = tag.m_128454_(PROTECTED_UNTIL);
        boolean invalidBreak = brokenUntil > now + Math.max(20L, maxBreak + 20L);
        boolean invalidProtection = protectedUntil > now + Math.max(20L,
            config.getPostureBreakProtectionTicks() + 20L
            + PercentHpGuard.chainedProtectionTicks(0, 16, config.getPostureBreakChainProtectionTicks()));
        // Mob snapshot keys or a break stun flag left without any break deadline count as stale as
        // well.
        boolean orphanedMobSnapshot = brokenUntil <= 0L
            && (tag.m_128425_(BREAK_NO_AI, 1) || tag.m_128425_(BREAK_TARGET, 8));
        if (invalidBreak || invalidProtection
            || (brokenUntil <= 0L && tag.m_128471_(BREAK_STUN))
            || orphanedMobSnapshot) {
            clearTemporaryState(target, tag);
        }
    }

    private static void publishIfChanged(LivingEntity target) {
        // Throttled sync for regeneration. It is skipped while posture is not full, the whole
        // percent is unchanged and fewer than 5 ticks have passed; for example, max 300 and
        // current 150.9 give 50%, and a sync at tick 100 suppresses other 50% syncs until tick
        // 105. Reaching full always syncs and drops the record, and a counter below the recorded
        // tick forces a sync.
        long now = target.m_20194_() != null ? target.m_20194_().m_129921_() : gameTime(target);
        BigDecimal max = maximum(target);
        BigDecimal current = remaining(target);
        boolean full = current.compareTo(max) >= 0;
        long percent = max.signum() <= 0 ? 0L
            : current.multiply(ONE_HUNDRED).divide(max, 0, RoundingMode.FLOOR).longValue();
        UUID id = target.m_20148_();
        long[] last = LAST_REGEN_PUBLISH.get(id);
        if (!full && last != null && last[1] == percent
            && now >= last[0] && now - last[0] < REGEN_PUBLISH_TICKS) {
            return;
        }
        if (full) LAST_REGEN_PUBLISH.remove(id);
        else LAST_REGEN_PUBLISH.put(id, new long[]{now, percent});
        if (target instanceof ServerPlayer player) {
            StatsSyncGate.publishTransaction(player, PlayerSyncRevision.next(player), false);
        } else {
            ChampionsHybridNpcService.syncResources(target);
        }
        ChampionsExactHealthService.syncToTracking(target);
    }

    private static BigDecimal read(CompoundTag tag, String key) {
        // Null when the key is absent, not a string tag, or unparseable; callers then fall back to
        // other values.
        if (tag == null || !tag.m_128425_(key, 8)) return null;
        try {
            return ExactNumericPolicy.parseDecimal(tag.m_128461_(key));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String canonical(BigDecimal value) {
        // toPlainString avoids exponent notation; for example, a value of 1E+3 is stored as
        // "1000".
        return normalize(value).toPlainString();
    }

    private static long gameTime(LivingEntity entity) {
        // Zero when the entity has no level.
        return entity.m_9236_() == null ? 0L : entity.m_9236_().m_46467_();
    }

    private static void pruneMaps(long now) {
        // Removes hit ids older than 80 ticks or stamped after now, along with their totals, then
        // any total left without a dedup entry. For example, a hit reserved at tick 100 is removed
        // once now exceeds 180.
        Iterator<Map.Entry<HitKey, Long>> applied = APPLIED_HITS.entrySet().iterator();
        while (applied.hasNext()) {
            Map.Entry<HitKey, Long> entry = applied.next();
            if (now - entry.getValue() > HIT_RETENTION_TICKS || now < entry.getValue()) {
                MULTI_HIT_TOTALS.remove(entry.getKey());
                applied.remove();
            }
        }
        MULTI_HIT_TOTALS.keySet().removeIf(key -> !APPLIED_HITS.containsKey(key));
    }

    private static void trimMaps() {
        // Each pass scans the whole map for the smallest tick; because it runs after each single
        // put, one pass is normally enough.
        while (APPLIED_HITS.size() > MAX_HITS) {
            HitKey oldest = APPLIED_HITS.entrySet().stream()
                .min(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(null);
            if (oldest == null) break;
            APPLIED_HITS.remove(oldest);
            MULTI_HIT_TOTALS.remove(oldest);
        }
    }

    // ───────────────────────────── Tipos externos ─────────────────────────────

    public enum SourceType {
        /**
         * capped marks the types limited by the multi-hit cap instead of per-hit dedup. STRIKE is
         * false here, but applyDamage treats it as capped as well.
         */
        MELEE(1.00D, false),
        STRIKE(1.50D, false),
        KI(0.65D, true),
        PROJECTILE(0.65D, true),
        WAVE(0.65D, true),
        BEAM(0.65D, true),
        AREA(0.65D, true),
        EXPLOSION(0.65D, true),
        UNKNOWN(1.00D, false);

        private final double defaultMultiplier;
        private final boolean capped;

        SourceType(double defaultMultiplier, boolean capped) {
            this.defaultMultiplier = defaultMultiplier;
            this.capped = capped;
        }

        public double defaultMultiplier() {
            return defaultMultiplier;
        }

        public boolean capped() {
            return capped;
        }
    }

    /**
     * applied is what actually left the target's posture. calculated is the amount before final
     * clamping: the raw value, or the listener's request once the event ran. capped is true only
     * when the multi-hit cap was already used up.
     */
    public record Result(
        boolean accepted,
        boolean duplicate,
        boolean cancelled,
        boolean parried,
        BigDecimal applied,
        BigDecimal calculated,
        boolean capped,
        SourceType type,
        boolean broke
    ) {
        /**
         * Only parried and accepted set accepted=true; a parry counts as accepted with zero
         * applied.
         */
        static Result rejected() {
            return new Result(false, false, false, false, BigDecimal.ZERO, BigDecimal.ZERO, false, SourceType.UNKNOWN, false);
        }

        static Result duplicateResult() {
            return new Result(false, true, false, false, BigDecimal.ZERO, BigDecimal.ZERO, false, SourceType.UNKNOWN, false);
        }

        static Result cancelled(SourceType type) {
            return new Result(false, false, true, false, BigDecimal.ZERO, BigDecimal.ZERO, false, type, false);
        }

        static Result parried(BigDecimal amount, SourceType type) {
            return new Result(true, false, false, true, BigDecimal.ZERO, amount, false, type, false);
        }

        static Result accepted(BigDecimal applied, BigDecimal calculated, boolean capped, SourceType type) {
            return accepted(applied, calculated, capped, type, false);
        }

        static Result accepted(BigDecimal applied, BigDecimal calculated, boolean capped, SourceType type, boolean broke) {
            return new Result(true, false, false, false, applied, calculated, capped, type, broke);
        }
    }

    /**
     * Dedup key of damaged entity plus hit id, so one hit id can land once on each of several
     * targets.
     */
    private record HitKey(UUID target, java.util.UUID hit) {
    }
}
