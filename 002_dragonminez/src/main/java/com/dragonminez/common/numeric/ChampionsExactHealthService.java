/*
 * Keeps an arbitrary-precision health value for living entities alongside the native float health,
 * which is held at a fixed carrier scale by a max-health attribute modifier. Callers change health
 * through setCurrent, heal, damage and the maximum and override setters. Each one writes the
 * capability data, projects it onto the native float and sends sync packets to tracking clients.
 * Exact damage is pushed onto a thread-local envelope stack and routed through the native hurt
 * call; the lowest-priority hurt listener picks it up, runs the mitigation and extension layers in
 * commitDamage, cancels the native event and drives native death when exact health reaches zero. A
 * thread-local INTERNAL counter marks native writes made here so the hurt listener ignores them,
 * and the tick, leave and stop handlers prune the shared dedup and shadow-log maps.
 */
package com.dragonminez.common.numeric;

import com.dragonminez.champions.api.combat.ChampionsCombatEffectsApi;
import com.dragonminez.champions.api.combat.ChampionsDamageApi;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.artefatos.ArtefatosCombate;
import com.dragonminez.champions.combat.ChampionsBattleMeterService;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsDamageTrace;
import com.dragonminez.champions.combat.ChampionsDuelBossGuard;
import com.dragonminez.champions.combat.ChampionsNonlethalDamage;
import com.dragonminez.champions.combat.it.CombatITService;
import com.dragonminez.champions.forms.ChampionsRacialPassives;
import com.dragonminez.champions.instance.ChampionsCoreCombatFeedback;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsExactHealthSyncS2C;
import com.dragonminez.champions.network.ChampionsExactImpactS2C;
import com.dragonminez.champions.npc.ChampionsHybridNpcService;
import com.dragonminez.champions.npc.ChampionsNpcDefense;
import com.dragonminez.champions.npc.ChampionsNpcFighterEntity;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.passives.PaladinPassiveService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Central server orchestration for Champions exact health.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsExactHealthService {
    /**
     * Fixed modifier UUID, so installCarrier finds and replaces the same modifier on every call
     * instead of stacking new ones, and removeCarrier can remove it by identity.
     */
    private static final UUID CARRIER_MODIFIER = UUID.fromString("7a9a8a4f-0a61-4c51-a84a-9dfe1ad4b981");
    /**
     * Persistent flag set by initializeConfigured. While it is present, syncDerivedMaximum refuses
     * every stats-derived maximum update; synchronizeNativeMaximum is the only method here that
     * removes it.
     */
    private static final String PROFILE_INITIALIZED = "ChampionsExactProfileInitialized";
    /**
     * Set by setMaximum and applyNpcEditorState. While present, it blocks stats-derived maximum
     * syncs until clearPlayerManualMaximum or synchronizeNativeMaximum removes it.
     */
    private static final String MANUAL_MAXIMUM = "ChampionsExactMaximumOverride";
    /**
     * Plain-string marker of the last maximum written from a derived or configured source.
     * Non-authoritative syncs compare it with the live maximum and back off when the two differ.
     */
    private static final String DERIVED_MAXIMUM = "ChampionsExactDerivedMaximum";
    /**
     * Max-health attribute base captured before the carrier changed it, stored as a decimal
     * string. removeCarrier restores it, and playerNativeMaximumBase reports it.
     */
    private static final String CARRIER_ORIGINAL_BASE = "ChampionsExactCarrierOriginalBase";
    private static final String CARRIER_BASE_SCHEMA = "ChampionsExactCarrierBaseSchema";
    /**
     * A player's saved base counts only when it was written under this schema number. A lower
     * stored number sends the player through the legacy handling in installCarrier and
     * playerNativeMaximumBase.
     */
    private static final int CURRENT_CARRIER_BASE_SCHEMA = 3;
    private static final double DEFAULT_PLAYER_MAXIMUM_BASE = 20.0D;
    private static final ExactNumericPolicy.Mode[] MODES = ExactNumericPolicy.Mode.values();
    /**
     * Per-thread nesting depth of withInternal. A nonzero value means the native health write or
     * death now running came from this class, so onLegacyHurt and applyLegacyHurt ignore it. A
     * counter is used so that nested calls unwind correctly.
     */
    private static final ThreadLocal<Integer> INTERNAL = ThreadLocal.withInitial(() -> 0);
    /**
     * Per-thread stack of in-flight exact damage calls. A stack lets a listener start another
     * damage call while one is active; each entry is found again by its target UUID.
     */
    private static final ThreadLocal<Deque<DamageEnvelope>> DAMAGE_ENVELOPES = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Maps a hit id to the tick it was committed, so a repeated id inside the retention window is
     * rejected. Every access synchronizes on the map itself.
     */
    private static final Map<UUID, Long> COMMITTED_HITS = new HashMap<>();
    /**
     * Tick at which commitDamage drove a death that was not reverted. The weak keys let an entity
     * whose record is never consumed still be collected.
     */
    private static final Map<LivingEntity, Long> ACCEPTED_DEATHS = new WeakHashMap<>();
    /**
     * Last tick a SHADOW-mode divergence was logged for each entity UUID, used to allow at most
     * one log line per entity every 20 ticks.
     */
    private static final Map<UUID, Long> SHADOW_LOGGED = new HashMap<>();
    /**
     * Committed hit ids are kept for 40 ticks. Shadow-log entries are kept for 200, and the server
     * tick also uses 200 as the interval between prunes.
     */
    private static final long COMMITTED_HIT_RETENTION_TICKS = 40L;
    private static final long SHADOW_LOG_RETENTION_TICKS = 200L;
    private static final Logger LOGGER = LogUtils.getLogger();
    private ChampionsExactHealthService() {}
    /**
     * Only EXACT mode routes damage and projection through the exact value, and only for candidate
     * entities that actually carry the capability.
     */
    public static boolean isExact(LivingEntity entity) {
        return entity != null && ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT
                && ChampionsExactHealthCapability.isCandidate(entity)
                && entity.getCapability(ChampionsExactHealthCapability.INSTANCE).isPresent();
    }
    /**
     * Unlike isExact, this also accepts SHADOW mode. There the exact data is maintained and
     * synced, but native health is never overwritten by projection.
     */
    public static boolean isManaged(LivingEntity entity) {
        return entity != null && ExactNumericPolicy.mode() != ExactNumericPolicy.Mode.LEGACY
                && ChampionsExactHealthCapability.isCandidate(entity)
                && entity.getCapability(ChampionsExactHealthCapability.INSTANCE).isPresent();
    }
    /**
     * Returns the raw capability without calling ensure. Callers that read values or rely on the
     * current mode call ensure themselves.
     */
    public static ChampionsExactHealthData data(LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        return entity.getCapability(ChampionsExactHealthCapability.INSTANCE).resolve().orElse(null);
    }
    /**
     * Order of preference: a base saved under the current schema (clamped at zero), then the
     * default 20 for players with legacy markers, then the live attribute base, then 20. A null
     * player also yields 20.
     */
    public static BigDecimal playerNativeMaximumBase(Player player) {
        if (player == null) {
            return BigDecimal.valueOf(DEFAULT_PLAYER_MAXIMUM_BASE);
        }
        CompoundTag persistent = player.getPersistentData();
        String saved = persistent.m_128461_(CARRIER_ORIGINAL_BASE);
        // A saved base is trusted only under the current schema and when non-blank. An unparseable
        // string skips to the checks below instead of failing.
        if (persistent.m_128451_(CARRIER_BASE_SCHEMA) >= CURRENT_CARRIER_BASE_SCHEMA && saved != null
                && !saved.isBlank()) {
            try {
                return ExactNumericPolicy.parseDecimal(saved).max(BigDecimal.ZERO);
            } catch (IllegalArgumentException ignored) {
                // Unparseable saved base: fall back to the live attribute base below.
            }
        }
        // Players with older-schema markers report the default 20 rather than the live base, which
        // matches the value installCarrier records for them.
        if (hasLegacyPlayerCarrierState(persistent)) {
            return BigDecimal.valueOf(DEFAULT_PLAYER_MAXIMUM_BASE);
        }
        AttributeInstance instance = player.m_21051_(Attributes.f_22276_);
        if (instance == null) {
            return BigDecimal.valueOf(DEFAULT_PLAYER_MAXIMUM_BASE);
        }
        // A non-finite or negative live base also falls back to 20, so callers always get a
        // finite, non-negative result.
        double base = instance.m_22115_();
        return Double.isFinite(base) && base >= 0.0D
                ? BigDecimal.valueOf(base)
                : BigDecimal.valueOf(DEFAULT_PLAYER_MAXIMUM_BASE);
    }
    /**
     * Lazy initialization and mode migration, called at the start of almost every operation here.
     * A value never initialized is bootstrapped from native health and fallbackMaximum. When the
     * mode stored in the data differs from the active one, the native state is reconciled first.
     * The carrier is then installed or removed to match the mode, and live entities are projected
     * in EXACT mode.
     */
    public static void ensure(LivingEntity entity) {
        if (entity == null || !ChampionsExactHealthCapability.isCandidate(entity)) {
            return;
        }
        entity.getCapability(ChampionsExactHealthCapability.INSTANCE).ifPresent(candidate -> {
            ChampionsExactHealthData value = (ChampionsExactHealthData) candidate;
            // First touch: native health clamped at zero becomes the current value, and the player
            // stats maximum or native maximum becomes the maximum.
            if (!value.initialized()) {
                BigDecimal fallbackMax = fallbackMaximum(entity);
                BigDecimal fallbackCurrent = BigDecimal.valueOf(Math.max(0.0F, entity.m_21223_()));
                value.bootstrap(fallbackCurrent, fallbackMax, ExactNumericPolicy.mode());
            }
            ExactNumericPolicy.Mode activeMode = ExactNumericPolicy.mode();
            ExactNumericPolicy.Mode previousMode = parseMode(value.mode());
            // When the stored mode differs from the active one, the native health and
            // carrierMaximum are passed to reconcileCarrier before the mode is overwritten. A null
            // or unknown stored mode parses as LEGACY. An IllegalArgumentException there is logged
            // and the rest of ensure still runs.
            if (value.initialized() && previousMode != activeMode) {
                try {
                    value.reconcileCarrier(entity.m_21223_(), carrierMaximum(entity));
                } catch (IllegalArgumentException invalidState) {
                    LOGGER.warn("Ignoring invalid exact-health carrier reconciliation for entity {}: {}",
                            entity.m_20148_(), invalidState.getMessage());
                }
            }
            value.setMode(activeMode);
            // In EXACT mode the carrier modifier pins the native maximum; in any other mode
            // removeCarrier puts the saved base back, so switching modes does not leave the
            // attribute altered.
            if (activeMode == ExactNumericPolicy.Mode.EXACT) {
                installCarrier(entity);
            } else {
                removeCarrier(entity);
            }
            // Projection is skipped for entities that fail the alive checks, so ensure does not
            // rewrite native health on an entity that is already dead or dying.
            if (activeMode == ExactNumericPolicy.Mode.EXACT && entity.m_6084_() && !entity.m_21224_()) {
                project(entity, value);
            }
        });
    }

    /**
     * Resolves a stored mode string. Null gives LEGACY. An exact name match comes first, then a
     * trimmed, upper-cased lookup, so " exact " resolves to EXACT, and an unknown string falls
     * back to LEGACY.
     */
    private static ExactNumericPolicy.Mode parseMode(String raw) {
        if (raw == null) {
            return ExactNumericPolicy.Mode.LEGACY;
        }
        for (ExactNumericPolicy.Mode mode : MODES) {
            if (mode.name().equals(raw)) {
                return mode;
            }
        }
        try {
            return ExactNumericPolicy.Mode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return ExactNumericPolicy.Mode.LEGACY;
        }
    }

    /**
     * Supplies fallbacks to the data's own NBT loading. A null entity gives current 0 and maximum
     * 1; otherwise native health clamped at zero and fallbackMaximum are used.
     */
    public static void load(LivingEntity entity, ChampionsExactHealthData data, CompoundTag tag) {
        if (data == null) {
            return;
        }
        data.load(
                tag,
                entity == null ? BigDecimal.ZERO : BigDecimal.valueOf(Math.max(0.0F, entity.m_21223_())),
                entity == null ? BigDecimal.ONE : fallbackMaximum(entity),
                ExactNumericPolicy.mode()
        );
    }
    /**
     * Entities without the capability report native health clamped at zero, or zero for null.
     * Otherwise ensure runs first, so the returned value is initialized and matches the active
     * mode.
     */
    public static BigDecimal current(LivingEntity entity) {
        ChampionsExactHealthData value = data(entity);
        if (value == null) {
            return entity == null ? BigDecimal.ZERO : BigDecimal.valueOf(Math.max(0.0F, entity.m_21223_()));
        }
        ensure(entity);
        return value.current();
    }

    /**
     * Same fallback shape as current, using the native maximum. With the capability present,
     * ensure runs first so the carrier and mode are up to date.
     */
    public static BigDecimal maximum(LivingEntity entity) {
        ChampionsExactHealthData value = data(entity);
        if (value == null) {
            return entity == null ? BigDecimal.ZERO : BigDecimal.valueOf(Math.max(0.0F, entity.m_21233_()));
        }
        ensure(entity);
        return value.maximum();
    }

    /**
     * Manual maximum write. Non-positive values and the duel/boss guard reject it. On success it
     * sets the manual marker and drops the derived marker, so later stats syncs leave this maximum
     * alone.
     */
    public static boolean setMaximum(LivingEntity entity, BigDecimal maximum) {
        if (!isManaged(entity) || maximum == null || maximum.signum() <= 0) {
            return false;
        }
        ChampionsExactHealthData value = data(entity);
        if (value == null) {
            return false;
        }
        ensure(entity);
        if (ChampionsDuelBossGuard.blocksHealthWrite(entity, value.current(), maximum)) {
            return false;
        }
        value.setMaximumPreservingDelta(ExactNumericPolicy.requireDecimal(maximum));
        entity.getPersistentData().m_128379_(MANUAL_MAXIMUM, true);
        entity.getPersistentData().m_128473_(DERIVED_MAXIMUM);
        projectAndSync(entity, value);
        return true;
    }

    /**
     * Non-authoritative path: it backs off whenever the live maximum no longer matches the derived
     * marker.
     */
    public static boolean syncDerivedMaximum(LivingEntity entity, BigDecimal maximum) {
        return syncDerivedMaximum(entity, maximum, false);
    }

    /**
     * Stats-authoritative path for players: it overwrites the maximum even when the marker and the
     * live maximum disagree.
     */
    public static boolean syncPlayerDerivedMaximum(ServerPlayer player, BigDecimal maximum) {
        return syncDerivedMaximum(player, maximum, true);
    }

    /** Same as syncPlayerDerivedMaximum, but without sending a sync packet. */
    public static boolean syncPlayerDerivedMaximumSilently(ServerPlayer player, BigDecimal maximum) {
        return syncDerivedMaximum(player, maximum, true, false);
    }

    /**
     * Publishing variant: when the maximum changes, projectAndSync sends packets.
     */
    private static boolean syncDerivedMaximum(LivingEntity entity, BigDecimal maximum, boolean statsAuthoritative) {
        return syncDerivedMaximum(entity, maximum, statsAuthoritative, true);
    }

    /**
     * Rules: manual or profile markers block every update. A non-authoritative call on NBT-loaded
     * data with no marker adopts the saved maximum as the marker and returns false. A
     * non-authoritative call whose marker differs from the live maximum also returns false.
     * Otherwise the request, floored at 1, is applied and true is returned only if the maximum
     * changed. For example, with marker "100" and live maximum 100, a request of 150 sets 150,
     * writes marker "150" and returns true.
     */
    private static boolean syncDerivedMaximum(LivingEntity entity, BigDecimal maximum,
            boolean statsAuthoritative, boolean publish) {
        if (!isManaged(entity) || maximum == null || maximum.signum() <= 0) {
            return false;
        }
        ChampionsExactHealthData value = data(entity);
        if (value == null) {
            return false;
        }
        CompoundTag persistent = entity.getPersistentData();
        if (persistent.m_128471_(MANUAL_MAXIMUM) || persistent.m_128471_(PROFILE_INITIALIZED)) {
            return false;
        }
        ensure(entity);
        String observed = persistent.m_128461_(DERIVED_MAXIMUM);
        // The first derived sync after an NBT load keeps the saved maximum: it only records that
        // value as the marker, so later syncs start comparing from it.
        if (!statsAuthoritative && value.loadedFromNbt()
                && (observed == null || observed.isBlank())) {
            persistent.m_128359_(DERIVED_MAXIMUM, value.maximum().stripTrailingZeros().toPlainString());
            return false;
        }
        try {
            // Positive requests below 1 are raised to 1; for example 0.4 becomes 1. Non-positive
            // requests were already rejected above.
            BigDecimal requested = ExactNumericPolicy.requireDecimal(maximum.max(BigDecimal.ONE));
            if (!statsAuthoritative && observed != null && !observed.isBlank()
                    && value.maximum().compareTo(ExactNumericPolicy.parseDecimal(observed)) != 0) {
                return false;
            }
            // The change is measured with compareTo, which ignores scale, so 150 and 150.00 count
            // as unchanged and cause no projection or packet.
            boolean changed = value.maximum().compareTo(requested) != 0;
            value.setMaximumPreservingDelta(requested);
            // The marker is a stripped plain string, so equal values keep one text form and the
            // marker is rewritten only when its text really differs.
            String marker = requested.stripTrailingZeros().toPlainString();
            if (!marker.equals(observed)) {
                persistent.m_128359_(DERIVED_MAXIMUM, marker);
            }
            // Without publishing, the EXACT-mode projection still runs so native health follows
            // the new maximum, but no sync packet is sent.
            if (changed) {
                if (publish) {
                    projectAndSync(entity, value);
                } else if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT) {
                    project(entity, value);
                }
            }
            return changed;
        } catch (IllegalArgumentException invalidMaximum) {
            return false;
        }
    }

    /** True when an explicit maximum override has been set for the entity. */
    public static boolean hasManualMaximum(LivingEntity entity) {
        // Reads only the persistent flag; this is true even when the entity has no exact-health
        // capability.
        return entity != null && entity.getPersistentData().m_128471_(MANUAL_MAXIMUM);
    }

    /** Drops the manual maximum and resyncs the stats-derived maximum. */
    public static boolean clearPlayerManualMaximum(ServerPlayer player) {
        // Removes both markers so the authoritative sync that follows starts with an empty marker.
        // It returns true whenever the stats capability exists, whether or not the maximum
        // changed. The profile flag is not cleared, so a profiled player still refuses the sync.
        if (player == null || !isManaged(player)) {
            return false;
        }
        CompoundTag persistent = player.getPersistentData();
        persistent.m_128473_(MANUAL_MAXIMUM);
        persistent.m_128473_(DERIVED_MAXIMUM);
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(statsValue -> {
                    StatsData stats = (StatsData) statsValue;
                    syncPlayerDerivedMaximum(player, stats.getMaxHealthExact());
                    return true;
                })
                .orElse(false);
    }

    /** Adopts a native maximum and clears overrides and the manual/profile markers. */
    public static boolean synchronizeNativeMaximum(LivingEntity entity, BigDecimal maximum) {
        // Adopts the given maximum as the new baseline: overrides, the manual flag and the profile
        // flag are removed, and the derived marker is set to this maximum so later
        // non-authoritative syncs treat it as their own last write. The duel/boss guard can veto
        // the whole call.
        if (!isManaged(entity) || maximum == null || maximum.signum() <= 0) {
            return false;
        }
        ChampionsExactHealthData value = data(entity);
        if (value == null) {
            return false;
        }
        ensure(entity);
        if (ChampionsDuelBossGuard.blocksHealthWrite(entity, value.current(), maximum)) {
            return false;
        }
        value.setMaximumPreservingDelta(ExactNumericPolicy.requireDecimal(maximum));
        value.clearOverrides();
        CompoundTag persistent = entity.getPersistentData();
        persistent.m_128473_(MANUAL_MAXIMUM);
        persistent.m_128473_(PROFILE_INITIALIZED);
        persistent.m_128359_(DERIVED_MAXIMUM, maximum.stripTrailingZeros().toPlainString());
        projectAndSync(entity, value);
        return true;
    }

    /**
     * One-shot profile setup. If the flag is already set, or the data came from NBT and is
     * initialized, it only sets the flag and returns true, so reloaded entities keep their saved
     * state. Otherwise it sets the maximum, fills current to it, applies the melee and ki
     * overrides that are non-negative and non-null, and writes the flag and marker.
     */
    public static boolean initializeConfigured(LivingEntity entity,
                                               BigDecimal maximum,
                                               BigDecimal meleeDamage,
                                               BigDecimal kiDamage) {
        if (!isManaged(entity) || maximum == null || maximum.signum() <= 0) {
            return false;
        }
        ChampionsExactHealthData value = data(entity);
        if (value == null) {
            return false;
        }
        CompoundTag persistent = entity.getPersistentData();
        ensure(entity);
        if (persistent.m_128471_(PROFILE_INITIALIZED)
                || value.loadedFromNbt() && value.initialized()) {
            persistent.m_128379_(PROFILE_INITIALIZED, true);
            return true;
        }
        value.setMaximumPreservingDelta(ExactNumericPolicy.requireDecimal(maximum));
        value.setCurrent(value.maximum());
        if (meleeDamage != null && meleeDamage.signum() >= 0) {
            value.setMeleeDamageOverride(ExactNumericPolicy.requireDecimal(meleeDamage));
        }
        if (kiDamage != null && kiDamage.signum() >= 0) {
            value.setKiDamageOverride(ExactNumericPolicy.requireDecimal(kiDamage));
        }
        persistent.m_128379_(PROFILE_INITIALIZED, true);
        persistent.m_128359_(DERIVED_MAXIMUM, value.maximum().stripTrailingZeros().toPlainString());
        projectAndSync(entity, value);
        return true;
    }

    /**
     * Returns null for a null kind, an unknown kind or a missing capability. Kind aliases are
     * normalized first. Unlike the setters, it does not call ensure.
     */
    public static BigDecimal override(LivingEntity entity, String kind) {
        ChampionsExactHealthData value = data(entity);
        if (value == null || kind == null) {
            return null;
        }
        return switch (normalizeOverrideKind(kind)) {
            case "melee" -> value.meleeDamageOverride();
            case "ranged" -> value.rangedDamageOverride();
            case "ki" -> value.kiDamageOverride();
            case "defense" -> value.defenseOverride();
            case "regeneration" -> value.regenerationOverride();
            case "battlepower" -> value.battlePowerOverride();
            default -> null;
        };
    }

    /**
     * Zero is a valid override; only negative or invalid decimals are refused. An unknown kind
     * returns false after ensure has run but before anything is synced.
     */
    public static boolean setExactOverride(LivingEntity entity, String kind, BigDecimal raw) {
        if (!isManaged(entity) || raw == null) {
            return false;
        }
        BigDecimal value;
        try {
            value = ExactNumericPolicy.requireDecimal(raw);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
        if (value.signum() < 0) {
            return false;
        }
        ChampionsExactHealthData data = data(entity);
        if (data == null) {
            return false;
        }
        ensure(entity);
        switch (normalizeOverrideKind(kind)) {
            case "melee" -> data.setMeleeDamageOverride(value);
            case "ranged" -> data.setRangedDamageOverride(value);
            case "ki" -> data.setKiDamageOverride(value);
            case "defense" -> data.setDefenseOverride(value);
            case "regeneration" -> data.setRegenerationOverride(value);
            case "battlepower" -> data.setBattlePowerOverride(value);
            default -> {
                return false;
            }
        }
        projectAndSync(entity, data);
        return true;
    }

    /**
     * An unknown kind returns false. A known kind with no override set returns true without
     * syncing. The lookup uses the normalized kind, and normalizing again inside override gives
     * the same string.
     */
    public static boolean clearExactOverride(LivingEntity entity, String kind) {
        if (!isManaged(entity)) {
            return false;
        }
        ChampionsExactHealthData data = data(entity);
        if (data == null) {
            return false;
        }
        ensure(entity);
        String normalized = normalizeOverrideKind(kind);
        BigDecimal previous = override(entity, normalized);
        if (!isOverrideKind(normalized)) {
            return false;
        }
        if (previous == null) {
            return true;
        }
        switch (normalized) {
            case "melee" -> data.setMeleeDamageOverride(null);
            case "ranged" -> data.setRangedDamageOverride(null);
            case "ki" -> data.setKiDamageOverride(null);
            case "defense" -> data.setDefenseOverride(null);
            case "regeneration" -> data.setRegenerationOverride(null);
            case "battlepower" -> data.setBattlePowerOverride(null);
            default -> {
                return false;
            }
        }
        projectAndSync(entity, data);
        return true;
    }

    /**
     * Returns true both when nothing was set and when overrides were cleared; packets go out only
     * in the second case.
     */
    public static boolean clearExactOverrides(LivingEntity entity) {
        if (!isManaged(entity)) return false;
        ChampionsExactHealthData data = data(entity);
        if (data == null) return false;
        ensure(entity);
        boolean changed = data.meleeDamageOverride() != null
                || data.rangedDamageOverride() != null
                || data.kiDamageOverride() != null
                || data.defenseOverride() != null
                || data.regenerationOverride() != null
                || data.battlePowerOverride() != null;
        if (!changed) return true;
        data.clearOverrides();
        projectAndSync(entity, data);
        return true;
    }

    /** Validates every editor value before applying any of them as a manual maximum. */
    public static boolean applyNpcEditorState(LivingEntity entity,
                                              BigDecimal current,
                                              BigDecimal maximum,
                                              BigDecimal melee,
                                              BigDecimal ranged,
                                              BigDecimal ki,
                                              BigDecimal defense,
                                              BigDecimal regeneration,
                                              BigDecimal battlePower) {
        if (!isManaged(entity) || current == null || maximum == null || maximum.signum() <= 0
                || current.signum() < 0 || current.compareTo(maximum) > 0) {
            return false;
        }
        try {
            current = ExactNumericPolicy.requireDecimal(current);
            maximum = ExactNumericPolicy.requireDecimal(maximum);
            BigDecimal[] values = new BigDecimal[]{melee, ranged, ki, defense, regeneration, battlePower};
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null) {
                    values[i] = ExactNumericPolicy.requireDecimal(values[i]);
                    if (values[i].signum() < 0) return false;
                }
            }
            ChampionsExactHealthData data = data(entity);
            if (data == null) return false;
            ensure(entity);
            if (ChampionsDuelBossGuard.blocksHealthWrite(
                    entity, data.current(), current)) {
                return false;
            }
            data.applyEditorState(
                    current, maximum, values[0], values[1], values[2], values[3], values[4], values[5]);
            entity.getPersistentData().m_128379_(MANUAL_MAXIMUM, true);
            entity.getPersistentData().m_128473_(DERIVED_MAXIMUM);
            projectAndSync(entity, data);
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Trims and lower-cases the kind, then maps aliases: "BP" and "battle-power" become
     * "battlepower", and " Regen " becomes "regeneration". Null becomes the empty string, which no
     * switch here accepts.
     */
    private static String normalizeOverrideKind(String kind) {
        if (kind == null) return "";
        return switch (kind.trim().toLowerCase(Locale.ROOT)) {
            case "regen", "regeneration" -> "regeneration";
            case "battle_power", "battle-power", "battlepower", "bp" -> "battlepower";
            default -> kind.trim().toLowerCase(Locale.ROOT);
        };
    }

    private static boolean isOverrideKind(String kind) {
        return switch (kind) {
            case "melee", "ranged", "ki", "defense", "regeneration", "battlepower" -> true;
            default -> false;
        };
    }
    /**
     * Sends the health sync and the numeric display sync to one observer. It is skipped on the
     * client side, in LEGACY mode and for data that is not yet initialized.
     */
    public static void syncTo(LivingEntity entity, ServerPlayer observer) {
        if (entity == null || observer == null || entity.m_9236_().m_5776_()
                || ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.LEGACY) {
            return;
        }
        ChampionsExactHealthData value = data(entity);
        if (value != null && value.initialized()) {
            NetworkHandler.sendToPlayer(new ChampionsExactHealthSyncS2C(entity, value), observer);
            ChampionsNumericDisplayService.syncTo(entity, observer);
        }
    }

    /**
     * Unlike syncTo, this goes through projectAndSync, so in EXACT mode the native health is also
     * re-projected before the packets are sent.
     */
    public static void syncToTracking(LivingEntity entity) {
        if (!isManaged(entity)) {
            return;
        }
        ChampionsExactHealthData value = data(entity);
        if (value != null && value.initialized()) {
            projectAndSync(entity, value);
        }
    }
    public static boolean setCurrent(LivingEntity entity, BigDecimal current) {
        return setCurrent(entity, current, true);
    }

    /** Sets current health without sending a sync packet. */
    public static boolean setCurrentSilently(LivingEntity entity, BigDecimal current) {
        return setCurrent(entity, current, false);
    }

    /**
     * If the hybrid NPC service has accepted a native death, current is forced to zero whatever
     * value was passed, so a write cannot bring that entity back. It returns true after any
     * accepted write, even when the value did not change.
     */
    private static boolean setCurrent(LivingEntity entity, BigDecimal current, boolean publish) {
        if (!isManaged(entity) || current == null) {
            return false;
        }

        ChampionsExactHealthData value = data(entity);
        if (value == null) {
            return false;
        }

        ensure(entity);
        if (ChampionsDuelBossGuard.blocksHealthWrite(entity, value.current(), current)) {
            return false;
        }
        boolean terminal = ChampionsHybridNpcService.hasAcceptedNativeDeath(entity);
        // normalizeComputedDecimal brings the requested value under the numeric policy before it
        // is stored.
        value.setCurrent(terminal ? BigDecimal.ZERO : ExactNumericPolicy.normalizeComputedDecimal(current));
        if (publish) {
            projectAndSync(entity, value);
        } else if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT) {
            project(entity, value);
        }
        return true;
    }
    /**
     * The lineage service may rescale the heal before it is applied; a null or non-positive
     * result, or an accepted native death, refuses it. If the data revision did not move, nothing
     * changed, so only the EXACT projection runs. Otherwise the impact packet carries the health
     * actually gained: going from 90 to 100 on a request of 25 sends 10.
     */
    public static boolean heal(LivingEntity entity, BigDecimal amount) {
        if (!isManaged(entity) || amount == null || amount.signum() <= 0) {
            return false;
        }
        amount = LinhagemServico.curaExata(entity, amount);
        if (amount == null || amount.signum() <= 0) {
            return false;
        }
        if (ChampionsHybridNpcService.hasAcceptedNativeDeath(entity)) {
            return false;
        }
        ChampionsExactHealthData value = data(entity);
        if (value == null) {
            return false;
        }
        ensure(entity);
        BigDecimal before = value.current();
        long revisionBefore = value.revision();
        value.heal(ExactNumericPolicy.normalizeComputedDecimal(amount));
        if (value.revision() == revisionBefore) {
            if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT) {
                project(entity, value);
            }
            return true;
        }
        projectAndSync(entity, value);
        BigDecimal applied = value.current().subtract(before).max(BigDecimal.ZERO);
        if (applied.signum() > 0
                && ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT
                && entity.m_9236_() instanceof ServerLevel) {
            long tick = entity.m_9236_().m_46467_();
            // Heals have no hit id, so each heal impact packet gets a random id, and its boolean
            // flag is true where damage packets send false.
            NetworkHandler.sendToTrackingEntityAndSelf(new ChampionsExactImpactS2C(
                    UUID.randomUUID(), entity.m_19879_(), entity.m_20148_(), true,
                    applied.toPlainString(), value.maximum().toPlainString(), tick, value.revision()), entity);
        }
        return true;
    }
    /**
     * maximum(entity) calls ensure first, so the target value comes from initialized data.
     */
    public static boolean fullHeal(LivingEntity entity) {
        return setCurrent(entity, maximum(entity));
    }

    /** Restores full health without sending a sync packet. */
    public static boolean fullHealSilently(LivingEntity entity) {
        return setCurrentSilently(entity, maximum(entity));
    }
    /**
     * Defaults: death allowed, a random hit id, ability "dragonminez:exact_damage", zero
     * penetration and no posture data.
     */
    public static boolean damage(LivingEntity attacker,
                                 LivingEntity target,
                                 BigDecimal amount,
                                 DamageSource source) {
        return damage(attacker, target, amount, source, true, UUID.randomUUID(),
                "dragonminez:exact_damage");
    }

    public static boolean damage(LivingEntity attacker,
                                 LivingEntity target,
                                 BigDecimal amount,
                                 DamageSource source,
                                 boolean allowDeath) {
        return damage(attacker, target, amount, source, allowDeath, UUID.randomUUID(),
                "dragonminez:exact_damage");
    }
    public static boolean damage(LivingEntity attacker,
                                 LivingEntity target,
                                 BigDecimal amount,
                                 DamageSource source,
                                 boolean allowDeath,
                                 UUID hitId,
                                 String ability) {
        return damage(attacker, target, amount, source, allowDeath, hitId, ability, BigDecimal.ZERO, null);
    }

    public static boolean damage(LivingEntity attacker,
                                 LivingEntity target,
                                 BigDecimal amount,
                                 DamageSource source,
                                 boolean allowDeath,
                                 UUID hitId,
                                 String ability,
                                 BigDecimal defensePenetration) {
        return damage(attacker, target, amount, source, allowDeath, hitId, ability,
                defensePenetration, null);
    }

    public static boolean damage(LivingEntity attacker,
                                 LivingEntity target,
                                 BigDecimal amount,
                                 DamageSource source,
                                 boolean allowDeath,
                                 UUID hitId,
                                 String ability,
                                 BigDecimal defensePenetration,
                                 String postureType) {
        return damage(attacker, target, amount, source, allowDeath, hitId, ability,
                defensePenetration, postureType, null);
    }

    /**
     * Validates the request, turns the exact amount into a float projection and pushes an
     * envelope, then calls native hurt with that float. onLegacyHurt finds the envelope by target
     * UUID and calls commitDamage, which sets committed; the return value is that flag. Both the
     * duel/boss guard and the flow block run before the exactness check.
     */
    public static boolean damage(LivingEntity attacker,
                                 LivingEntity target,
                                 BigDecimal amount,
                                 DamageSource source,
                                 boolean allowDeath,
                                 UUID hitId,
                                 String ability,
                                 BigDecimal defensePenetration,
                                 String postureType,
                                 UUID postureHitId) {
        if (!ChampionsDuelBossGuard.damageAllowed(target, attacker, source)) {
            return false;
        }
        // Flow-blocked sources never reach the target.
        if (ChampionsCombatService.blocksFlowDamage(source, target)) {
            return false;
        }
        if (!isExact(target) || source == null || amount == null || amount.signum() <= 0
                || !target.m_6084_()) {
            return false;
        }
        BigDecimal requested;
        BigDecimal penetration;
        try {
            requested = ExactNumericPolicy.normalizeComputedDecimal(amount);
            penetration = ExactNumericPolicy.normalizeComputedDecimal(
                    defensePenetration == null ? BigDecimal.ZERO : defensePenetration);
        } catch (IllegalArgumentException invalidMagnitude) {
            return false;
        }
        // toFloatSaturated maps the exact amount to a float; a result that is still non-finite
        // rejects the hit.
        float projection = ExactNumericPolicy.toFloatSaturated(requested);
        if (!Float.isFinite(projection)) {
            return false;
        }
        // An exact amount so small that it becomes 0f, such as 1e-50, is raised to
        // Float.MIN_NORMAL so the native call stays positive and its listeners still run.
        if (projection <= 0.0F) {
            projection = Float.MIN_NORMAL;
        }
        // The envelope keeps the resisted amount and projection from the hybrid NPC multiplier,
        // but the native call receives the unresisted projection. onLegacyHurt trusts
        // envelope.amount only when the event amount matches the stored projection.
        ExactDamageProjection nativeProjection = ExactDamageProjection.resisted(
                requested, projection, ChampionsHybridNpcService.nativeResistanceMultiplier(target, source));
        DamageEnvelope envelope = new DamageEnvelope(
                target.m_20148_(), attacker, source, nativeProjection.amount(), nativeProjection.projection(),
                allowDeath, hitId == null ? UUID.randomUUID() : hitId,
                ability == null ? "dragonminez:exact_damage" : ability, penetration, postureType, postureHitId);
        // The envelope must be on the stack before the native call, because the HIGHEST and LOWEST
        // hurt listeners look it up during that call.
        Deque<DamageEnvelope> stack = DAMAGE_ENVELOPES.get();
        stack.push(envelope);
        try {
            // Route the float projection through the native hurt pipeline; the hurt listener commits
            // the exact amount carried by the envelope.
            target.m_6469_(source, projection);
            return envelope.committed;
        } finally {
            // Normally the envelope is on top; if nested calls left it deeper, it is removed by
            // identity. An empty stack clears the ThreadLocal so no deque is kept per thread.
            if (!stack.isEmpty() && stack.peek() == envelope) stack.pop(); else stack.remove(envelope);
            if (stack.isEmpty()) DAMAGE_ENVELOPES.remove();
        }
    }
    /** Stores the active envelope's exact amount as the target's incoming-damage sidecar. */
    public static void seedActiveEnvelope(LivingEntity target) {
        DamageEnvelope envelope = activeEnvelope(target);
        if (envelope == null) return;
        target.getPersistentData().m_128359_("ChampionsExactIncomingDamage",
                (envelope.legacyOverride == null ? envelope.amount : envelope.legacyOverride)
                        .stripTrailingZeros().toPlainString());
        target.getPersistentData().m_128356_("ChampionsExactIncomingDamageAt", target.m_9236_().m_46467_());
    }

    /** Records the exact amount of a native hit by a non-player attacker on an exact player. */
    public static void seedNativeNpcDamage(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (!(target instanceof Player) || !isExact(target) || activeEnvelope(target) != null
                || !(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || attacker instanceof Player) {
            return;
        }
        BigDecimal amount = resolveSourceOverride(event.getSource(), event.getAmount());
        if (amount == null) {
            if (!Float.isFinite(event.getAmount())) return;
            amount = BigDecimal.valueOf(event.getAmount());
        }
        target.getPersistentData().m_128359_("ChampionsExactIncomingDamage", amount.toPlainString());
        target.getPersistentData().m_128356_("ChampionsExactIncomingDamageAt", target.m_9236_().m_46467_());
    }

    /**
     * Scans the whole stack from the top and matches on target UUID, so a nested call on another
     * entity does not hide this target's envelope.
     */
    private static DamageEnvelope activeEnvelope(LivingEntity target) {
        if (target == null) return null;
        for (DamageEnvelope envelope : DAMAGE_ENVELOPES.get()) {
            if (envelope.target.equals(target.m_20148_())) return envelope;
        }
        return null;
    }

    /** True while an exact damage call for this target is in progress on this thread. */
    public static boolean hasActiveEnvelope(LivingEntity target) {
        return activeEnvelope(target) != null;
    }

    /**
     * Commit pipeline: eligibility, instance, region and guard checks; hit-id dedup; the exact
     * damage event; mitigation; the racial, lineage, artefact and API layers; nonlethal capping;
     * the guard cap; paladin redirect; the lineage death ceiling; and finally the data write. It
     * returns true only when damage was dealt and any death it caused was kept. Each rejection is
     * recorded through traceReject.
     */
    private static boolean commitDamage(LivingEntity attacker,
                                        LivingEntity target,
                                        BigDecimal amount,
                                        DamageSource source,
                                        boolean allowDeath,
                                        UUID hitId,
                                        String ability,
                                        BigDecimal defensePenetration,
                                        String postureType,
                                        DamageEnvelope envelope) {
        if (!isExact(target) || amount == null || amount.signum() <= 0 || !target.m_6084_()) {
            return traceReject(target, "entrada exact=" + isExact(target)
                    + " valor=" + amount + " vivo=" + target.m_6084_());
        }
        // An explicit attacker wins; otherwise the source's causing entity is used, then the owner
        // of a Ki projectile, and finally null.
        attacker = resolveAttacker(attacker, source);
        if (attacker != null && !ChampionsCombatEligibility.canTarget(attacker, target)) {
            return traceReject(target, "combat_ineligible");
        }
        if (!ChampionsDuelBossGuard.damageAllowed(target, attacker, source)) {
            return traceReject(target, "duelBossGuard");
        }
        // friendly is fixed once here and later decides knockdown, capping and whether paladin
        // redirect runs. A friendly hit on a target already knocked down is refused outright.
        boolean friendly = ChampionsNonlethalDamage.protects(attacker, target);
        if (friendly && ChampionsNonlethalDamage.knockedDown(target)) {
            return traceReject(target, "naoLetal_derrubado");
        }
        if (source != null && !ChampionsInstanceService.canDamage(source, target)) {
            return traceReject(target, "instancia_canDamage");
        }
        // Source-less attacks are checked against the attacker instead.
        if (source == null && attacker != null && !ChampionsInstanceService.canInteract(attacker, target)) {
            return traceReject(target, "instancia_canInteract");
        }
        // Source-less player-versus-player attacks still respect region PvP rules.
        if (source == null && attacker instanceof ServerPlayer attackerPlayer
                && target instanceof ServerPlayer targetPlayer
                && ChampionsRegionApi.isPvpDenied(
                        attackerPlayer.m_36316_().getName(),
                        targetPlayer.m_36316_().getName())) {
            return traceReject(target, "regiao_pvp_negado");
        }
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.DAMAGE,
                "exact-boundary target=%s attacker=%s hit=%s ability=%s amount=%s source=%s envelope=%s",
                target.m_20148_(), attacker == null ? "null" : attacker.m_20148_(), hitId, ability,
                amount.stripTrailingZeros().toEngineeringString(), source == null ? "null" : source.m_19385_(),
                envelope == null ? "none" : "present");

        // A null hit id gets a random one, so unnamed hits never dedupe against each other.
        UUID envelopeId = hitId == null ? UUID.randomUUID() : hitId;
        // A separate posture hit id, when the envelope carries one, takes precedence over the health hit id.
        UUID postureId = envelope != null && envelope.postureHitId != null ? envelope.postureHitId : envelopeId;
        long tick = target.m_9236_().m_46467_();
        // Entries older than 40 ticks are pruned before the lookup. If id X was committed at tick
        // 1000, a repeat at 1040 is rejected and one at 1041 is accepted. Ids are recorded only
        // after positive damage, so a hit that dealt nothing can be retried.
        synchronized (COMMITTED_HITS) {
            COMMITTED_HITS.entrySet().removeIf(entry ->
                    tick - entry.getValue() > COMMITTED_HIT_RETENTION_TICKS);
            if (COMMITTED_HITS.containsKey(envelopeId)) {
                return traceReject(target, "hit_duplicado id=" + envelopeId);
            }
        }
        BigDecimal requestedAmount;
        try {
            requestedAmount = ExactNumericPolicy.normalizeComputedDecimal(amount);
        } catch (IllegalArgumentException invalidMagnitude) {
            return traceReject(target, "magnitude_invalida valor=" + amount);
        }

        // Listeners may cancel, rewrite the amount or set penetration. Cancellation or a
        // non-positive amount ends the hit before any health change.
        ChampionsExactDamageEvent exactEvent = new ChampionsExactDamageEvent(
                envelopeId, attacker, target, source, ability, requestedAmount);
        if (defensePenetration != null) {
            exactEvent.setDefensePenetration(defensePenetration);
        }
        if (MinecraftForge.EVENT_BUS.post(exactEvent) || exactEvent.amount().signum() <= 0) {
            return traceReject(target, "eventoExato cancelado=" + exactEvent.isCanceled()
                    + " valor=" + exactEvent.amount() + " atacante=" + ChampionsDamageTrace.entity(attacker));
        }
        BigDecimal eventAmount;
        BigDecimal penetration;
        try {
            // The listener-set amount and penetration are normalized again because they may have
            // been changed during the event post.
            eventAmount = ExactNumericPolicy.normalizeComputedDecimal(exactEvent.amount());
            penetration = ExactNumericPolicy.normalizeComputedDecimal(exactEvent.defensePenetration());
        } catch (IllegalArgumentException invalidEventMagnitude) {
            return traceReject(target, "magnitude_evento_invalida valor=" + exactEvent.amount());
        }

        BigDecimal effectiveAmount = eventAmount;
        // ChampionsExactMitigated is a one-shot flag: when present, the amount counts as already
        // mitigated and the flag is removed, so the next hit is mitigated normally.
        if (!target.getPersistentData().m_128471_("ChampionsExactMitigated")) {
            effectiveAmount = applyExactMitigation(attacker, target, effectiveAmount, penetration);
        } else {
            target.getPersistentData().m_128473_("ChampionsExactMitigated");
        }

        // The capability is checked only after the event, so an entity that lost its data still
        // gives event listeners the chance to see the hit.
        ChampionsExactHealthData value = data(target);
        if (value == null) {
            return traceReject(target, "sem_capability");
        }
        ensure(target);
        BigDecimal before = value.current();
        // Racial, lineage, artefact and API layers act on the already mitigated exact amount.
        effectiveAmount = ChampionsRacialPassives.mitigate(attacker, target, effectiveAmount);
        effectiveAmount = LinhagemServico.camada(attacker, target, effectiveAmount, source, ability);
        effectiveAmount = ArtefatosCombate.camada(attacker, target, effectiveAmount, source, ability);
        try {
            // The API layer signals an amount outside the numeric policy by throwing
            // IllegalArgumentException, and the hit is refused with no health change.
            effectiveAmount = ChampionsDamageApi.modify(attacker, target, effectiveAmount);
        } catch (IllegalArgumentException outOfNumericPolicy) {
            return traceReject(target, "damageApi_fora_da_politica");
        }
        // A friendly hit that would reach zero knocks the target down instead; friendly or
        // nonlethal hits are capped so they cannot kill.
        boolean knockdown = friendly && effectiveAmount.signum() > 0
                && effectiveAmount.compareTo(before) >= 0;
        // knockdown is decided on the uncapped amount: a friendly 50 against 30 remaining sets it,
        // and only then are both values passed to ChampionsNonlethalDamage.cap.
        if (friendly || !allowDeath) {
            effectiveAmount = ChampionsNonlethalDamage.cap(before, effectiveAmount);
        }
        // The guard runs again after all modifier layers; capDamage then bounds the final amount
        // against the health before the hit.
        if (!ChampionsDuelBossGuard.damageAllowed(target, attacker, source)) {
            return traceReject(target, "duelBossGuard_final");
        }
        effectiveAmount = ChampionsDuelBossGuard.capDamage(
                target, attacker, source, before, effectiveAmount);
        // Paladin redirection applies only to hostile hits that are allowed to kill.
        if (!friendly && allowDeath) {
            effectiveAmount = PaladinPassiveService.redirectExact(
                    attacker, target, effectiveAmount, before);
        }
        // The lineage death ceiling gets death permission only for hostile hits that allow death,
        // matching the conditions used for capping and redirect.
        effectiveAmount = LinhagemServico.tetoMorte(attacker, target, before, effectiveAmount, source, allowDeath && !friendly);
        // dealt is what value.damage reports, not effectiveAmount, and all later packets and hooks
        // use dealt.
        BigDecimal dealt = value.damage(effectiveAmount);

        if (knockdown) {
            ChampionsNonlethalDamage.knockDown(attacker, target);
        }

        if (ChampionsDamageTrace.active(target)) {
            ChampionsDamageTrace.record(target, "EXACT calculo atacante=" + ChampionsDamageTrace.entity(attacker)
                    + " fonte=" + (source == null ? "null" : source.m_19385_()) + " habilidade=" + ability
                    + " entrada=" + requestedAmount
                    + " posMitigacao=" + effectiveAmount + " descontoProposto=" + dealt
                    + " vidaAntes=" + before + " vidaMax=" + value.maximum());
        }
        // When nothing was dealt, posture still receives the zero amount, the hit id is not
        // recorded, and the result is false.
        if (dealt.signum() <= 0) {
            ChampionsPostureService.applyCommittedDamage(attacker, target, dealt, source, postureId, ability,
                    postureType == null ? null : ChampionsPostureService.parseType(postureType));
            return false;
        }

        synchronized (COMMITTED_HITS) {
            COMMITTED_HITS.put(envelopeId, tick);
        }

        // Native health is zeroed and the native death runs inside withInternal, so the resulting
        // native callbacks are treated as internal. If the death call throws a RuntimeException, a
        // plain kill is tried; a failure there is ignored as well.
        if (allowDeath && value.current().signum() == 0) {
            // Exact health reached zero: run the native death with the original source.
            withInternal(() -> {
                try {
                    target.m_21153_(0.0F);
                    target.m_6667_(source == null ? fallbackDamageSource(target) : source);
                } catch (RuntimeException ignored) {
                    // Fall back to a plain kill if the native death call throws.
                    try { target.m_6074_(); } catch (RuntimeException ignoredAgain) {}
                }
            });
            // A canceled or unaccepted death restores the health taken by this hit.
            if ((envelope != null && envelope.deathCanceled)
                    || (target.m_6084_() && !target.m_21224_()
                    && !target.m_213877_()
                    && !ChampionsHybridNpcService.hasAcceptedNativeDeath(target))) {
                // Revert path: the pre-hit health is restored, the hit id is removed so it can be
                // committed again, the posture hurt context is cleared and the entity is resynced.
                // It applies when onLivingDeath flagged the death as canceled, or when the target
                // is still alive, not dying, not removed and not accepted by the hybrid service.
                value.setCurrent(before);
                ChampionsDamageTrace.record(target, "EXACT revertido: morte cancelada, vida restaurada");
                synchronized (COMMITTED_HITS) {
                    COMMITTED_HITS.remove(envelopeId);
                }
                ChampionsPostureService.clearHurtContext(target);
                projectAndSync(target, value);
                return false;
            }
            // The accepted death is stamped with the current tick; consumeAcceptedDeath returns
            // true only when it is called within that same tick.
            synchronized (ACCEPTED_DEATHS) {
                ACCEPTED_DEATHS.put(target, target.m_9236_().m_46467_());
            }
        }
        if (ChampionsDamageTrace.active(target)) {
            ChampionsDamageTrace.record(target, "EXACT confirmado=" + dealt + " vidaDepois=" + value.current());
        }
        // Mirror the native hurt bookkeeping: hurt animation and invulnerability frames.
        target.f_20916_ = target.f_20917_;
        target.f_19802_ = Math.max(target.f_19802_, 10);
        if (target.getPersistentData().m_128403_("ChampionsSoul")) {
            // Remember the tick of the last exact hit on soul-tagged entities.
            target.getPersistentData().m_128356_("ChampionsSoulLastExactDamage", tick);
        }
        // Posture is applied after the health write and before the sync, using the posture id when
        // the envelope carries one.
        ChampionsPostureService.applyCommittedDamage(attacker, target, dealt, source, postureId, ability,
                postureType == null ? null : ChampionsPostureService.parseType(postureType));
        projectAndSync(target, value);
        // The damage impact packet carries the hit id, a false heal flag, the amount dealt, the
        // maximum, the tick and the data revision, so clients can order it against health syncs.
        NetworkHandler.sendToTrackingEntityAndSelf(new ChampionsExactImpactS2C(
                envelopeId, target.m_19879_(), target.m_20148_(), false,
                dealt.toPlainString(), value.maximum().toPlainString(), tick, value.revision()), target);
        // committed is set only here, on the fully successful path, so the damage method that
        // created the envelope returns true only when this point is reached.
        if (envelope != null) envelope.committed = true;
        // The post-commit hooks each receive the dealt amount rather than the requested one, and
        // they run after the client has been synced.
        ChampionsBattleMeterService.onCommittedDamage(attacker, target, dealt, value.maximum(), source);
        ChampionsRacialPassives.committed(attacker, target, dealt, source);
        LinhagemServico.confirmado(attacker, target, dealt, source);
        ArtefatosCombate.confirmado(attacker, target, dealt, source,
                before, value.maximum());
        PaladinPassiveService.lifesteal(attacker, target, dealt);
        ChampionsCoreCombatFeedback.committed(attacker, target, dealt, envelopeId);
        CombatITService.aoDanoConfirmado(attacker, target, dealt, value.maximum());
        ChampionsDamageApi.committed(
                attacker, target, dealt, envelopeId, ability, source, requestedAmount, effectiveAmount, before, value.maximum());
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.DAMAGE,
                "exact-commit target=%s hit=%s requested=%s effective=%s before=%s after=%s dealt=%s",
                target.m_20148_(), envelopeId, requestedAmount, effectiveAmount, before,
                value.current(), dealt);
        return true;
    }

    /**
     * The Ki projectile owner is used only when the source has no living causing entity.
     */
    private static LivingEntity resolveAttacker(LivingEntity attacker, DamageSource source) {
        if (attacker != null) return attacker;
        if (source == null) return null;
        if (source.m_7639_() instanceof LivingEntity living) return living;
        if (source.m_7640_() instanceof AbstractKiProjectile projectile
                && projectile.m_19749_() instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }

    /** Removes the accepted-death record and reports whether it was made in the current tick. */
    public static boolean consumeAcceptedDeath(LivingEntity target) {
        if (target == null) return false;
        Long tick;
        synchronized (ACCEPTED_DEATHS) { tick = ACCEPTED_DEATHS.remove(target); }
        return tick != null && tick == target.m_9236_().m_46467_();
    }

    /** Commits a native hurt amount as exact damage, attributing it to the source's causing entity. */
    public static boolean applyLegacyHurt(LivingEntity target, DamageSource source, float amount) {
        if (!isExact(target) || !Float.isFinite(amount) || amount <= 0.0F || INTERNAL.get() > 0) {
            return traceReject(target, "legado_invalido valor=" + amount
                    + " interno=" + INTERNAL.get());
        }
        return commitDamage(source == null ? null : source.m_7639_() instanceof LivingEntity living ? living : null,
                target, BigDecimal.valueOf(amount), source, true, UUID.randomUUID(),
                "dragonminez:legacy_damage", BigDecimal.ZERO, null, null);
    }
    /**
     * Forces current to zero after an accepted native death, then writes the cached carrier value
     * to native health inside withInternal. The write is skipped when carrierAlreadyProjected
     * proves both the local and synced values already match.
     */
    public static void project(LivingEntity entity, ChampionsExactHealthData value) {
        if (entity == null || value == null) {
            return;
        }
        if (ChampionsHybridNpcService.hasAcceptedNativeDeath(entity)) {
            value.setCurrent(BigDecimal.ZERO);
        }
        float carrierValue = value.cachedCarrierProjection(ExactNumericPolicy.carrierMaxHealth());
        if (carrierAlreadyProjected(entity, carrierValue)) {
            // Skip redundant writes when the synced carrier already holds this value.
            return;
        }
        withInternal(() -> entity.m_21153_(carrierValue));
    }

    /**
     * True only for server players whose local and synced carrier health both already equal
     * {@code carrierValue}; any failure to prove that returns false so the write happens.
     */
    private static boolean carrierAlreadyProjected(LivingEntity entity, float carrierValue) {
        // Only server players take part; any other entity, or a negative or non-finite value,
        // always gets the write.
        if (!(entity instanceof ServerPlayer) || !Float.isFinite(carrierValue)
                || carrierValue < 0.0F) {
            return false;
        }
        // Compares raw bits, so 0.0f and -0.0f count as different and trigger a write.
        if (Float.floatToIntBits(entity.m_21223_()) != Float.floatToIntBits(carrierValue)) {
            return false;
        }
        // Written as a negation so that a NaN maximum also fails the check and forces the write.
        if (!(carrierValue <= entity.m_21233_())) {
            return false;
        }
        // The accessor is null when reflective lookup failed, which turns the skip off entirely.
        EntityDataAccessor<Float> accessor = HealthDataAccessor.VALUE;
        if (accessor == null) {
            return false;
        }
        try {
            Float synced = entity.m_20088_().m_135370_(accessor);
            return synced != null
                    && Float.floatToIntBits(synced) == Float.floatToIntBits(carrierValue);
        } catch (RuntimeException unreadable) {
            return false;
        }
    }

    /** Returns the Minecraft carrier health projection for an entity. */
    public static float projectedCarrier(LivingEntity entity) {
        // Reads the cached projection without calling ensure; without the capability it returns
        // native health, or 0 for null.
        ChampionsExactHealthData value = data(entity);
        if (value == null) {
            return entity == null ? 0.0F : entity.m_21223_();
        }
        return value.cachedCarrierProjection(ExactNumericPolicy.carrierMaxHealth());
    }

    /**
     * Pulls the current native health and carrierMaximum into the exact data; invalid states are
     * logged and ignored, as in ensure.
     */
    public static void reconcileFromCarrier(LivingEntity entity) {
        if (!isManaged(entity)) {
            return;
        }
        ChampionsExactHealthData value = data(entity);
        if (value != null) {
            try {
                value.reconcileCarrier(entity.m_21223_(), carrierMaximum(entity));
            } catch (IllegalArgumentException invalidState) {
                LOGGER.warn("Ignoring invalid exact-health carrier reconciliation for entity {}: {}",
                        entity.m_20148_(), invalidState.getMessage());
            }
        }
    }
    /**
     * Projection happens only in EXACT mode, but packets are also sent in SHADOW. Nothing is sent
     * when the level is null or client-side.
     */
    private static void projectAndSync(LivingEntity entity, ChampionsExactHealthData value) {
        if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT) {
            project(entity, value);
        }
        if (entity.m_9236_() == null || entity.m_9236_().m_5776_()) {
            return;
        }
        NetworkHandler.sendToTrackingEntityAndSelf(new ChampionsExactHealthSyncS2C(entity, value), entity);
        ChampionsNumericDisplayService.syncToTracking(entity);
    }

    /** Uses the player's stats maximum when present, otherwise the native maximum. */
    private static BigDecimal fallbackMaximum(LivingEntity entity) {
        // A player without the stats capability, and any non-player, uses the native maximum
        // floored at 1.
        if (entity instanceof Player player) {
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(statsValue -> {
                        StatsData stats = (StatsData) statsValue;
                        return stats.getMaxHealthExact();
                    })
                    .orElse(BigDecimal.valueOf(Math.max(1.0F, entity.m_21233_())));
        }
        return BigDecimal.valueOf(Math.max(1.0F, entity.m_21233_()));
    }
    /**
     * Sets the carrier modifier so the total max-health value equals carrierMaxHealth. without is
     * the total minus any old carrier modifier, and the modifier amount is carrier minus without.
     * Say the carrier is 100 and without is 26: the modifier becomes +74. If without were 150, the
     * base is lowered to 100 and the modifier becomes 0.
     */
    private static void installCarrier(LivingEntity entity) {
        AttributeInstance instance = entity.m_21051_(Attributes.f_22276_);
        if (instance == null) {
            return;
        }
        AttributeModifier old = instance.m_22111_(CARRIER_MODIFIER);
        CompoundTag persistent = entity.getPersistentData();
        String savedBase = persistent.m_128461_(CARRIER_ORIGINAL_BASE);
        // Players record their original base once per schema. Legacy players store the default 20
        // instead of the current base, and only a finite, positive base is saved along with the
        // schema number.
        if (entity instanceof Player
                && (persistent.m_128451_(CARRIER_BASE_SCHEMA) < CURRENT_CARRIER_BASE_SCHEMA
                || savedBase == null
                || savedBase.isBlank())) {
            double originalBase = hasLegacyPlayerCarrierState(persistent)
                    ? DEFAULT_PLAYER_MAXIMUM_BASE
                    : instance.m_22115_();
            if (Double.isFinite(originalBase) && originalBase > 0.0D) {
                persistent.m_128359_(CARRIER_ORIGINAL_BASE,
                        BigDecimal.valueOf(originalBase).stripTrailingZeros().toPlainString());
                persistent.m_128405_(CARRIER_BASE_SCHEMA, CURRENT_CARRIER_BASE_SCHEMA);
            }
        }
        // A non-finite total stops the call before the attribute is touched.
        double without = instance.m_22135_() - (old == null ? 0.0D : old.m_22218_());
        double carrier = ExactNumericPolicy.carrierMaxHealth();
        if (!Double.isFinite(without)) {
            return;
        }
        if (without > carrier) {
            // Non-players save their base only when the base must be lowered and no carrier
            // modifier exists yet, so the first value seen is the one kept.
            if (!(entity instanceof Player) && old == null) {
                double originalBase = instance.m_22115_();
                if (Double.isFinite(originalBase) && originalBase > 0.0D) {
                    persistent.m_128359_(CARRIER_ORIGINAL_BASE,
                            BigDecimal.valueOf(originalBase).stripTrailingZeros().toPlainString());
                }
            }
            instance.m_22100_(carrier);
            without = carrier;
        }
        double amount = carrier - without;
        if (!Double.isFinite(amount)) {
            return;
        }
        // The modifier is replaced only when its amount differs by more than 1e-6, which avoids
        // churn on every ensure. The old modifier under the same UUID is removed before the
        // replacement is added.
        if (old == null || Math.abs(old.m_22218_() - amount) > 0.000001D) {
            if (old != null) {
                instance.m_22120_(CARRIER_MODIFIER);
            }
            instance.m_22118_(new AttributeModifier(CARRIER_MODIFIER, "Champions exact health carrier", amount,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * True only below the current schema when either the saved base or the derived marker is
     * non-blank. Both installCarrier and playerNativeMaximumBase then use the default 20.
     */
    private static boolean hasLegacyPlayerCarrierState(CompoundTag persistent) {
        if (persistent == null || persistent.m_128451_(CARRIER_BASE_SCHEMA) >= CURRENT_CARRIER_BASE_SCHEMA) {
            return false;
        }
        String saved = persistent.m_128461_(CARRIER_ORIGINAL_BASE);
        String derived = persistent.m_128461_(DERIVED_MAXIMUM);
        return saved != null && !saved.isBlank() || derived != null && !derived.isBlank();
    }
    /**
     * Removes the carrier modifier and restores the saved base if it parses to a finite, positive
     * value. The base string is dropped even when it did not parse, and the schema marker is
     * dropped whenever the attribute exists.
     */
    private static void removeCarrier(LivingEntity entity) {
        AttributeInstance instance = entity.m_21051_(Attributes.f_22276_);
        if (instance != null && instance.m_22111_(CARRIER_MODIFIER) != null) {
            instance.m_22120_(CARRIER_MODIFIER);
        }
        if (instance != null) {
            String raw = entity.getPersistentData().m_128461_(CARRIER_ORIGINAL_BASE);
            if (raw != null && !raw.isBlank()) {
                try {
                    double original = ExactNumericPolicy.toDoubleSaturated(ExactNumericPolicy.parseDecimal(raw));
                    if (Double.isFinite(original) && original > 0.0D) {
                        instance.m_22100_(original);
                    }
                } catch (IllegalArgumentException ignored) {
                }
                entity.getPersistentData().m_128473_(CARRIER_ORIGINAL_BASE);
            }
            entity.getPersistentData().m_128473_(CARRIER_BASE_SCHEMA);
        }
    }

    /**
     * Without the attribute, the configured carrier maximum is used; otherwise the native maximum
     * floored at 1.
     */
    private static float carrierMaximum(LivingEntity entity) {
        AttributeInstance instance = entity.m_21051_(Attributes.f_22276_);
        if (instance == null) return ExactNumericPolicy.carrierMaxHealth();
        return Math.max(1.0F, entity.m_21233_());
    }
    /**
     * Used only when exact health reaches zero from a hit with no source, so the native death
     * still receives a source from the level's damage sources.
     */
    private static DamageSource fallbackDamageSource(LivingEntity target) {
        if (target.m_9236_() instanceof ServerLevel level) {
            return level.m_269111_().m_269264_();
        }
        return target.m_269291_().m_269264_();
    }
    /**
     * The supplied read runs with INTERNAL raised, and ensure then brings the exact data back in
     * line with the active mode.
     */
    public static void readNativeCarrier(LivingEntity entity, Runnable read) {
        withInternal(read);
        ensure(entity);
    }
    /**
     * The decrement is floored at zero and sits in finally, so an exception inside the action
     * cannot leave the counter raised.
     */
    private static void withInternal(Runnable action) {
        INTERNAL.set(INTERNAL.get() + 1);
        try {
            action.run();
        } finally {
            INTERNAL.set(Math.max(0, INTERNAL.get() - 1));
        }
    }
    public static boolean internal() {
        return INTERNAL.get() > 0;
    }

    /**
     * Always returns false so rejection sites can return its result directly.
     */
    private static boolean traceReject(LivingEntity target, String reason) {
        if (ChampionsDamageTrace.active(target)) {
            ChampionsDamageTrace.record(target, "EXACT recusado motivo=" + reason);
        }
        return false;
    }

    /**
     * Immutable request data plus three fields written during the native call: committed by
     * commitDamage, deathCanceled by onLivingDeath and legacyOverride by captureLegacyOverride.
     * The target is held by UUID and matched through activeEnvelope.
     */
    private static final class DamageEnvelope {
        private final UUID target;
        private final LivingEntity attacker;
        private final DamageSource source;
        private final BigDecimal amount;
        private final float projection;
        private final boolean allowDeath;
        private final UUID hitId;
        private final String ability;
        private final BigDecimal defensePenetration;
        private final String postureType;
        private final UUID postureHitId;
        private boolean committed;
        private boolean deathCanceled;
        private BigDecimal legacyOverride;

        private DamageEnvelope(UUID target, LivingEntity attacker, DamageSource source,
                               BigDecimal amount, float projection, boolean allowDeath, UUID hitId, String ability,
                               BigDecimal defensePenetration, String postureType, UUID postureHitId) {
            this.target = target;
            this.attacker = attacker;
            this.source = source;
            this.amount = amount;
            this.projection = projection;
            this.allowDeath = allowDeath;
            this.hitId = hitId;
            this.ability = ability;
            this.defensePenetration = defensePenetration;
            this.postureType = postureType;
            this.postureHitId = postureHitId;
        }
    }

    /** Captures how earlier hurt listeners rewrote the projected amount of the active envelope. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureLegacyOverride(LivingHurtEvent event) {
        DamageEnvelope envelope = activeEnvelope(event.getEntity());
        if (envelope != null) {
            // The event amount at HIGHEST priority is mapped back to an exact value.
            // seedActiveEnvelope and onLegacyHurt prefer the stored legacyOverride over the plain
            // envelope amount when it is non-null.
            envelope.legacyOverride = new ExactDamageProjection(envelope.amount, envelope.projection)
                    .resolve(event.getAmount());
        }
    }

    /** Commits native hurt events on exact entities as exact damage and cancels the native event. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLegacyHurt(LivingHurtEvent event) {
        if (ChampionsDamageTrace.active(event.getEntity())) {
            ChampionsDamageTrace.record(event.getEntity(), "EXACT hurt fonte=" + event.getSource().m_19385_()
                    + " atacante=" + ChampionsDamageTrace.entity(event.getSource().m_7639_())
                    + " valor=" + event.getAmount() + " cancelado=" + event.isCanceled()
                    + " exato=" + isExact(event.getEntity())
                    + " sidecar=" + event.getEntity().getPersistentData().m_128461_("ChampionsExactIncomingDamage")
                    + " frames=" + event.getEntity().f_19802_);
        }
        // Native hurts raised inside withInternal, such as the death call in commitDamage, are
        // left to the native pipeline.
        if (internal()) {
            traceReject(event.getEntity(), "hurt_interno");
            return;
        }
        // A hurt canceled by an earlier listener is only traced and never committed, even when a
        // sidecar amount was waiting for it.
        if (event.isCanceled()) {
            if (event.getEntity().getPersistentData().m_128441_("ChampionsExactIncomingDamage")) {
                traceReject(event.getEntity(), "hurt_cancelado_antes_do_commit fonte="
                        + event.getSource().m_19385_() + " atacante="
                        + ChampionsDamageTrace.entity(event.getSource().m_7639_()));
            }
            if (isExact(event.getEntity())) {
                ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.DAMAGE,
                        "exact-event canceled target=%s source=%s amount=%s",
                        event.getEntity().m_20148_(), event.getSource().m_19385_(), event.getAmount());
            }
            return;
        }
        // SHADOW mode only compares exact and native mitigation and lets the native hurt proceed
        // uncanceled.
        if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.SHADOW && isManaged(event.getEntity())) {
            compareShadow(event);
            return;
        }
        if (!isExact(event.getEntity())) {
            return;
        }

        // Exact amount precedence: a sidecar consumed for this tick, then legacyOverride, then the
        // envelope amount if the event still carries its projection (else the event float), and
        // finally resolveSourceOverride when there is no envelope.
        DamageEnvelope envelope = activeEnvelope(event.getEntity());
        BigDecimal exactAmount = ExactIncomingDamage.consume(
                event.getEntity().getPersistentData(), event.getEntity().m_9236_().m_46467_());
        if (exactAmount == null && envelope != null && envelope.legacyOverride != null) {
            exactAmount = envelope.legacyOverride;
        }
        if (exactAmount == null) {
            // The envelope's exact amount applies only while the event still carries its projection.
            if (envelope != null) {
                exactAmount = approximatelyEqual(event.getAmount(), envelope.projection)
                        ? envelope.amount
                        : BigDecimal.valueOf(event.getAmount());
            } else {
                exactAmount = resolveSourceOverride(event.getSource(), event.getAmount());
            }
        }
        if (exactAmount != null) {
            // Without an envelope, the attacker is the source's living causing entity, death is
            // allowed, the hit id is random and the ability is "dragonminez:combat".
            LivingEntity attacker = envelope == null
                    ? event.getSource().m_7639_() instanceof LivingEntity living ? living : null
                    : envelope.attacker;
            commitDamage(attacker, event.getEntity(), exactAmount, event.getSource(),
                    envelope == null || envelope.allowDeath,
                    envelope == null ? UUID.randomUUID() : envelope.hitId,
                    envelope == null ? "dragonminez:combat" : envelope.ability,
                    envelope == null ? BigDecimal.ZERO : envelope.defensePenetration,
                    envelope == null ? null : envelope.postureType, envelope);
        } else {
            // Nothing exact could be resolved, so the native float itself is committed through
            // applyLegacyHurt.
            applyLegacyHurt(event.getEntity(), event.getSource(), event.getAmount());
        }
        // The native hurt is always canceled for exact entities past this point, because
        // commitDamage has already applied any damage to the exact value.
        event.setCanceled(true);
    }

    /** Flags canceled deaths for the active envelope and zeroes exact health on real deaths. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDeath(LivingDeathEvent event) {
        // A canceled death during an active envelope is only flagged, and commitDamage restores
        // the health. Outside an envelope, a real death on an exact entity sets current to zero
        // when it is not already zero.
        DamageEnvelope envelope = activeEnvelope(event.getEntity());
        if (envelope != null && event.isCanceled()) {
            envelope.deathCanceled = true;
            return;
        }
        if (event.isCanceled() || !isExact(event.getEntity())) return;
        ChampionsExactHealthData value = data(event.getEntity());
        if (value != null && value.current().signum() != 0) setCurrent(event.getEntity(), BigDecimal.ZERO);
    }

    /**
     * Non-finite values match only when identical. Otherwise they match within four ulps of the
     * larger; for 100.0f that is about 3.05e-5, so 100.00002f matches and 100.001f does not.
     */
    private static boolean approximatelyEqual(float actual, float expected) {
        if (!Float.isFinite(actual) || !Float.isFinite(expected)) return actual == expected;
        float tolerance = Math.max(Math.ulp(actual), Math.ulp(expected)) * 4.0F;
        return Math.abs(actual - expected) <= tolerance;
    }

    /**
     * Computes exact mitigation with zero extra penetration and compares it with the native float,
     * logging at debug level when they differ. For an event without a source override,
     * BigDecimal.valueOf throws NumberFormatException on a NaN or infinite amount, which ends the
     * comparison.
     */
    private static void compareShadow(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        BigDecimal exact = resolveSourceOverride(event.getSource(), event.getAmount());
        if (exact == null) {
            try {
                exact = BigDecimal.valueOf(event.getAmount());
            } catch (NumberFormatException ignored) {
                return;
            }
        }
        BigDecimal mitigated = applyExactMitigation(
                event.getSource().m_7639_() instanceof LivingEntity living ? living : null,
                target,
                exact,
                BigDecimal.ZERO
        );
        // The native side is clamped at zero, so a negative event amount is compared as 0.
        BigDecimal legacy = BigDecimal.valueOf(Math.max(0.0F, event.getAmount()));
        if (mitigated.compareTo(legacy) != 0) {
            // Rate limit: a divergence is logged at most once every 20 ticks per entity UUID.
            long tick = target.m_9236_().m_46467_();
            synchronized (SHADOW_LOGGED) {
                Long previous = SHADOW_LOGGED.get(target.m_20148_());
                if (previous != null && tick - previous < 20L) {
                    return;
                }
                SHADOW_LOGGED.put(target.m_20148_(), tick);
            }
            LOGGER.debug("Champions numeric SHADOW divergence entity={} legacy={} exact={} mode={}",
                    target.m_20148_(), legacy.toPlainString(), mitigated.toPlainString(),
                    ExactNumericPolicy.mode());
        }
    }
    /**
     * Three branches: players use their stats with the stun flag, PvP flag and penetration;
     * fighter NPCs and entities under the customnpcs namespace reduce a defense value by
     * penetration; any other entity takes the amount unchanged. A null or non-positive amount
     * returns zero.
     */
    private static BigDecimal applyExactMitigation(LivingEntity attacker,
                                                   LivingEntity target,
                                                   BigDecimal amount,
                                                   BigDecimal penetration) {
        if (amount == null || amount.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal scriptPenetration = ChampionsCombatEffectsApi.penetration(attacker, target);
        if (target instanceof Player player) {
            // For players, penetration is the supplied value plus the scripted value, capped at 1.
            // The stun flag needs both the stun effect and poise at zero or below.
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(statsValue -> {
                        StatsData stats = (StatsData) statsValue;
                        return stats.calculatePostMitigationDamageExact(
                                amount,
                                stats.getStatus().isStunEffect() && stats.getResources().getCurrentPoise() <= 0,
                                (penetration == null ? BigDecimal.ZERO : penetration)
                                        .add(scriptPenetration)
                                        .min(BigDecimal.ONE),
                                attacker instanceof Player);
                    })
                    .orElse(amount);
        }
        if (target instanceof ChampionsNpcFighterEntity) {
            // The defense override wins over the NPC's own defense. With defense 50, scripted
            // penetration 0.2 and supplied penetration 5, effective defense is 50 × 0.8 − 5 = 35,
            // floored at zero.
            BigDecimal defense = override(target, "defense");
            if (defense == null) {
                defense = BigDecimal.valueOf(ChampionsNpcDefense.get(target));
            }
            return ChampionsNpcDefense.postMitigationExact(
                    amount,
                    defense.multiply(BigDecimal.ONE.subtract(scriptPenetration))
                            .subtract(penetration == null ? BigDecimal.ZERO : penetration)
                            .max(BigDecimal.ZERO));
        }
        // CustomNPCs targets use their configured exact defense: amount * 100 / (100 + defense).
        ResourceLocation targetKey = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if (targetKey != null && "customnpcs".equals(targetKey.m_135827_())) {
            BigDecimal defense = ChampionsHybridNpcService.exactDefense(target);
            BigDecimal effectiveDefense = defense
                    .multiply(BigDecimal.ONE.subtract(scriptPenetration))
                    .subtract(penetration == null ? BigDecimal.ZERO : penetration)
                    .max(BigDecimal.ZERO);
            // Zero effective defense leaves the amount unchanged. Otherwise 200 with defense 100
            // becomes 200 × 100 / 200 = 100, rounded half-even to at least 24 places.
            if (effectiveDefense.signum() > 0) {
                return amount.multiply(BigDecimal.valueOf(100.0D)).divide(
                        BigDecimal.valueOf(100.0D).add(effectiveDefense),
                        Math.max(24, ExactNumericPolicy.decimalScale() + ExactNumericPolicy.guardDigits()),
                        RoundingMode.HALF_EVEN);
            }
        }
        return amount;
    }
    /**
     * Resolves the exact amount behind a native damage source: saved ranged projectile damage,
     * Ki projectile damage, or the attacker's melee/ranged override. Returns null when none applies.
     */
    private static BigDecimal resolveSourceOverride(DamageSource source, float projected) {
        if (source == null) {
            return null;
        }
        Entity causing = source.m_7639_();
        Entity direct = source.m_7640_();
        if (direct != null) {
            CompoundTag persistent = direct.getPersistentData();
            // A projectile's saved exact damage is used unless the native amount has moved away
            // from the saved baseline. With exact 1e30 and baseline 5, a projected 5 returns 1e30
            // but a projected 2.5 returns 2.5. A missing baseline or a bad projected value returns
            // the exact value.
            String exactRaw = persistent.m_128461_("ChampionsExactRangedProjectileDamage");
            if (exactRaw != null && !exactRaw.isBlank()) {
                try {
                    BigDecimal exact = ExactNumericPolicy.parseDecimal(exactRaw);
                    String baselineRaw = persistent.m_128461_("ChampionsExactRangedProjectileBaseline");
                    if (baselineRaw == null || baselineRaw.isBlank()
                            || !Float.isFinite(projected) || !(projected > 0.0F)) {
                        return exact;
                    }
                    BigDecimal baseline = ExactNumericPolicy.parseDecimal(baselineRaw);
                    BigDecimal projectedValue = BigDecimal.valueOf(projected);
                    if (baseline.signum() <= 0 || approximatelyEqual(projected, baseline.floatValue())) {
                        return exact;
                    }
                    return projectedValue;
                } catch (IllegalArgumentException ignored) {
                    // Corrupt optional projectile state must not discard the current native hit.
                }
            }
        }
        // The exact projectile damage is scaled by projected over the projectile's float damage:
        // exact 1e12, projection 10 and projected 5 give 5e11. Invalid floats leave the exact
        // value unscaled.
        if (direct instanceof AbstractKiProjectile projectile) {
            BigDecimal exactProjectile = projectile.getDamagePerHitExact();
            if (projected > 0.0F && Float.isFinite(projected)) {
                float projectileProjection = projectile.getDamagePerHit();
                if (projectileProjection > 0.0F && Float.isFinite(projectileProjection)) {
                    // Scale the exact value by how far the native amount moved from the projectile's projection.
                    exactProjectile = exactProjectile.multiply(BigDecimal.valueOf(projected)).divide(
                            BigDecimal.valueOf(projectileProjection),
                            Math.max(16, ExactNumericPolicy.decimalScale() + ExactNumericPolicy.guardDigits()),
                            RoundingMode.HALF_EVEN);
                }
            }
            if (causing instanceof LivingEntity living) {
                BigDecimal override = override(living, "ki");
                if (override != null) {
                    // Apply the same ratio to the attacker's Ki override.
                    BigDecimal base = projectile.getDamagePerHitExact();
                    if (base.signum() > 0) {
                        // The Ki override is scaled by the same ratio: override 4e12 times 5e11
                        // divided by base 1e12 gives 2e12. A non-positive base leaves the scaled
                        // projectile value as it is.
                        exactProjectile = override.multiply(exactProjectile).divide(base,
                                Math.max(16, ExactNumericPolicy.decimalScale() + ExactNumericPolicy.guardDigits()),
                                RoundingMode.HALF_EVEN);
                    }
                }
            }
            return exactProjectile;
        }
        // A direct entity that differs from the causing entity selects the ranged override; a null
        // direct entity, or the causer itself, selects melee.
        if (causing instanceof LivingEntity living) {
            BigDecimal override = direct != null && direct != causing
                    ? override(living, "ranged")
                    : override(living, "melee");
            if (override != null) {
                return override;
            }
        }
        return null;
    }
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.LEGACY) {
            return;
        }
        MinecraftServer server = event.getServer();
        long serverTick = server.m_129921_();
        ChampionsNumericDisplayService.flushDirty();
        // The modulo uses the server tick counter, while the prune itself measures ages against
        // the level time that commitDamage stamps.
        if (serverTick % SHADOW_LOG_RETENTION_TICKS == 0L) pruneTransientState(server.m_129783_().m_46467_());
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ensure(player);
            // Dead players keep their exact health at zero.
            if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT
                    && (!player.m_6084_() || player.m_21224_())) {
                ChampionsExactHealthData exact = data(player);
                if (exact != null && exact.current().signum() != 0) setCurrent(player, BigDecimal.ZERO);
                continue;
            }
            // Every 8 ticks, resync the stats-derived maximum and the numeric display.
            if ((player.f_19797_ & 7) == 0) {
                boolean maximumChanged = StatsProvider.get(StatsCapability.INSTANCE, player)
                        .map(statsValue -> {
                            StatsData stats = (StatsData) statsValue;
                            return syncPlayerDerivedMaximum(player, stats.getMaxHealthExact());
                        })
                        .orElse(false);
                // If the maximum did not change and this tick's dirty flush already sent the
                // display, the extra sync is skipped.
                if (!maximumChanged
                        && ChampionsNumericDisplayService.flushedThisTick(player, serverTick)) {
                    // Already sent by this tick's dirty flush.
                    continue;
                }
                ChampionsNumericDisplayService.syncToTracking(player);
            }
        }
    }
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()
                || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        UUID entityUuid = living.m_20148_();
        ChampionsNumericDisplayService.forgetEntity(living);
        synchronized (SHADOW_LOGGED) {
            SHADOW_LOGGED.remove(entityUuid);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID entityUuid = player.m_20148_();
        ChampionsNumericDisplayService.forgetEntity(player);
        synchronized (SHADOW_LOGGED) {
            SHADOW_LOGGED.remove(entityUuid);
        }
    }

    /**
     * Each map is pruned under its own lock using expired.
     */
    private static void pruneTransientState(long now) {
        synchronized (COMMITTED_HITS) {
            COMMITTED_HITS.entrySet()
                    .removeIf(entry -> expired(now, entry.getValue(), COMMITTED_HIT_RETENTION_TICKS));
        }
        synchronized (SHADOW_LOGGED) {
            SHADOW_LOGGED.entrySet()
                    .removeIf(entry -> expired(now, entry.getValue(), SHADOW_LOG_RETENTION_TICKS));
        }
    }
    /**
     * An entry expires once it is older than the retention, or when it is stamped later than now.
     * With now 1000 and retention 40, a stamp of 950 is 50 ticks old and is dropped.
     */
    private static boolean expired(long now, long stored, long retention) {
        return stored > now || now - stored > retention;
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        ExactNumericPolicy.lockMode();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        synchronized (COMMITTED_HITS) {
            COMMITTED_HITS.clear();
        }
        synchronized (SHADOW_LOGGED) {
            SHADOW_LOGGED.clear();
        }
        ChampionsNumericDisplayService.clear();
        ExactNumericPolicy.unlockMode();
    }

    /**
     * Holder class: VALUE is resolved the first time it is read, which happens inside
     * carrierAlreadyProjected.
     */
    private static final class HealthDataAccessor {
        static final EntityDataAccessor<Float> VALUE = resolve();

        @SuppressWarnings("unchecked")
        private static EntityDataAccessor<Float> resolve() {
            try {
                Field field = ObfuscationReflectionHelper.findField(LivingEntity.class, "f_20961_");
                Object value = field.get(null);
                return value instanceof EntityDataAccessor<?> accessor
                        ? (EntityDataAccessor<Float>) accessor : null;
            } catch (Throwable unavailable) {
                LOGGER.warn("Exact-health carrier write skip disabled (DATA_HEALTH_ID unavailable): {}",
                        unavailable.toString());
                return null;
            }
        }
    }
}
