/*
 * Keeps an exact BigDecimal health value for eligible living entities next to their native float
 * health, which serves as a carrier that receives a projection of the exact value. Exact damage
 * enters through damage(), which pushes a per-thread envelope and drives the native hurt; the
 * lowest-priority hurt handler then resolves the exact amount from a persistent-data sidecar, the
 * envelope or the damage source, passes it to commitDamage and cancels the native hurt.
 * commitDamage runs eligibility checks, rejects duplicate hit ids, applies mitigation, modifier
 * layers and caps, writes the exact health, drives or reverts a death and sends sync and impact
 * packets. Most maximum, current, heal, override and editor writes call ensure first and end by
 * projecting and syncing. Thread-local counters mark internal carrier writes and resolved or
 * exact-life commits, and static maps hold recent hit ids, accepted deaths and shadow-log times,
 * pruned from the server tick.
 */
package com.dragonminez.common.numeric;

import com.dragonminez.champions.api.combat.ChampionsCombatEffectsApi;
import com.dragonminez.champions.api.combat.ChampionsDamageApi;
import com.dragonminez.champions.api.divino.ChampionsDivinoApi;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.artefatos.ArtefatosCombate;
import com.dragonminez.champions.bosses.multidao.BossCortes;
import com.dragonminez.champions.bosses.multidao.BossQuadros;
import com.dragonminez.champions.bosses.servidor.BossesGancho;
import com.dragonminez.champions.combat.ChampionsBattleMeterService;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsDamageTrace;
import com.dragonminez.champions.combat.ChampionsDuelBossGuard;
import com.dragonminez.champions.combat.ChampionsNonlethalDamage;
import com.dragonminez.champions.combat.it.CombatITService;
import com.dragonminez.champions.combat.ultimate.DanoDivino;
import com.dragonminez.champions.divino.servidor.DivinoDano;
import com.dragonminez.champions.forms.ChampionsRacialPassives;
import com.dragonminez.champions.instance.ChampionsCoreCombatFeedback;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.leviata.LeviataLethalDamage;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsExactHealthSyncS2C;
import com.dragonminez.champions.network.ChampionsExactImpactS2C;
import com.dragonminez.champions.npc.ChampionsHybridNpcService;
import com.dragonminez.champions.npc.ChampionsNpcDefense;
import com.dragonminez.champions.npc.ChampionsNpcFighterEntity;
import com.dragonminez.champions.regras.RegrasGate;
import com.dragonminez.champions.sagarof.lutas.PrimeiroRaio;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.passives.PaladinPassiveService;
import com.dragonminez.common.passives.PassiveEventHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.PerfR2;
import com.dragonminez.server.events.QuestSparring;
import com.mojang.logging.LogUtils;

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

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsExactHealthService {
    /**
     * Fixed id of the ADDITION modifier that installCarrier places on the max-health attribute and
     * removeCarrier looks up; modifiers placed under any other id would not be recognised by
     * either method.
     */
    private static final UUID CARRIER_MODIFIER = UUID.fromString("7a9a8a4f-0a61-4c51-a84a-9dfe1ad4b981");
    /**
     * Persistent-data marker set by initializeConfigured; while it is present every
     * derived-maximum sync returns false, and synchronizeNativeMaximum is the only method here
     * that removes it.
     */
    private static final String PROFILE_INITIALIZED = "ChampionsExactProfileInitialized";
    /**
     * Marker set by setMaximum and applyNpcEditorState; like the profile marker it stops
     * derived-maximum syncs until clearPlayerManualMaximum or synchronizeNativeMaximum removes it.
     */
    private static final String MANUAL_MAXIMUM = "ChampionsExactMaximumOverride";
    /**
     * Plain-string form of the last derived maximum, compared by syncDerivedMaximum to tell
     * whether the stored maximum was changed by something else since the last derived write.
     */
    private static final String DERIVED_MAXIMUM = "ChampionsExactDerivedMaximum";
    /**
     * Max-health base recorded before the carrier changes it; removeCarrier restores it, and
     * playerNativeMaximumBase reads it back only when the schema key below is current.
     */
    private static final String CARRIER_ORIGINAL_BASE = "ChampionsExactCarrierOriginalBase";
    private static final String CARRIER_BASE_SCHEMA = "ChampionsExactCarrierBaseSchema";
    /**
     * A recorded base or derived maximum under a lower schema counts as legacy state:
     * playerNativeMaximumBase then answers the default base, and installCarrier records the base
     * again and stamps this schema.
     */
    private static final int CURRENT_CARRIER_BASE_SCHEMA = 3;
    private static final double DEFAULT_PLAYER_MAXIMUM_BASE = 20.0D;
    /**
     * Cached enum values so parseMode can try exact name matches before the case-insensitive
     * valueOf.
     */
    private static final ExactNumericPolicy.Mode[] MODES = ExactNumericPolicy.Mode.values();
    /**
     * Nesting depth of internal carrier writes on this thread. While it is above zero,
     * onLegacyHurt leaves hurts alone and applyLegacyHurt refuses, so projecting health or driving
     * a death never commits damage a second time.
     */
    private static final ThreadLocal<Integer> INTERNAL = ThreadLocal.withInitial(() -> 0);
    /**
     * Per-thread stack of envelopes for damage() calls in progress; a nested damage() call pushes
     * above the outer one, and the thread-local is removed once the stack empties.
     */
    private static final ThreadLocal<Deque<DamageEnvelope>> DAMAGE_ENVELOPES = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Hit id to the game tick it was committed at. commitDamage drops entries older than the
     * retention and rejects an id still present; every access synchronizes on the map.
     */
    private static final Map<UUID, Long> COMMITTED_HITS = new HashMap<>();
    /**
     * Entities whose death commitDamage drove, with the tick of that death. Weak keys let a
     * removed entity be collected even if consumeAcceptedDeath never runs for it.
     */
    private static final Map<LivingEntity, Long> ACCEPTED_DEATHS = new WeakHashMap<>();
    /**
     * Entity UUID to the tick of its last shadow-divergence log line, used to throttle
     * compareShadow.
     */
    private static final Map<UUID, Long> SHADOW_LOGGED = new HashMap<>();
    private static final long COMMITTED_HIT_RETENTION_TICKS = 40L;
    /**
     * Also the period, in server ticks, at which onServerTick calls pruneTransientState.
     */
    private static final long SHADOW_LOG_RETENTION_TICKS = 200L;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Per-thread commit context flags.
     * <p>
     * {@link #RESOLVED} counts nested commits of already resolved damage; mitigation and damage layers
     * are skipped. {@link #VIDA_EXATA} marks the next commit as an exact-life write; it also skips
     * mitigation and caps the event amount at the request.
     */
    private static final ThreadLocal<int[]> RESOLVED = ThreadLocal.withInitial(() -> new int[1]);
    /**
     * Unlike RESOLVED this is not a counter: damageExactLife sets it to one and restores the
     * previous value afterwards, while commitDamage clears it on entry so any commit nested inside
     * that one does not inherit it.
     */
    private static final ThreadLocal<int[]> VIDA_EXATA = ThreadLocal.withInitial(() -> new int[1]);
    /**
     * Allows non-player entities whose setHealth is not overridden to skip an unchanged carrier write.
     */
    private static final boolean NPC_CARRIER_SKIP = PerfR2.on("npcCarrierSkip");

    private ChampionsExactHealthService() {
    }

    /**
     * Only EXACT mode qualifies; the damage paths require this, while the write methods below
     * accept any managed entity, including SHADOW mode.
     */
    public static boolean isExact(LivingEntity entity) {
        return entity != null
                && ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT
                && ChampionsExactHealthCapability.isCandidate(entity)
                && entity.getCapability(ChampionsExactHealthCapability.INSTANCE).isPresent();
    }

    /** True in any non-legacy mode for a candidate entity carrying the exact capability. */
    public static boolean isManaged(LivingEntity entity) {
        return entity != null && ExactNumericPolicy.mode() != ExactNumericPolicy.Mode.LEGACY
                && ChampionsExactHealthCapability.isCandidate(entity)
                && entity.getCapability(ChampionsExactHealthCapability.INSTANCE).isPresent();
    }

    /**
     * Returns the capability whenever it is attached, without checking the candidate rule or the
     * mode; callers that need those use isExact or isManaged.
     */
    public static ChampionsExactHealthData data(LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        return entity.getCapability(ChampionsExactHealthCapability.INSTANCE).resolve()
                .orElse(null);
    }

    /**
     * Reads the player's native max-health base.
     *
     * <p>A stored original base of the current schema wins. Saves with legacy carrier state use the
     * default base; otherwise the current attribute base is used.
     */
    public static BigDecimal playerNativeMaximumBase(Player player) {
        if (player == null) {
            return BigDecimal.valueOf(DEFAULT_PLAYER_MAXIMUM_BASE);
        }
        CompoundTag persistentData = player.getPersistentData();
        String stored = persistentData.m_128461_(CARRIER_ORIGINAL_BASE);
        // A base is trusted only when the schema stamp is current and the string is non-blank; a
        // parsed negative base is raised to zero.
        if (persistentData.m_128451_(CARRIER_BASE_SCHEMA) >= CURRENT_CARRIER_BASE_SCHEMA
                && stored != null && !stored.isBlank()) {
            try {
                return ExactNumericPolicy.parseDecimal(stored).max(BigDecimal.ZERO);
            } catch (IllegalArgumentException ignored) {
                // A corrupt stored base falls through to the remaining sources.
            }
        }
        // Under legacy state the attribute base may already have been lowered by installCarrier,
        // which sets the base to the carrier maximum when the uncarried value exceeds it, so the
        // default base is answered instead.
        if (hasLegacyPlayerCarrierState(persistentData)) {
            return BigDecimal.valueOf(DEFAULT_PLAYER_MAXIMUM_BASE);
        }
        AttributeInstance attribute = player.m_21051_(Attributes.f_22276_);
        if (attribute == null) {
            return BigDecimal.valueOf(DEFAULT_PLAYER_MAXIMUM_BASE);
        }
        double value = attribute.m_22115_();
        // A non-finite or negative attribute base also falls back to the default of 20.
        if (!Double.isFinite(value) || value < 0.0D) {
            return BigDecimal.valueOf(DEFAULT_PLAYER_MAXIMUM_BASE);
        }
        return BigDecimal.valueOf(value);
    }

    /** Bootstraps the capability if needed, aligns it with the active mode and installs or removes the carrier. */
    public static void ensure(LivingEntity entity) {
        if (entity == null || !ChampionsExactHealthCapability.isCandidate(entity)) {
            return;
        }
        entity.getCapability(ChampionsExactHealthCapability.INSTANCE).ifPresent(data -> {
            // The first touch bootstraps from the native health, clamped at zero, and from
            // fallbackMaximum, recording the active mode.
            if (!data.initialized()) {
                BigDecimal maximum = fallbackMaximum(entity);
                BigDecimal current = BigDecimal.valueOf(Math.max(0.0F, entity.m_21223_()));
                data.bootstrap(current, maximum, ExactNumericPolicy.mode());
            }
            ExactNumericPolicy.Mode currentMode = ExactNumericPolicy.mode();
            // Reconcile with the carrier only when the stored mode differs from the active one.
            ExactNumericPolicy.Mode storedMode = parseMode(data.mode());
            // The reconcile runs only for an initialized entity whose stored mode differs from the
            // active one; an unknown or missing stored mode parses as LEGACY, so it reconciles
            // whenever the active mode is not LEGACY.
            if (data.initialized() && storedMode != currentMode) {
                try {
                    data.reconcileCarrier(entity.m_21223_(), carrierMaximum(entity));
                } catch (IllegalArgumentException invalidCarrier) {
                    // An invalid carrier is logged and the stored value is kept.
                    LOGGER.warn("Ignoring invalid exact-health carrier reconciliation for entity {}: {}",
                            entity.m_20148_(), invalidCarrier.getMessage());
                }
            }
            // The mode is stored after the reconcile, so the next ensure under the same active
            // mode skips it.
            data.setMode(currentMode);
            if (currentMode == ExactNumericPolicy.Mode.EXACT) {
                installCarrier(entity);
            } else {
                removeCarrier(entity);
            }
            // The projection is limited to entities passing both liveness checks, so a dead or
            // dying entity's carrier is not rewritten from the exact value.
            if (currentMode == ExactNumericPolicy.Mode.EXACT && entity.m_6084_() && !entity.m_21224_()) {
                project(entity, data);
            }
        });
    }

    /**
     * Tries each constant's exact name, then a trimmed upper-case valueOf, so " exact " parses as
     * EXACT; null and unknown names become LEGACY.
     */
    private static ExactNumericPolicy.Mode parseMode(String mode) {
        if (mode == null) {
            return ExactNumericPolicy.Mode.LEGACY;
        }
        for (ExactNumericPolicy.Mode value : MODES) {
            if (value.name().equals(mode)) {
                return value;
            }
        }
        try {
            return ExactNumericPolicy.Mode.valueOf(mode.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return ExactNumericPolicy.Mode.LEGACY;
        }
    }

    /** Loads the capability from NBT, using the entity's current health and fallback maximum as defaults. */
    public static void load(LivingEntity entity, ChampionsExactHealthData data, CompoundTag tag) {
        if (data == null) {
            return;
        }
        data.load(tag,
                entity == null ? BigDecimal.ZERO : BigDecimal.valueOf(Math.max(0.0F, entity.m_21223_())),
                entity == null ? BigDecimal.ONE : fallbackMaximum(entity),
                ExactNumericPolicy.mode());
    }

    /**
     * Falls back to the native health, clamped at zero, when the capability is absent. Otherwise
     * ensure runs first, so a read can bootstrap the data, install or remove the carrier and
     * project the value.
     */
    public static BigDecimal current(LivingEntity entity) {
        ChampionsExactHealthData data = data(entity);
        if (data == null) {
            return entity == null ? BigDecimal.ZERO : BigDecimal.valueOf(Math.max(0.0F, entity.m_21223_()));
        }
        ensure(entity);
        return data.current();
    }

    /**
     * Same shape as current: the native maximum without the capability, otherwise the exact
     * maximum after ensure.
     */
    public static BigDecimal maximum(LivingEntity entity) {
        ChampionsExactHealthData data = data(entity);
        if (data == null) {
            return entity == null ? BigDecimal.ZERO : BigDecimal.valueOf(Math.max(0.0F, entity.m_21233_()));
        }
        ensure(entity);
        return data.maximum();
    }

    /**
     * Rejects a null, zero or negative maximum. On success the maximum becomes a manual override:
     * the manual marker is set and the derived record removed, so stat-driven derived syncs stop
     * changing it.
     */
    public static boolean setMaximum(LivingEntity entity, BigDecimal maximum) {
        if (!isManaged(entity) || maximum == null || maximum.signum() <= 0) {
            return false;
        }
        ChampionsExactHealthData data = data(entity);
        if (data == null) {
            return false;
        }
        ensure(entity);
        // The duel-boss guard receives the current health and the proposed maximum and can veto
        // the write before anything is stored.
        if (ChampionsDuelBossGuard.blocksHealthWrite(entity, data.current(), maximum)) {
            return false;
        }
        data.setMaximumPreservingDelta(ExactNumericPolicy.requireDecimal(maximum));
        entity.getPersistentData().m_128379_(MANUAL_MAXIMUM, true);
        entity.getPersistentData().m_128473_(DERIVED_MAXIMUM);
        projectAndSync(entity, data);
        return true;
    }

    /** Applies a runtime-derived maximum without treating it as a manual editor override. */
    public static boolean syncDerivedMaximum(LivingEntity entity, BigDecimal maximum) {
        return syncDerivedMaximum(entity, maximum, false);
    }

    /**
     * Applies the player's derived maximum from stats, regardless of the previously recorded derived
     * value.
     */
    public static boolean syncPlayerDerivedMaximum(ServerPlayer player, BigDecimal maximum) {
        return syncDerivedMaximum(player, maximum, true);
    }

    /** Same as {@link #syncPlayerDerivedMaximum}, leaving the client and tracking sync to its caller. */
    public static boolean syncPlayerDerivedMaximumSilently(ServerPlayer player, BigDecimal maximum) {
        return syncDerivedMaximum(player, maximum, true, false);
    }

    private static boolean syncDerivedMaximum(LivingEntity entity, BigDecimal maximum, boolean playerRuntimeValue) {
        return syncDerivedMaximum(entity, maximum, playerRuntimeValue, true);
    }

    /**
     * Returns true only when the stored maximum actually changed; onServerTick uses that result to
     * decide on a resync. A manual or profile marker makes every variant return false without
     * touching the data.
     */
    private static boolean syncDerivedMaximum(LivingEntity entity, BigDecimal maximum, boolean playerRuntimeValue,
                                              boolean publish) {
        if (!isManaged(entity) || maximum == null || maximum.signum() <= 0) {
            return false;
        }
        ChampionsExactHealthData data = data(entity);
        if (data == null) {
            return false;
        }
        CompoundTag tag = entity.getPersistentData();
        if (tag.m_128471_(MANUAL_MAXIMUM) || tag.m_128471_(PROFILE_INITIALIZED)) {
            return false;
        }
        ensure(entity);
        String previous = tag.m_128461_(DERIVED_MAXIMUM);
        // On a load without a recorded derived maximum, adopt the loaded maximum as the baseline.
        if (!playerRuntimeValue && data.loadedFromNbt() && (previous == null || previous.isBlank())) {
            tag.m_128359_(DERIVED_MAXIMUM, data.maximum().stripTrailingZeros().toPlainString());
            return false;
        }
        try {
            // Targets below one are raised to one, e.g. a derived 0.5 becomes 1.
            BigDecimal target = ExactNumericPolicy.requireDecimal(maximum.max(BigDecimal.ONE));
            // A maximum that no longer matches the recorded derived value is left alone.
            if (!playerRuntimeValue && previous != null && !previous.isBlank()
                    && data.maximum().compareTo(ExactNumericPolicy.parseDecimal(previous)) != 0) {
                return false;
            }
            BigDecimal stored = data.maximum();
            boolean changed = stored.compareTo(target) != 0;
            data.setMaximumPreservingDelta(target);
            String serialized = target.stripTrailingZeros().toPlainString();
            // The persistent record is rewritten only when its string form differs, so an
            // unchanged target causes no tag write.
            if (!serialized.equals(previous)) {
                tag.m_128359_(DERIVED_MAXIMUM, serialized);
            }
            if (changed) {
                // Without publish, only the carrier is projected in EXACT mode and the caller is
                // left to send the sync.
                if (publish) {
                    projectAndSync(entity, data);
                } else if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT) {
                    project(entity, data);
                }
            }
            return changed;
        } catch (IllegalArgumentException invalidSeededMaximum) {
            return false;
        }
    }

    public static boolean hasManualMaximum(LivingEntity entity) {
        return entity != null && entity.getPersistentData().m_128471_(MANUAL_MAXIMUM);
    }

    /**
     * Clears a player's manual and derived maximum markers and re-derives the maximum from stats.
     */
    public static boolean clearPlayerManualMaximum(ServerPlayer player) {
        if (player == null || !isManaged(player)) {
            return false;
        }
        CompoundTag tag = player.getPersistentData();
        tag.m_128473_(MANUAL_MAXIMUM);
        tag.m_128473_(DERIVED_MAXIMUM);
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> {
            syncPlayerDerivedMaximum(player, stats.getMaxHealthExact());
            return true;
        }).orElse(false);
    }

    /**
     * Adopts a native maximum without turning it into an editor override.
     *
     * <p>Overrides, the manual marker and the profile marker are cleared, and the supplied value is
     * recorded as the derived maximum.
     */
    public static boolean synchronizeNativeMaximum(LivingEntity entity, BigDecimal maximum) {
        if (!isManaged(entity) || maximum == null || maximum.signum() <= 0) {
            return false;
        }
        ChampionsExactHealthData data = data(entity);
        if (data == null) {
            return false;
        }
        ensure(entity);
        if (ChampionsDuelBossGuard.blocksHealthWrite(entity, data.current(), maximum)) {
            return false;
        }
        data.setMaximumPreservingDelta(ExactNumericPolicy.requireDecimal(maximum));
        // Overrides are cleared and the supplied value, not its normalized form, is recorded as
        // the derived maximum string.
        data.clearOverrides();
        CompoundTag tag = entity.getPersistentData();
        tag.m_128473_(MANUAL_MAXIMUM);
        tag.m_128473_(PROFILE_INITIALIZED);
        tag.m_128359_(DERIVED_MAXIMUM, maximum.stripTrailingZeros().toPlainString());
        projectAndSync(entity, data);
        return true;
    }

    /**
     * Marks a profile-driven entity as initialized. A fresh entity gets the configured maximum as full
     * health plus the given damage overrides; an entity with saved state is left untouched.
     */
    public static boolean initializeConfigured(LivingEntity entity, BigDecimal maximum,
                                               BigDecimal expectedMelee, BigDecimal expectedKi) {
        if (!isManaged(entity) || maximum == null || maximum.signum() <= 0) {
            return false;
        }
        ChampionsExactHealthData data = data(entity);
        if (data == null) {
            return false;
        }
        CompoundTag tag = entity.getPersistentData();
        ensure(entity);
        // Idempotent: an entity already marked, or one initialized from saved NBT, only gets the
        // marker again and reports success.
        if (tag.m_128471_(PROFILE_INITIALIZED) || (data.loadedFromNbt() && data.initialized())) {
            tag.m_128379_(PROFILE_INITIALIZED, true);
            return true;
        }
        data.setMaximumPreservingDelta(ExactNumericPolicy.requireDecimal(maximum));
        // A fresh entity starts at full health under the configured maximum.
        data.setCurrent(data.maximum());
        // Negative damage overrides are ignored while zero is stored; a null leaves any existing
        // override in place.
        if (expectedMelee != null && expectedMelee.signum() >= 0) {
            data.setMeleeDamageOverride(ExactNumericPolicy.requireDecimal(expectedMelee));
        }
        if (expectedKi != null && expectedKi.signum() >= 0) {
            data.setKiDamageOverride(ExactNumericPolicy.requireDecimal(expectedKi));
        }
        tag.m_128379_(PROFILE_INITIALIZED, true);
        tag.m_128359_(DERIVED_MAXIMUM, data.maximum().stripTrailingZeros().toPlainString());
        projectAndSync(entity, data);
        return true;
    }

    /** Reads the stored override of the given kind, or {@code null} when none is set. */
    public static BigDecimal override(LivingEntity entity, String key) {
        ChampionsExactHealthData data = data(entity);
        if (data == null || key == null) {
            return null;
        }
        // Aliases are folded first, so "bp", "battle_power" and "battlepower" read the same value;
        // unknown kinds read as null.
        return switch (normalizeOverrideKind(key)) {
            case "melee" -> data.meleeDamageOverride();
            case "ranged" -> data.rangedDamageOverride();
            case "ki" -> data.kiDamageOverride();
            case "defense" -> data.defenseOverride();
            case "regeneration" -> data.regenerationOverride();
            case "battlepower" -> data.battlePowerOverride();
            default -> null;
        };
    }

    /** Stores a non-negative exact override of the given kind. */
    public static boolean setExactOverride(LivingEntity entity, String key, BigDecimal value) {
        if (!isManaged(entity) || value == null) {
            return false;
        }
        BigDecimal normalizedValue;
        try {
            normalizedValue = ExactNumericPolicy.requireDecimal(value);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
        // The value is normalized before the sign check, and a negative result is refused.
        if (normalizedValue.signum() < 0) {
            return false;
        }
        ChampionsExactHealthData data = data(entity);
        if (data == null) {
            return false;
        }
        ensure(entity);
        switch (normalizeOverrideKind(key)) {
            case "melee" -> data.setMeleeDamageOverride(normalizedValue);
            case "ranged" -> data.setRangedDamageOverride(normalizedValue);
            case "ki" -> data.setKiDamageOverride(normalizedValue);
            case "defense" -> data.setDefenseOverride(normalizedValue);
            case "regeneration" -> data.setRegenerationOverride(normalizedValue);
            case "battlepower" -> data.setBattlePowerOverride(normalizedValue);
            // An unknown kind returns false after ensure has already run, so the call can still
            // have bootstrapped or reprojected the entity.
            default -> {
                return false;
            }
        }
        projectAndSync(entity, data);
        return true;
    }

    public static boolean clearExactOverride(LivingEntity entity, String key) {
        if (!isManaged(entity)) {
            return false;
        }
        ChampionsExactHealthData data = data(entity);
        if (data == null) {
            return false;
        }
        ensure(entity);
        String kind = normalizeOverrideKind(key);
        BigDecimal current = override(entity, kind);
        if (!isOverrideKind(kind)) {
            return false;
        }
        // Clearing a kind that has no override succeeds without a sync; an unknown kind returns
        // false.
        if (current == null) {
            return true;
        }
        switch (kind) {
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

    public static boolean clearExactOverrides(LivingEntity entity) {
        if (!isManaged(entity)) {
            return false;
        }
        ChampionsExactHealthData data = data(entity);
        if (data == null) {
            return false;
        }
        ensure(entity);
        // Nothing to clear: succeed without a sync.
        boolean changed = data.meleeDamageOverride() != null || data.rangedDamageOverride() != null
                || data.kiDamageOverride() != null || data.defenseOverride() != null
                || data.regenerationOverride() != null || data.battlePowerOverride() != null;
        if (!changed) {
            return true;
        }
        data.clearOverrides();
        projectAndSync(entity, data);
        return true;
    }

    /**
     * Applies the NPC editor's exact state: current and maximum health plus the optional overrides.
     * The maximum is then treated as a manual override.
     */
    public static boolean applyNpcEditorState(LivingEntity entity, BigDecimal current, BigDecimal maximum,
                                              BigDecimal melee, BigDecimal ranged, BigDecimal ki,
                                              BigDecimal defense, BigDecimal regeneration,
                                              BigDecimal battlePower) {
        // Requires 0 <= current <= maximum and a positive maximum; e.g. current 120 with maximum
        // 100 is refused before any normalization.
        if (!isManaged(entity) || current == null || maximum == null || maximum.signum() <= 0
                || current.signum() < 0 || current.compareTo(maximum) > 0) {
            return false;
        }
        try {
            BigDecimal normalizedCurrent = ExactNumericPolicy.requireDecimal(current);
            BigDecimal normalizedMaximum = ExactNumericPolicy.requireDecimal(maximum);
            // The order here must match applyEditorState's parameters: melee, ranged, ki, defense,
            // regeneration, battle power. Nulls are kept as null and any negative value refuses
            // the whole edit.
            BigDecimal[] normalized = new BigDecimal[] {melee, ranged, ki, defense, regeneration, battlePower};
            for (int i = 0; i < normalized.length; i++) {
                if (normalized[i] == null) {
                    continue;
                }
                normalized[i] = ExactNumericPolicy.requireDecimal(normalized[i]);
                if (normalized[i].signum() < 0) {
                    return false;
                }
            }
            ChampionsExactHealthData data = data(entity);
            if (data == null) {
                return false;
            }
            ensure(entity);
            // Unlike setMaximum, the guard is asked about the proposed current health rather than
            // the maximum.
            if (ChampionsDuelBossGuard.blocksHealthWrite(entity, data.current(), normalizedCurrent)) {
                return false;
            }
            data.applyEditorState(normalizedCurrent, normalizedMaximum, normalized[0], normalized[1],
                    normalized[2], normalized[3], normalized[4], normalized[5]);
            entity.getPersistentData().m_128379_(MANUAL_MAXIMUM, true);
            entity.getPersistentData().m_128473_(DERIVED_MAXIMUM);
            projectAndSync(entity, data);
            return true;
        } catch (IllegalArgumentException invalidState) {
            return false;
        }
    }

    /**
     * Trims and lower-cases, then folds aliases: "Regen" becomes "regeneration", " BP " becomes
     * "battlepower", null becomes the empty string, which matches no kind.
     */
    private static String normalizeOverrideKind(String key) {
        if (key == null) {
            return "";
        }
        return switch (key.trim().toLowerCase(Locale.ROOT)) {
            case "regen", "regeneration" -> "regeneration";
            case "battle_power", "battle-power", "battlepower", "bp" -> "battlepower";
            default -> key.trim().toLowerCase(Locale.ROOT);
        };
    }

    private static boolean isOverrideKind(String kind) {
        return switch (kind) {
            case "melee", "ranged", "ki", "defense", "regeneration", "battlepower" -> true;
            default -> false;
        };
    }

    /**
     * Sends one entity's exact state to a single player, bootstrapping it first if needed; nothing
     * is sent in LEGACY mode or before the data is initialized.
     */
    public static void syncTo(LivingEntity entity, ServerPlayer player) {
        if (entity == null || player == null || entity.m_9236_().m_5776_()) {
            return;
        }
        if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.LEGACY) {
            return;
        }
        ChampionsExactHealthData data = data(entity);
        if (data == null) {
            return;
        }
        if (!data.initialized()) {
            ensure(entity);
            data = data(entity);
        }
        if (data != null && data.initialized()) {
            NetworkHandler.sendToPlayer(new ChampionsExactHealthSyncS2C(entity, data), player);
            ChampionsNumericDisplayService.syncTo(entity, player);
        }
    }

    /**
     * Unlike syncTo this does not run ensure, so uninitialized data is never published.
     */
    public static void syncToTracking(LivingEntity entity) {
        if (!isManaged(entity)) {
            return;
        }
        ChampionsExactHealthData data = data(entity);
        if (data != null && data.initialized()) {
            projectAndSync(entity, data);
        }
    }

    public static boolean setCurrent(LivingEntity entity, BigDecimal current) {
        return setCurrent(entity, current, true);
    }

    public static boolean setCurrentSilently(LivingEntity entity, BigDecimal current) {
        return setCurrent(entity, current, false);
    }

    /**
     * Shared by setCurrent and setCurrentSilently; the duel-boss guard compares the current and
     * proposed health and can veto the write.
     */
    private static boolean setCurrent(LivingEntity entity, BigDecimal current, boolean publish) {
        if (!isManaged(entity) || current == null) {
            return false;
        }
        ChampionsExactHealthData data = data(entity);
        if (data == null) {
            return false;
        }
        ensure(entity);
        if (ChampionsDuelBossGuard.blocksHealthWrite(entity, data.current(), current)) {
            return false;
        }
        // An accepted native death keeps the exact health at zero.
        data.setCurrent(ChampionsHybridNpcService.hasAcceptedNativeDeath(entity)
                ? BigDecimal.ZERO : ExactNumericPolicy.normalizeComputedDecimal(current));
        if (publish) {
            projectAndSync(entity, data);
        } else if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT) {
            // A silent write still projects the carrier; the caller owns the sync.
            project(entity, data);
        }
        return true;
    }

    /**
     * Checks run in a fixed order: managed entity and positive amount, no-heal rule, the three
     * healing modifiers, then an accepted native death. A modifier chain that ends at null or a
     * non-positive amount refuses the heal.
     */
    public static boolean heal(LivingEntity entity, BigDecimal amount) {
        if (!isManaged(entity) || amount == null || amount.signum() <= 0) {
            return false;
        }
        // Healing is refused entirely while a no-heal rule applies.
        if (RegrasGate.curaBloqueada(entity)) {
            return false;
        }
        // Healing modifiers, applied in this order.
        BigDecimal modified = LinhagemServico.curaExata(entity, amount);
        modified = PassiveEventHandler.bonusCuraExata(entity, modified);
        modified = ChampionsDivinoApi.curaRecebida(entity, modified);
        if (modified == null || modified.signum() <= 0) {
            return false;
        }
        if (ChampionsHybridNpcService.hasAcceptedNativeDeath(entity)) {
            return false;
        }
        ChampionsExactHealthData data = data(entity);
        if (data == null) {
            return false;
        }
        ensure(entity);
        BigDecimal before = data.current();
        long beforeRevision = data.revision();
        data.heal(ExactNumericPolicy.normalizeComputedDecimal(modified));
        // An unchanged revision means data.heal changed nothing, so only the carrier is
        // reprojected in EXACT mode and no sync or impact packet is sent, though the call still
        // reports success.
        if (data.revision() == beforeRevision) {
            if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT) {
                project(entity, data);
            }
            return true;
        }
        projectAndSync(entity, data);
        // The healed amount is the difference of the exact values, clamped at zero; e.g. 80 before
        // and 100 after yields an impact of 20.
        BigDecimal healed = data.current().subtract(before).max(BigDecimal.ZERO);
        if (healed.signum() > 0
                && ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT
                && entity.m_9236_() instanceof ServerLevel) {
            long serverTick = entity.m_9236_().m_46467_();
            // The boolean argument is true here and false in commitDamage, separating heal impacts
            // from damage impacts; each heal impact gets a fresh random id.
            ChampionsExactImpactS2C packet = new ChampionsExactImpactS2C(
                    UUID.randomUUID(), entity.m_19879_(), entity.m_20148_(), true,
                    healed.toPlainString(), data.maximum().toPlainString(),
                    serverTick, data.revision());
            NetworkHandler.sendToTrackingEntityAndSelf(packet, entity);
        }
        return true;
    }

    /**
     * maximum runs ensure before the write, so a full heal on uninitialized data bootstraps it
     * first.
     */
    public static boolean fullHeal(LivingEntity entity) {
        return setCurrent(entity, maximum(entity));
    }

    /**
     * Restores full exact health without syncing; callers that need the sync use
     * {@link #fullHeal(LivingEntity)}.
     */
    public static boolean fullHealSilently(LivingEntity entity) {
        return setCurrentSilently(entity, maximum(entity));
    }

    /**
     * The overloads below fill in defaults for the widest variant: death allowed, a random hit id,
     * the "dragonminez:exact_damage" ability, zero penetration and no posture type or posture hit
     * id.
     */
    public static boolean damage(LivingEntity attacker, LivingEntity target, BigDecimal amount,
                                 DamageSource source) {
        return damage(attacker, target, amount, source, true, UUID.randomUUID(), "dragonminez:exact_damage");
    }

    public static boolean damage(LivingEntity attacker, LivingEntity target, BigDecimal amount,
                                 DamageSource source, boolean allowDeath) {
        return damage(attacker, target, amount, source, allowDeath, UUID.randomUUID(),
                "dragonminez:exact_damage");
    }

    public static boolean damage(LivingEntity attacker, LivingEntity target, BigDecimal amount,
                                 DamageSource source, boolean allowDeath, UUID hitId, String ability) {
        return damage(attacker, target, amount, source, allowDeath, hitId, ability, BigDecimal.ZERO, null);
    }

    public static boolean damage(LivingEntity attacker, LivingEntity target, BigDecimal amount,
                                 DamageSource source, boolean allowDeath, UUID hitId, String ability,
                                 BigDecimal defensePenetration) {
        return damage(attacker, target, amount, source, allowDeath, hitId, ability, defensePenetration, null);
    }

    public static boolean damage(LivingEntity attacker, LivingEntity target, BigDecimal amount,
                                 DamageSource source, boolean allowDeath, UUID hitId, String ability,
                                 BigDecimal defensePenetration, String postureTypeKey) {
        return damage(attacker, target, amount, source, allowDeath, hitId, ability, defensePenetration,
                postureTypeKey, null);
    }

    /**
     * Deals exact damage through the native hurt path. The envelope pushed here carries the exact
     * amount to the hurt handlers; returns whether the hit was committed.
     */
    public static boolean damage(LivingEntity attacker, LivingEntity target, BigDecimal amount,
                                 DamageSource source, boolean allowDeath, UUID hitId, String ability,
                                 BigDecimal defensePenetration, String postureTypeKey, UUID postureHitId) {
        // The duel-boss and flow-damage checks run before the exact checks, so they apply even
        // when the target is not exact.
        if (!ChampionsDuelBossGuard.damageAllowed(target, attacker, source)
                || ChampionsCombatService.blocksFlowDamage(source, target)) {
            return false;
        }
        if (!isExact(target) || source == null || amount == null || amount.signum() <= 0 || !target.m_6084_()) {
            return false;
        }
        final BigDecimal normalizedAmount;
        final BigDecimal normalizedPenetration;
        try {
            normalizedAmount = ExactNumericPolicy.normalizeComputedDecimal(amount);
            normalizedPenetration = ExactNumericPolicy.normalizeComputedDecimal(
                    defensePenetration == null ? BigDecimal.ZERO : defensePenetration);
        } catch (IllegalArgumentException invalidMagnitude) {
            return false;
        }
        // The native hurt needs a float; a value above float range saturates and a non-finite
        // result refuses the hit, while a positive amount that rounds to zero, e.g. 1E-60, is
        // raised to the smallest normal float so the hurt still fires.
        float projection = ExactNumericPolicy.toFloatSaturated(normalizedAmount);
        if (!Float.isFinite(projection)) {
            return false;
        }
        // A positive exact hit never projects to zero; use the smallest normal float instead.
        if (projection <= 0.0F) {
            projection = Float.MIN_NORMAL;
        }
        // The envelope stores the resisted amount and projection, while the native hurt below is
        // driven with the unresisted projection.
        ExactDamageProjection exactProjection = ExactDamageProjection.resisted(
                normalizedAmount, projection,
                ChampionsHybridNpcService.nativeResistanceMultiplier(target, source));
        DamageEnvelope envelope = new DamageEnvelope(target.m_20148_(), attacker, source,
                exactProjection.amount(), exactProjection.projection(), allowDeath,
                hitId == null ? UUID.randomUUID() : hitId,
                ability == null ? "dragonminez:exact_damage" : ability,
                normalizedPenetration, postureTypeKey, postureHitId);
        Deque<DamageEnvelope> stack = DAMAGE_ENVELOPES.get();
        stack.push(envelope);
        try {
            // The hurt reaches onLegacyHurt on this thread, which finds this envelope and commits;
            // the result is the committed flag, so a hurt cancelled or stopped before that handler
            // returns false.
            target.m_6469_(source, projection);
            return envelope.committed;
        } finally {
            // Pop this envelope; after a nested call it may no longer be on top.
            if (!stack.isEmpty() && stack.peek() == envelope) {
                stack.pop();
            } else {
                stack.remove(envelope);
            }
            if (stack.isEmpty()) {
                DAMAGE_ENVELOPES.remove();
            }
        }
    }

    /**
     * Writes the exact amount of the envelope currently hurting {@code entity} into the incoming
     * damage sidecar, stamped with the current game time.
     */
    public static void seedActiveEnvelope(LivingEntity entity) {
        DamageEnvelope envelope = activeEnvelope(entity);
        if (envelope == null) {
            return;
        }
        entity.getPersistentData().m_128359_("ChampionsExactIncomingDamage",
                (envelope.legacyOverride == null ? envelope.amount : envelope.legacyOverride)
                        .stripTrailingZeros().toPlainString());
        entity.getPersistentData().m_128356_("ChampionsExactIncomingDamageAt",
                entity.m_9236_().m_46467_());
    }

    /**
     * Seeds the incoming damage sidecar for a native hurt from a non-player living attacker on an
     * exact player outside any envelope.
     */
    public static void seedNativeNpcDamage(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim instanceof Player) || !isExact(victim)) {
            return;
        }
        DamageEnvelope active = activeEnvelope(victim);
        if (active != null) {
            return;
        }
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker) || attacker instanceof Player) {
            return;
        }
        BigDecimal amount = resolveSourceOverride(event.getSource(), event.getAmount());
        if (amount == null) {
            if (!Float.isFinite(event.getAmount())) {
                return;
            }
            amount = BigDecimal.valueOf(event.getAmount());
        }
        victim.getPersistentData().m_128359_("ChampionsExactIncomingDamage", amount.toPlainString());
        victim.getPersistentData().m_128356_("ChampionsExactIncomingDamageAt",
                victim.m_9236_().m_46467_());
    }

    /**
     * Matches by UUID, scanning from the most recently pushed envelope, so within nested calls on
     * the same target the innermost one wins.
     */
    private static DamageEnvelope activeEnvelope(LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        for (DamageEnvelope envelope : DAMAGE_ENVELOPES.get()) {
            if (envelope.target.equals(entity.m_20148_())) {
                return envelope;
            }
        }
        return null;
    }

    public static boolean hasActiveEnvelope(LivingEntity entity) {
        return activeEnvelope(entity) != null;
    }

    /**
     * The ability of the damage envelope currently hurting {@code entity}, or {@code null} when
     * there is none.
     */
    public static String activeAbility(LivingEntity entity) {
        DamageEnvelope active = activeEnvelope(entity);
        return active == null ? null : active.ability;
    }

    /**
     * Commits damage that has already been resolved: the requested amount is used as is, and
     * mitigation and damage layers are skipped.
     */
    public static boolean damageResolved(LivingEntity attacker, LivingEntity target,
                                         BigDecimal resolved, DamageSource source, UUID hitId, String ability) {
        if (target == null || resolved == null || resolved.signum() <= 0
                || !isExact(target) || !target.m_6084_()) {
            return false;
        }
        RESOLVED.get()[0]++;
        try {
            return commitDamage(attacker, target, resolved, source, true, hitId, ability,
                    BigDecimal.ZERO, null, null);
        } finally {
            RESOLVED.get()[0]--;
        }
    }

    /**
     * Commits an exact life decrement: mitigation and damage layers are skipped and the event amount
     * cannot exceed the request.
     */
    public static boolean damageExactLife(LivingEntity attacker, LivingEntity target, BigDecimal amount,
                                          DamageSource source, UUID hitId, String ability) {
        if (target == null || amount == null || amount.signum() <= 0
                || !isExact(target) || !target.m_6084_()) {
            return false;
        }
        // The previous flag value is saved and restored, although commitDamage itself clears the
        // flag as soon as it starts.
        int[] flag = VIDA_EXATA.get();
        int previous = flag[0];
        flag[0] = 1;
        try {
            return commitDamage(attacker, target, amount, source, true, hitId, ability,
                    BigDecimal.ZERO, null, null);
        } finally {
            flag[0] = previous;
        }
    }

    /**
     * Every refusal returns through traceReject, which records the reason when tracing is active
     * and always yields false. Checks run before any state changes, so a refused hit leaves
     * health, hit ids and posture untouched.
     */
    private static boolean commitDamage(LivingEntity attacker, LivingEntity target, BigDecimal amount,
                                        DamageSource source, boolean allowDeath, UUID hitId, String ability,
                                        BigDecimal defensePenetration, String postureTypeKey,
                                        DamageEnvelope envelope) {
        // The exact-life flag applies to this commit only.
        boolean exactLifeOnly = VIDA_EXATA.get()[0] > 0;
        VIDA_EXATA.get()[0] = 0;
        if (!isExact(target) || amount == null || amount.signum() <= 0 || !target.m_6084_()) {
            return traceReject(target, "entrada exact=" + isExact(target)
                    + " valor=" + amount + " vivo=" + target.m_6084_());
        }
        // The attacker is the one given, else the source's causing living entity, else the owner
        // of a ki projectile.
        LivingEntity actualAttacker = resolveAttacker(attacker, source);
        if (actualAttacker != null
                && !ChampionsCombatEligibility.canTarget(actualAttacker, target)) {
            return traceReject(target, "combat_ineligible");
        }
        if (!ChampionsDuelBossGuard.damageAllowed(target, actualAttacker, source)) {
            return traceReject(target, "duelBossGuard");
        }
        // Nonlethal protection is evaluated once here; a protected target that is already knocked
        // down takes no further hits.
        boolean required = ChampionsNonlethalDamage.protects(actualAttacker, target);
        if (required && ChampionsNonlethalDamage.knockedDown(target)) {
            return traceReject(target, "naoLetal_derrubado");
        }
        // With a source, the instance rule is asked whether the source can damage the target;
        // without one, whether the attacker may interact with it.
        if (source != null && !ChampionsInstanceService.canDamage(source, target)) {
            return traceReject(target, "instancia_canDamage");
        }
        if (source == null && actualAttacker != null
                && !ChampionsInstanceService.canInteract(actualAttacker, target)) {
            return traceReject(target, "instancia_canInteract");
        }
        // Source-less player versus player hits respect regions where PvP is denied.
        if (source == null && actualAttacker instanceof ServerPlayer denied
                && target instanceof ServerPlayer deniedTarget
                && ChampionsRegionApi.isPvpDenied(denied.m_36316_().getName(), deniedTarget.m_36316_().getName())) {
            return traceReject(target, "regiao_pvp_negado");
        }

        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.DAMAGE,
                "exact-boundary target=%s attacker=%s hit=%s ability=%s amount=%s source=%s envelope=%s",
                target.m_20148_(),
                actualAttacker == null ? "null" : actualAttacker.m_20148_(),
                hitId, ability,
                amount.stripTrailingZeros().toEngineeringString(),
                source == null ? "null" : source.m_19385_(),
                envelope == null ? "none" : "present");
        // A missing hit id gets a random one, which can never match an earlier commit, so
        // deduplication only affects callers that reuse ids.
        UUID effectiveHitId = hitId == null ? UUID.randomUUID() : hitId;
        // Posture uses the envelope's own hit id when one was given.
        UUID effectivePostureHitId = envelope != null && envelope.postureHitId != null
                ? envelope.postureHitId : effectiveHitId;
        long currentTick = target.m_9236_().m_46467_();
        // Expired ids are purged before the lookup; e.g. an id committed at tick 100 is rejected
        // at tick 140 but accepted again at tick 141, since 141 - 100 = 41 exceeds the 40-tick
        // retention.
        synchronized (COMMITTED_HITS) {
            COMMITTED_HITS.entrySet().removeIf(entry ->
                    currentTick - entry.getValue() > COMMITTED_HIT_RETENTION_TICKS);
            if (COMMITTED_HITS.containsKey(effectiveHitId)) {
                return traceReject(target, "hit_duplicado id=" + effectiveHitId);
            }
        }

        final BigDecimal normalizedRequest;
        try {
            normalizedRequest = ExactNumericPolicy.normalizeComputedDecimal(amount);
        } catch (IllegalArgumentException invalidMagnitude) {
            return traceReject(target, "magnitude_invalida valor=" + amount);
        }
        ChampionsExactDamageEvent event = new ChampionsExactDamageEvent(
                effectiveHitId, actualAttacker, target, source, ability, normalizedRequest);
        if (defensePenetration != null) {
            event.setDefensePenetration(defensePenetration);
        }
        // Posting returns true when a listener cancels; a listener lowering the amount to zero or
        // below also refuses the hit.
        boolean accepted = !MinecraftForge.EVENT_BUS.post(event) && event.amount().signum() > 0;
        if (!accepted) {
            return traceReject(target, "eventoExato cancelado=" + event.isCanceled()
                    + " valor=" + event.amount()
                    + " atacante=" + ChampionsDamageTrace.entity(actualAttacker));
        }

        final BigDecimal eventRequest;
        final BigDecimal preMitigationPenetration;
        try {
            eventRequest = ExactNumericPolicy.normalizeComputedDecimal(event.amount());
            preMitigationPenetration = ExactNumericPolicy.normalizeComputedDecimal(
                    event.defensePenetration());
        } catch (IllegalArgumentException invalidMagnitude) {
            return traceReject(target, "magnitude_evento_invalida valor=" + event.amount());
        }
        // The mitigation input depends on the commit kind: resolved commits ignore the event's
        // amount, exact-life commits take the smaller of event and request so a listener can lower
        // but not raise it, e.g. request 50 and event 80 gives 50, and ordinary hits take the
        // event amount.
        boolean resolvedCommit = RESOLVED.get()[0] > 0;
        BigDecimal mitigationInput;
        if (resolvedCommit) {
            mitigationInput = normalizedRequest;
        } else if (exactLifeOnly) {
            mitigationInput = eventRequest.min(normalizedRequest);
        } else {
            mitigationInput = eventRequest;
        }
        // A target marked as already mitigated skips mitigation once; the marker is always consumed.
        if (!resolvedCommit && !exactLifeOnly) {
            if (!target.getPersistentData().m_128471_("ChampionsExactMitigated")) {
                mitigationInput = applyExactMitigation(
                        actualAttacker, target, mitigationInput, preMitigationPenetration, source);
            } else {
                target.getPersistentData().m_128473_("ChampionsExactMitigated");
            }
        } else {
            target.getPersistentData().m_128473_("ChampionsExactMitigated");
        }
        // The capability is checked only after mitigation, so a target without data has still
        // consumed its mitigated marker.
        ChampionsExactHealthData data = data(target);
        if (data == null) {
            return traceReject(target, "sem_capability");
        }
        ensure(target);
        BigDecimal before = data.current();

        // Damage layers and the public damage modifier apply to ordinary hits only.
        if (!resolvedCommit && !exactLifeOnly) {
            // Layers wrap inside out: racial passives, class mitigation, lineage, artefacts, then
            // the divine layer, each fed the previous result; the public damage API then gets the
            // last word and a policy violation refuses the hit.
            BigDecimal modified = DivinoDano.camada(
                    actualAttacker, target, ArtefatosCombate.camada(
                    actualAttacker, target, LinhagemServico.camada(
                    actualAttacker, target, PassiveEventHandler
                            .mitigacaoClasseExata(actualAttacker, target,
                            ChampionsRacialPassives
                                    .mitigate(actualAttacker, target, mitigationInput)), source, ability),
                            source, ability),
                    source, ability);
            try {
                mitigationInput = ChampionsDamageApi.modify(actualAttacker, target, modified);
            } catch (IllegalArgumentException policyViolation) {
                return traceReject(target, "damageApi_fora_da_politica");
            }
        }
        // A protected hit that would reach zero knocks the target down instead.
        boolean protectedFulfillment = required && mitigationInput.signum() > 0
                && mitigationInput.compareTo(before) >= 0;
        if (required || !allowDeath) {
            mitigationInput = ChampionsNonlethalDamage.cap(before, mitigationInput);
        }
        // Checked again after the damage hooks have run.
        if (!ChampionsDuelBossGuard.damageAllowed(target, actualAttacker, source)) {
            return traceReject(target, "duelBossGuard_final");
        }
        // The cap chain runs in this order: duel-boss cap, first-ray ceiling, paladin redirect
        // only for hits that may kill, lineage death ceiling, Leviata's final amount, then a
        // sparring plan that can replace the amount.
        BigDecimal cappedInput = PrimeiroRaio.teto(target, before,
                ChampionsDuelBossGuard.capDamage(target, actualAttacker, source, before, mitigationInput));
        if (!required && allowDeath) {
            cappedInput = PaladinPassiveService
                    .redirectExact(actualAttacker, target, cappedInput, before);
        }
        cappedInput = LinhagemServico
                .tetoMorte(actualAttacker, target, before, cappedInput, source, allowDeath && !required);
        cappedInput = LeviataLethalDamage.finalAmount(
                target, source, before, cappedInput);
        QuestSparring.HitPlan sparringPlan = null;
        if (QuestSparring.isSparring(target)) {
            sparringPlan = QuestSparring.prepare(actualAttacker, target, before, cappedInput);
            if (sparringPlan != null) {
                cappedInput = sparringPlan.amount();
            }
        }
        // A boss body routes the amount through BossesGancho instead of data.damage; either way
        // the result is the amount actually taken from health.
        BigDecimal dealt = BossesGancho.corpo(target)
                ? BossesGancho.aplicar(actualAttacker, target, data, cappedInput, ability, source)
                : data.damage(cappedInput);
        if (sparringPlan != null) {
            QuestSparring.confirm(sparringPlan, dealt, data.current());
        }
        if (protectedFulfillment) {
            ChampionsNonlethalDamage.knockDown(actualAttacker, target);
        }
        if (ChampionsDamageTrace.active(target)) {
            ChampionsDamageTrace.record(target,
                    "EXACT calculo atacante=" + ChampionsDamageTrace.entity(actualAttacker)
                    + " fonte=" + (source == null ? "null" : source.m_19385_())
                    + " habilidade=" + ability
                    + " entrada=" + normalizedRequest
                    + " posMitigacao=" + cappedInput
                    + " descontoProposto=" + dealt
                    + " vidaAntes=" + before
                    + " vidaMax=" + data.maximum());
        }
        // Nothing dealt means the id is not recorded, so the same hit id can commit later;
        // ordinary hits still reach posture with the zero amount.
        if (dealt.signum() <= 0) {
            if (!resolvedCommit && !exactLifeOnly) {
                // A hit that dealt nothing still reaches posture.
                ChampionsPostureService.applyCommittedDamage(actualAttacker, target, dealt,
                        source, effectivePostureHitId, ability, postureTypeKey == null
                                ? null : ChampionsPostureService.parseType(postureTypeKey));
            }
            return false;
        }

        synchronized (COMMITTED_HITS) {
            COMMITTED_HITS.put(effectiveHitId, currentTick);
        }
        // A hit that leaves zero health with death allowed drives the native death inside an
        // internal write, so the resulting hurt and health writes do not come back here as new
        // damage.
        if (allowDeath && data.current().signum() == 0) {
            // Kill credit is captured before the death is driven so it can be restored on revert.
            ExactKillCredit killCredit = ExactKillCredit.antesDaMorte(actualAttacker, target);
            withInternal(() -> {
                try {
                    target.m_21153_(0.0F);
                    target.m_6667_(source == null ? fallbackDamageSource(target) : source);
                } catch (RuntimeException guarded) {
                    // Fall back to killing the entity directly.
                    try {
                        target.m_6074_();
                    } catch (RuntimeException ownedAuthority) {
                        // Nothing further to do.
                    }
                }
            });
            // The death counts as failed when a listener cancelled it inside this envelope, or
            // when the target still passes the liveness and removal checks and has no accepted
            // native death. Health is restored, kill credit restored, the hit id freed for a retry
            // and posture context cleared, and the commit reports false.
            if (envelope != null && envelope.deathCanceled
                    || target.m_6084_() && !target.m_21224_() && !target.m_213877_()
                    && !ChampionsHybridNpcService.hasAcceptedNativeDeath(target)) {
                // The death did not happen: restore health and undo the hit.
                data.setCurrent(before);
                if (killCredit != null) {
                    killCredit.restaurar(target);
                }
                ChampionsDamageTrace.record(target,
                        "EXACT revertido: morte cancelada, vida restaurada");
                synchronized (COMMITTED_HITS) {
                    COMMITTED_HITS.remove(effectiveHitId);
                }
                ChampionsPostureService.clearHurtContext(target);
                projectAndSync(target, data);
                return false;
            }
            // The tick is stored so consumeAcceptedDeath can tell this death from one in a later
            // tick.
            synchronized (ACCEPTED_DEATHS) {
                ACCEPTED_DEATHS.put(target, target.m_9236_().m_46467_());
            }
        }

        if (ChampionsDamageTrace.active(target)) {
            ChampionsDamageTrace.record(target,
                    "EXACT confirmado=" + dealt + " vidaDepois=" + data.current());
        }
        target.f_20916_ = target.f_20917_;
        // Raises the field to at least 10 without lowering a larger value.
        target.f_19802_ = Math.max(target.f_19802_, 10);
        BossQuadros.aoConfirmar(target, actualAttacker);
        if (target.getPersistentData().m_128403_("ChampionsSoul")) {
            target.getPersistentData().m_128356_("ChampionsSoulLastExactDamage", currentTick);
        }

        if (!resolvedCommit && !exactLifeOnly) {
            ChampionsPostureService.applyCommittedDamage(actualAttacker, target, dealt, source,
                    effectivePostureHitId, ability, postureTypeKey == null
                            ? null : ChampionsPostureService.parseType(postureTypeKey));
        }
        projectAndSync(target, data);
        // Impact packets carry false for damage, the dealt and maximum values as plain strings,
        // and a revision that BossCortes may replace; BossCortes also chooses who receives it.
        ChampionsExactImpactS2C impact = new ChampionsExactImpactS2C(
                effectiveHitId, target.m_19879_(), target.m_20148_(), false,
                dealt.toPlainString(), data.maximum().toPlainString(), currentTick,
                BossCortes.revisaoDoImpacto(target, data.revision()));
        BossCortes.paraQuemBateu(impact, target, actualAttacker);
        // This is what damage() returns after the native hurt unwinds.
        if (envelope != null) {
            envelope.committed = true;
        }
        // Resolved commits still reach the battle meter; exact-life commits do not. The damage
        // API's committed hook below runs for every kind of commit.
        if (!exactLifeOnly) {
            ChampionsBattleMeterService
                    .onCommittedDamage(actualAttacker, target, dealt, data.maximum(), source);
        }
        // Post-commit hooks run for ordinary hits only.
        if (!resolvedCommit && !exactLifeOnly) {
            ChampionsRacialPassives.committed(actualAttacker, target, dealt, source);
            LinhagemServico.confirmado(actualAttacker, target, dealt, source);
            ArtefatosCombate.confirmado(actualAttacker, target, dealt, source, before, data.maximum());
            DivinoDano.confirmado(actualAttacker, target, dealt, source, ability);
            PaladinPassiveService.lifesteal(actualAttacker, target, dealt);
            ChampionsCoreCombatFeedback.committed(actualAttacker, target, dealt, effectiveHitId);
            CombatITService.aoDanoConfirmado(actualAttacker, target, dealt, data.maximum());
        }
        ChampionsDamageApi.committed(actualAttacker, target, dealt,
                effectiveHitId, ability, source, normalizedRequest, cappedInput, before, data.maximum());
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.DAMAGE,
                "exact-commit target=%s hit=%s requested=%s effective=%s before=%s after=%s dealt=%s",
                target.m_20148_(), effectiveHitId, normalizedRequest, cappedInput,
                before, data.current(), dealt);
        return true;
    }

    private static LivingEntity resolveAttacker(LivingEntity attacker, DamageSource source) {
        if (attacker != null) {
            return attacker;
        }
        if (source != null && source.m_7639_() instanceof LivingEntity livingAttacker) {
            return livingAttacker;
        }
        if (source != null && source.m_7640_() instanceof AbstractKiProjectile projectile
                && projectile.m_19749_() instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }

    /**
     * The record is removed either way, and the answer is true only in the same game tick as the
     * death; e.g. recorded at 500 and consumed at 501 gives false.
     */
    public static boolean consumeAcceptedDeath(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        synchronized (ACCEPTED_DEATHS) {
            Long recordedTick = ACCEPTED_DEATHS.remove(entity);
            return recordedTick != null && recordedTick == entity.m_9236_().m_46467_();
        }
    }

    /**
     * The float is widened to double before conversion, so 0.1F commits as 0.10000000149011612
     * rather than 0.1.
     */
    public static boolean applyLegacyHurt(LivingEntity entity, DamageSource source, float amount) {
        // Only finite positive amounts outside internal writes are committed.
        if (!isExact(entity) || !Float.isFinite(amount) || amount <= 0.0F
                || INTERNAL.get() > 0) {
            return traceReject(entity, "legado_invalido valor=" + amount
                    + " interno=" + INTERNAL.get());
        }
        LivingEntity attacker = source == null ? null
                : source.m_7639_() instanceof LivingEntity livingAttacker ? livingAttacker : null;
        return commitDamage(attacker, entity, BigDecimal.valueOf(amount), source,
                true, UUID.randomUUID(), "dragonminez:legacy_damage", BigDecimal.ZERO, null, null);
    }

    /** Projects the exact health into the vanilla health carrier. */
    public static void project(LivingEntity entity, ChampionsExactHealthData data) {
        if (entity == null || data == null) {
            return;
        }
        if (ChampionsHybridNpcService.hasAcceptedNativeDeath(entity)) {
            data.setCurrent(BigDecimal.ZERO);
        }
        float projected = data.cachedCarrierProjection(ExactNumericPolicy.carrierMaxHealth());
        // Skip the write when the carrier already holds this projection.
        if (carrierAlreadyProjected(entity, projected)) {
            return;
        }
        withInternal(() -> entity.m_21153_(projected));
    }

    /**
     * Whether both the entity's health and its synced health value already equal this projection.
     */
    private static boolean carrierAlreadyProjected(LivingEntity entity, float projected) {
        // Only players, or entities with an unoverridden setHealth when the switch is on, may skip the write.
        if (!(entity instanceof ServerPlayer)
                && !(NPC_CARRIER_SKIP && PlainSetHealth.of(entity))) {
            return false;
        }
        if (!Float.isFinite(projected) || projected < 0.0F) {
            return false;
        }
        // Compared by float bits rather than ==, so the health must be exactly this float value,
        // not merely close.
        if (Float.floatToIntBits(entity.m_21223_()) != Float.floatToIntBits(projected)) {
            return false;
        }
        // Written as a negated comparison so a NaN maximum also forces the write.
        if (!(projected <= entity.m_21233_())) {
            return false;
        }
        // Null when the reflective lookup failed, which turns the skip off for every entity.
        EntityDataAccessor<Float> accessor = HealthDataAccessor.VALUE;
        if (accessor == null) {
            return false;
        }
        try {
            Float synchronizedValue = entity.m_20088_().m_135370_(accessor);
            return synchronizedValue != null
                    && Float.floatToIntBits(synchronizedValue) == Float.floatToIntBits(projected);
        } catch (RuntimeException unavailableSynchronizedData) {
            return false;
        }
    }

    /** The value the carrier receives from the exact health. */
    public static float projectedCarrier(LivingEntity entity) {
        ChampionsExactHealthData data = data(entity);
        if (data == null) {
            return entity == null ? 0.0F : entity.m_21223_();
        }
        return data.cachedCarrierProjection(ExactNumericPolicy.carrierMaxHealth());
    }

    /** Reconciles the exact health from the current carrier health. */
    public static void reconcileFromCarrier(LivingEntity entity) {
        if (!isManaged(entity)) {
            return;
        }
        ChampionsExactHealthData data = data(entity);
        if (data != null) {
            try {
                data.reconcileCarrier(entity.m_21223_(), carrierMaximum(entity));
            } catch (IllegalArgumentException invalidCarrier) {
                LOGGER.warn("Ignoring invalid exact-health carrier reconciliation for entity {}: {}",
                        entity.m_20148_(), invalidCarrier.getMessage());
            }
        }
    }

    /**
     * The carrier is projected only in EXACT mode, but the sync packet also goes out in SHADOW
     * mode, unless the display service refuses to publish the entity or BossCortes holds its
     * health.
     */
    private static void projectAndSync(LivingEntity entity, ChampionsExactHealthData data) {
        if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT) {
            project(entity, data);
        }
        if (entity.m_9236_() == null || entity.m_9236_().m_5776_()
                || !ChampionsNumericDisplayService.publishable(entity)) {
            return;
        }
        if (BossCortes.seguraVida(entity)) {
            return;
        }
        NetworkHandler.sendToTrackingEntityAndSelf(
                new ChampionsExactHealthSyncS2C(entity, data), entity);
        ChampionsNumericDisplayService.syncToTracking(entity);
    }

    /**
     * Players use the exact maximum from their stats; other entities, and players without stats,
     * use their max health, at least one.
     */
    private static BigDecimal fallbackMaximum(LivingEntity entity) {
        if (entity instanceof Player) {
            return StatsProvider.get(StatsCapability.INSTANCE, (Player) entity)
                    .map(stats -> stats.getMaxHealthExact())
                    .orElse(BigDecimal.valueOf(Math.max(1.0F, entity.m_21233_())));
        }
        return BigDecimal.valueOf(Math.max(1.0F, entity.m_21233_()));
    }

    /**
     * Sizes the carrier modifier so the attribute reaches the carrier maximum: with the value
     * minus any old carrier modifier at 20 and a target of 100 the modifier becomes +80; at 150
     * the base is lowered to 100 and the modifier becomes 0.
     */
    private static void installCarrier(LivingEntity entity) {
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        if (health == null) {
            return;
        }
        AttributeModifier previous = health.m_22111_(CARRIER_MODIFIER);
        CompoundTag entityData = entity.getPersistentData();
        // Record the player's original base once per schema version.
        String storedBase = entityData.m_128461_(CARRIER_ORIGINAL_BASE);
        // A player's base is recorded when the schema is stale or nothing is stored; if the source
        // base is not positive nothing is written and the schema stays stale, so the next install
        // tries again.
        if (entity instanceof Player
                && (entityData.m_128451_(CARRIER_BASE_SCHEMA) < CURRENT_CARRIER_BASE_SCHEMA
                || storedBase == null || storedBase.isBlank())) {
            double sourceBase = hasLegacyPlayerCarrierState(entityData)
                    ? DEFAULT_PLAYER_MAXIMUM_BASE : health.m_22115_();
            if (Double.isFinite(sourceBase) && sourceBase > 0.0D) {
                entityData.m_128359_(CARRIER_ORIGINAL_BASE,
                        BigDecimal.valueOf(sourceBase).stripTrailingZeros().toPlainString());
                entityData.m_128405_(CARRIER_BASE_SCHEMA, CURRENT_CARRIER_BASE_SCHEMA);
            }
        }
        double before = health.m_22135_();
        double modifierAmount = before - (previous == null ? 0.0D : previous.m_22218_());
        double target = ExactNumericPolicy.carrierMaxHealth();
        if (!Double.isFinite(modifierAmount)) {
            return;
        }
        if (modifierAmount > target) {
            // Lower the base to the carrier maximum, remembering a non-player's original base.
            if (!(entity instanceof Player) && previous == null) {
                double numericBase = health.m_22115_();
                if (Double.isFinite(numericBase) && numericBase > 0.0D) {
                    entityData.m_128359_(CARRIER_ORIGINAL_BASE,
                            BigDecimal.valueOf(numericBase).stripTrailingZeros().toPlainString());
                }
            }
            health.m_22100_(target);
            modifierAmount = target;
        }
        double amount = target - modifierAmount;
        if (!Double.isFinite(amount)) {
            return;
        }
        // The modifier is replaced only when its amount moves by more than 1e-6, so repeated
        // ensure calls do not churn the attribute.
        if (previous == null || Math.abs(previous.m_22218_() - amount) > 1.0E-6D) {
            if (previous != null) {
                health.m_22120_(CARRIER_MODIFIER);
            }
            health.m_22118_(new AttributeModifier(
                    CARRIER_MODIFIER, "Champions exact health carrier",
                    amount, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * True when the schema is stale and either an original base or a derived maximum is recorded;
     * a stamped current schema never counts as legacy.
     */
    private static boolean hasLegacyPlayerCarrierState(CompoundTag entityData) {
        if (entityData == null || entityData.m_128451_(CARRIER_BASE_SCHEMA) >= CURRENT_CARRIER_BASE_SCHEMA) {
            return false;
        }
        String storedBase = entityData.m_128461_(CARRIER_ORIGINAL_BASE);
        String derivedMaximum = entityData.m_128461_(DERIVED_MAXIMUM);
        return (storedBase != null && !storedBase.isBlank())
                || (derivedMaximum != null && !derivedMaximum.isBlank());
    }

    /**
     * The recorded base is removed once a restore has been tried, even if it was corrupt, and the
     * schema key is always dropped, so the next installCarrier records the base afresh.
     */
    private static void removeCarrier(LivingEntity entity) {
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        if (health != null && health.m_22111_(CARRIER_MODIFIER) != null) {
            health.m_22120_(CARRIER_MODIFIER);
        }
        // Restore the recorded original base, if valid.
        if (health != null) {
            String preserved = entity.getPersistentData().m_128461_(CARRIER_ORIGINAL_BASE);
            if (preserved != null && !preserved.isBlank()) {
                try {
                    double restored = ExactNumericPolicy.toDoubleSaturated(ExactNumericPolicy.parseDecimal(preserved));
                    if (Double.isFinite(restored) && restored > 0.0D) {
                        health.m_22100_(restored);
                    }
                } catch (IllegalArgumentException ignored) {
                    // A corrupt record leaves the current base in place.
                }
                entity.getPersistentData().m_128473_(CARRIER_ORIGINAL_BASE);
            }
            entity.getPersistentData().m_128473_(CARRIER_BASE_SCHEMA);
        }
    }

    /**
     * An entity without the attribute reports the configured carrier maximum; otherwise the native
     * maximum, at least one.
     */
    private static float carrierMaximum(LivingEntity entity) {
        // Without a max-health attribute the configured carrier maximum is used.
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        return health == null ? ExactNumericPolicy.carrierMaxHealth() : Math.max(1.0F, entity.m_21233_());
    }

    /**
     * Used only when a commit that drives a death has no source; a server level's damage sources
     * are preferred over the entity's own.
     */
    private static DamageSource fallbackDamageSource(LivingEntity entity) {
        if (entity.m_9236_() instanceof ServerLevel level) {
            return level.m_269111_().m_269264_();
        }
        return entity.m_269291_().m_269264_();
    }

    /**
     * The runnable runs as an internal write, and ensure runs only after the counter drops back,
     * so its own projection happens outside that scope.
     */
    public static void readNativeCarrier(LivingEntity entity, Runnable runnable) {
        withInternal(runnable);
        ensure(entity);
    }

    private static boolean traceReject(LivingEntity entity, String reason) {
        if (ChampionsDamageTrace.active(entity)) {
            ChampionsDamageTrace.record(entity, "EXACT recusado motivo=" + reason);
        }
        return false;
    }

    /**
     * Calls nest, and the decrement is floored at zero so the counter cannot go negative.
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
     * At the highest priority the hurt amount has not yet been changed by lower listeners; each
     * hurt inside the envelope overwrites the captured value.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureLegacyOverride(LivingHurtEvent event) {
        DamageEnvelope envelope = activeEnvelope(event.getEntity());
        if (envelope == null) {
            return;
        }
        // Records the exact amount matching the hurt amount seen at the highest priority.
        envelope.legacyOverride = new ExactDamageProjection(envelope.amount, envelope.projection)
                .resolve(event.getAmount());
    }

    /**
     * Receives cancelled events only for tracing. Internal hurts, cancelled hurts, SHADOW-mode
     * hurts and hurts on entities that are not exact are all left to the native path; only an
     * exact hurt is committed here and then cancelled, so the carrier changes through projection
     * alone.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLegacyHurt(LivingHurtEvent event) {
        if (ChampionsDamageTrace.active(event.getEntity())) {
            ChampionsDamageTrace.record(event.getEntity(),
                    "EXACT hurt fonte=" + event.getSource().m_19385_()
                    + " atacante=" + ChampionsDamageTrace.entity(event.getSource().m_7639_())
                    + " valor=" + event.getAmount()
                    + " cancelado=" + event.isCanceled()
                    + " exato=" + isExact(event.getEntity())
                    + " sidecar=" + event.getEntity().getPersistentData()
                    .m_128461_("ChampionsExactIncomingDamage")
                    + " frames=" + event.getEntity().f_19802_);
        }
        if (internal()) {
            traceReject(event.getEntity(), "hurt_interno");
            return;
        }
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
        if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.SHADOW
                && isManaged(event.getEntity())) {
            compareShadow(event);
            return;
        }
        if (!isExact(event.getEntity())) {
            return;
        }

        // Exact amount sources, in order: the sidecar, the envelope's recorded override, the envelope
        // itself, then the damage source.
        DamageEnvelope envelope = activeEnvelope(event.getEntity());
        // The sidecar is consumed against the current game time, so a seeded value is read once.
        BigDecimal amount = ExactIncomingDamage.consume(
                event.getEntity().getPersistentData(), event.getEntity().m_9236_().m_46467_());
        if (amount == null && envelope != null && envelope.legacyOverride != null) {
            amount = envelope.legacyOverride;
        }
        if (amount == null) {
            if (envelope != null) {
                // Keep the exact amount only while the hurt amount still matches the projection.
                amount = approximatelyEqual(event.getAmount(), envelope.projection)
                        ? envelope.amount : BigDecimal.valueOf(event.getAmount());
            } else {
                amount = resolveSourceOverride(event.getSource(), event.getAmount());
            }
        }
        // With no exact amount found, the float amount is committed through applyLegacyHurt with a
        // random id.
        if (amount == null) {
            applyLegacyHurt(event.getEntity(), event.getSource(), event.getAmount());
        } else {
            // Outside an envelope the commit uses the source's causing entity, allows death, uses
            // a random id and the "dragonminez:combat" ability, and passes no envelope, so no
            // committed flag is set.
            commitDamage(envelope == null
                            ? event.getSource().m_7639_() instanceof LivingEntity living ? living : null
                            : envelope.attacker,
                    event.getEntity(), amount, event.getSource(), envelope == null || envelope.allowDeath,
                    envelope == null ? UUID.randomUUID() : envelope.hitId,
                    envelope == null ? "dragonminez:combat" : envelope.ability,
                    envelope == null ? BigDecimal.ZERO : envelope.defensePenetration,
                    envelope == null ? null : envelope.postureType, envelope);
        }
        event.setCanceled(true);
    }

    /**
     * A canceled death inside an envelope marks it so the commit is reverted; an uncanceled death of an
     * exact entity sets its exact health to zero.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDeath(LivingDeathEvent event) {
        DamageEnvelope active = activeEnvelope(event.getEntity());
        if (active != null && event.isCanceled()) {
            active.deathCanceled = true;
            return;
        }
        // Only an uncancelled death zeroes the exact health, and only when it is not already zero,
        // which avoids a redundant sync.
        if (!event.isCanceled() && isExact(event.getEntity())) {
            ChampionsExactHealthData data = data(event.getEntity());
            if (data != null && data.current().signum() != 0) {
                // Only write when the exact health is not already zero.
                setCurrent(event.getEntity(), BigDecimal.ZERO);
            }
        }
    }

    /** Equal within four ulps for finite values; otherwise plain equality. */
    private static boolean approximatelyEqual(float actual, float expected) {
        if (Float.isFinite(actual) && Float.isFinite(expected)) {
            float tolerance = Math.max(Math.ulp(actual), Math.ulp(expected)) * 4.0F;
            return Math.abs(actual - expected) <= tolerance;
        }
        return actual == expected;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.LEGACY) {
            return;
        }
        MinecraftServer server = event.getServer();
        long serverTick = server.m_129921_();
        ChampionsNumericDisplayService.flushDirty();
        // Periodic pruning of transient maps.
        if (serverTick % SHADOW_LOG_RETENTION_TICKS == 0L) {
            pruneTransientState(server.m_129783_().m_46467_());
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ensure(player);
            // A dead or dying player in EXACT mode is pinned at zero exact health and skips the
            // maximum check.
            if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT
                    && (!player.m_6084_() || player.m_21224_())) {
                ChampionsExactHealthData data = data(player);
                if (data != null && data.current().signum() != 0) {
                    setCurrent(player, BigDecimal.ZERO);
                }
                continue;
            }
            // Every eighth tick, re-derive the maximum and resync when it changed or nothing was flushed.
            if ((player.f_19797_ & 7) == 0) {
                boolean maximumChanged = StatsProvider.get(StatsCapability.INSTANCE, player)
                        .map(stats -> syncPlayerDerivedMaximum(player, stats.getMaxHealthExact()))
                        .orElse(false);
                if (maximumChanged || !ChampionsNumericDisplayService.flushedThisTick(player, serverTick)) {
                    ChampionsNumericDisplayService.syncToTracking(player);
                }
            }
        }
    }

    /**
     * In shadow mode, compares the exact mitigated amount with the native hurt amount and logs a
     * divergence at most once every 20 ticks per entity.
     */
    private static void compareShadow(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        BigDecimal amount = resolveSourceOverride(event.getSource(), event.getAmount());
        if (amount == null) {
            try {
                amount = BigDecimal.valueOf(event.getAmount());
            } catch (NumberFormatException invalidSnapshot) {
                return;
            }
        }
        BigDecimal exact = applyExactMitigation(
                event.getSource().m_7639_() instanceof LivingEntity living ? living : null, target, amount,
                BigDecimal.ZERO, event.getSource());
        BigDecimal legacy = BigDecimal.valueOf(Math.max(0.0F, event.getAmount()));
        if (exact.compareTo(legacy) == 0) {
            return;
        }
        long now = target.m_9236_().m_46467_();
        synchronized (SHADOW_LOGGED) {
            Long last = SHADOW_LOGGED.get(target.m_20148_());
            // A log at tick 100 suppresses further lines for that entity until tick 120.
            if (last != null && now - last < 20L) {
                return;
            }
            SHADOW_LOGGED.put(target.m_20148_(), now);
        }
        LOGGER.debug("Champions numeric SHADOW divergence entity={} legacy={} exact={} mode={}",
                target.m_20148_(), legacy.toPlainString(), exact.toPlainString(), ExactNumericPolicy.mode());
    }

    /**
     * Applies the exact defence of the defender. When a divine reduction applies, the amount without
     * it is registered alongside the actual one.
     */
    private static BigDecimal applyExactMitigation(LivingEntity attacker, LivingEntity defender,
                                                   BigDecimal raw, BigDecimal defensePenetration,
                                                   DamageSource source) {
        if (raw == null || raw.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal configuredPenetration = ChampionsCombatEffectsApi.penetration(attacker, defender);
        double defenceReduction = DanoDivino.fracao(source, attacker, defender);
        BigDecimal actual = applyExactMitigation(attacker, defender, raw, defensePenetration,
                configuredPenetration, defenceReduction);
        if (defenceReduction > 0.0D) {
            BigDecimal minimum = applyExactMitigation(attacker, defender, raw, defensePenetration,
                    configuredPenetration, 0.0D);
            DanoDivino.registrar(defender, minimum, actual);
        }
        return actual;
    }

    private static BigDecimal applyExactMitigation(LivingEntity attacker, LivingEntity defender,
                                                   BigDecimal raw, BigDecimal defensePenetration,
                                                   BigDecimal configuredPenetration,
                                                   double defenceReduction) {
        if (defender instanceof Player player) {
            // For players the penetration is a fraction: the passed and configured values are
            // summed and capped at one, e.g. 0.3 and 0.9 give 1.
            BigDecimal combinedPenetration = (defensePenetration == null
                    ? BigDecimal.ZERO : defensePenetration).add(configuredPenetration).min(BigDecimal.ONE);
            if (defenceReduction > 0.0D) {
                combinedPenetration = BigDecimal.valueOf(
                        DanoDivino.penetracao(combinedPenetration.doubleValue(), defenceReduction));
            }
            BigDecimal penetrationFraction = combinedPenetration;
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> {
                        // A player counts as staggered only when the status is a stun effect and
                        // poise is at or below zero.
                        boolean staggered = data.getStatus().isStunEffect()
                                && data.getResources().getCurrentPoise() <= 0.0F;
                        return data.calculatePostMitigationDamageExact(raw, staggered, penetrationFraction,
                                attacker instanceof Player);
                    })
                    .orElse(raw);
        }
        if (defender instanceof ChampionsNpcFighterEntity) {
            // The defence override wins over the NPC's own defence.
            BigDecimal effectiveDefense = override(defender, "defense");
            if (effectiveDefense == null) {
                effectiveDefense = BigDecimal.valueOf(ChampionsNpcDefense.get(defender));
            }
            // For fighter NPCs the configured penetration scales the defense and the passed
            // penetration subtracts from it, floored at zero; e.g. defense 200, configured 0.25
            // and passed 30 give 120.
            BigDecimal penetrated = effectiveDefense
                    .multiply(BigDecimal.ONE.subtract(configuredPenetration))
                    .subtract(defensePenetration == null ? BigDecimal.ZERO : defensePenetration)
                    .max(BigDecimal.ZERO);
            penetrated = DanoDivino.defesa(penetrated, defenceReduction);
            return ChampionsNpcDefense.postMitigationExact(raw, penetrated);
        }
        ResourceLocation botType = ForgeRegistries.ENTITY_TYPES.getKey(defender.m_6095_());
        if (botType != null && "customnpcs".equals(botType.m_135827_())) {
            BigDecimal defense = DanoDivino.defesa(
                    ChampionsHybridNpcService.exactDefense(defender)
                    .multiply(BigDecimal.ONE.subtract(configuredPenetration))
                    .subtract(defensePenetration == null ? BigDecimal.ZERO : defensePenetration)
                            .max(BigDecimal.ZERO),
                    defenceReduction);
            if (defense.signum() > 0) {
                // Other NPCs of the customnpcs namespace use raw times 100 over 100 plus defense,
                // e.g. 300 against defense 50 gives 200, at a scale of at least 24 digits; zero
                // defense and other entity types return raw.
                return raw.multiply(BigDecimal.valueOf(100.0D))
                        .divide(BigDecimal.valueOf(100.0D).add(defense),
                                Math.max(24, ExactNumericPolicy.decimalScale() + ExactNumericPolicy.guardDigits()),
                                RoundingMode.HALF_EVEN);
            }
        }
        return raw;
    }

    /**
     * Tries, in order, an exact amount recorded on the direct projectile, a ki projectile's exact
     * damage, then the attacker's ranged or melee override; null means no exact source was found.
     */
    private static BigDecimal resolveSourceOverride(DamageSource source, float amount) {
        if (source == null) {
            return null;
        }
        Entity attacker = source.m_7639_();
        Entity direct = source.m_7640_();
        // A projectile may carry its exact damage and the float baseline it was recorded against.
        if (direct != null) {
            CompoundTag renderedState = direct.getPersistentData();
            String renderedRaw = renderedState.m_128461_("ChampionsExactRangedProjectileDamage");
            if (renderedRaw != null && !renderedRaw.isBlank()) {
                try {
                    BigDecimal renderedFinal = ExactNumericPolicy.parseDecimal(renderedRaw);
                    String renderedBaseline = renderedState.m_128461_(
                            "ChampionsExactRangedProjectileBaseline");
                    // The recorded amount is used when there is no baseline, the hurt amount is
                    // not a finite positive value, the baseline is not positive, or the hurt
                    // amount still matches the baseline.
                    if (renderedBaseline == null || renderedBaseline.isBlank()
                            || !Float.isFinite(amount) || amount <= 0.0F) {
                        return renderedFinal;
                    }
                    BigDecimal legacyBaseline = ExactNumericPolicy.parseDecimal(renderedBaseline);
                    BigDecimal legacyFinal = BigDecimal.valueOf(amount);
                    if (legacyBaseline.signum() <= 0
                            || approximatelyEqual(amount, legacyBaseline.floatValue())) {
                        return renderedFinal;
                    }
                    // The hurt amount no longer matches the baseline; keep the hurt amount.
                    return legacyFinal;
                } catch (IllegalArgumentException malformedRenderedValue) {
                    // A malformed tag falls through to the remaining sources.
                }
            }
        }
        if (direct instanceof AbstractKiProjectile projectile) {
            BigDecimal effective = projectile.getDamagePerHitExact();
            if (amount > 0.0F && Float.isFinite(amount)) {
                float creationDamage = projectile.getDamagePerHit();
                if (creationDamage > 0.0F && Float.isFinite(creationDamage)) {
                    // The exact damage is scaled by the hurt amount over the creation damage; e.g.
                    // exact 1000, creation 50 and hurt 25 give 500.
                    effective = effective.multiply(BigDecimal.valueOf(amount))
                            .divide(BigDecimal.valueOf(creationDamage),
                                    Math.max(16, ExactNumericPolicy.decimalScale()
                                            + ExactNumericPolicy.guardDigits()),
                                    RoundingMode.HALF_EVEN);
                }
            }
            // A ki override on the attacker rescales the amount relative to the projectile's exact damage.
            if (attacker instanceof LivingEntity living) {
                BigDecimal current = override(living, "ki");
                if (current != null) {
                    BigDecimal creation = projectile.getDamagePerHitExact();
                    if (creation.signum() > 0) {
                        // A ki override replaces the projectile's base; continuing the example, an
                        // override of 2000 gives 2000 x 500 / 1000 = 1000.
                        effective = current.multiply(effective)
                                .divide(creation,
                                        Math.max(16, ExactNumericPolicy.decimalScale()
                                                + ExactNumericPolicy.guardDigits()),
                                        RoundingMode.HALF_EVEN);
                    }
                }
            }
            return effective;
        }
        if (attacker instanceof LivingEntity living) {
            // A direct entity different from the attacker selects the ranged override; otherwise
            // melee applies.
            BigDecimal override = direct != null && direct != attacker
                    ? override(living, "ranged") : override(living, "melee");
            if (override != null) {
                return override;
            }
        }
        return null;
    }

    /** Locks the numeric mode while the server runs. */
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

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Only the display state and shadow throttle of the leaving entity are dropped; committed
        // hit ids expire by tick.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity entity)) {
            return;
        }
        UUID entityId = entity.m_20148_();
        ChampionsNumericDisplayService.forgetEntity(entity);
        synchronized (SHADOW_LOGGED) {
            SHADOW_LOGGED.remove(entityId);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID playerId = player.m_20148_();
        ChampionsNumericDisplayService.forgetEntity(player);
        synchronized (SHADOW_LOGGED) {
            SHADOW_LOGGED.remove(playerId);
        }
    }

    private static void pruneTransientState(long currentTick) {
        synchronized (COMMITTED_HITS) {
            COMMITTED_HITS.entrySet().removeIf(entry ->
                    expired(currentTick, entry.getValue(), COMMITTED_HIT_RETENTION_TICKS));
        }
        synchronized (SHADOW_LOGGED) {
            SHADOW_LOGGED.entrySet().removeIf(entry ->
                    expired(currentTick, entry.getValue(), SHADOW_LOG_RETENTION_TICKS));
        }
    }

    /**
     * A tick recorded later than the current tick also counts as expired; e.g. recorded 500 with
     * current 400.
     */
    private static boolean expired(long currentTick, long recordedTick,
                                   long retentionTicks) {
        return recordedTick > currentTick
                || currentTick - recordedTick > retentionTicks;
    }

    /** Reflected accessor of the synced health value, or {@code null} when it cannot be resolved. */
    private static final class HealthDataAccessor {
        /**
         * Resolved once, the first time carrierAlreadyProjected touches this holder class.
         */
        static final EntityDataAccessor<Float> VALUE = resolve();

        private static EntityDataAccessor<Float> resolve() {
            try {
                if (ObfuscationReflectionHelper.findField(LivingEntity.class, "f_20961_").get(null)
                        instanceof EntityDataAccessor<?> accessor) {
                    @SuppressWarnings("unchecked")
                    EntityDataAccessor<Float> typed = (EntityDataAccessor<Float>) accessor;
                    return typed;
                }
                return null;
            } catch (Throwable reflectionFailure) {
                LOGGER.warn("Exact-health carrier write skip disabled (DATA_HEALTH_ID unavailable): {}",
                        reflectionFailure.toString());
                return null;
            }
        }
    }

    static final class PlainSetHealth {
        // Runtime name of LivingEntity's setHealth, or null when it cannot be resolved.
        private static final String NAME;
        /**
         * Caches per runtime class whether setHealth keeps LivingEntity's declaration, so the
         * hierarchy is walked once per class.
         */
        private static final ClassValue<Boolean> PLAIN;

        static {
            NAME = resolveName();
            PLAIN = new ClassValue<Boolean>() {
                @Override
                protected Boolean computeValue(Class<?> type) {
                    return PlainSetHealth.NAME != null && keepsVanillaSetHealth(type, PlainSetHealth.NAME);
                }
            };
        }

        static boolean of(LivingEntity entity) {
            return entity != null && PLAIN.get(entity.getClass());
        }

        /** {@code true} when no class below LivingEntity declares {@code setHealth}. */
        static boolean keepsVanillaSetHealth(Class<?> type, String methodName) {
            // Walks from the class up: reaching LivingEntity first means no subclass declares the
            // method; a declaration on the way, a linkage or security error, or a chain that never
            // reaches LivingEntity all answer false.
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                if (c == LivingEntity.class) {
                    return true;
                }
                try {
                    c.getDeclaredMethod(methodName, float.class);
                    return false;
                } catch (NoSuchMethodException ignored) {
                    // not declared here; keep walking the superclass chain
                } catch (LinkageError | SecurityException ex) {
                    return false;
                }
            }
            return false;
        }

        private static String resolveName() {
            try {
                return ObfuscationReflectionHelper.findMethod(
                        LivingEntity.class, "m_21153_", float.class).getName();
            } catch (Throwable ex) {
                LOGGER.warn("NPC exact-health carrier write skip disabled (setHealth unavailable): {}", ex.toString());
                return null;
            }
        }
    }

    /** Context of one exact damage call, keyed by the target's UUID. */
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
                               BigDecimal amount, float projection, boolean allowDeath,
                               UUID hitId, String ability, BigDecimal defensePenetration,
                               String postureType, UUID postureHitId) {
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
}
