/*
 * Gives custom NPCs that carry an enabled "DragonMineZChampionsNpc" compound in their persistent
 * data a second combat runtime on the server, next to their native one. Editor entry points (save,
 * updateByUuid and the set* methods) find the NPC by UUID, build a new profile, write it back and
 * reapply it. Forge event handlers cover joining, leaving, tracking, hitbox size, blocking,
 * evasion and damage reduction. Each living tick enters tickNpc, which uses a per-UUID MotionState
 * to pick a target, choose flight or ground navigation, and run Ki casts from IDLE through WINDUP
 * or CHARGE, RELEASE and RECOVERY. Control is shared through ChampionsCombatCoordinator leases,
 * and state reaches watching clients as ChampionsNpcRuntimeStateS2C packets.
 */
package com.dragonminez.champions.npc;

import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsNpcCapturePolicy;
import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.combat.SuperDashMode;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.combat.ultimate.UltimateNpcAmeaca;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.network.ChampionsNpcRuntimeStateS2C;
import com.dragonminez.champions.npc.rhythm.NpcFightRhythm;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.ai.SagasCombatPolicy;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsNumericDisplayService;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.TechniqueDispatcher;
import com.dragonminez.mixin.common.LivingEntityAccessor;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.UnaryOperator;
import java.util.random.RandomGenerator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsHybridNpcService {
    /**
     * Keys stamped onto an NPC's projectile in onProjectileJoin: the exact ranged damage as a
     * plain decimal string, and the projectile's own damage at launch as a baseline. They are
     * public so readers outside this class use the same spelling.
     */
    public static final String EXACT_RANGED_PROJECTILE_DAMAGE = "ChampionsExactRangedProjectileDamage";
    public static final String EXACT_RANGED_PROJECTILE_BASELINE = "ChampionsExactRangedProjectileBaseline";
    /**
     * World time before which neither the tactical teleport in tryTacticalAction nor the reactive
     * evasion in onAttack may fire, so using one delays the other.
     */
    private static final String ZANZOKEN_READY_AT = "ChampionsZanzokenReadyAt";
    /**
     * Global Ki cooldown as a world time; per-technique cooldowns live separately in
     * MotionState.kiReadyAtByTechnique, and both must have passed before a technique counts as
     * eligible.
     */
    private static final String KI_READY_AT = "ChampionsKiTechniqueReadyAt";
    /**
     * Current Ki and poise are kept as doubles in persistent data so they survive reloads;
     * initializeResources fills them only when missing, and clearProfile removes both.
     */
    private static final String CURRENT_KI = "ChampionsCurrentKi";
    private static final String CURRENT_POISE = "ChampionsCurrentPoise";
    private static final String POISE_DAMAGED_AT = "ChampionsPoiseDamagedAt";
    /**
     * Set the first time apply runs with restoreResources, so only that first call fully heals;
     * later saves keep current health.
     */
    private static final String APPLIED = "ChampionsProfileApplied";
    /**
     * Written as true on every apply; this class only writes it.
     */
    private static final String NO_TERRAIN_DAMAGE = "ChampionsNoKiGriefing";
    /**
     * Last native maximum health seen, stored as a plain decimal string; observeNativeMaximum
     * compares the live native value against it to notice edits made through the native editor.
     */
    private static final String NATIVE_MAX_OBSERVED = "ChampionsNativeMaxHealthObserved";

    /**
     * Read-only debugging snapshot built by diagnostic(); tick is the entity's own f_19797_
     * counter, not world time.
     */
    public record Diagnostic(String state, @Nullable UUID target, String controlOwner, double currentKi,
                             String lastTechnique, String lastRejection, long tick) {}

    /**
     * Per-NPC runtime state keyed by UUID with strong references, so an entry lives until
     * disableRuntime, onLeave or onServerStopping removes it; tickNpc and settleFlight create
     * entries on demand.
     */
    private static final Map<UUID, MotionState> MOTION = new HashMap<>();
    /**
     * Weak keys let an entry disappear once its entity is otherwise unreachable; onLeave and
     * server stop also remove entries explicitly.
     */
    private static final Map<LivingEntity, ChampionsNpcBattlePower.Cache> BATTLE_POWER_CACHE = new WeakHashMap<>();
    /**
     * Memoises the parsed profile per entity for server-side profile() calls; the map is wrapped
     * as synchronized, and invalidateProfile marks an entry stale instead of removing it.
     */
    private static final Map<LivingEntity, HybridNpcProfileCache> PROFILE_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ChampionsHybridNpcService() {}

    /**
     * With no MotionState the NPC reports IDLE with NATIVE ownership. Otherwise the state string
     * is chosen in order: SUSPENDED_NO_AI when m_21525_ is set, ULTIMATE_WINDUP during an
     * ultimate, the air state while no Ki cast runs, else the Ki cast state. The owner reads
     * CHAMPIONS whenever the coordinator reports the NPC busy.
     */
    public static Diagnostic diagnostic(Entity entity) {
        if (entity instanceof LivingEntity living) {
            var motion = MOTION.get(living.m_20148_());
            if (motion == null) return new Diagnostic("IDLE", null, "NATIVE", 0, "", "", living.f_19797_);
            var owner = ChampionsCombatCoordinator.isBusy(living.m_20148_()) ? "CHAMPIONS" : "NATIVE";
            return new Diagnostic(entity instanceof Mob mob && mob.m_21525_() ? "SUSPENDED_NO_AI"
                    : motion.ultimateWindup ? "ULTIMATE_WINDUP"
                    : motion.kiState == KiCastState.IDLE ? motion.airState.name() : motion.kiState.name(),
                    motion.kiTargetUuid, owner,
                    living.getPersistentData().m_128459_(CURRENT_KI), motion.lastTechniqueId == null ? "" : motion.lastTechniqueId,
                    motion.lastRejection == null ? "" : motion.lastRejection, living.f_19797_);
        }
        // Non-living entities give null rather than an empty snapshot, so callers must check for
        // it.
        return null;
    }

    public static boolean isIntegrationAvailable() { return CustomNpcReflection.available(); }
    public static boolean isCustomNpcEntity(Entity entity) { return CustomNpcReflection.isCustomNpc(entity); }

    /**
     * All four conditions are required, including Enabled being true; profile() by contrast
     * returns a profile whose enabled flag may be false, so the two answer different questions.
     */
    public static boolean isChampionsNpc(Entity entity) {
        return entity instanceof LivingEntity
                && CustomNpcReflection.isCustomNpc(entity)
                && entity.getPersistentData().m_128425_("DragonMineZChampionsNpc", Tag.TAG_COMPOUND)
                && entity.getPersistentData().m_128469_("DragonMineZChampionsNpc").m_128471_("Enabled");
    }

    /**
     * Precedence is the exact "defense" override first, then the profile defense clamped at zero
     * when the profile is enabled, then zero. For example an enabled profile with defense -5 and
     * no override yields 0.
     */
    public static BigDecimal exactDefense(Entity entity) {
        if (!(entity instanceof LivingEntity living) || !CustomNpcReflection.isCustomNpc(entity)) {
            return BigDecimal.ZERO;
        }
        var exact = ChampionsExactHealthService.override(living, "defense");
        if (exact != null) return exact;
        var profile = profile(entity);
        return profile != null && profile.enabled() ? BigDecimal.valueOf(Math.max(0D, profile.defense())) : BigDecimal.ZERO;
    }

    public static float nativeResistanceMultiplier(LivingEntity entity, DamageSource source) {
        return CustomNpcReflection.nativeResistanceMultiplier(entity, source);
    }

    /**
     * On the side where m_5776_ is false the parsed profile comes from PROFILE_CACHE, which gets
     * the stored compound and the entity on every call; on the other side the compound is parsed
     * fresh each time and mirrored with native attributes. Null for anything that is not a living
     * custom NPC.
     */
    @Nullable
    public static ChampionsHybridNpcProfile profile(Entity entity) {
        if (!(entity instanceof LivingEntity living) || !CustomNpcReflection.isCustomNpc(entity)) return null;
        if (!entity.m_9236_().m_5776_()) {
            var source = entity.getPersistentData().m_128469_("DragonMineZChampionsNpc");
            return PROFILE_CACHE.computeIfAbsent(living, ignored -> new HybridNpcProfileCache())
                    .get(source, living);
        }
        return ChampionsHybridNpcProfile.load(entity.getPersistentData().m_128469_("DragonMineZChampionsNpc"), living)
                .withNativeAttributes(living);
    }

    /**
     * Only marks an existing cache entry stale so that the next profile() call reparses; with no
     * entry there is nothing to do.
     */
    private static void invalidateProfile(LivingEntity entity) {
        var cached = PROFILE_CACHE.get(entity);
        if (cached != null) cached.invalidate();
    }

    /**
     * Reads the death flag through the LivingEntityAccessor mixin and only for custom NPCs;
     * onLivingTick uses it to zero the remaining health of such NPCs.
     */
    public static boolean hasAcceptedNativeDeath(LivingEntity entity) {
        return CustomNpcReflection.isCustomNpc(entity)
                && entity instanceof LivingEntityAccessor accessor
                && accessor.dragonminez$isDeathAccepted();
    }

    /**
     * Builds the battle-power inputs so that each stat prefers its exact override and otherwise
     * falls back to the profile value. The maximum health comes from exact data only once that
     * data reports initialized. The result goes through the per-entity cache, and null comes back
     * only when the entity has no profile.
     */
    public static BigDecimal resolvedBattlePower(LivingEntity entity) {
        var profile = profile(entity);
        if (profile == null) return null;
        var exact = ChampionsExactHealthService.data(entity);
        var inputs = new ChampionsNpcBattlePower.Inputs(profile.battlePowerMode(),
                BigDecimal.valueOf(profile.battlePower()),
                exact == null ? null : exact.battlePowerOverride(),
                exact == null || !exact.initialized() ? BigDecimal.valueOf(profile.maxHealth()) : exact.maximum(),
                exact == null || exact.meleeDamageOverride() == null ? BigDecimal.valueOf(profile.meleeDamage())
                        : exact.meleeDamageOverride(),
                exact == null || exact.kiDamageOverride() == null ? BigDecimal.valueOf(profile.kiDamage())
                        : exact.kiDamageOverride(),
                exact == null || exact.defenseOverride() == null ? BigDecimal.valueOf(profile.defense())
                        : exact.defenseOverride(),
                profile.autoBPMultiplier());
        return BATTLE_POWER_CACHE.computeIfAbsent(entity, ignored -> new ChampionsNpcBattlePower.Cache()).resolve(inputs);
    }

    /**
     * Refuses (returns false) unless the integration is present, the entity is a living custom
     * NPC, a profile is given and the level's m_5776_ check is false. The new compound is derived
     * from the stored one with m_6426_, combined with the normalized profile's save() through
     * m_128391_, and written back before anything reads it again.
     */
    public static boolean save(Entity entity, ChampionsHybridNpcProfile profile) {
        if (!CustomNpcReflection.available() || !CustomNpcReflection.isCustomNpc(entity)
                || !(entity instanceof LivingEntity living) || profile == null || entity.m_9236_().m_5776_()) return false;
        var previous = profile(entity);
        // The previous profile is read before writing because normalizeHitboxMode needs the old
        // scaling mode to convert the stored width and height.
        var normalized = normalizeHitboxMode(entity, previous, profile).withNativeAttributes(living);
        var next = entity.getPersistentData().m_128469_("DragonMineZChampionsNpc").m_6426_();
        next.m_128391_(normalized.save());
        entity.getPersistentData().m_128365_("DragonMineZChampionsNpc", next);
        // Posture is told about a new maximum on the first save and whenever the maximum poise
        // differs; Double.compare also treats two NaN values as equal.
        if (previous == null || Double.compare(previous.maxPoise(), normalized.maxPoise()) != 0) {
            ChampionsPostureService.onProfileMaximumChanged(living);
        }
        // m_6210_ runs only after the compound has been replaced, so what it triggers sees the new
        // hitbox values.
        entity.m_6210_();
        // Enabled profiles are applied before broadcasting so that clients receive the updated
        // battle power and resources; disabled ones broadcast a removal first, while the profile
        // is still at hand, and only then drop the runtime state.
        if (normalized.enabled()) {
            apply((LivingEntity) entity, normalized, true);
            sendRuntimeToTracking(living, normalized, false);
        } else {
            sendRuntimeToTracking(living, normalized, true);
            disableRuntime(living);
        }
        return true;
    }

    /**
     * An unknown or malformed id gives a null entity, which profile() turns into null and thus
     * false. A RuntimeException thrown by update (for example an invalid enum value inside
     * replace) also yields false, and nothing is written.
     */
    public static boolean updateByUuid(String rawId, UnaryOperator<ChampionsHybridNpcProfile> update) {
        var entity = find(rawId);
        var existing = profile(entity);
        if (existing == null || update == null) return false;
        try {
            return save(entity, update.apply(existing));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The removal packet is sent first, while the profile can still be read; then the compound and
     * both resource tags are deleted, the runtime is torn down and m_6210_ runs with the compound
     * already gone.
     */
    public static boolean clearProfile(Entity entity) {
        var current = profile(entity);
        if (!(entity instanceof LivingEntity living) || current == null || entity.m_9236_().m_5776_()) return false;
        sendRuntimeToTracking(living, current, true);
        entity.getPersistentData().m_128473_("DragonMineZChampionsNpc");
        entity.getPersistentData().m_128473_(CURRENT_KI);
        entity.getPersistentData().m_128473_(CURRENT_POISE);
        disableRuntime(living);
        entity.m_6210_();
        return true;
    }

    /**
     * Succeeds only when both the native write and the mirror refresh succeed. For exact-managed
     * NPCs and a finite positive value, the exact maximum follows and the observed native maximum
     * is stored as the same value, so observeNativeMaximum on the next tick finds no difference
     * and leaves the profile alone.
     */
    public static boolean setNativeMaxHealth(String rawId, double value) {
        var entity = find(rawId);
        boolean changed = CustomNpcReflection.setNativeMaxHealth(entity, value) && refreshNativeMirror(entity);
        if (changed && entity instanceof LivingEntity living
                && ChampionsExactHealthService.isManaged(living) && Double.isFinite(value) && value > 0) {
            // Keep the exact maximum in step with the native editor value.
            ChampionsExactHealthService.synchronizeNativeMaximum(living, BigDecimal.valueOf(value));
            living.getPersistentData().m_128359_(NATIVE_MAX_OBSERVED,
                    BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());
        }
        return changed;
    }

    /**
     * Copies the native maximum, melee, ranged and regeneration values into exact data. Each is
     * read with NaN as the default, so any missing or non-finite value, or a maximum of zero or
     * less, aborts without changes. The Ki damage, defense and battle-power overrides are passed
     * through unchanged.
     */
    public static boolean importNativeExactValues(LivingEntity entity) {
        if (entity == null || entity.m_9236_().m_5776_()
                || !CustomNpcReflection.available()
                || !CustomNpcReflection.isCustomNpc(entity)
                || !ChampionsExactHealthService.isManaged(entity)) return false;
        double maximum = CustomNpcReflection.nativeMaxHealth(entity, Double.NaN);
        double melee = CustomNpcReflection.nativeMeleeDamage(entity, Double.NaN);
        double ranged = CustomNpcReflection.nativeRangedDamage(entity, Double.NaN);
        double regeneration = CustomNpcReflection.nativeHealthRegeneration(entity, Double.NaN);
        if (!Double.isFinite(maximum) || maximum <= 0D || !Double.isFinite(melee)
                || !Double.isFinite(ranged) || !Double.isFinite(regeneration)) return false;
        var exact = ChampionsExactHealthService.data(entity);
        if (exact == null) return false;
        ChampionsExactHealthService.ensure(entity);
        var exactMaximum = BigDecimal.valueOf(maximum);
        var delta = exactMaximum.subtract(exact.maximum());
        // A larger maximum raises current health by the same amount, capped at the new maximum; a
        // smaller one only caps it. With 80 of 100, a native maximum of 150 gives 130 of 150,
        // while 60 gives 60 of 60.
        var exactCurrent = delta.signum() >= 0
                ? exact.current().add(delta).min(exactMaximum)
                : exact.current().min(exactMaximum);
        if (!ChampionsExactHealthService.applyNpcEditorState(entity, exactCurrent, exactMaximum,
                BigDecimal.valueOf(melee), BigDecimal.valueOf(ranged), exact.kiDamageOverride(),
                exact.defenseOverride(), BigDecimal.valueOf(regeneration), exact.battlePowerOverride())) return false;
        entity.getPersistentData().m_128359_(NATIVE_MAX_OBSERVED, exactMaximum.stripTrailingZeros().toPlainString());
        refreshNativeMirror(entity);
        return true;
    }

    /**
     * Called on join and on every living tick. The first observation only records the value. A
     * later value that compares unequal to the stored one refreshes the profile mirror and records
     * the new value; an unparsable stored string is simply overwritten.
     */
    public static void observeNativeMaximum(LivingEntity entity) {
        if (entity == null || entity.m_9236_().m_5776_()
                || !CustomNpcReflection.isCustomNpc(entity) || !ChampionsExactHealthService.isManaged(entity)) return;
        double native_ = CustomNpcReflection.nativeMaxHealth(entity, Double.NaN);
        if (!Double.isFinite(native_) || native_ <= 0D) return;
        var persistent = entity.getPersistentData();
        var previous = persistent.m_128461_(NATIVE_MAX_OBSERVED);
        var memo = PROFILE_CACHE.get(entity);
        // Fast path: when the memo already saw this exact value with this stored string, the
        // string is not reparsed on this tick.
        if (memo != null && memo.observedUnchanged(native_, previous)) return;
        String rendered = BigDecimal.valueOf(native_).stripTrailingZeros().toPlainString();
        if (previous == null || previous.isBlank()) {
            persistent.m_128359_(NATIVE_MAX_OBSERVED, rendered);
            return;
        }
        try {
            // compareTo ignores scale, so a stored "20" and a native 20.0 count as equal; the
            // equal case is remembered in the memo so the next tick takes the fast path.
            if (BigDecimal.valueOf(native_).compareTo(ExactNumericPolicy.parseDecimal(previous)) != 0) {
                // The native maximum changed: refresh the mirrored profile and record the new value.
                refreshNativeMirror(entity);
                persistent.m_128359_(NATIVE_MAX_OBSERVED, rendered);
            } else if (memo != null) {
                // Same value, possibly spelled differently (1.0 vs 1.00).
                memo.rememberObserved(native_, previous);
            }
        } catch (IllegalArgumentException ignored) {
            persistent.m_128359_(NATIVE_MAX_OBSERVED, rendered);
        }
    }

    /**
     * Like setNativeMaxHealth but with no exact bookkeeping: true only when the native write and
     * the mirror refresh both succeed, and the refresh fails when the entity has no profile.
     */
    public static boolean setNativeMeleeDamage(String rawId, double value) {
        var entity = find(rawId);
        return CustomNpcReflection.setNativeMeleeDamage(entity, value) && refreshNativeMirror(entity);
    }

    public static boolean setNativeMovementSpeed(String rawId, double value) {
        var entity = find(rawId);
        return CustomNpcReflection.setNativeMovementSpeed(entity, value) && refreshNativeMirror(entity);
    }

    /**
     * Writes current.withNativeAttributes(living).save() as the whole compound. Unlike save(), it
     * does not combine with the stored compound, apply the profile, notify posture or broadcast.
     */
    private static boolean refreshNativeMirror(Entity entity) {
        var current = profile(entity);
        if (!(entity instanceof LivingEntity living) || current == null) return false;
        entity.getPersistentData().m_128365_("DragonMineZChampionsNpc", current.withNativeAttributes(living).save());
        return true;
    }

    /**
     * An unchanged value reports success without writing. A real change goes through save so
     * normalizeHitboxMode can convert the stored dimensions and keep the effective hitbox the
     * same.
     */
    public static boolean setHitboxScalesWithSize(String rawId, boolean value) {
        var entity = find(rawId);
        var current = profile(entity);
        if (current == null) return false;
        if (current.hitboxScalesWithSize() == value) return true;
        return save(entity, replace(current, "hitboxScalesWithSize", Boolean.toString(value)));
    }

    /**
     * Accepts offsets from -16 to 16 inclusive; NaN and infinities are rejected before any lookup.
     */
    public static boolean setKiSenseHeightAdjustment(String rawId, double value) {
        if (!Double.isFinite(value) || value < -16D || value > 16D) return false;
        return updateByUuid(rawId, profile -> profile.withTuning(profile.tuning().withKiSenseOffsetY(value)));
    }

    /**
     * The empty string marks an unknown entity or one without a profile; otherwise the stored mode
     * name, or AUTO.
     */
    public static String getBarVisibility(String rawId) {
        var entity = find(rawId);
        return entity == null || profile(entity) == null ? "" : barVisibility(entity).name();
    }

    /**
     * A missing or unparsable stored value counts as AUTO.
     */
    private static ChampionsBarVisibility barVisibility(Entity entity) {
        var parsed = ChampionsBarVisibility.parse(entity.getPersistentData().m_128461_("ChampionsBarVisibility"));
        return parsed == null ? ChampionsBarVisibility.AUTO : parsed;
    }

    /**
     * AUTO is stored as the absence of the key, other modes by name. Only enabled profiles accept
     * a mode, and the change reaches clients through syncResources.
     */
    public static boolean setBarVisibility(String rawId, String rawMode) {
        var parsed = ChampionsBarVisibility.parse(rawMode);
        var entity = find(rawId);
        var current = profile(entity);
        if (parsed == null || !(entity instanceof LivingEntity) || current == null || !current.enabled()) return false;
        if (parsed == ChampionsBarVisibility.AUTO) entity.getPersistentData().m_128473_("ChampionsBarVisibility");
        else entity.getPersistentData().m_128359_("ChampionsBarVisibility", parsed.name());
        syncResources((LivingEntity) entity);
        return true;
    }

    /**
     * The preset name is trimmed and upper-cased with Locale.ROOT before valueOf, so " balanced "
     * and "BALANCED" resolve alike; unknown names return false without touching the NPC.
     */
    public static boolean setCombatPreset(String rawId, @Nullable String rawPreset) {
        if (rawPreset == null) return false;
        ChampionsNpcTuning.Preset preset;
        try {
            preset = ChampionsNpcTuning.Preset.valueOf(rawPreset.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        return updateByUuid(rawId, profile -> profile.withTuning(profile.tuning().withPreset(preset)));
    }

    /**
     * Same parsing as the preset; the catch only matters for valueOf, because updateByUuid already
     * turns exceptions from the update into false.
     */
    public static boolean setCombatBrain(String rawId, @Nullable String rawBrain) {
        if (rawBrain == null) return false;
        try {
            var brain = ChampionsNpcTuning.Brain.valueOf(rawBrain.trim().toUpperCase(Locale.ROOT));
            return updateByUuid(rawId, profile -> profile.withTuning(profile.tuning().withBrain(brain)));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Maps each skill of the NPC's saga model to a registered technique and appends a default rule
     * (weight 1, range 4.5 to 44, both multipliers 1, cooldown at least 1) for any not yet
     * configured. Returns null when there is no saga model or no skill maps to a registered
     * technique; if every mapped technique is already configured, the profile comes back
     * unchanged.
     */
    @Nullable
    public static ChampionsHybridNpcProfile withSagaTechniques(Entity entity, @Nullable ChampionsHybridNpcProfile profile) {
        var saga = CustomNpcReflection.sagaModel(entity);
        if (saga == null || profile == null) return null;
        var tuning = profile.tuning();
        boolean imported = false;
        for (var skill : saga.getSkillPool()) {
            String technique = ChampionsSagaTechniqueImport.technique(skill.id);
            if (technique.isEmpty() || !PredefinedTechniques.REGISTRY.containsKey(techniquePath(technique))) continue;
            imported = true;
            // imported is set before the duplicate check, so a profile that already lists every
            // mapped technique still counts as an import and is saved again.
            if (tuning.techniques().stream().anyMatch(rule -> rule.id().equals(technique))) continue;
            tuning = tuning.withTechnique(new ChampionsNpcTuning.TechniqueRule(
                    technique, 1, 4.5, 44D, 1D, 1D, Math.max(1, skill.cooldownMax)));
        }
        return imported ? profile.withTuning(tuning) : null;
    }

    public static boolean importSagaTechniques(String rawId) {
        var entity = find(rawId);
        var profile = withSagaTechniques(entity, profile(entity));
        return profile != null && save(entity, profile);
    }

    /**
     * Each action setter below copies the current rule and replaces exactly one part, here the
     * override flag; the rule read through tuning().action(action) supplies every other field.
     */
    public static boolean setActionOverride(String rawId, String rawAction, boolean override) {
        var action = ChampionsNpcTuning.Action.parse(rawAction);
        if (action == null) return false;
        return updateByUuid(rawId, profile -> {
            var rule = profile.tuning().action(action);
            return profile.withTuning(profile.tuning().withAction(action,
                    new ChampionsNpcTuning.ActionRule(override, rule.chance(), rule.cooldownMinTicks(),
                            rule.cooldownMaxTicks(), rule.minRange(), rule.maxRange())));
        });
    }

    /**
     * Percent becomes a fraction: 25 is stored as 0.25 and later compared by chance() against the
     * NPC's random double. 0 and 100 are both accepted.
     */
    public static boolean setActionChance(String rawId, String rawAction, double percent) {
        var action = ChampionsNpcTuning.Action.parse(rawAction);
        if (action == null || !Double.isFinite(percent) || percent < 0D || percent > 100D) return false;
        return updateByUuid(rawId, profile -> {
            var rule = profile.tuning().action(action);
            return profile.withTuning(profile.tuning().withAction(action,
                    new ChampionsNpcTuning.ActionRule(rule.override(), percent / 100D, rule.cooldownMinTicks(),
                            rule.cooldownMaxTicks(), rule.minRange(), rule.maxRange())));
        });
    }

    /**
     * Requires 1 <= minTicks <= maxTicks <= 72000; randomCooldown later draws a value in that
     * span.
     */
    public static boolean setActionCooldown(String rawId, String rawAction, int minTicks, int maxTicks) {
        var action = ChampionsNpcTuning.Action.parse(rawAction);
        if (action == null || minTicks < 1 || maxTicks < minTicks || maxTicks > 72000) return false;
        return updateByUuid(rawId, profile -> {
            var rule = profile.tuning().action(action);
            return profile.withTuning(profile.tuning().withAction(action,
                    new ChampionsNpcTuning.ActionRule(rule.override(), rule.chance(), minTicks, maxTicks,
                            rule.minRange(), rule.maxRange())));
        });
    }

    /**
     * Requires 0 <= min <= max <= 256 with both finite; inRange treats both ends as inclusive.
     */
    public static boolean setActionRange(String rawId, String rawAction, double min, double max) {
        var action = ChampionsNpcTuning.Action.parse(rawAction);
        if (action == null || !Double.isFinite(min) || !Double.isFinite(max) || min < 0D
                || max < min || max > 256D) return false;
        return updateByUuid(rawId, profile -> {
            var rule = profile.tuning().action(action);
            return profile.withTuning(profile.tuning().withAction(action,
                    new ChampionsNpcTuning.ActionRule(rule.override(), rule.chance(), rule.cooldownMinTicks(),
                            rule.cooldownMaxTicks(), min, max)));
        });
    }

    /**
     * Every numeric bound is checked before any entity lookup: weight 1 to 100, ranges 0 to 256
     * with min not above max, positive finite multipliers, cooldown 1 to 72000 ticks. The rule is
     * stored through withTechnique.
     */
    public static boolean configureTechnique(String rawId, String rawTechniqueId, int weight,
                                             double minRange, double maxRange, double damageMultiplier,
                                             double costMultiplier, int cooldownTicks) {
        if (!validTechniqueId(rawTechniqueId) || weight < 1 || weight > 100
                || !Double.isFinite(minRange) || !Double.isFinite(maxRange) || minRange < 0D
                || maxRange < minRange || maxRange > 256D
                || !Double.isFinite(damageMultiplier) || damageMultiplier <= 0D
                || !Double.isFinite(costMultiplier) || costMultiplier <= 0D
                || cooldownTicks < 1 || cooldownTicks > 72000) return false;
        var rule = new ChampionsNpcTuning.TechniqueRule(rawTechniqueId, weight, minRange, maxRange,
                damageMultiplier, costMultiplier, cooldownTicks);
        return updateByUuid(rawId, profile -> profile.withTuning(profile.tuning().withTechnique(rule)));
    }

    public static boolean removeConfiguredTechnique(String rawId, String rawTechniqueId) {
        if (!validTechniqueId(rawTechniqueId)) return false;
        return updateByUuid(rawId, profile -> profile.withTuning(profile.tuning().withoutTechnique(rawTechniqueId)));
    }

    /**
     * Without a profile the defaults are returned, so callers always receive a tuning object.
     */
    public static ChampionsNpcTuning tuning(Entity entity) {
        var profile = profile(entity);
        return profile == null ? ChampionsNpcTuning.defaults() : profile.tuning();
    }

    /**
     * Requires "namespace:path" using lower-case letters, digits, '_', '.', '-' (and '/' in the
     * path) after trimming and lower-casing, at most 96 characters. "mod:beam" passes; "beam"
     * fails for lack of a colon.
     */
    private static boolean validTechniqueId(@Nullable String raw) {
        if (raw == null) return false;
        var id = raw.trim().toLowerCase(Locale.ROOT);
        return id.length() <= 96 && id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
    }

    /**
     * When the scaling mode flips, the stored size is converted so the effective hitbox stays the
     * same. With a display factor of 2, a fixed width of 1.2 becomes a scaled width of 0.6, which
     * effectiveHitboxWidth multiplies back to 1.2; the reverse flip multiplies instead.
     */
    private static ChampionsHybridNpcProfile normalizeHitboxMode(Entity entity, @Nullable ChampionsHybridNpcProfile previous,
                                                                 ChampionsHybridNpcProfile requested) {
        if (previous == null || previous.hitboxScalesWithSize() == requested.hitboxScalesWithSize()) return requested;
        double display = CustomNpcReflection.displaySizeFactor(entity);
        double width = requested.hitboxWidth(), height = requested.hitboxHeight();
        if (requested.hitboxScalesWithSize()) {
            width /= display;
            height /= display;
        } else {
            width *= display;
            height *= display;
        }
        return replace(replace(requested, "hitboxWidth", Double.toString(width)), "hitboxHeight", Double.toString(height));
    }

    /**
     * Scaled width is clamped to 0.1 to 16: a stored 10 with a factor of 2 becomes 16, and a
     * stored 0 becomes 0.1.
     */
    private static float effectiveHitboxWidth(Entity entity, ChampionsHybridNpcProfile profile) {
        double scale = profile.hitboxScalesWithSize() ? CustomNpcReflection.displaySizeFactor(entity) : 1D;
        return (float) Mth.m_14008_(profile.hitboxWidth() * scale, 0.1D, 16D);
    }

    /**
     * Height follows the same rule with a larger cap of 32.
     */
    private static float effectiveHitboxHeight(Entity entity, ChampionsHybridNpcProfile profile) {
        double scale = profile.hitboxScalesWithSize() ? CustomNpcReflection.displaySizeFactor(entity) : 1D;
        return (float) Mth.m_14008_(profile.hitboxHeight() * scale, 0.1D, 32D);
    }

    /**
     * Parses a trimmed UUID and searches each level of the running server in turn; a malformed id,
     * no server, or a false m_18695_ gives null instead of an exception.
     */
    @Nullable
    public static Entity find(String rawId) {
        UUID id;
        try { id = rawId == null ? null : UUID.fromString(rawId.trim()); }
        catch (IllegalArgumentException ignored) { return null; }
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || id == null || !server.m_18695_()) return null;
        for (ServerLevel level : server.m_129785_()) {
            var found = level.m_8791_(id);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Resolves a numeric entity id in the player's own level and returns it only when it is a
     * custom NPC.
     */
    @Nullable
    public static Entity byId(@Nullable ServerPlayer player, int entityId) {
        var entity = player == null ? null : player.m_9236_().m_6815_(entityId);
        return CustomNpcReflection.isCustomNpc(entity) ? entity : null;
    }

    /**
     * Order matters: battle power first, then the health cap, then the one-time full heal, then
     * missing resource tags. Resolved battle power is rounded down and saturated into an int, so
     * 1234.9 becomes 1234.
     */
    public static void apply(LivingEntity entity, ChampionsHybridNpcProfile profile, boolean restoreResources) {
        if (entity == null || profile == null || !profile.enabled()) return;
        if (entity instanceof IBattlePower battlePower) {
            var displayedBattlePower = resolvedBattlePower(entity);
            int bp = displayedBattlePower == null ? profile.battlePower() : ExactNumericPolicy.toIntSaturated(displayedBattlePower.setScale(0, RoundingMode.DOWN).toBigInteger());
            battlePower.setBattlePower(bp);
        }
        boolean exact = ChampionsExactHealthService.isExact(entity);
        // Only non-exact health is capped to the native maximum.
        if (!exact && entity.m_21223_() > entity.m_21233_()) entity.m_21153_(entity.m_21233_());
        if (restoreResources && !entity.getPersistentData().m_128471_(APPLIED)) {
            entity.getPersistentData().m_128379_(APPLIED, true);
            if (exact) ChampionsExactHealthService.fullHeal(entity); else entity.m_21153_(entity.m_21233_());
        }
        initializeResources(entity, profile);
        entity.getPersistentData().m_128379_(NO_TERRAIN_DAMAGE, true);
    }

    /**
     * Only an enabled profile can forbid locking; entities without a profile, or with a disabled
     * one, stay lockable.
     */
    public static boolean isLockable(@Nullable Entity entity) {
        var profile = profile(entity);
        return profile == null || !profile.enabled() || profile.lockable();
    }

    /**
     * Unicast counterpart of sendRuntimeToTracking used when a player starts tracking: the runtime
     * packet plus the numeric display for that one player.
     */
    public static void sendRuntime(@Nullable ServerPlayer player, Entity entity) {
        if (player == null || !(entity instanceof LivingEntity living)) return;
        var profile = profile(entity);
        if (profile == null || !profile.enabled()) return;
        NetworkHandler.sendToPlayer(runtimePacket(living, profile, false), player);
        ChampionsNumericDisplayService.syncTo(living, player);
    }

    /**
     * The entity null check comes after profile(entity), which already yields null for a null
     * entity, so a null argument returns quietly.
     */
    public static void syncResources(LivingEntity entity) {
        var profile = profile(entity);
        if (entity == null || profile == null || !profile.enabled() || entity.m_9236_().m_5776_()) return;
        sendRuntimeToTracking(entity, profile, false);
    }

    /**
     * Only fills missing tags, so values already stored survive reapplication; a pool whose
     * maximum is zero or less gets no tag at all.
     */
    private static void initializeResources(LivingEntity entity, ChampionsHybridNpcProfile profile) {
        var data = entity.getPersistentData();
        if (profile.maxKi() > 0D && !data.m_128441_(CURRENT_KI)) data.m_128347_(CURRENT_KI, profile.maxKi());
        if (profile.maxPoise() > 0D && !data.m_128441_(CURRENT_POISE)) data.m_128347_(CURRENT_POISE, profile.maxPoise());
        ChampionsPostureService.ensureInitialized(entity);
    }

    /** Ki and poise values of an NPC for numeric display. */
    public static record NumericResourceSnapshot(BigDecimal currentKi, BigDecimal maxKi,
                                                 BigDecimal currentPoise, BigDecimal maxPoise) {}

    /** NPC offense and defense values; exact overrides take precedence over native values. */
    public static record NumericCombatSnapshot(@Nullable BigDecimal meleeDamage, @Nullable BigDecimal rangedDamage,
                                               @Nullable BigDecimal kiDamage, @Nullable BigDecimal defense,
                                               @Nullable BigDecimal healthRegeneration) {}

    /**
     * Missing tags are created first so a new NPC reports full pools. Ki is read from the tag when
     * it is numeric and otherwise equals the maximum, then clamped; poise comes from
     * ChampionsPostureService rather than the CURRENT_POISE tag.
     */
    @Nullable
    public static NumericResourceSnapshot numericResources(@Nullable LivingEntity entity) {
        if (entity == null) return null;
        var profile = profile(entity);
        if (profile == null || !profile.enabled()) return null;
        // Make sure the resource tags exist before reading them.
        initializeResources(entity, profile);
        var data = entity.getPersistentData();
        double currentKi = data.m_128425_(CURRENT_KI, Tag.TAG_ANY_NUMERIC)
                ? data.m_128459_(CURRENT_KI) : profile.maxKi();
        var currentPoise = ChampionsPostureService.remaining(entity);
        var maxPoise = ChampionsPostureService.maximum(entity);
        // Poise arguments are zero because only the Ki half of the normalized snapshot is used;
        // poise already comes from the posture service.
        var exactBase = normalizeNumericResources(currentKi, profile.maxKi(), 0D, 0D);
        return new NumericResourceSnapshot(exactBase.currentKi(), exactBase.maxKi(), currentPoise, maxPoise);
    }

    /**
     * Each field falls back independently and may be null. Melee and ranged use an exact override,
     * else the native value; Ki damage and defense use an override, else an enabled profile's
     * value; regeneration uses an override, else native. Fallback values below zero are clamped to
     * zero.
     */
    @Nullable
    public static NumericCombatSnapshot numericCombat(@Nullable LivingEntity entity) {
        if (entity == null || !CustomNpcReflection.isCustomNpc(entity)) return null;
        var hybrid = profile(entity);
        BigDecimal melee = exactOrNative(entity, "melee",
                CustomNpcReflection.nativeMeleeDamage(entity, Double.NaN));
        BigDecimal ranged = exactOrNative(entity, "ranged",
                CustomNpcReflection.nativeRangedDamage(entity, Double.NaN));
        BigDecimal kiDamage = ChampionsExactHealthService.override(entity, "ki");
        if (kiDamage == null && hybrid != null && hybrid.enabled() && Double.isFinite(hybrid.kiDamage())) {
            kiDamage = BigDecimal.valueOf(Math.max(0D, hybrid.kiDamage()));
        }
        BigDecimal defense = ChampionsExactHealthService.override(entity, "defense");
        if (defense == null && hybrid != null && hybrid.enabled() && Double.isFinite(hybrid.defense())) {
            defense = BigDecimal.valueOf(Math.max(0D, hybrid.defense()));
        }
        BigDecimal regeneration = ChampionsExactHealthService.override(entity, "regeneration");
        if (regeneration == null) {
            double native_ = CustomNpcReflection.nativeHealthRegeneration(entity, Double.NaN);
            if (Double.isFinite(native_)) regeneration = BigDecimal.valueOf(Math.max(0D, native_));
        }
        return new NumericCombatSnapshot(melee, ranged, kiDamage, defense, regeneration);
    }

    /**
     * A NaN native value, the default used when reflection cannot read one, becomes null rather
     * than zero.
     */
    private static BigDecimal exactOrNative(LivingEntity entity, String stat, double native_) {
        var exact = ChampionsExactHealthService.override(entity, stat);
        if (exact != null) return exact;
        return Double.isFinite(native_) ? BigDecimal.valueOf(Math.max(0D, native_)) : null;
    }

    /**
     * Clamps the values to finite, non-negative ranges: non-finite maxima become zero and
     * non-finite current values become the maximum.
     */
    static NumericResourceSnapshot normalizeNumericResources(double currentKi, double maxKi,
                                                             double currentPoise, double maxPoise) {
        // A non-finite maximum becomes 0, then the current value is clamped into [0, max]: current
        // NaN with max 50 gives 50; current 7 with max -3 gives max 0 and current 0.
        double max = finiteNonNegative(maxKi);
        double maxP = finiteNonNegative(maxPoise);
        double current = finiteClamped(currentKi, max);
        double poise = finiteClamped(currentPoise, maxP);
        return new NumericResourceSnapshot(BigDecimal.valueOf(current), BigDecimal.valueOf(max),
                BigDecimal.valueOf(poise), BigDecimal.valueOf(maxP));
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0D, value) : 0D;
    }

    private static double finiteClamped(double value, double max) {
        if (!Double.isFinite(value)) return max;
        return Mth.m_14008_(value, 0D, max);
    }

    /**
     * The packet is skipped only for a ServerLevel whose m_6907_ list is empty; numeric display
     * sync follows for every non-removal call either way.
     */
    private static void sendRuntimeToTracking(LivingEntity entity, ChampionsHybridNpcProfile profile, boolean remove) {
        if (!(entity.m_9236_() instanceof ServerLevel level) || !level.m_6907_().isEmpty()) {
            NetworkHandler.sendToTrackingEntityAndSelf(runtimePacket(entity, profile, remove), entity);
        }
        if (!remove) ChampionsNumericDisplayService.syncToTracking(entity);
    }

    /**
     * Flight flags are visible only while MotionState is flying or landing and m_20096_ is false,
     * and fast only when also flying. Ki and poise come from the stored tags clamped to their
     * maxima, so a stored 120 Ki with a maximum of 100 is sent as 100. A removal or missing
     * MotionState sends an IDLE cast presentation.
     */
    private static ChampionsNpcRuntimeStateS2C runtimePacket(LivingEntity entity, ChampionsHybridNpcProfile profile,
                                                              boolean remove) {
        var data = entity.getPersistentData();
        var motion = MOTION.get(entity.m_20148_());
        boolean flying = motion != null && (motion.flying || motion.landing) && !entity.m_20096_();
        boolean fast = flying && motion.fast;
        float maxKi = (float) Math.max(0D, profile.maxKi());
        float maxPoise = (float) Math.max(0D, profile.maxPoise());
        float currentKi = (float) Mth.m_14008_(data.m_128459_(CURRENT_KI), 0D, maxKi);
        float currentPoise = (float) Mth.m_14008_(data.m_128459_(CURRENT_POISE), 0D, maxPoise);
        // resolvedBattlePower is only null without a profile, and every caller here passes an
        // entity whose profile was just read.
        return new ChampionsNpcRuntimeStateS2C(entity.m_19879_(), remove, profile.kiSenseVisible(),
                profile.lockable(), flying, fast,
                ExactNumericPolicy.toIntSaturated(resolvedBattlePower(entity).toBigInteger()),
                Math.max(0F, entity.m_21223_()), Math.max(1F, entity.m_21233_()),
                currentKi, maxKi, currentPoise, maxPoise,
                profile.nameOffsetX(), profile.nameOffsetY(), profile.nameOffsetZ(), (float) profile.nameScale(),
                profile.tuning().kiSenseOffsetY(),
                effectiveHitboxWidth(entity, profile), effectiveHitboxHeight(entity, profile),
                profile.bpVisible(), entity.m_20148_(), entity.m_9236_().m_46472_().m_135782_().toString(),
                !remove && motion != null ? motion.castPresentation : ChampionsNpcCastState.IDLE,
                barVisibility(entity));
    }

    /**
     * A migration repair changes the stored compound, so the cached profile is invalidated before
     * observing the native maximum or reading the profile. Enabled NPCs first drop any stale
     * runtime state and leases, then are applied without a heal.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity living)) return;
        if (CustomNpcReflection.isCustomNpc(living)
                && ChampionsNpcMigration.repair(living.getPersistentData(),
                event.getLevel().m_46467_())) {
            invalidateProfile(living);
        }
        observeNativeMaximum(living);
        var profile = profile(living);
        if (profile != null && profile.enabled()) {
            disableRuntime(living);
            apply(living, profile, false);
            living.m_6210_();
        }
    }

    /**
     * Runs at low priority on projectiles that pass the custom NPC check and whose owner is an
     * exact-managed custom NPC. A non-negative exact ranged override is copied onto the
     * projectile; the native damage baseline is stored only when it reads as a finite non-negative
     * number.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onProjectileJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        var entity = event.getEntity();
        if (!CustomNpcReflection.isCustomNpc(entity)) return;
        Entity owner = CustomNpcReflection.projectileOwner(entity);
        if (!(owner instanceof LivingEntity living) || !CustomNpcReflection.isCustomNpc(owner)
                || !ChampionsExactHealthService.isManaged(living)) return;
        BigDecimal exact = ChampionsExactHealthService.override(living, "ranged");
        if (exact == null || exact.signum() < 0) return;
        entity.getPersistentData().m_128359_(EXACT_RANGED_PROJECTILE_DAMAGE, exact.stripTrailingZeros().toPlainString());
        // Record the projectile's native launch damage as a baseline for the exact ranged damage.
        double native_ = CustomNpcReflection.projectileDamage(entity, Double.NaN);
        if (Double.isFinite(native_) && native_ >= 0D) {
            entity.getPersistentData().m_128359_(EXACT_RANGED_PROJECTILE_BASELINE,
                    BigDecimal.valueOf(native_).stripTrailingZeros().toPlainString());
        }
    }

    /**
     * Both caches are dropped for any leaving entity. A living entity with MotionState goes
     * through disableRuntime so its Ki attack, casting state, lease and flight are reset;
     * otherwise only the map entry is removed.
     */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        var entity = event.getEntity();
        BATTLE_POWER_CACHE.remove(entity);
        PROFILE_CACHE.remove(entity);
        if (entity instanceof LivingEntity living && MOTION.containsKey(entity.m_20148_())) disableRuntime(living);
        else MOTION.remove(entity.m_20148_());
    }

    /**
     * Clears all three shared maps so no per-entity state carries over to the next server start.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        MOTION.clear();
        BATTLE_POWER_CACHE.clear();
        PROFILE_CACHE.clear();
    }

    /**
     * Sends the full runtime state to a newly tracking player; sendRuntime does nothing for
     * entities without an enabled profile.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player) sendRuntime(player, event.getTarget());
    }

    /**
     * The removal packet is built from fixed values, not the profile, so it goes out for every
     * custom NPC whether or not it has a profile.
     */
    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() != null
                && CustomNpcReflection.isCustomNpc(event.getTarget())) {
            // Tell the observer to drop the NPC's runtime state.
            NetworkHandler.sendToPlayer(new ChampionsNpcRuntimeStateS2C(event.getTarget().m_19879_(), true, false, true,
                            false, false, 0, 0F, 1F, 0F, 0F, 0F, 0F, 0D, 0D, 0D, 1F, 0D, 0.6F, 1.8F, true,
                            event.getTarget().m_20148_(), event.getTarget().m_9236_().m_46472_().m_135782_().toString()),
                    player);
        }
    }

    /**
     * Reads the compound directly, without profile() or the cache, and applies to any entity
     * carrying an enabled compound with numeric HitboxWidth and HitboxHeight. Eye height is 85% of
     * height with a floor of 0.1, so a 2.0 height gives 1.7.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntitySize(EntityEvent.Size event) {
        var entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        var data = entity.getPersistentData();
        if (!data.m_128425_("DragonMineZChampionsNpc", Tag.TAG_COMPOUND)) return;
        var stored = data.m_128469_("DragonMineZChampionsNpc");
        if (!stored.m_128471_("Enabled") || !stored.m_128425_("HitboxWidth", Tag.TAG_ANY_NUMERIC)
                || !stored.m_128425_("HitboxHeight", Tag.TAG_ANY_NUMERIC)) return;
        var profile = ChampionsHybridNpcProfile.load(stored, entity instanceof LivingEntity living ? living : null);
        float width = effectiveHitboxWidth(entity, profile);
        float height = effectiveHitboxHeight(entity, profile);
        event.setNewSize(EntityDimensions.m_20398_(width, height));
        event.setNewEyeHeight(Math.max(0.1F, height * 0.85F));
    }

    /**
     * Only Mob custom NPCs are handled. The dead path comes first, then native-maximum
     * observation, migration repair, exact-health setup and regeneration, and only with an enabled
     * profile does tickNpc run.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().m_5776_()
                || !CustomNpcReflection.isCustomNpc(mob)) {
            return;
        }
        // A dead, removed or killed NPC still reporting health above zero, native or exact, is set
        // to zero through whichever system manages it, and any runtime state is torn down.
        if (hasAcceptedNativeDeath(mob) || !mob.m_6084_() || mob.m_213877_() || CustomNpcReflection.isKilled(mob)) {
            var exact = ChampionsExactHealthService.data(mob);
            if (!mob.m_213877_() && (hasAcceptedNativeDeath(mob) || CustomNpcReflection.isKilled(mob))
                    && (mob.m_21223_() > 0F || exact != null && exact.current().signum() > 0)) {
                // A dead NPC must not keep reporting remaining health.
                if (ChampionsExactHealthService.isManaged(mob)) ChampionsExactHealthService.setCurrent(mob, BigDecimal.ZERO);
                else mob.m_21153_(0F);
            }
            if (MOTION.containsKey(mob.m_20148_())) disableRuntime(mob);
            return;
        }
        observeNativeMaximum(mob);
        if (ChampionsNpcMigration.repair(mob.getPersistentData(), mob.m_9236_().m_46467_())) invalidateProfile(mob);
        ChampionsExactHealthService.ensure(mob);
        // Regeneration runs when the entity's f_19797_ counter is a multiple of 20, adding the
        // whole override amount at once.
        if (ChampionsExactHealthService.isExact(mob) && mob.f_19797_ % 20 == 0) {
            var regeneration = ChampionsExactHealthService.override(mob, "regeneration");
            if (regeneration != null && regeneration.signum() > 0) {
                // Exact regeneration is applied once per second.
                ChampionsExactHealthService.heal(mob, regeneration);
            }
        }
        var profile = profile(mob);
        if (profile == null || !profile.enabled()) {
            if (MOTION.containsKey(mob.m_20148_())) disableRuntime(mob);
            return;
        }
        tickNpc((ServerLevel) mob.m_9236_(), mob, profile);
    }

    /**
     * Removing the MotionState first also marks the NPC as not owned by ownsMovement. The
     * dispatcher cancel runs only when state existed and the level's f_46443_ is false; casting,
     * the lease, navigation and flight are reset in every case.
     */
    private static void disableRuntime(LivingEntity entity) {
        var motion = MOTION.remove(entity.m_20148_());
        if (motion != null && entity.m_9236_() != null && !entity.m_9236_().f_46443_) {
            TechniqueDispatcher.cancelNpcKiAttack(entity, entity.m_9236_());
        }
        // Clear the casting state on the native NPC.
        CustomNpcReflection.configureDmzCasting(entity, false, 0);
        ChampionsCombatCoordinator.release(entity.m_20148_(), entity.m_20148_());
        entity.m_20242_(false);
        if (entity instanceof Mob mob) mob.m_21573_().m_26573_();
        // Hand flight back to the native controller.
        CustomNpcReflection.configureFlight(entity, false, false, false);
        CustomNpcReflection.resetRuntimeFlight(entity);
    }

    /**
     * Marks an externally applied impulse so that the NPC's own movement does not overwrite it
     * during a short recovery window.
     */
    public static void markExternalImpulse(@Nullable LivingEntity entity, @Nullable Vec3 impulse) {
        // Squared impulses below 1.0E-5 are ignored, as are calls for entities that are not custom
        // NPCs.
        if (entity == null || impulse == null || entity.m_9236_().m_5776_()
                || !CustomNpcReflection.isCustomNpc(entity) || impulse.m_82556_() < 1.0E-5D) return;
        var state = MOTION.get(entity.m_20148_());
        // NPCs without runtime state are left alone.
        if (state == null) return;
        long now = entity.m_9236_().m_46467_();
        // The impulse is already known, so the pending detection window that onHurt opened is
        // closed to avoid starting recovery a second time.
        state.recoveryCandidateUntilTick = Long.MIN_VALUE;
        // Hold movement ownership for 8 ticks.
        state.recoveryUntilTick = Math.max(state.recoveryUntilTick, now + 8L);
        state.motionBeforeHurt = entity.m_20184_();
    }

    /**
     * A null npc makes profile() return null, and the short-circuit then keeps npc.m_20148_() from
     * being called on it.
     */
    public static boolean canYieldToCinematic(@Nullable LivingEntity npc) {
        var profile = profile(npc);
        return profile != null && profile.enabled() && ChampionsNpcCapturePolicy.canYield(
                npc.m_20148_(), ChampionsCombatCoordinator.lease(npc.m_20148_()), CustomNpcReflection.isCustomNpc(npc));
    }

    /**
     * A yieldable victim first stops its own Ki cast, or releases its own lease if it has no
     * MotionState; the CINEMATIC_SKILL acquisition is attempted even when the victim cannot yield,
     * and its result is returned.
     */
    public static boolean acquireCinematicVictim(LivingEntity victim, UUID session) {
        if (canYieldToCinematic(victim) && victim instanceof Mob mob && victim.m_9236_() instanceof ServerLevel level) {
            var motion = MOTION.get(victim.m_20148_());
            if (motion != null) cancelKiCast(level, mob, motion);
            else ChampionsCombatCoordinator.release(victim.m_20148_(), victim.m_20148_());
        }
        return ChampionsCombatCoordinator.tryAcquire(victim.m_20148_(), ChampionsCombatCoordinator.State.CINEMATIC_SKILL, session);
    }

    /**
     * Gates run in a fixed order, and each early return skips everything after it: foreign lease,
     * posture tick, m_21525_ suspension, periodic upkeep, knockback recovery, broken posture,
     * downed state, an active Ki cast, target selection, a busy coordinator, and finally movement
     * and tactics.
     */
    private static void tickNpc(ServerLevel level, Mob npc, ChampionsHybridNpcProfile profile) {
        var motion = MOTION.computeIfAbsent(npc.m_20148_(), id -> new MotionState());
        ChampionsNpcMovementLease.ensure(npc);
        NpcFightRhythm.tickHybrid(npc, profile.aiTier());
        var lease = ChampionsCombatCoordinator.lease(npc.m_20148_());
        // Any lease other than the NPC's own Ki cast means someone else controls this NPC.
        boolean externallyControlled = lease != null && (lease.state() != ChampionsCombatCoordinator.State.KI_CAST
                || !npc.m_20148_().equals(lease.session()));
        // Returning before ChampionsPostureService.tick means posture does not advance while
        // another system holds the NPC.
        if (externallyControlled) {
            if (motion.kiState != KiCastState.IDLE) cancelKiCast(level, npc, motion);
            return;
        }
        ChampionsPostureService.tick(npc);
        if (npc.m_21525_()) {
            if (motion.kiState != KiCastState.IDLE) cancelKiCast(level, npc, motion);
            return;
        }
        // Every 20 ticks of f_19797_ the profile is reapplied without a heal to refresh battle
        // power and the health cap; the runtime is broadcast every 10 ticks.
        if (npc.f_19797_ % 20 == 0) apply(npc, profile, false);
        long now = level.m_46467_();
        regenerateResources(npc, profile, now);
        if (npc.f_19797_ % 10 == 0) sendRuntimeToTracking(npc, profile, false);
        // onHurt opens a 3-tick window. A velocity jump inside it starts 8 ticks of recovery: hurt
        // at tick 100, a large change at 102, recovery until 110. After the window the candidate
        // is cleared either way.
        if (motion.recoveryCandidateUntilTick != Long.MIN_VALUE) {
            if (now <= motion.recoveryCandidateUntilTick && hasExternalImpulse(npc.m_20184_(), motion.motionBeforeHurt)) {
                motion.recoveryUntilTick = Math.max(motion.recoveryUntilTick, now + 8L);
                motion.recoveryCandidateUntilTick = Long.MIN_VALUE;
            } else if (now > motion.recoveryCandidateUntilTick) {
                motion.recoveryCandidateUntilTick = Long.MIN_VALUE;
            }
        }
        // During recovery navigation stops and m_20242_ follows motion.flying, so a knocked-back
        // flier keeps that setting while the impulse plays out.
        if (now < motion.recoveryUntilTick) {
            if (motion.kiState != KiCastState.IDLE) cancelKiCast(level, npc, motion);
            motion.airState = AirState.RECOVERY;
            npc.m_21573_().m_26573_();
            // Let the external impulse play out without navigation interfering.
            if (motion.flying) {
                npc.m_20242_(true);
            } else {
                npc.m_20242_(false);
            }
            CustomNpcReflection.configureFlight(npc, motion.flying && !npc.m_20096_(), false, false);
            syncFlightVisualIfChanged(npc, profile, motion);
            return;
        }
        if (ChampionsPostureService.isBroken(npc)) {
            // Broken posture suspends every action until it recovers.
            if (motion.kiState != KiCastState.IDLE) cancelKiCast(level, npc, motion);
            npc.m_21573_().m_26573_();
            // The target is dropped too, so after posture recovers selectTarget starts over rather
            // than resuming the old fight.
            npc.m_6710_(null);
            motion.airState = AirState.RECOVERY;
            motion.kiState = KiCastState.IDLE;
            return;
        }
        if (HitReactions.downed(npc)) {
            if (motion.kiState != KiCastState.IDLE) cancelKiCast(level, npc, motion);
            npc.m_21573_().m_26573_();
            return;
        }
        // An active Ki cast takes the whole tick: no target reselection, movement or new tactical
        // action happens until it finishes or is cancelled.
        if (motion.kiState != KiCastState.IDLE) {
            tickKiCast(level, npc, profile, motion, now);
            return;
        }
        var target = selectTarget(level, npc, profile);
        // Losing the target, or having it beyond chaseRange, clears a current target that is out
        // of range and lands or grounds the NPC through settleFlight.
        if (target == null || !target.m_6084_() || npc.m_20270_(target) > profile.chaseRange()) {
            if (npc.m_5448_() != null && npc.m_20270_(npc.m_5448_()) > profile.chaseRange()) npc.m_6710_(null);
            settleFlight(npc, profile);
            return;
        }
        if (npc.m_5448_() != target) npc.m_6710_(target);
        double distance = npc.m_20270_(target);
        // A Champions skill currently owns the NPC; only keep the flight pose in sync.
        if (ChampionsCombatCoordinator.isBusy(npc.m_20148_())) {
            npc.m_21573_().m_26573_();
            boolean durableAir = (motion.flying || motion.landing) && !npc.m_20096_()
                    && motion.airState != AirState.MELEE_COMMIT;
            CustomNpcReflection.configureFlight(npc, motion.flying, durableAir,
                    npc.m_20184_().m_165925_() > 0.0025D);
            syncFlightVisualIfChanged(npc, profile, motion);
            return;
        }
        // The probe is throttled internally to once every 12 ticks, so groundPathAvailable may be
        // up to 12 ticks old when shouldFly reads it.
        updateGroundPathProbe(npc, target, motion, level.m_46467_());
        double heightDelta = target.m_20186_() - npc.m_20186_();
        boolean targetAirborne = isAirborneTarget(target);
        boolean airborne = ChampionsNpcAiPolicy.shouldFly(profile.canFly(), motion.flying, targetAirborne,
                motion.groundPathAvailable, heightDelta, distance);
        if (airborne && (!motion.flying || npc.m_20096_())) {
            // Take off (or take off again) before any tactical action.
            moveLikeNativeDmzEnemy(level, npc, target, profile, motion);
            return;
        }
        // A successful tactical action uses up the tick, so no movement or melee runs on the same
        // tick.
        if (tryTacticalAction(level, npc, target, profile, motion, distance)) {
            return;
        }
        if (airborne) {
            moveLikeNativeDmzEnemy(level, npc, target, profile, motion);
            performAirMelee(level, npc, target, profile, motion);
        }
        else {
            landAndUseNativeNavigation(npc, target, profile, motion, level.m_46467_(), distance,
                    targetAirborne, motion.groundPathAvailable, heightDelta);
        }
    }

    /** Picks and runs one tactical action when the decision timer allows it. */
    private static boolean tryTacticalAction(ServerLevel level, Mob npc, LivingEntity target,
                                             ChampionsHybridNpcProfile profile, MotionState motion,
                                             double distance) {
        // Returns false without consuming anything while the decision timer is pending or
        // HitReactions.voltando holds. Otherwise the timer moves ahead before any check, so even a
        // tick with no action waits decisionDelay(tier) plus m_188503_(4).
        long now = level.m_46467_();
        if (now < motion.nextDecisionTick) return false;
        if (HitReactions.voltando(npc)) return false;
        int tier = profile.aiTier();
        motion.nextDecisionTick = now + ChampionsNpcAiPolicy.decisionDelay(tier)
                + npc.m_217043_().m_188503_(4);
        double previousDistance = motion.lastGroundDistance;
        boolean targetBlocking = target.m_21254_();
        boolean targetCharging;
        if (target instanceof Player techniquePlayer) {
            targetCharging = PlayerAttackHelper.isChargingTechnique(techniquePlayer);
        } else {
            targetCharging = CustomNpcReflection.isCasting(target);
        }
        // The distance change since the last ground pursuit is negative while closing in: previous
        // 10 and now 8 gives -2. A previous value of 0 means never recorded, and 0 is used.
        var context = new ChampionsNpcAiContext(target, distance, target.m_20186_() - npc.m_20186_(),
                npc.m_142582_(target),
                previousDistance == 0D ? 0D : distance - previousDistance,
                npc.getPersistentData().m_128459_(CURRENT_KI), profile.maxKi(),
                targetBlocking, targetCharging, profile.tuning());
        var ultimateCadence = ChampionsNpcDifficulty.of(tier);
        var ultimateRule = actionRule(profile, ChampionsNpcTuning.Action.ULTIMATE, tier);
        // Ultimates need both the in-memory and the persisted ready time to have passed, the range
        // and chance of the ULTIMATE rule, and a target not held by another system. On success the
        // next time is also persisted, so reloading the NPC does not reset it.
        if (now >= Math.max(motion.nextUltimateTick, npc.getPersistentData().m_128454_("ChampionsNpcUltimateReadyAt"))
                && inRange(distance, ultimateRule) && chance(npc, ultimateRule)
                && !ChampionsCombatCoordinator.isBusy(target.m_20148_())) {
            var ultimates = eligibleTechniques(npc, target, profile, distance, motion, now).stream()
                    .filter(value -> ChampionsUltimateAttacks.isUltimate(value.data())).toList();
            if (!ultimates.isEmpty() && tryKiTechnique(level, npc, target, profile, distance, motion, ultimates)) {
                motion.nextUltimateTick = now + Math.max(ultimateCadence.ultimateCooldown(),
                        randomCooldown(npc, ultimateRule));
                npc.getPersistentData().m_128356_("ChampionsNpcUltimateReadyAt", motion.nextUltimateTick);
                return true;
            }
        }
        var teleportRule = actionRule(profile, ChampionsNpcTuning.Action.TELEPORT, tier);
        if (profile.zanzokenEnabled() && now >= motion.nextTeleportTick
                && npc.getPersistentData().m_128454_(ZANZOKEN_READY_AT) <= now
                && inRange(distance, teleportRule) && npc.m_142582_(target)
                && chance(npc, teleportRule)) {
            // The teleport cooldown is set before the position and Ki checks, so a failed attempt
            // also waits. The cost is max(2, 2.5% of maxKi): 400 maxKi costs 10, 40 maxKi costs 2.
            motion.nextTeleportTick = now + Math.max(20L, randomCooldown(npc, teleportRule));
            Vec3 position = safeZanzoken(level, npc, target, 2.4D);
            double zanzokenCost = Math.max(2D, profile.maxKi() * 0.025D);
            if (position != null && npc.getPersistentData().m_128459_(CURRENT_KI) >= zanzokenCost) {
                teleportNpc(level, npc, target, position);
                npc.getPersistentData().m_128347_(CURRENT_KI, npc.getPersistentData().m_128459_(CURRENT_KI) - zanzokenCost);
                npc.getPersistentData().m_128356_(ZANZOKEN_READY_AT, now + ultimateCadence.teleportCooldown());
                motion.nextDecisionTick = now + ultimateCadence.decisionTicks();
                motion.lastAction = ChampionsNpcTuning.Action.TELEPORT;
                return true;
            }
        }
        // GRAB, FLOW, SUPER_DASH, KI and APPROACH_DASH enter the pool only when their flag, timer
        // and range allow and actionChance passes; each carries a context weight from
        // ChampionsNpcAiPolicy.
        var choices = new ArrayList<ActionChoice>();
        addActionChoice(choices, npc, profile, motion, ChampionsNpcTuning.Action.GRAB,
                profile.grabEnabled() && now >= motion.nextGrabTick
                        && inRange(distance, actionRule(profile, ChampionsNpcTuning.Action.GRAB, tier)), context, tier);
        addActionChoice(choices, npc, profile, motion, ChampionsNpcTuning.Action.FLOW,
                profile.flowEnabled() && now >= motion.nextFlowTick
                        && inRange(distance, actionRule(profile, ChampionsNpcTuning.Action.FLOW, tier)), context, tier);
        addActionChoice(choices, npc, profile, motion, ChampionsNpcTuning.Action.SUPER_DASH,
                profile.superDashEnabled() && now >= motion.nextSuperDashTick
                        && npc.m_142582_(target) && inRange(distance,
                        actionRule(profile, ChampionsNpcTuning.Action.SUPER_DASH, tier)), context, tier);
        List<WeightedTechnique> eligible = List.of();
        var kiRule = actionRule(profile, ChampionsNpcTuning.Action.KI, tier);
        if (now >= motion.nextKiTick && npc.m_142582_(target) && inRange(distance, kiRule)) {
            eligible = eligibleTechniques(npc, target, profile, distance, motion, now).stream()
                    // Ultimates are handled above.
                    .filter(value -> !ChampionsUltimateAttacks.isUltimate(value.data())).toList();
            if (!eligible.isEmpty() && actionChance(npc, profile, kiRule)) {
                choices.add(new ActionChoice(ChampionsNpcTuning.Action.KI, kiRule,
                        ChampionsNpcAiPolicy.contextualWeight(ChampionsNpcTuning.Action.KI, context,
                                motion.lastAction == ChampionsNpcTuning.Action.KI, tier), eligible));
            }
        }
        var approachRule = actionRule(profile, ChampionsNpcTuning.Action.APPROACH_DASH, tier);
        addActionChoice(choices, npc, profile, motion, ChampionsNpcTuning.Action.APPROACH_DASH,
                now >= motion.nextBurstTick && inRange(distance, approachRule), context, tier);
        // The SAGAS brain maps the pool through sagaDecision; any other brain draws one choice by
        // weight with the NPC's random source. An empty pool, or a null Sagas intent, returns
        // false.
        var selected = profile.tuning().brain() == ChampionsNpcTuning.Brain.SAGAS
                ? sagaDecision(npc, target, profile, choices, distance)
                : ChampionsNpcAiPolicy.weighted(choices, ActionChoice::weight, npc.m_217043_());
        if (selected == null) return false;
        boolean executed = switch (selected.action()) {
            case GRAB -> ChampionsCombatService.tryNpcGrab(npc, target);
            case FLOW -> ChampionsCombatService.tryNpcFlow(npc, target);
            // At tier 3 or higher half the dashes arc, split evenly between left and right by a
            // second coin; lower tiers always dash straight.
            case SUPER_DASH -> SuperDashService.requestNpc(npc, target,
                    tier >= 3 && npc.m_217043_().m_188499_()
                            ? (npc.m_217043_().m_188499_() ? SuperDashMode.LEFT_ARC : SuperDashMode.RIGHT_ARC)
                            : SuperDashMode.STRAIGHT, profile.clashEnabled());
            case KI -> tryKiTechnique(level, npc, target, profile, distance, motion, selected.eligibleKi());
            // The approach dash only opens a short burst window for the movement code.
            case APPROACH_DASH -> true;
            default -> false; // Other actions have no executor here.
        };
        // A failed executor leaves all action cooldowns untouched, though the decision timer has
        // already moved ahead.
        if (!executed) return false;
        motion.lastAction = selected.action();
        switch (selected.action()) {
            case GRAB -> motion.nextGrabTick = now + randomCooldown(npc, selected.rule());
            case FLOW -> motion.nextFlowTick = now + randomCooldown(npc, selected.rule());
            case SUPER_DASH -> motion.nextSuperDashTick = now + randomCooldown(npc, selected.rule());
            case KI -> motion.nextKiTick = now + randomCooldown(npc, selected.rule());
            case APPROACH_DASH -> {
                // The burst window lasts 4 + 2 × tier ticks (10 at tier 3); during it ownsMovement
                // reports ownership and the movement code switches to fast pursuit.
                motion.burstUntilTick = now + 4L + tier * 2L;
                motion.nextBurstTick = now + randomCooldown(npc, selected.rule());
            }
            default -> { }
        }
        return true;
    }

    /**
     * Parsed as (SAGAS and not overridden) or chance(...): under the Sagas brain a rule without
     * override skips its own chance roll because the Sagas policy chooses instead; an overridden
     * rule or any other brain must pass the roll.
     */
    private static boolean actionChance(Mob npc, ChampionsHybridNpcProfile profile,
                                        ChampionsNpcTuning.ActionRule rule) {
        return profile.tuning().brain() == ChampionsNpcTuning.Brain.SAGAS
                && !rule.override() || chance(npc, rule);
    }
    /**
     * Picks the first choice of each action kind, then gathers target state; for players, stats
     * add blocking, technique charging, stun or knockdown, and action charging. The target counts
     * as approaching when its velocity points toward the NPC with a dot product above 0.05.
     */
    private static ActionChoice sagaDecision(Mob npc, LivingEntity target, ChampionsHybridNpcProfile profile,
                                             List<ActionChoice> choices, double distance) {
        var ki = choices.stream().filter(choice -> choice.action() == ChampionsNpcTuning.Action.KI).findFirst().orElse(null);
        var flow = choices.stream().filter(choice -> choice.action() == ChampionsNpcTuning.Action.FLOW).findFirst().orElse(null);
        var grab = choices.stream().filter(choice -> choice.action() == ChampionsNpcTuning.Action.GRAB).findFirst().orElse(null);
        var dash = choices.stream().filter(choice -> choice.action() == ChampionsNpcTuning.Action.SUPER_DASH).findFirst().orElse(null);
        var approach = choices.stream().filter(choice -> choice.action() == ChampionsNpcTuning.Action.APPROACH_DASH).findFirst().orElse(null);
        boolean blocking = target.m_21254_();
        boolean charging = CustomNpcReflection.isCasting(target);
        boolean stunned = ChampionsPostureService.isBroken(target);
        boolean transforming = false;
        if (target instanceof Player player) {
            var targetStats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (targetStats != null) {
                blocking |= targetStats.getStatus().isBlocking();
                charging |= targetStats.getTechniques().isTechniqueCharging();
                stunned |= targetStats.getStatus().isStunned() || targetStats.getStatus().isKnockedDown();
                transforming = targetStats.getStatus().isActionCharging();
            }
        }
        var faced = npc.m_20182_().m_82546_(target.m_20182_()).m_82541_();
        // The combo list is [0] when FLOW is available, otherwise [4] when GRAB is, otherwise
        // empty; its emptiness also tells the policy whether a combo is possible.
        var combo = flow != null ? List.of(0) : grab != null ? List.of(4) : List.<Integer>of();
        var intent = SagasCombatPolicy.decide(new SagasCombatPolicy.Context<>(profile.aiTier() >= 3, distance,
                npc.m_21223_() / Math.max(1F, npc.m_21233_()), target.m_20184_().m_82526_(faced) > 0.05D,
                blocking, charging, stunned, transforming, !combo.isEmpty(), false, dash != null || approach != null,
                combo, ki == null ? List.of() : ki.eligibleKi(),
                value -> sagaRole(value.data()), value -> value.rule().weight()), new RandomGenerator() {
            public long nextLong() { return npc.m_217043_().m_188505_(); }
            public float nextFloat() { return npc.m_217043_().m_188501_(); }
            public double nextDouble() { return npc.m_217043_().m_188500_(); }
        });
        // Map the Sagas intent onto the single action executors available here.
        return switch (intent.kind()) {
            // CAST carries the single skill the policy picked, with weight 1, under the KI rule so
            // that the KI cooldown applies afterwards.
            case CAST -> new ActionChoice(ChampionsNpcTuning.Action.KI, ki.rule(), 1D,
                    List.of(intent.skill()));
            // A blocking target gets a grab when one is available; otherwise flow is preferred,
            // falling back to grab.
            case COMBO -> blocking && grab != null ? grab : flow != null ? flow : grab;
            case APPROACH -> {
                // Within 28 blocks a Ki choice takes over an approach with probability 0.35,
                // unless the target is charging. Otherwise a WALK_SLOW intent yields no action,
                // and faster ones use the super dash, or the approach dash when none is available.
                if (ki != null && distance <= 28D && npc.m_217043_().m_188501_() < 0.35F && !charging) {
                    yield ki;
                }
                boolean run = intent.motion() != SagasCombatPolicy.Motion.WALK_SLOW;
                yield run ? dash != null ? dash : approach : null;
            }
            default -> null;
        };
    }

    /**
     * Small balls and barrages map to PROJECTILE_FAST directly; other types go through the skill
     * code from dmzSkillType and take the DBSagasEntity role with the same name.
     */
    private static SagasCombatPolicy.Role sagaRole(KiAttackData data) {
        return data.getKiType() == KiAttackData.KiType.SMALL_BALL
                || data.getKiType() == KiAttackData.KiType.BARRAGE
                ? SagasCombatPolicy.Role.PROJECTILE_FAST
                : SagasCombatPolicy.Role.valueOf(DBSagasEntity.KiSkillType.roleOf(dmzSkillType(data)).name());
    }

    /**
     * A choice is added only when it is available and actionChance passes, so a missed roll
     * removes the action from this decision entirely.
     */
    private static void addActionChoice(List<ActionChoice> choices, Mob npc,
                                        ChampionsHybridNpcProfile profile, MotionState motion,
                                        ChampionsNpcTuning.Action action, boolean available,
                                        ChampionsNpcAiContext context, int tier) {
        if (!available) return;
        var rule = actionRule(profile, action, tier);
        if (actionChance(npc, profile, rule)) {
            choices.add(new ActionChoice(action, rule, ChampionsNpcAiPolicy.contextualWeight(
                    action, context, motion.lastAction == action, tier), List.of()));
        }
    }

    private static boolean chance(Mob npc, ChampionsNpcTuning.ActionRule rule) {
        return npc.m_217043_().m_188500_() < rule.chance();
    }

    /** Whether Champions currently owns this NPC's movement. */
    static boolean ownsMovement(Mob npc) {
        var motion = MOTION.get(npc.m_20148_());
        return motion != null && (motion.flying || motion.landing
                || motion.kiState != KiCastState.IDLE
                || npc.m_9236_().m_46467_() < motion.recoveryUntilTick
                || npc.m_9236_().m_46467_() < motion.burstUntilTick
                || ChampionsCombatCoordinator.isBusy(npc.m_20148_()));
    }

    /**
     * Both ends are inclusive, so a rule with min and max both 5 matches a distance of exactly 5.
     */
    private static boolean inRange(double distance, ChampionsNpcTuning.ActionRule rule) {
        return distance >= rule.minRange() && distance <= rule.maxRange();
    }

    /**
     * Adds m_188503_(span + 1) to the minimum; when the maximum is not above the minimum nothing
     * is added, so a 30-to-30 rule gives exactly 30.
     */
    private static long randomCooldown(Mob npc, ChampionsNpcTuning.ActionRule rule) {
        int span = rule.cooldownMaxTicks() - rule.cooldownMinTicks();
        return rule.cooldownMinTicks() + (span <= 0 ? 0 : npc.m_217043_().m_188503_(span + 1));
    }

    private static ChampionsNpcTuning.ActionRule actionRule(ChampionsHybridNpcProfile profile,
                                                            ChampionsNpcTuning.Action action, int tier) {
        return ChampionsNpcActionDefaults.resolve(profile, action, tier);
    }

    /**
     * Airborne NPCs probe at most every 12 ticks by casting 8 blocks straight down; the floor
     * counts as a ground path when it lies within 1.65 of the target's Y, the target is grounded,
     * within 10 blocks and visible. A floor at 64 with the target at 65.2 passes. Grounded NPCs
     * ask navigation for a path and use its m_77403_ result.
     */
    private static void updateGroundPathProbe(Mob npc, LivingEntity target, MotionState motion, long now) {
        if (now < motion.nextPathProbeTick) return;
        motion.nextPathProbeTick = now + 12L;
        if (motion.flying || motion.landing) {
            // While airborne, a floor close to the target's height counts as a ground path.
            var below = npc.m_9236_().m_45547_(new ClipContext(npc.m_20182_().m_82520_(0D, 0.1D, 0D),
                    npc.m_20182_().m_82520_(0D, -8D, 0D), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, npc));
            motion.groundPathAvailable = !isAirborneTarget(target) && below.m_6662_() != HitResult.Type.MISS
                    && Math.abs(below.m_82450_().f_82480_ - target.m_20186_()) <= 1.65D
                    && npc.m_20270_(target) <= 10F
                    && npc.m_142582_(target);
            return;
        }
        Path path = npc.m_21573_().m_6570_(target, 0);
        motion.groundPathAvailable = path != null && path.m_77403_();
    }

    /** Lands the NPC and hands pursuit over to native ground navigation. */
    private static void landAndUseNativeNavigation(Mob npc, LivingEntity target,
                                                   ChampionsHybridNpcProfile profile, MotionState motion,
                                                   long now, double distance, boolean targetAirborne,
                                                   boolean groundPathAvailable, double heightDelta) {
        boolean wasFlying = motion.flying;
        // Hovering before landing applies only to an NPC still in the air after flying, chasing a
        // grounded target reachable on foot, with the target at most 1.65 above it.
        boolean groundCompatible = wasFlying && !npc.m_20096_()
                && !targetAirborne && groundPathAvailable && heightDelta <= 1.65D;
        // Up to 20 ticks of hover: velocity keeps 72% and gains a vertical nudge of 8% of the
        // height gap, clamped to ±0.06, so a gap of -2 gives -0.06.
        if (groundCompatible && motion.groundStableTicks < 20) {
            // Keep hovering for up to 20 ticks before committing to a landing.
            motion.groundStableTicks++;
            motion.flying = true;
            motion.fast = false;
            motion.landing = false;
            motion.airState = AirState.STANDOFF;
            npc.m_21573_().m_26573_();
            npc.m_20242_(true);
            Vec3 velocity = npc.m_20184_().m_82490_(0.72D);
            double y = Mth.m_14008_(heightDelta * 0.08D, -0.06D, 0.06D);
            npc.m_20334_(velocity.f_82479_, velocity.f_82480_ + y, velocity.f_82481_);
            CustomNpcReflection.configureFlight(npc, true, false, velocity.m_82556_() > 0.0025D);
            syncFlightVisualIfChanged(npc, profile, motion);
            return;
        }
        // The hover counter resets whenever the conditions fail, so a fresh run of 20 ticks is
        // needed after any break.
        if (!groundCompatible) motion.groundStableTicks = 0;
        motion.flying = false;
        boolean fast = now < motion.burstUntilTick;
        motion.fast = fast;
        // landing stays true while m_20096_ is false after flight; during that time navigation
        // stays stopped and pursuit is not handed back.
        motion.landing = !npc.m_20096_() && (wasFlying || motion.landing);
        npc.m_20242_(false);
        CustomNpcReflection.configureFlight(npc, false, motion.landing, false);
        syncFlightVisualIfChanged(npc, profile, motion);
        if (motion.landing) {
            npc.m_21573_().m_26573_();
            return;
        }
        motion.groundStableTicks = 0;
        motion.lastGroundTarget = target.m_20148_();
        motion.lastGroundDistance = distance;
        // A burst window drives navigation toward the target with the tier's fast multiplier;
        // native pursuit is enabled in both cases.
        if (fast) {
            double multiplier = ChampionsNpcAiPolicy.groundPursuitMultiplier(profile.aiTier(), true);
            npc.m_21573_().m_5624_(target, multiplier);
            motion.airState = AirState.FAST_APPROACH;
        }
        CustomNpcReflection.configureNativePursuit(npc, target, true);
    }

    /** Flies the NPC toward a standoff distance around its target. */
    private static void moveLikeNativeDmzEnemy(ServerLevel level, Mob npc, LivingEntity target,
                                               ChampionsHybridNpcProfile profile, MotionState motion) {
        // Re-arms flight every call: a new engagement, or one starting from the ground, begins in
        // TAKEOFF.
        boolean wasEngaged = motion.flying;
        motion.flying = true;
        motion.landing = false;
        motion.groundStableTicks = 0;
        if (!wasEngaged || npc.m_20096_()) motion.airState = AirState.TAKEOFF;
        double distance = npc.m_20270_(target);
        boolean forcedBurst = level.m_46467_() < motion.burstUntilTick;
        // Fast flight turns on beyond max(8, 15 - 1.75 × tier) blocks: 11.5 at tier 2, 8 from tier
        // 4 up. It stays on until the distance drops below 5.5, giving hysteresis between the two
        // values.
        double threshold = Math.max(8D, 15D - profile.aiTier() * 1.75D);
        // Fast flight switches on beyond the threshold and off again below 5.5 blocks.
        if (forcedBurst) motion.fast = true;
        else if (distance > threshold) motion.fast = true;
        else if (distance < 5.5D) motion.fast = false;
        if (wasEngaged && !npc.m_20096_()) {
            motion.airState = motion.fast ? AirState.FAST_APPROACH
                    : distance <= 4.5D ? AirState.STANDOFF : AirState.APPROACH;
        }
        npc.m_21573_().m_26573_();
        npc.m_20242_(true);
        Vec3 self = combatCenter(npc);
        Vec3 targetCenter = combatCenter(target);
        Vec3 toward = targetCenter.m_82546_(self);
        // The native movement attribute is used when present, else the profile speed; the result
        // is floored at 0.2 and raised 8% per tier. With 0.3 at tier 2 that is 0.348, and 0.6438
        // with the fast factor of 1.85.
        double nativeSpeed = npc.m_21051_(Attributes.f_22279_) == null
                ? profile.movementSpeed() : npc.m_21133_(Attributes.f_22279_);
        double speed = Math.max(0.2D, nativeSpeed) * (1D + profile.aiTier() * 0.08D);
        if (motion.fast) {
            speed *= 1.85D;
        }
        if (forcedBurst) {
            speed *= ChampionsNpcAiPolicy.groundPursuitMultiplier(profile.aiTier(), true)
                    / (1D + profile.aiTier() * 0.1D);
        }
        // Approach until just inside melee reach, and back off when too close.
        double desiredRange = CustomNpcReflection.nativeMeleeRange(npc, 3D);
        double surfaceAllowance = (npc.m_20205_() + target.m_20205_()) * 0.5D;
        // With a reach of 3 and two bodies 0.6 wide, the desired centre distance is 3 × 0.68 + 0.6
        // × 0.25 = 2.19, clamped to 1.15 to 4.5.
        double desiredCenterDistance = Mth.m_14008_(desiredRange * 0.68D + surfaceAllowance * 0.25D, 1.15D, 4.5D);
        double horizontalDistance = toward.m_82553_();
        Vec3 planned = Vec3.f_82478_;
        // Beyond desired + 0.22 the step is min(speed, max(0.12, gap × 0.55)): at 6 blocks with a
        // desired 2.19 it is 2.10, capped by speed. Closer than max(0.55, desired - 0.65), here
        // 1.54, the NPC backs off at up to 65% of speed.
        if (horizontalDistance > desiredCenterDistance + 0.22D) {
            planned = toward.m_82541_().m_82490_(Math.min(speed, Math.max(0.12D, (horizontalDistance - desiredCenterDistance) * 0.55D)));
        } else if (horizontalDistance < Math.max(0.55D, desiredCenterDistance - 0.65D)
                && horizontalDistance > 1.0E-5D) {
            planned = toward.m_82541_().m_82490_(-Math.min(speed * 0.65D, (desiredCenterDistance - horizontalDistance) * 0.45D));
        }
        double verticalDelta = toward.f_82480_;
        // Vertical gaps up to 0.22 are flattened to 0; larger ones move 42% of the gap per tick,
        // clamped to ±72% of speed.
        if (Math.abs(verticalDelta) <= 0.22D) {
            planned = new Vec3(planned.f_82479_, 0D, planned.f_82481_);
        } else {
            // Small height differences are ignored to avoid bobbing.
            planned = new Vec3(planned.f_82479_, Mth.m_14008_(verticalDelta * 0.42D, -speed * 0.72D, speed * 0.72D), planned.f_82481_);
        }
        // Lift off while still standing on the ground.
        if (npc.m_20096_()) planned = new Vec3(planned.f_82479_, Math.max(planned.f_82480_, Math.min(0.18D, speed * 0.72D)), planned.f_82481_);

        Vec3 current = npc.m_20184_();
        // During recovery the current velocity is kept and only clipped by collision, so the
        // knockback is not replaced by planned flight.
        if (level.m_46467_() < motion.recoveryUntilTick) {
            // Keep the external impulse, only clipped against collisions.
            motion.airState = AirState.RECOVERY;
            Vec3 recoveryVelocity = slideWithCollision(level, npc, current);
            npc.m_20256_(recoveryVelocity);
            npc.f_19812_ = true;
            npc.f_19864_ = true;
            CustomNpcReflection.configureFlight(npc, true, false, false);
            syncFlightVisualIfChanged(npc, profile, motion);
            return;
        }
        // Blends 42% of the current velocity with 58% of the plan for smooth turns, then clips it
        // against blocks before applying it.
        Vec3 velocity = current.m_82490_(0.42D).m_82549_(planned.m_82490_(0.58D));
        velocity = slideWithCollision(level, npc, velocity);
        npc.m_20256_(velocity);
        npc.f_19812_ = true;
        npc.f_19864_ = true;
        rotateTo(npc, target);
        CustomNpcReflection.configureFlight(npc, true, motion.airState != AirState.MELEE_COMMIT,
                velocity.m_82556_() > 0.01D);
        syncFlightVisualIfChanged(npc, profile, motion);
    }

    /**
     * X and Z are the box centre; Y is the box bottom plus 0.55 times m_20206_.
     */
    private static Vec3 combatCenter(LivingEntity entity) {
        AABB box = entity.m_20191_();
        return new Vec3((box.f_82288_ + box.f_82291_) * 0.5D, box.f_82289_ + entity.m_20206_() * 0.55D,
                (box.f_82290_ + box.f_82293_) * 0.5D);
    }

    /**
     * A target counts as airborne unless it stands on the ground; a grounded target still counts
     * when it reports flight (players through their abilities or elytra, others through an
     * {@code isFlying()} method resolved once per class).
     */
    private static boolean isAirborneTarget(@Nullable LivingEntity target) {
        // A null target counts as airborne. Only grounded non-players reach the reflective lookup,
        // and an invocation failure or any result other than Boolean.TRUE counts as not flying.
        if (target == null || !target.m_20096_()) return true;
        if (target instanceof Player player) return player.m_150110_().f_35935_ || player.m_21255_();
        try {
            Method method = IS_FLYING.get(target.getClass()).orElse(null);
            return method != null && Boolean.TRUE.equals(method.invoke(target));
        } catch (ReflectiveOperationException | LinkageError ignored) { return false; }
    }

    /**
     * getMethod finds only public isFlying methods, inherited ones included; the Optional is
     * cached per class, so a class without one is not looked up again.
     */
    private static final ClassValue<Optional<Method>> IS_FLYING = new ClassValue<>() {
        @Override protected Optional<Method> computeValue(Class<?> type) {
            try { return Optional.of(type.getMethod("isFlying")); }
            catch (NoSuchMethodException | LinkageError missing) { return Optional.empty(); }
        }
    };

    /** Cheap per-axis collision check for owned flight movement. */
    private static Vec3 slideWithCollision(ServerLevel level, Mob npc, Vec3 requested) {
        // Squared lengths under 1.0E-8 become zero. If the full move is rejected, X and Z are
        // tried alone, then Y with the surviving X and Z; the combined slide is checked once more
        // and dropped entirely if it still fails.
        if (requested.m_82556_() < 1.0E-8D) return Vec3.f_82478_;
        AABB box = npc.m_20191_();
        if (level.m_45756_(npc, box.m_82383_(requested))) return requested;

        double x = level.m_45756_(npc, box.m_82386_(requested.f_82479_, 0.0D, 0.0D)) ? requested.f_82479_ : 0.0D;
        double z = level.m_45756_(npc, box.m_82386_(0.0D, 0.0D, requested.f_82481_)) ? requested.f_82481_ : 0.0D;
        Vec3 slid = new Vec3(x, level.m_45756_(npc, box.m_82386_(x, requested.f_82480_, z)) ? requested.f_82480_ : 0.0D, z);
        return level.m_45756_(npc, box.m_82383_(slid)) ? slid : Vec3.f_82478_;
    }

    /**
     * Flags a knock when the squared velocity change exceeds 0.09, or when the squared velocity
     * jumps above 0.36 from below 0.04; a null on either side means no impulse.
     */
    private static boolean hasExternalImpulse(Vec3 current, Vec3 previous) {
        if (current == null || previous == null) return false;
        Vec3 change = current.m_82546_(previous);
        return change.m_82556_() > 0.09D || (current.m_82556_() > 0.36D && previous.m_82556_() < 0.04D);
    }

    /** Melee strike while flying, paced by the native melee delay. */
    private static void performAirMelee(ServerLevel level, Mob npc, LivingEntity target,
                                        ChampionsHybridNpcProfile profile, MotionState motion) {
        long now = level.m_46467_();
        if (now < motion.nextAirMeleeTick || motion.lastAirMeleeTick == now || !target.m_6084_()
                || !npc.m_142582_(target)) return;
        double reach = CustomNpcReflection.nativeMeleeRange(npc, 3D);
        AABB zone = npc.m_20191_().m_82400_(reach + (npc.m_20205_() + target.m_20205_()) * 0.25D);
        if (!zone.m_82381_(target.m_20191_())) return;
        motion.airState = AirState.MELEE_COMMIT;
        CustomNpcReflection.configureFlight(npc, true, false, false);
        npc.m_21011_(InteractionHand.MAIN_HAND, true);
        motion.nextAirMeleeTick = now + CustomNpcReflection.nativeMeleeDelay(npc, 20);
        if (npc.m_7327_(target)) {
            motion.lastAirMeleeTick = now;
            motion.lastAirMeleeTarget = target.m_20148_();
        }
    }

    /**
     * An NPC not flying or landing, or already on the ground, is grounded at once. An airborne one
     * enters LANDING with horizontal velocity scaled by 0.55 each call while it falls.
     */
    private static void settleFlight(Mob npc, ChampionsHybridNpcProfile profile) {
        var motion = MOTION.computeIfAbsent(npc.m_20148_(), id -> new MotionState());
        if (!motion.flying && !motion.landing || npc.m_20096_()) {
            motion.flying = false;
            motion.fast = false;
            motion.landing = false;
            motion.airState = AirState.GROUND;
            motion.groundStableTicks = 0;
            npc.m_20242_(false);
            CustomNpcReflection.configureFlight(npc, false, false, false);
        } else {
            motion.flying = false;
            motion.fast = false;
            motion.landing = true;
            motion.airState = AirState.LANDING;
            npc.m_21573_().m_26573_();
            npc.m_20242_(false);
            npc.m_20256_(npc.m_20184_().m_82542_(0.55D, 1D, 0.55D));
            CustomNpcReflection.configureFlight(npc, false, false, false);
        }
        syncFlightVisualIfChanged(npc, profile, motion);
    }

    /**
     * Broadcasts only when the client-visible flying or fast flag changes, so stable flight adds
     * no per-tick packets beyond the regular 10-tick sync.
     */
    private static void syncFlightVisualIfChanged(LivingEntity npc, ChampionsHybridNpcProfile profile,
                                                  MotionState motion) {
        boolean visibleFlying = (motion.flying || motion.landing) && !npc.m_20096_();
        boolean visibleFast = visibleFlying && motion.fast;
        if (motion.syncedFlying == visibleFlying && motion.syncedFast == visibleFast) return;
        motion.syncedFlying = visibleFlying;
        motion.syncedFast = visibleFast;
        sendRuntimeToTracking(npc, profile, false);
    }

    private static void rotateTo(Mob npc, LivingEntity target) {
        Vec3 delta = combatCenter(target).m_82546_(combatCenter(npc));
        float yaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * 57.2957763671875D) - 90F;
        npc.m_146922_(yaw);
        npc.m_5618_(yaw);
        npc.m_5616_(yaw);
    }

    /**
     * Runs once per tick: Ki grows by max(0.05, max/1000) up to max. A 500 pool gains 0.5 per tick
     * (10 per second), a 20 pool 0.05. No pool removes the tag; a missing tag is filled to max on
     * this tick without regenerating.
     */
    private static void regenerateResources(Mob npc, ChampionsHybridNpcProfile profile, long now) {
        double max = Math.max(0D, profile.maxKi());
        if (max <= 0D) {
            // Without a Ki pool there is nothing to store.
            npc.getPersistentData().m_128473_(CURRENT_KI);
            return;
        }
        // A missing value starts full.
        if (!npc.getPersistentData().m_128441_(CURRENT_KI)) {
            npc.getPersistentData().m_128347_(CURRENT_KI, max);
            return;
        }
        var data = npc.getPersistentData();
        double current = data.m_128459_(CURRENT_KI);
        double regenerated = Math.min(max, current + Math.max(0.05D, max / 1000D));
        // Only write when the value changes or the stored tag is not a double.
        if (Double.compare(regenerated, current) != 0 || data.m_128435_(CURRENT_KI) != Tag.TAG_DOUBLE) {
            data.m_128347_(CURRENT_KI, regenerated);
        }
    }

    /**
     * Convenience overload that computes eligibility itself before delegating.
     */
    private static boolean tryKiTechnique(ServerLevel level, Mob npc, LivingEntity target,
                                          ChampionsHybridNpcProfile profile, double distance,
                                          MotionState motion) {
        return tryKiTechnique(level, npc, target, profile, distance, motion,
                eligibleTechniques(npc, target, profile, distance, motion, level.m_46467_()));
    }

    /** Starts a Ki cast with one of the eligible techniques; returns whether the cast began. */
    private static boolean tryKiTechnique(ServerLevel level, Mob npc, LivingEntity target,
                                          ChampionsHybridNpcProfile profile, double distance,
                                          MotionState motion, List<WeightedTechnique> eligible) {
        // A cast already running or the global KI_READY_AT cooldown rejects silently; other
        // failures record lastRejection for diagnostic().
        long now = level.m_46467_();
        if (motion.kiState != KiCastState.IDLE || npc.getPersistentData().m_128454_(KI_READY_AT) > now) return false;
        // The backoff is loaded before any rejection so that cancelKiCast always uses the tuning
        // value rather than the initial 10.
        motion.kiBackoffTicks = profile.tuning().cancellationBackoffTicks();
        if (eligible.isEmpty()) {
            motion.lastRejection = "NO_ELIGIBLE_TECHNIQUE";
            return false;
        }
        var selectedRule = chooseTechnique(npc, eligible);
        if (selectedRule == null) {
            motion.lastRejection = "WEIGHTED_SELECTION_EMPTY";
            return false;
        }
        var technique = selectedRule.data();
        var rule = selectedRule.rule();
        double cost = kiCost(npc, profile, technique, rule);
        double currentKi = npc.getPersistentData().m_128459_(CURRENT_KI);
        if (currentKi < cost) {
            motion.lastRejection = "INSUFFICIENT_KI";
            return false;
        }
        // The lease is taken with the NPC's own UUID as session; tickNpc recognizes exactly that
        // KI_CAST lease as the NPC's own rather than external control.
        if (!ChampionsCombatCoordinator.tryAcquire(npc.m_20148_(), ChampionsCombatCoordinator.State.KI_CAST, npc.m_20148_())) {
            motion.lastRejection = "COORDINATOR_BUSY";
            return false;
        }
        // Exact base damage is the Ki override, or the profile Ki damage, times the rule
        // multiplier; ultimates skip the dispatcher here and release the lease themselves if the
        // dispatcher refuses.
        var kiBaseExact = Optional.ofNullable(ChampionsExactHealthService.override(npc, "ki"))
                .orElse(BigDecimal.valueOf(profile.kiDamage()))
                .multiply(BigDecimal.valueOf(rule.damageMultiplier()));
        boolean ultimate = ChampionsUltimateAttacks.isUltimate(technique);
        if (!ultimate && !TechniqueDispatcher.beginNpcKiAttack(npc, level, technique, kiBaseExact, target)) {
            motion.lastRejection = "DISPATCHER_REJECTED";
            ChampionsCombatCoordinator.release(npc.m_20148_(), npc.m_20148_());
            return false;
        }
        motion.ultimateWindup = ultimate;
        motion.ultimateTargetStart = target.m_20182_();
        // Ultimates and charged techniques start in WINDUP; instant ones go straight to RELEASE
        // and finish on this same call.
        motion.kiState = ultimate || !technique.isInstantCast() ? KiCastState.WINDUP : KiCastState.RELEASE;
        motion.kiTechnique = technique;
        motion.kiRule = rule;
        motion.lastTechniqueId = rule.id();
        motion.lastRejection = "";
        motion.kiTargetId = target.m_19879_();
        motion.kiTargetUuid = target.m_20148_();
        motion.kiTargetDimension = target.m_9236_().m_46472_().m_135782_().toString();
        motion.kiProjectileUuid = technique.isInstantCast() ? null
                : TechniqueDispatcher.chargingNpcKiAttackId(npc, level);
        // A charged technique must yield a charging projectile id; without one the cast is
        // cancelled at once, which also releases the lease.
        if (!ultimate && !technique.isInstantCast() && motion.kiProjectileUuid == null) {
            cancelKiCast(level, npc, motion);
            return false;
        }
        motion.kiCost = cost;
        motion.kiBaseDamage = profile.kiDamage() * rule.damageMultiplier();
        motion.kiBaseDamageExact = kiBaseExact;
        // Ultimates release after the tier's telegraph ticks; others after their cast time clamped
        // to 0 to 120 ticks.
        motion.kiReleaseAt = now + (ultimate
                ? ChampionsNpcDifficulty.of(profile.aiTier()).ultimateTelegraphTicks()
                : Math.max(0L, Math.min(120L, technique.getActualCastTime())));
        if (ultimate) UltimateNpcAmeaca.abrir(npc, target, motion.kiReleaseAt - now);
        motion.castPresentation = new ChampionsNpcCastState(dmzSkillType(technique), now,
                motion.kiReleaseAt,
                // Keep the presentation alive a little past the release tick.
                motion.kiReleaseAt + profile.tuning().occlusionGraceTicks() + 4L, false);
        // Recovery lasts castTime / 8 + 3 ticks clamped to 2 to 12: 40 gives 8, 0 gives 3, 120
        // gives 12. finishKiCast later replaces this value after a release.
        motion.kiRecoveryUntilTick = now + Math.max(2L, Math.min(12L, technique.getActualCastTime() / 8L + 3L));
        motion.occlusionTicks = 0;
        motion.airState = AirState.KI_CAST;
        CustomNpcReflection.configureDmzCasting(npc, true, dmzSkillType(technique));
        faceForKi(npc, target);
        if (!ultimate && technique.isInstantCast()) finishKiCast(level, npc, profile, motion, true, now);
        sendRuntimeToTracking(npc, profile, false);
        return true;
    }

    /** Lists the damaging techniques the NPC can use right now; has no side effects. */
    private static List<WeightedTechnique> eligibleTechniques(Mob npc, LivingEntity target,
                                                              ChampionsHybridNpcProfile profile,
                                                              double distance, MotionState motion, long now) {
        // Without configured rules and without an explicit technique list, the comma list in
        // kiMoves becomes up to 16 default rules; "a:x, ,b:y" yields two. Each rule must pass
        // range, its own cooldown, registry lookup by path, DAMAGE utility and affordability.
        if (motion.kiState != KiCastState.IDLE || npc.getPersistentData().m_128454_(KI_READY_AT) > now) return List.of();
        var rules = profile.tuning().techniques();
        // Fall back to the comma-separated move list when no technique rules are configured.
        if (rules.isEmpty() && !profile.tuning().explicitTechniqueList()) {
            rules = Arrays.stream(profile.kiMoves().split(",")).map(String::trim)
                    .filter(value -> !value.isEmpty()).limit(16L)
                    .map(ChampionsNpcTuning.TechniqueRule::defaults).toList();
        }
        var eligible = new ArrayList<WeightedTechnique>();
        for (var rule : rules) {
            if (distance < rule.minRange() || distance > rule.maxRange()
                    || motion.kiReadyAtByTechnique.getOrDefault(rule.id(), 0L) > now) continue;
            var technique = PredefinedTechniques.REGISTRY.get(techniquePath(rule.id()));
            if (technique != null && technique.getEffectiveUtility() == KiAttackData.Utility.DAMAGE
                    && npc.getPersistentData().m_128459_(CURRENT_KI) >= kiCost(npc, profile, technique, rule)) {
                eligible.add(new WeightedTechnique(rule, technique));
            }
        }
        return List.copyOf(eligible);
    }

    /**
     * Weighted draw over rule weights using the NPC's random source; tryKiTechnique treats a null
     * result as WEIGHTED_SELECTION_EMPTY.
     */
    private static WeightedTechnique chooseTechnique(Mob npc, List<WeightedTechnique> available) {
        return ChampionsNpcAiPolicy.weighted(available, selected -> selected.rule().weight(), npc.m_217043_());
    }

    /**
     * Cost is max(5, base × max(0.25, technique multiplier) × 0.15 × rule cost multiplier): base
     * 100, multiplier 2 and cost 1 give 30; base 10 with multiplier 1 gives 1.5, raised to 5.
     */
    private static double kiCost(Mob npc, ChampionsHybridNpcProfile profile,
                                 KiAttackData technique, ChampionsNpcTuning.TechniqueRule rule) {
        double baseKi = ChampionsExactHealthService.override(npc, "ki") == null
                ? profile.kiDamage()
                : ChampionsExactHealthService.override(npc, "ki").doubleValue();
        return Math.max(5D, baseKi * Math.max(0.25F, technique.getDamageMultiplier())
                * 0.15D * rule.costMultiplier());
    }

    private static void tickKiCast(ServerLevel level, Mob npc, ChampionsHybridNpcProfile profile,
                                   MotionState motion, long now) {
        // RECOVERY holds the NPC still until its tick passes, then releases the lease and clears
        // the cast fields; only then can a new cast start.
        if (motion.kiState == KiCastState.RECOVERY) {
            npc.m_21573_().m_26573_();
            npc.m_20256_(Vec3.f_82478_);
            if (now >= motion.kiRecoveryUntilTick) {
                ChampionsCombatCoordinator.release(npc.m_20148_(), npc.m_20148_());
                motion.castPresentation = ChampionsNpcCastState.IDLE;
                motion.kiState = KiCastState.IDLE;
                motion.airState = motion.flying ? AirState.APPROACH : AirState.GROUND;
                motion.kiTechnique = null;
                motion.kiRule = null;
                motion.kiTargetId = -1;
                motion.kiTargetUuid = null;
                motion.kiTargetDimension = "";
                motion.kiProjectileUuid = null;
                sendRuntimeToTracking(npc, profile, false);
            }
            return;
        }

        // The cast stays valid only while the same target, by id and UUID, stays alive in this
        // level and dimension, within the rule's max range plus 1.5 and within chaseRange, and the
        // NPC can still pay the cost.
        var target = motion.kiTargetId >= 0 && level.m_6815_(motion.kiTargetId) instanceof LivingEntity living
                ? living : null;
        if (!validTarget(npc, target) || target.m_9236_() != level || motion.kiTargetUuid == null
                || !target.m_20148_().equals(motion.kiTargetUuid)
                || !level.m_46472_().m_135782_().toString().equals(motion.kiTargetDimension)
                || motion.kiTechnique == null || motion.kiRule == null
                || npc.m_20270_(target) > motion.kiRule.maxRange() + 1.5D
                || npc.m_20270_(target) > profile.chaseRange()
                || npc.getPersistentData().m_128459_(CURRENT_KI) < motion.kiCost) {
            cancelKiCast(level, npc, motion);
            return;
        }
        // Losing sight is tolerated for occlusionGraceTicks ticks; one more tick without sight
        // cancels, and regaining sight resets the count.
        if (!npc.m_142582_(target)) {
            motion.occlusionTicks++;
            if (motion.occlusionTicks > profile.tuning().occlusionGraceTicks()) cancelKiCast(level, npc, motion);
            return;
        }
        motion.occlusionTicks = 0;
        motion.kiBackoffTicks = profile.tuning().cancellationBackoffTicks();
        npc.m_21573_().m_26573_();
        if (motion.flying) {
            npc.m_20242_(true);
            CustomNpcReflection.configureFlight(npc, true, false, false);
        } else {
            npc.m_20256_(npc.m_20184_().m_82490_(0.35D));
        }
        faceForKi(npc, target);
        // Reassert the casting state every tick while the cast lasts.
        CustomNpcReflection.configureDmzCasting(npc, true, dmzSkillType(motion.kiTechnique));
        // Until the release tick the state is CHARGE and the method returns; flying casters stay
        // in the air, others shed 65% of velocity each tick.
        if (now < motion.kiReleaseAt) {
            motion.kiState = KiCastState.CHARGE;
            return;
        }
        if (motion.ultimateWindup) {
            var technique = motion.kiTechnique;
            var rule = motion.kiRule;
            double cost = motion.kiCost;
            // The target escapes the ultimate by moving more than 3 blocks during the windup.
            boolean escaped = target.m_20182_().m_82557_(motion.ultimateTargetStart) > 9D;
            var kind = ChampionsUltimateAttacks.damageKind(technique.getId());
            var melee = Optional.ofNullable(ChampionsExactHealthService.override(npc, "melee"))
                    .orElse(BigDecimal.valueOf(profile.meleeDamage()));
            var ki = Optional.ofNullable(ChampionsExactHealthService.override(npc, "ki"))
                    .orElse(BigDecimal.valueOf(profile.kiDamage()));
            // HYBRID mixes 70% melee and 30% Ki: melee 100 and Ki 200 give 130 before technique
            // scaling and the rule multiplier.
            var source = switch (kind) {
                case STRIKE -> melee;
                case KI -> ki;
                case HYBRID -> melee.multiply(BigDecimal.valueOf(0.7D))
                        .add(ki.multiply(BigDecimal.valueOf(0.3D)));
            };
            var damage = TechniqueDispatcher.normalizeComputedDamage(TechniqueDispatcher
                    .calculateKiDamageExact(technique, source, 1F)
                    .multiply(BigDecimal.valueOf(rule.damageMultiplier())));
            boolean esquivouNaAmeaca = UltimateNpcAmeaca.esquivou(npc, target);
            // The cast is cancelled, releasing this NPC's KI_CAST lease, before startNpcUltimate
            // is called; Ki and the technique cooldown are charged only when the cinematic
            // actually starts.
            cancelKiCast(level, npc, motion);
            if (!escaped && !esquivouNaAmeaca && ChampionsCinematicService.startNpcUltimate(npc, target, technique, damage,
                    ChampionsNpcDifficulty.of(profile.aiTier()).ultimateCooldown())) {
                npc.getPersistentData().m_128347_(CURRENT_KI,
                        Math.max(0D, npc.getPersistentData().m_128459_(CURRENT_KI) - cost));
                motion.kiReadyAtByTechnique.put(rule.id(),
                        now + Math.max(rule.cooldownTicks(), technique.getActualCooldown()));
            }
            return;
        }
        // The charging projectile must still exist in this level, not be firing yet, and be owned
        // by this NPC; otherwise the cast is cancelled.
        if (motion.kiProjectileUuid == null
                || !(level.m_8791_(motion.kiProjectileUuid) instanceof AbstractKiProjectile projectile)
                || projectile.isFiring() || !npc.m_20148_().equals(projectile.getOwnerUUID())) {
            // The charging projectile is gone, already fired or owned by someone else.
            cancelKiCast(level, npc, motion);
            return;
        }
        motion.kiState = KiCastState.RELEASE;
        boolean released = TechniqueDispatcher.releaseNpcKiAttack(npc, level, motion.kiTechnique,
                motion.kiBaseDamageExact == null ? BigDecimal.valueOf(motion.kiBaseDamage) : motion.kiBaseDamageExact, target);
        finishKiCast(level, npc, profile, motion, released, now);
    }

    /**
     * On release, Ki is charged once and the technique gets its full declared cooldown (the larger
     * of rule and technique); the global cooldown is that full value under LEGACY and at most 20
     * ticks otherwise, so 60 gives 20 globally and 60 for the technique.
     */
    private static void finishKiCast(ServerLevel level, Mob npc, ChampionsHybridNpcProfile profile,
                                     MotionState motion, boolean released, long now) {
        if (released && motion.kiTechnique != null && motion.kiRule != null) {
            var data = npc.getPersistentData();
            double currentKi = data.m_128459_(CURRENT_KI);
            data.m_128347_(CURRENT_KI, Math.max(0D, currentKi - motion.kiCost));
            long declaredCooldown = Math.max(motion.kiRule.cooldownTicks(), motion.kiTechnique.getActualCooldown());
            data.m_128356_(KI_READY_AT, now + (profile.tuning().brain() == ChampionsNpcTuning.Brain.LEGACY
                    ? declaredCooldown : Math.min(20L, declaredCooldown)));
            motion.kiReadyAtByTechnique.put(motion.kiRule.id(), now + declaredCooldown);
        } else if (!released) {
            TechniqueDispatcher.cancelNpcKiAttack(npc, level);
        }
        // Keep the casting pose only after an actual release.
        CustomNpcReflection.configureDmzCasting(npc, released, released ? dmzSkillType(motion.kiTechnique) : 0);
        // A released cast keeps its lease through recovery, when tickKiCast releases it; a failed
        // one releases it immediately.
        if (!released) ChampionsCombatCoordinator.release(npc.m_20148_(), npc.m_20148_());
        motion.kiState = released ? KiCastState.RECOVERY : KiCastState.IDLE;
        motion.airState = released ? AirState.RECOVERY : motion.flying ? AirState.APPROACH : AirState.GROUND;
        // Recovery lasts 40 ticks after a WAVE and 24 after other types; an unreleased cast is
        // IDLE at once with no recovery.
        motion.kiRecoveryUntilTick = released ? now + (motion.kiTechnique.getKiType()
                == KiAttackData.KiType.WAVE ? 40L : 24L) : now;
        motion.castPresentation = released ? new ChampionsNpcCastState(dmzSkillType(motion.kiTechnique),
                motion.castPresentation.startedAt(), now, motion.kiRecoveryUntilTick, true) : ChampionsNpcCastState.IDLE;
        if (!released) {
            motion.kiTechnique = null;
            motion.kiRule = null;
            motion.kiTargetId = -1;
            motion.kiTargetUuid = null;
            motion.kiTargetDimension = "";
            motion.kiProjectileUuid = null;
        }
        sendRuntimeToTracking(npc, profile, false);
    }

    /**
     * Resets every cast field, closes any ultimate threat display and sets the next Ki attempt at
     * least one tick ahead by the stored backoff; the profile is re-read because no profile is
     * passed in.
     */
    private static void cancelKiCast(ServerLevel level, Mob npc, MotionState motion) {
        TechniqueDispatcher.cancelNpcKiAttack(npc, level);
        CustomNpcReflection.configureDmzCasting(npc, false, 0);
        ChampionsCombatCoordinator.release(npc.m_20148_(), npc.m_20148_());
        motion.kiState = KiCastState.IDLE;
        motion.ultimateWindup = false;
        UltimateNpcAmeaca.fechar(npc, "cancelado");
        motion.castPresentation = ChampionsNpcCastState.IDLE;
        motion.airState = motion.flying ? AirState.APPROACH : AirState.GROUND;
        motion.kiTechnique = null;
        motion.kiRule = null;
        motion.kiTargetId = -1;
        motion.kiTargetUuid = null;
        motion.kiTargetDimension = "";
        motion.kiProjectileUuid = null;
        motion.occlusionTicks = 0;
        motion.kiReleaseAt = 0L;
        motion.kiCost = 0D;
        // Back off before trying another Ki cast.
        motion.nextKiTick = level.m_46467_() + Math.max(1, motion.kiBackoffTicks);
        var currentNpcProfile = profile(npc);
        if (currentNpcProfile != null) sendRuntimeToTracking(npc, currentNpcProfile, false);
    }

    /**
     * Aims from eye to eye; the horizontal distance is floored at 1.0E-5 so a target straight
     * above or below still gives a finite pitch, which is then clamped to ±90.
     */
    private static void faceForKi(Mob npc, LivingEntity target) {
        var delta = target.m_146892_().m_82546_(npc.m_146892_());
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        float yaw = (float) Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90F;
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.f_82480_, Math.max(1.0E-5D, horizontal)));
        npc.m_146922_(yaw);
        npc.m_5618_(yaw);
        npc.m_5616_(yaw);
        npc.m_146926_(Mth.m_14036_(pitch, -90F, 90F));
    }

    /**
     * Each Ki type has a fixed fallback code, and skillFor may replace it based on the technique's
     * animation prefix.
     */
    private static int dmzSkillType(KiAttackData technique) {
        int fallback = switch (technique.getKiType()) {
            case SMALL_BALL, MEDIUM_BALL -> 11;
            case BARRAGE -> 10; case GIANT_BALL -> 15;
            case WAVE -> 1; case BEAM -> 3; case LASER -> 4; case EXPLOSION -> 5;
            case DISK -> 14; case SHIELD -> 6; case AREA -> 20;
        };
        return ChampionsNpcCastState.skillFor(technique.getAnimationPrefix(), fallback);
    }

    /**
     * IDLE moves to WINDUP or RELEASE in tryKiTechnique; WINDUP becomes CHARGE until the release
     * tick; RELEASE leads to RECOVERY on success or back to IDLE; cancelKiCast returns any state
     * to IDLE.
     */
    private enum KiCastState { IDLE, WINDUP, CHARGE, RELEASE, RECOVERY }

    /**
     * Flight and action phase used for diagnostics and movement branching; MELEE_COMMIT disables
     * durable air and KI_CAST marks a cast in progress.
     */
    private enum AirState {
        GROUND, TAKEOFF, APPROACH, FAST_APPROACH, STANDOFF, MELEE_COMMIT,
        KI_CAST, RECOVERY, LANDING
    }

    private record WeightedTechnique(ChampionsNpcTuning.TechniqueRule rule, KiAttackData data) {}

    /**
     * eligibleKi is filled only for KI choices; other actions carry an empty list.
     */
    private record ActionChoice(ChampionsNpcTuning.Action action, ChampionsNpcTuning.ActionRule rule,
                                double weight, List<WeightedTechnique> eligibleKi) {}

    /** Strips the namespace from a technique id ("mod:path" becomes "path"). */
    private static String techniquePath(String id) {
        // An id ending in ":" has nothing after the separator and is returned whole.
        int separator = id.indexOf(':');
        return separator >= 0 && separator + 1 < id.length() ? id.substring(separator + 1) : id;
    }

    /**
     * A still-valid current target is kept; an invalid one is cleared. Only AGGRESSIVE mode
     * searches for players, inside the NPC box grown by aggroRange on each axis, choosing the
     * nearest by m_20280_; a cube, so corner players can be farther than aggroRange.
     */
    @Nullable
    private static LivingEntity selectTarget(ServerLevel level, Mob npc, ChampionsHybridNpcProfile profile) {
        var existing = npc.m_5448_();
        if (validTarget(npc, existing)) return existing;
        if (existing != null) npc.m_6710_(null);
        if (profile.targetMode() != ChampionsHybridNpcProfile.TargetMode.AGGRESSIVE) return null;
        var box = npc.m_20191_().m_82400_(profile.aggroRange());
        return level.m_6443_(Player.class, box, player -> validTarget(npc, player)).stream()
                .min(Comparator.comparingDouble(npc::m_20280_)).orElse(null);
    }

    /**
     * Excludes the NPC itself, dead or removed entities, other levels, entities with m_5833_ set,
     * players whose abilities flag f_35937_ is set, and anything ChampionsInstanceService keeps
     * from interacting.
     */
    private static boolean validTarget(Mob npc, @Nullable LivingEntity target) {
        return target != null && target != npc && target.m_6084_() && !target.m_213877_()
                && target.m_9236_() == npc.m_9236_() && !target.m_5833_()
                && (!(target instanceof Player player) || !player.m_150110_().f_35937_)
                && ChampionsInstanceService.canInteract(npc, target);
    }

    /**
     * Runs at highest priority so a successful block or evasion cancels the attack before other
     * handlers see it. Blocking is tried first; evasion only when no block happened.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        var victim = event.getEntity();
        var profile = profile(victim);
        if (victim.m_9236_().m_5776_() || profile == null || !profile.enabled()
                || !(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || attacker == victim || ChampionsCombatCoordinator.isBusy(victim.m_20148_())) return;
        if (!(victim instanceof Mob npc) || !validTarget(npc, attacker) || victim.m_20147_()
                || npc.m_21525_() || ChampionsPostureService.isBroken(victim) || HitReactions.downed(victim)
                || !NpcFightRhythm.mayDefend(victim, event.getSource())) return;
        long now = npc.m_9236_().m_46467_();
        var motion = MOTION.get(npc.m_20148_());
        var block = actionRule(profile, ChampionsNpcTuning.Action.BLOCK, profile.aiTier());
        // Only block attackers roughly in front (within about 75 degrees).
        var toward = attacker.m_20182_().m_82546_(victim.m_20182_()).m_82541_();
        // A block needs the BLOCK rule's cooldown, range and chance, a source outside the excluded
        // damage tag, the attacker in front and visible, and Ki of at least max(3, 4% of maxKi):
        // 200 maxKi costs 8 per block.
        if (motion != null && now >= motion.nextBlockTick && inRange(victim.m_20270_(attacker), block)
                && !event.getSource().m_269533_(DamageTypeTags.f_268738_)
                && victim.m_20154_().m_82526_(toward) > 0.25D
                && victim.m_142582_(attacker) && victim.getPersistentData().m_128459_(CURRENT_KI) >= Math.max(3D, profile.maxKi() * 0.04D)
                && chance(npc, block)) {
            motion.nextBlockTick = now + randomCooldown(npc, block);
            victim.getPersistentData().m_128347_(CURRENT_KI,
                    victim.getPersistentData().m_128459_(CURRENT_KI) - Math.max(3D, profile.maxKi() * 0.04D));
            event.setCanceled(true);
            victim.m_21011_(InteractionHand.OFF_HAND, true);
            NpcFightRhythm.presentGuard(victim, attacker);
            // Play the effects within the NPC's instance.
            ChampionsInstanceService.runScoped(victim, () -> {
                victim.m_9236_().m_5594_(null, victim.m_20183_(), SoundEvents.f_12346_,
                        SoundSource.HOSTILE, 0.7F, 1.15F);
                ((ServerLevel) victim.m_9236_()).m_8767_(
                        ParticleTypes.f_123797_, victim.m_20185_(), victim.m_20188_(),
                        victim.m_20189_(), 8, 0.25D, 0.25D, 0.25D, 0.05D);
            });
            return;
        }
        // Evasion uses the ZANZOKEN rule's chance and cooldown but the profile's zanzokenDistance;
        // it shares ZANZOKEN_READY_AT with the tactical teleport.
        if (!profile.zanzokenEnabled() || HitReactions.voltando(victim)) return;
        var evade = actionRule(profile, ChampionsNpcTuning.Action.ZANZOKEN, profile.aiTier());
        if (victim.getPersistentData().m_128454_(ZANZOKEN_READY_AT) > now
                || victim.m_217043_().m_188500_() >= evade.chance()) return;
        var destination = safeZanzoken((ServerLevel) npc.m_9236_(), victim, attacker, profile.zanzokenDistance());
        if (destination == null) return;
        event.setCanceled(true);
        Vec3 origin = victim.m_20182_();
        victim.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        long cooldown = randomCooldown(npc, evade);
        victim.getPersistentData().m_128356_(ZANZOKEN_READY_AT, now + cooldown);
        ChampionsInstanceService.runScoped(victim, () -> {
            ((ServerLevel) victim.m_9236_()).m_8767_(
                    ParticleTypes.f_123760_, origin.f_82479_, origin.f_82480_ + victim.m_20206_() * 0.5D, origin.f_82481_,
                    24, 0.35D, 0.55D, 0.35D, 0.08D);
            victim.m_9236_().m_5594_(null, victim.m_20183_(), SoundEvents.f_11852_,
                    SoundSource.HOSTILE, 0.7F, 1.45F);
        });
    }

    /**
     * Runs at lowest priority so it sees the amount after other handlers. Non-exact NPCs take
     * damage × 100 / (100 + defense): defense 50 turns 20 into about 13.33.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        var profile = profile(event.getEntity());
        if (profile == null || !profile.enabled()) return;
        if (profile.defense() > 0D && !ChampionsExactHealthService.isExact(event.getEntity())) {
            double reduction = 100D / (100D + profile.defense());
            event.setAmount((float) Math.max(0D, event.getAmount() * reduction));
        }
        // Posture damage is applied only for non-exact NPCs and only when the hurt was not
        // cancelled.
        if (!event.isCanceled() && !ChampionsExactHealthService.isExact(event.getEntity())) {
            ChampionsPostureService.applyHurt(event);
        }
        if (event.getEntity() instanceof Mob npc) {
            // Remember the motion before the hit so that a following knockback can be detected.
            if (!event.isCanceled() && Float.isFinite(event.getAmount()) && event.getAmount() > 0F) {
                var motion = MOTION.get(npc.m_20148_());
                if (motion != null) {
                    motion.motionBeforeHurt = npc.m_20184_();
                    motion.recoveryCandidateUntilTick = npc.m_9236_().m_46467_() + 3L;
                }
            }
        }
    }

    /**
     * Candidates lie behind the target relative to its horizontal look, then to its left and
     * right. If the target looks straight up or down, the NPC-to-target axis is used instead,
     * putting the first candidate on the far side from the NPC.
     */
    @Nullable
    private static Vec3 safeZanzoken(ServerLevel level, LivingEntity npc, LivingEntity target, double distance) {
        // Try behind the target first, then either side, at the given horizontal distance.
        Vec3 forward = target.m_20154_();
        forward = new Vec3(forward.f_82479_, 0D, forward.f_82481_);
        if (forward.m_82556_() < 1.0E-6D) forward = npc.m_20182_().m_82546_(target.m_20182_());
        if (forward.m_82556_() < 1.0E-6D) return null;
        forward = forward.m_82541_();
        Vec3 lateral = new Vec3(-forward.f_82481_, 0D, forward.f_82479_);
        for (Vec3 candidate : new Vec3[] { target.m_20182_().m_82546_(forward.m_82490_(distance)),
                target.m_20182_().m_82549_(lateral.m_82490_(distance)), target.m_20182_().m_82546_(lateral.m_82490_(distance)) }) {
            // The NPC box is moved to each candidate, which must be loaded, inside the world
            // border and within the height limits, with support below unless the NPC can fly, and
            // must pass m_45756_.
            AABB width = npc.m_20191_().m_82383_(candidate.m_82546_(npc.m_20182_()));
            if (!level.m_46832_(BlockPos.m_274561_(width.f_82288_, width.f_82289_, width.f_82290_),
                    BlockPos.m_274561_(width.f_82291_, width.f_82292_, width.f_82293_))
                    || !level.m_6857_().m_61935_(width)) continue;
            if (width.f_82289_ < level.m_141937_() || width.f_82292_ > level.m_151558_()) continue;
            var profile = profile(npc);
            boolean canFly = profile == null || profile.canFly();
            boolean hasSupport = canFly || level.m_186434_(npc, width.m_82386_(0D, -0.6D, 0D)).iterator().hasNext();
            if (hasSupport && level.m_45756_(npc, width)) return candidate;
        }
        return null;
    }

    /**
     * Stops navigation, moves the NPC, zeroes its velocity, calls m_183634_ and faces the target;
     * the particles mark the origin, not the destination.
     */
    private static void teleportNpc(ServerLevel level, Mob npc, LivingEntity target, Vec3 destination) {
        Vec3 origin = npc.m_20182_();
        npc.m_21573_().m_26573_();
        npc.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        npc.m_20256_(Vec3.f_82478_);
        npc.m_183634_();
        rotateTo(npc, target);
        // Play the effects within the NPC's instance.
        ChampionsInstanceService.runScoped(npc, () -> {
            level.m_8767_(ParticleTypes.f_123760_, origin.f_82479_, origin.f_82480_ + 1D,
                    origin.f_82481_, 18, 0.25D, 0.4D, 0.25D, 0.05D);
            level.m_5594_(null, npc.m_20183_(), MainSounds.TP_SHORT.get(),
                    SoundSource.HOSTILE, 0.8F, 1F);
        });
    }

    /**
     * Mutable per-NPC runtime data, touched only through the MOTION map.
     */
    private static final class MotionState {
        private boolean flying, fast, landing;
        private boolean syncedFlying, syncedFast;
        // Assume a ground path until the first probe runs.
        private boolean groundPathAvailable = true;
        private AirState airState = AirState.GROUND;
        // Ticks spent hovering over a ground path before landing.
        private int groundStableTicks;
        private long nextPathProbeTick;
        /**
         * Deadlines are world times compared against m_46467_; their initial zero means each
         * action is available at once.
         */
        private long nextDecisionTick, nextTeleportTick, nextBlockTick, nextFlowTick, nextGrabTick;
        private long nextKiTick, nextUltimateTick, nextSuperDashTick, nextBurstTick, burstUntilTick;
        /**
         * lastAirMeleeTick starts at Long.MIN_VALUE so the same-tick guard in performAirMelee
         * cannot match before the first hit.
         */
        private long nextAirMeleeTick, lastAirMeleeTick = Long.MIN_VALUE;
        private long recoveryUntilTick;
        // Last tick at which a recent hurt may still turn into a detected external impulse.
        private long recoveryCandidateUntilTick = Long.MIN_VALUE;
        private Vec3 motionBeforeHurt = Vec3.f_82478_;
        private UUID lastAirMeleeTarget, lastGroundTarget;
        private double lastGroundDistance;
        private ChampionsNpcTuning.Action lastAction;
        private String lastTechniqueId, lastRejection;
        private KiCastState kiState = KiCastState.IDLE;
        private ChampionsNpcCastState castPresentation = ChampionsNpcCastState.IDLE;
        private KiAttackData kiTechnique;
        private ChampionsNpcTuning.TechniqueRule kiRule;
        private int kiTargetId = -1;
        private UUID kiTargetUuid;
        private String kiTargetDimension = "";
        private UUID kiProjectileUuid;
        /**
         * kiBackoffTicks starts at 10 and is replaced with the tuning value the first time
         * tryKiTechnique runs.
         */
        private int occlusionTicks, kiBackoffTicks = 10;
        /**
         * Per-technique ready times are overwritten on each use and never removed here, so the map
         * grows with the number of distinct techniques used.
         */
        private final Map<String, Long> kiReadyAtByTechnique = new HashMap<>();
        private double kiCost;
        private double kiBaseDamage;
        private BigDecimal kiBaseDamageExact;
        private long kiReleaseAt, kiRecoveryUntilTick;
        // Ultimate windup state.
        private boolean ultimateWindup;
        private Vec3 ultimateTargetStart = Vec3.f_82478_;
    }

    /**
     * Rebuilds the profile with one field changed, matched by trimmed lower-case key; the tuning
     * is always copied. The value is parsed as boolean, int and double up front, so "abc" gives
     * false, 0 and 0.0. An unknown key yields a copy equal to the source; an unknown
     * battlepowermode name makes valueOf throw.
     */
    public static ChampionsHybridNpcProfile replace(ChampionsHybridNpcProfile source, String field, String value) {
        if (source == null || field == null) return source;
        String key = field.trim().toLowerCase(Locale.ROOT);
        // Boolean.parseBoolean is true only for "true" ignoring case, so "yes" or "1" sets a flag
        // to false.
        boolean bool = Boolean.parseBoolean(value);
        int integer; try { integer = Integer.parseInt(value); } catch (RuntimeException ignored) { integer = 0; }
        double decimal; try { decimal = Double.parseDouble(value); } catch (RuntimeException ignored) { decimal = 0D; }
        return new ChampionsHybridNpcProfile(
                key.equals("enabled") ? bool : source.enabled(), key.equals("battlepower") ? integer : source.battlePower(),
                key.equals("maxhealth") ? decimal : source.maxHealth(), key.equals("meleedamage") ? decimal : source.meleeDamage(),
                key.equals("kidamage") ? decimal : source.kiDamage(), key.equals("defense") ? decimal : source.defense(),
                key.equals("maxki") ? decimal : source.maxKi(), key.equals("maxpoise") ? decimal : source.maxPoise(),
                key.equals("movementspeed") ? decimal : source.movementSpeed(), key.equals("aitier") ? integer : source.aiTier(),
                key.equals("canfly") ? bool : source.canFly(), key.equals("aggrorange") ? decimal : source.aggroRange(),
                key.equals("chaserange") ? decimal : source.chaseRange(),
                key.equals("targetmode") ? ChampionsHybridNpcProfile.TargetMode.parse(value) : source.targetMode(),
                key.equals("flow") ? bool : source.flowEnabled(), key.equals("superdash") ? bool : source.superDashEnabled(),
                key.equals("clash") ? bool : source.clashEnabled(), key.equals("zanzoken") ? bool : source.zanzokenEnabled(),
                key.equals("grab") ? bool : source.grabEnabled(), key.equals("zanzokenchance") ? decimal : source.zanzokenChance(),
                key.equals("zanzokencooldown") ? integer : source.zanzokenCooldown(),
                key.equals("zanzokendistance") ? decimal : source.zanzokenDistance(),
                key.equals("kimoves") ? value : source.kiMoves(), key.equals("kisensevisible") ? bool : source.kiSenseVisible(),
                key.equals("lockable") ? bool : source.lockable(), key.equals("nameoffsetx") ? decimal : source.nameOffsetX(),
                key.equals("nameoffsety") ? decimal : source.nameOffsetY(),
                key.equals("nameoffsetz") ? decimal : source.nameOffsetZ(), key.equals("namescale") ? decimal : source.nameScale(),
                key.equals("hitboxwidth") ? decimal : source.hitboxWidth(),
                key.equals("hitboxheight") ? decimal : source.hitboxHeight(),
                key.equals("hitboxscaleswithsize") ? bool : source.hitboxScalesWithSize(),
                source.tuning(), key.equals("bpvisible") ? bool : source.bpVisible(),
                key.equals("battlepowermode") ? ChampionsNpcBattlePower.Mode.valueOf(value.trim().toUpperCase(Locale.ROOT))
                        : source.battlePowerMode(),
                key.equals("autobpmultiplier") ? ChampionsNpcBattlePower.multiplier(value) : source.autoBPMultiplier());
    }
}
