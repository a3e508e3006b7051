/*
 * Runs the server-side hybrid combat AI for CustomNPC entities whose persistent data holds an
 * enabled DragonMineZChampionsNpc profile, and gives operators setters that edit that profile.
 * Forge events drive everything: joins apply the profile, each living tick passes an idle gate and
 * then tickNpc, and attack and hurt events add blocking, zanzoken dodges, defense reduction and
 * knockback detection. Per-NPC runtime lives in MotionState keyed by UUID and is torn down by
 * disableRuntime. Ki, poise and cooldowns sit in persistent NBT, and clients learn of changes
 * through runtime packets sent to trackers.
 */
package com.dragonminez.champions.npc;

import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsNpcCapturePolicy;
import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.SuperDashMode;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.combat.ultimate.UltimateNpcAmeaca;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.cosmos.SpaceTechniqueBounds;
import com.dragonminez.champions.desafios.servidor.DsRajadaServico;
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
import com.dragonminez.common.numeric.ChampionsExactHealthData;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsNumericDisplayService;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.TechniqueDispatcher;
import com.dragonminez.common.util.PerfR2;
import com.dragonminez.mixin.common.LivingEntityAccessor;
import com.mojang.logging.LogUtils;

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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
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
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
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

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsHybridNpcService {

    /**
     * Persistent-data key written on a CustomNPC projectile by onProjectileJoin, holding the
     * owner's exact ranged damage as a plain decimal string; it is written only when that override
     * exists and is not negative.
     */
    public static final String EXACT_RANGED_PROJECTILE_DAMAGE = "ChampionsExactRangedProjectileDamage";
    /**
     * Key for the projectile's own native damage at spawn, stored next to the exact value and only
     * when that native value is finite and not negative.
     */
    public static final String EXACT_RANGED_PROJECTILE_BASELINE = "ChampionsExactRangedProjectileBaseline";
    /**
     * Game tick before which no zanzoken may happen. The tactical teleport in tryTacticalAction
     * and the reactive dodge in onAttack both read and write it, so either one delays the other.
     */
    private static final String ZANZOKEN_READY_AT = "ChampionsZanzokenReadyAt";
    /**
     * Global ki cooldown tick written by finishKiCast; tryKiTechnique and eligibleTechniques both
     * refuse while the current game time is below it.
     */
    private static final String KI_READY_AT = "ChampionsKiTechniqueReadyAt";
    /**
     * Current ki, kept as a double in persistent data so spending and regeneration survive
     * reloads; regenerateResources removes it when maxKi is not positive.
     */
    private static final String CURRENT_KI = "ChampionsCurrentKi";
    /**
     * Current poise seeded at the profile maximum by initializeResources, read by runtimePacket
     * and removed by clearProfile.
     */
    private static final String CURRENT_POISE = "ChampionsCurrentPoise";
    private static final String POISE_DAMAGED_AT = "ChampionsPoiseDamagedAt";
    /**
     * Set by the first apply with fullHealth true; once present, later applies no longer heal, so
     * a repeated save does not refill health.
     */
    private static final String APPLIED = "ChampionsProfileApplied";
    private static final String NO_TERRAIN_DAMAGE = "ChampionsNoKiGriefing";
    /**
     * Last native maximum health seen, as a plain decimal string; observeNativeMaximum compares
     * against it to notice edits made outside this service.
     */
    private static final String NATIVE_MAX_OBSERVED = "ChampionsNativeMaxHealthObserved";

    /** Read-only operator/debug projection of the hybrid runtime state. */
    public record Diagnostic(String state, UUID target, String controlOwner, double currentKi,
                             String lastTechnique, String lastRejection, long tick) {}

    /**
     * The state string takes the first match among AI switched off, ultimate windup, a non-idle ki
     * phase, and finally the air state. The owner reads CHAMPIONS whenever the combat coordinator
     * holds a lease for this NPC, else NATIVE. Without any MotionState the NPC is reported IDLE
     * with zero ki.
     */
    public static Diagnostic diagnostic(Entity entity) {
        if (!(entity instanceof LivingEntity npc)) return null;
        MotionState motion = MOTION.get(npc.m_20148_());
        if (motion == null) {
            return new Diagnostic("IDLE", null, "NATIVE", 0.0D, "", "", npc.f_19797_);
        }
        String owner = ChampionsCombatCoordinator.isBusy(npc.m_20148_()) ? "CHAMPIONS" : "NATIVE";
        String state = npc instanceof Mob mob && mob.m_21525_() ? "SUSPENDED_NO_AI"
                : motion.ultimateWindup ? "ULTIMATE_WINDUP"
                : motion.kiState != KiCastState.IDLE ? motion.kiState.name() : motion.airState.name();
        return new Diagnostic(state, motion.kiTargetUuid, owner,
                npc.getPersistentData().m_128459_(CURRENT_KI),
                motion.lastTechniqueId == null ? "" : motion.lastTechniqueId,
                motion.lastRejection == null ? "" : motion.lastRejection,
                npc.f_19797_);
    }
    /** Most recent entity/cache pair, so repeated lookups for one NPC skip the map. */
    private record LastProfileCache(LivingEntity entity, HybridNpcProfileCache cache) {}

    /**
     * Runtime state per NPC UUID. An entry is created by tickNpc or settleFlight for an enabled
     * NPC and removed by disableRuntime, so its presence is what hasHybridRuntime and ownsMovement
     * test.
     */
    private static final Map<UUID, MotionState> MOTION = new HashMap<>();
    /**
     * Weak keys let battle power caches fall away with entities that are no longer referenced;
     * onLeave and onServerStopping also remove entries directly.
     */
    private static final Map<LivingEntity, ChampionsNpcBattlePower.Cache> BATTLE_POWER_CACHE =
            new WeakHashMap<>();
    /**
     * Wrapped in a synchronized map, unlike the other caches; weak keys plus explicit removal in
     * onLeave and onServerStopping bound its size.
     */
    private static final Map<LivingEntity, HybridNpcProfileCache> PROFILE_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Read once at class load; when on, profile() goes through the single-slot memo in
     * profileCache instead of a map lookup.
     */
    private static final boolean PROFILE_FAST = PerfR2.on("npcProfileFast");
    /**
     * One-entry memo of the last NPC resolved. onLeave and onServerStopping null it when its
     * entity leaves, so it never keeps a removed entity alive.
     */
    private static LastProfileCache lastProfileCache;

    /**
     * Compares the memo by identity first; on a miss it takes or creates the entry in
     * PROFILE_CACHE and points the memo at it. Repeated calls for the same NPC then skip the map
     * entirely.
     */
    private static HybridNpcProfileCache profileCache(LivingEntity npc) {
        LastProfileCache last = lastProfileCache;
        if (last != null && last.entity() == npc) { return last.cache(); }
        HybridNpcProfileCache cache =
                PROFILE_CACHE.computeIfAbsent(npc, ignored -> new HybridNpcProfileCache());
        lastProfileCache = new LastProfileCache(npc, cache);
        return cache;
    }

    /** Shared empty tag for NPCs without a stored profile. */
    private static final CompoundTag NO_STORED_PROFILE = new CompoundTag();
    /**
     * Keys whose tag objects armIdle records and IdleProbe.profileUnchanged compares by identity;
     * replacing the tag under any of them, even with an equal value, wakes the NPC.
     */
    private static final String[] IDLE_PROFILE_KEYS =
            {"Enabled", "MaxKi", "MaxPoise", "AggroRange", "ChaseRange", "TargetMode"};

    /** Idle-gate kinds stored in MotionState.idleKind. */
    private static final int IDLE_NONE = 0;
    /**
     * SETTLED is armed when the NPC has no target and nothing in range; NO_AI is armed while its
     * AI is switched off, and IdleProbe then skips the ki and flight checks.
     */
    private static final int IDLE_SETTLED = 1;
    private static final int IDLE_NO_AI = 2;

    /**
     * One counter per idle verdict, indexed by ordinal; idleSkip increments it and
     * onIdleGateReport zeroes all of them every 6000 server ticks.
     */
    private static final long[] IDLE_VERDICTS = new long[NpcIdleGate.Verdict.values().length];
    /**
     * A single probe shared by all NPCs; every bind is paired with clear in a finally block, so it
     * holds an entity only during one evaluation.
     */
    private static final IdleProbe IDLE_PROBE = new IdleProbe();
    /**
     * System property switch that raises the periodic idle report from debug to info level.
     */
    private static final boolean IDLE_REPORT_INFO =
            Boolean.getBoolean("dragonminez.perf.npcIdleLog");
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Coarse motion phase, shown by the diagnostic; only GROUND counts as settled when the idle
     * gate checks motion.
     */
    private enum AirState {
        GROUND,
        TAKEOFF,
        APPROACH,
        FAST_APPROACH,
        STANDOFF,
        MELEE_COMMIT,
        KI_CAST,
        RECOVERY,
        LANDING
    }

    /**
     * WINDUP follows acquisition, CHARGE lasts until kiReleaseAt, RELEASE is the firing step, and
     * RECOVERY follows a successful release until kiRecoveryUntilTick; instant casts start at
     * RELEASE.
     */
    private enum KiCastState { IDLE, WINDUP, CHARGE, RELEASE, RECOVERY }

    /**
     * Mutable runtime of one NPC. Every field ending in Tick or At is an absolute game time
     * compared with the level's current time, not a countdown.
     */
    private static final class MotionState {
        /**
         * Earliest ticks for the tactical teleport and for the guard in onAttack respectively.
         */
        private long nextTeleportTick;
            private long nextBlockTick;

        /**
         * flying means this controller drives flight; landing means it is descending after flight.
         * While either is set, gravity and movement stay owned here (see ownsMovement).
         */
        private boolean flying;
        private boolean fast;
        private boolean landing;
        /**
         * Last flight flags sent to clients; syncFlightVisualIfChanged compares against them so a
         * packet goes out only when they change.
         */
        private boolean syncedFlying;
        private boolean syncedFast;
        /**
         * Result of updateGroundPathProbe, refreshed at most every 12 ticks; it starts true so a
         * fresh NPC first tries ground navigation.
         */
        private boolean groundPathAvailable = true;
        private AirState airState = AirState.GROUND;
        /**
         * Counts hover ticks before a landing is allowed; reset whenever the landing condition
         * fails or flight resumes.
         */
        private int groundStableTicks;
        private long nextPathProbeTick;
        private long nextDecisionTick;
        private long nextFlowTick;
        private long nextGrabTick;
        private long nextKiTick;
        private long nextUltimateTick;
        private long nextSuperDashTick;
        /**
         * nextBurstTick gates the approach dash; burstUntilTick marks when its speed boost ends,
         * and movement code boosts speed while the time is below it.
         */
        private long nextBurstTick;
        private long burstUntilTick;

        private long nextAirMeleeTick;
        /**
         * Starts at MIN_VALUE so a first swing is never taken as one already made this tick.
         */
        private long lastAirMeleeTick = Long.MIN_VALUE;
        /**
         * While the time is below this, tickNpc only coasts in RECOVERY; knockback detection and
         * markExternalImpulse push it 8 ticks ahead.
         */
        private long recoveryUntilTick;
        /** Window after a hurt in which a velocity jump is treated as knockback. */
        private long recoveryCandidateUntilTick = Long.MIN_VALUE;
        /**
         * Velocity captured when a hurt lands, compared with later velocity to tell whether the
         * hit caused a knockback.
         */
        private Vec3 motionBeforeHurt = Vec3.f_82478_;
        private UUID lastAirMeleeTarget;
        private UUID lastGroundTarget;
        /**
         * Distance to the target at the last ground-navigation tick; zero means none recorded, and
         * the AI context then reports no closing rate.
         */
        private double lastGroundDistance;
        private ChampionsNpcTuning.Action lastAction;
        private String lastTechniqueId;
        private String lastRejection;
        private KiCastState kiState = KiCastState.IDLE;
        private ChampionsNpcCastState castPresentation = ChampionsNpcCastState.IDLE;
        private KiAttackData kiTechnique;
        private ChampionsNpcTuning.TechniqueRule kiRule;
        /**
         * The cast target by id, UUID and dimension; tickKiCast checks all three so a reused
         * network id or a dimension change cancels the cast.
         */
        private int kiTargetId = -1;
        private UUID kiTargetUuid;
        private String kiTargetDimension = "";
        private UUID kiProjectileUuid;
        /**
         * Consecutive cast ticks without line of sight; the cast is cancelled once this exceeds
         * the tuning's occlusion grace.
         */
        private int occlusionTicks;
        /**
         * Delay added to nextKiTick when a cast is cancelled; refreshed from tuning at each cast
         * attempt and on each charging tick.
         */
        private int kiBackoffTicks = 10;
        /**
         * Per-technique cooldown ends, separate from the global KI_READY_AT tag; being in-memory,
         * they are lost whenever the MotionState is removed.
         */
        private final Map<String, Long> kiReadyAtByTechnique = new HashMap<>();
        private double kiCost;
        private double kiBaseDamage;
        /**
         * Exact damage handed to the dispatcher at release; the double field above is the fallback
         * when this is null.
         */
        private BigDecimal kiBaseDamageExact;
        private long kiReleaseAt;
        private long kiRecoveryUntilTick;
        private boolean ultimateWindup;
        /**
         * Target position when the cast started; at release a move of more than 3 blocks from here
         * counts as evading an ultimate.
         */
        private Vec3 ultimateTargetStart = Vec3.f_82478_;

        /**
         * Idle snapshot written by armIdle and cleared by disarmIdle at the start of every full
         * tick; IDLE_NONE means not armed.
         */
        private int idleKind;
        private ChampionsHybridNpcProfile idleProfile;
        private CompoundTag idlePersistent;
        private Tag idleRoot;
        private final Tag[] idleKeys = new Tag[IDLE_PROFILE_KEYS.length];
    }

    private ChampionsHybridNpcService() {}

    public static boolean isIntegrationAvailable() { return CustomNpcReflection.available(); }
    /**
     * Delegates entirely to the reflection bridge; false whenever that bridge does not recognise
     * the entity.
     */
    public static boolean isCustomNpcEntity(Entity entity) {
        return CustomNpcReflection.isCustomNpc(entity);
    }

    /**
     * Reads the stored tag directly instead of going through profile(), so no cache entry is
     * created; true only with a compound profile tag whose Enabled flag is set.
     */
    public static boolean isChampionsNpc(Entity entity) {
        return entity instanceof LivingEntity
                && CustomNpcReflection.isCustomNpc(entity)
                && entity.getPersistentData().m_128425_("DragonMineZChampionsNpc", 10)
                && entity.getPersistentData().m_128469_("DragonMineZChampionsNpc").m_128471_("Enabled");
    }

    /**
     * An exact-health defense override wins; otherwise an enabled profile's defense, floored at
     * zero. Non-living, non-CustomNPC and disabled entities give zero.
     */
    public static BigDecimal exactDefense(Entity entity) {
        if (!(entity instanceof LivingEntity living) || !CustomNpcReflection.isCustomNpc(entity)) {
            return BigDecimal.ZERO;
        }
        BigDecimal override = ChampionsExactHealthService.override(living, "defense");
        if (override != null) { return override; }
        ChampionsHybridNpcProfile profile = profile(entity);
        return profile == null || !profile.enabled()
                ? BigDecimal.ZERO : BigDecimal.valueOf(Math.max(0.0D, profile.defense()));
    }

    public static float nativeResistanceMultiplier(LivingEntity entity, DamageSource source) {
        return CustomNpcReflection.nativeResistanceMultiplier(entity, source);
    }

    /**
     * Null for anything but a living CustomNPC. On the server the per-entity cache is given the
     * current stored tag and the entity each call, through the one-slot memo when the fast path is
     * on.
     */
    public static ChampionsHybridNpcProfile profile(Entity entity) {
        if (!(entity instanceof LivingEntity living) || !isCustomNpcEntity(entity)) {
            return null;
        }
        // Clients load the stored profile directly, without the server-side cache.
        if (entity.m_9236_().m_5776_()) {
            // The client parses the tag each call and folds in native attributes, so client
            // results never come from the cache.
            return ChampionsHybridNpcProfile.load(
                    entity.getPersistentData().m_128469_("DragonMineZChampionsNpc"), living)
                    .withNativeAttributes(living);
        }
        if (PROFILE_FAST) {
            // storedProfile hands the shared empty tag to the cache when no compound profile is
            // stored.
            return profileCache(living).get(storedProfile(entity.getPersistentData()), living);
        }
        return PROFILE_CACHE.computeIfAbsent(living, e -> new HybridNpcProfileCache())
                .get(entity.getPersistentData().m_128469_("DragonMineZChampionsNpc"), living);
    }

    /**
     * Drops the cached profile so the next profile() call rereads NBT; used right after migration
     * repair rewrites the stored tag.
     */
    private static void invalidateProfile(LivingEntity npc) {
        HybridNpcProfileCache cache = PROFILE_CACHE.get(npc);
        if (cache != null) { cache.invalidate(); }
    }

    /**
     * Returns the stored compound, or the shared empty tag when the key is missing or holds
     * another tag type, so no new tag is built per call.
     */
    private static CompoundTag storedProfile(CompoundTag persistent) {
        return persistent.m_128423_("DragonMineZChampionsNpc") instanceof CompoundTag stored
                ? stored : NO_STORED_PROFILE;
    }

    /**
     * True only for CustomNPCs whose mixin accessor reports an accepted death; onLivingTick then
     * forces their health to zero.
     */
    public static boolean hasAcceptedNativeDeath(LivingEntity living) {
        return CustomNpcReflection.isCustomNpc(living)
                && living instanceof LivingEntityAccessor accessor
                && accessor.dragonminez$isDeathAccepted();
    }

    /**
     * Builds battle-power inputs field by field, each exact override taking precedence over the
     * profile value; max health uses the exact maximum only once exact data is initialized. The
     * per-entity cache then resolves them. Null when the entity has no profile.
     */
    public static BigDecimal resolvedBattlePower(LivingEntity entity) {
        ChampionsHybridNpcProfile p = profile(entity);
        if (p == null) return null;
        ChampionsExactHealthData exact = ChampionsExactHealthService.data(entity);
        ChampionsNpcBattlePower.Inputs inputs = new ChampionsNpcBattlePower.Inputs(
                p.battlePowerMode(), BigDecimal.valueOf(p.battlePower()),
                exact == null ? null : exact.battlePowerOverride(),
                exact == null || !exact.initialized()
                        ? BigDecimal.valueOf(p.maxHealth()) : exact.maximum(),
                exact == null || exact.meleeDamageOverride() == null
                        ? BigDecimal.valueOf(p.meleeDamage()) : exact.meleeDamageOverride(),
                exact == null || exact.kiDamageOverride() == null
                        ? BigDecimal.valueOf(p.kiDamage()) : exact.kiDamageOverride(),
                exact == null || exact.defenseOverride() == null
                        ? BigDecimal.valueOf(p.defense()) : exact.defenseOverride(),
                p.autoBPMultiplier());
        return BATTLE_POWER_CACHE
                .computeIfAbsent(entity, ignored -> new ChampionsNpcBattlePower.Cache())
                .resolve(inputs);
    }

    /**
     * Server only, for a living CustomNPC with the integration present and a non-null profile. The
     * incoming hitbox is converted against the previous profile's mode, native attributes are
     * folded in, and the result is merged into the stored tag before the runtime is applied or
     * torn down.
     */
    public static boolean save(Entity entity, ChampionsHybridNpcProfile profile) {
        if (!(entity instanceof LivingEntity living) || !CustomNpcReflection.available()
                || !CustomNpcReflection.isCustomNpc(entity) || profile == null
                || entity.m_9236_().m_5776_()) return false;
        ChampionsHybridNpcProfile previous = profile(entity);
        profile = normalizeHitboxMode(entity, previous, profile).withNativeAttributes(living);
        // The profile's saved keys are merged over the existing stored tag, so keys the profile
        // does not write stay in place.
        CompoundTag saved = entity.getPersistentData().m_128469_("DragonMineZChampionsNpc").m_6426_();
        saved.m_128391_(profile.save());
        entity.getPersistentData().m_128365_("DragonMineZChampionsNpc", saved);
        // The posture service hears only of a first save or a changed max poise; Double.compare
        // keeps NaN equal to itself, so a NaN maximum does not retrigger it.
        if (previous == null
                || Double.compare(previous.maxPoise(), profile.maxPoise()) != 0) {
            ChampionsPostureService.onProfileMaximumChanged(living);
        }
        living.m_6210_();
        if (profile.enabled()) {
            // fullHealth is true here, but apply heals only while the APPLIED flag is absent, so
            // only the first enabling save refills health.
            apply(living, profile, true);
            sendRuntimeToTracking(living, profile, false);
        } else {
            // A disabled packet goes out before disableRuntime removes the motion state and flight
            // flags.
            sendRuntimeToTracking(living, profile, true);
            disableRuntime(living);
        }
        return true;
    }

    /**
     * Any RuntimeException raised by the update, such as an unknown enum name inside replace,
     * becomes false instead of propagating. A null entity or a missing profile also gives false.
     */
    public static boolean updateByUuid(String rawUuid,
                                       UnaryOperator<ChampionsHybridNpcProfile> update) {
        Entity entity = find(rawUuid);
        ChampionsHybridNpcProfile current = profile(entity);
        if (current == null || update == null) return false;
        try {
            return save(entity, update.apply(current));
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /** Returns to a purely native NPC and clears Champions-only runtime state. */
    public static boolean clearProfile(Entity entity) {
        // The disabled packet is sent first, while the profile still exists to build it; then the
        // profile, ki and poise tags are removed and the runtime is torn down.
        ChampionsHybridNpcProfile current = profile(entity);
        if (!(entity instanceof LivingEntity living) || current == null || entity.m_9236_().m_5776_()) {
            return false;
        }
        sendRuntimeToTracking(living, current, true);
        entity.getPersistentData().m_128473_("DragonMineZChampionsNpc");
        entity.getPersistentData().m_128473_(CURRENT_KI);
        entity.getPersistentData().m_128473_(CURRENT_POISE);
        disableRuntime(living);
        living.m_6210_();
        return true;
    }

    /**
     * Writes the native maximum through reflection and re-mirrors it into the profile. For
     * exact-managed NPCs with a finite positive value, the exact pool is rebased and the value
     * recorded as observed, so observeNativeMaximum does not treat it as an outside edit.
     */
    public static boolean setNativeMaxHealth(String rawUuid, double value) {
        Entity entity = find(rawUuid);
        boolean changed = CustomNpcReflection.setNativeMaxHealth(entity, value) && refreshNativeMirror(entity);
        if (changed && entity instanceof LivingEntity living
                && ChampionsExactHealthService.isManaged(living)
                && Double.isFinite(value) && value > 0.0D) {
            // Explicit NPC Editor maximum changes intentionally rebase the exact pool.
            ChampionsExactHealthService.synchronizeNativeMaximum(
                    living, BigDecimal.valueOf(value));
            living.getPersistentData().m_128359_(NATIVE_MAX_OBSERVED,
                    BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());
        }
        return changed;
    }

    /** Adopts editor-authored native statistics as exact values. */
    public static boolean importNativeExactValues(LivingEntity npc) {
        // Needs the server side, the integration, a CustomNPC and exact management; a non-finite
        // native value or a maximum of zero or less aborts with no change.
        if (npc == null || npc.m_9236_().m_5776_() || !CustomNpcReflection.available()
                || !CustomNpcReflection.isCustomNpc(npc)
                || !ChampionsExactHealthService.isManaged(npc)) {
            return false;
        }
        double maximum = CustomNpcReflection.nativeMaxHealth(npc, Double.NaN);
        double melee = CustomNpcReflection.nativeMeleeDamage(npc, Double.NaN);
        double ranged = CustomNpcReflection.nativeRangedDamage(npc, Double.NaN);
        double regen = CustomNpcReflection.nativeHealthRegeneration(npc, Double.NaN);
        if (!Double.isFinite(maximum) || maximum <= 0.0D || !Double.isFinite(melee)
                || !Double.isFinite(ranged) || !Double.isFinite(regen)) return false;
        ChampionsExactHealthData exact = ChampionsExactHealthService.data(npc);
        if (exact == null) return false;
        ChampionsExactHealthService.ensure(npc);
        BigDecimal max = BigDecimal.valueOf(maximum);
        // Raising the maximum keeps the amount missing, lowering only clamps. Example: maximum
        // 1000 with current 600; a new maximum of 1500 gives delta 500 and current 1100, while a
        // new maximum of 500 gives current min(600, 500) = 500.
        BigDecimal delta = max.subtract(exact.maximum());
        BigDecimal current = delta.signum() >= 0
                ? exact.current().add(delta).min(max) : exact.current().min(max);
        // Ki damage, defense and battle power overrides are carried over unchanged; only maximum,
        // current, melee, ranged and regeneration come from native values.
        if (!ChampionsExactHealthService.applyNpcEditorState(npc, current, max,
                BigDecimal.valueOf(melee), BigDecimal.valueOf(ranged),
                exact.kiDamageOverride(), exact.defenseOverride(), BigDecimal.valueOf(regen),
                exact.battlePowerOverride())) { return false; }
        // Recording the maximum as observed stops the next observeNativeMaximum from seeing this
        // import as an outside edit.
        npc.getPersistentData().m_128359_(
                NATIVE_MAX_OBSERVED, max.stripTrailingZeros().toPlainString());
        refreshNativeMirror(npc);
        return true;
    }

    /** Detects native-only maximum-health edits by CustomNPCs or other external systems. */
    public static void observeNativeMaximum(LivingEntity npc) {
        // Runs only on the server for exact-managed CustomNPCs; a non-finite or non-positive
        // native maximum is ignored.
        if (npc == null || npc.m_9236_().m_5776_() || !CustomNpcReflection.isCustomNpc(npc)
                || !ChampionsExactHealthService.isManaged(npc)) return;
        double native_ = CustomNpcReflection.nativeMaxHealth(npc, Double.NaN);
        if (!Double.isFinite(native_) || native_ <= 0.0D) return;
        CompoundTag persistent = npc.getPersistentData();
        String previous = persistent.m_128461_(NATIVE_MAX_OBSERVED);
        // Steady state is one double compare against the memoised last observation,
        // skipping rebuilding + re-parsing the value/`previous` strings.
        HybridNpcProfileCache memo = PROFILE_CACHE.get(npc);
        if (memo != null && memo.observedUnchanged(native_, previous)) return;
        String current = BigDecimal.valueOf(native_).stripTrailingZeros().toPlainString();
        // A first observation only records the value, as there is nothing to compare with yet.
        if (previous == null || previous.isBlank()) {
            persistent.m_128359_(NATIVE_MAX_OBSERVED, current);
            return;
        }
        try {
            // Compared numerically, so "100" and "100.0" match. A real difference only refreshes
            // the profile mirror and records the new value; unlike setNativeMaxHealth, it does not
            // rebase the exact pool.
            if (BigDecimal.valueOf(native_).compareTo(
                    ExactNumericPolicy.parseDecimal(previous)) != 0) {
                refreshNativeMirror(npc);
                persistent.m_128359_(NATIVE_MAX_OBSERVED, current);
            } else if (memo != null) {
                // A matching value is memoised so the next tick can return after one double
                // compare.
                memo.rememberObserved(native_, previous);
            }
        } catch (IllegalArgumentException invalid) {
            // Replace a corrupt observation with the current value.
            persistent.m_128359_(NATIVE_MAX_OBSERVED, current);
        }
    }

    public static boolean setNativeMeleeDamage(String rawUuid, double value) {
        Entity entity = find(rawUuid);
        // True only when both the reflective write and the mirror refresh succeed; the refresh is
        // skipped when the write fails.
        return CustomNpcReflection.setNativeMeleeDamage(entity, value) && refreshNativeMirror(entity);
    }

    public static boolean setNativeMovementSpeed(String rawUuid, double value) {
        Entity entity = find(rawUuid);
        return CustomNpcReflection.setNativeMovementSpeed(entity, value) && refreshNativeMirror(entity);
    }

    /**
     * Rewrites the stored profile tag from the current profile with native attributes folded in;
     * nothing is applied and no packet is sent. False when there is no profile.
     */
    private static boolean refreshNativeMirror(Entity entity) {
        ChampionsHybridNpcProfile current = profile(entity);
        if (!(entity instanceof LivingEntity living) || current == null) return false;
        entity.getPersistentData().m_128365_(
                "DragonMineZChampionsNpc", current.withNativeAttributes(living).save());
        return true;
    }

    /**
     * Returns true without saving when the flag already matches; otherwise save converts the
     * stored width and height so the collision size stays the same.
     */
    public static boolean setHitboxScalesWithSize(String rawUuid, boolean enabled) {
        Entity entity = find(rawUuid);
        ChampionsHybridNpcProfile current = profile(entity);
        if (current == null) return false;
        if (current.hitboxScalesWithSize() == enabled) return true;
        return save(entity, replace(current, "hitboxScalesWithSize", Boolean.toString(enabled)));
    }

    public static boolean setKiSenseHeightAdjustment(String rawUuid, double value) {
        // The offset must be finite and within 16 blocks either way; other values are refused
        // before any entity lookup.
        if (!Double.isFinite(value) || value < -16.0D || value > 16.0D) return false;
        return updateByUuid(rawUuid, profile -> profile.withTuning(
                profile.tuning().withKiSenseOffsetY(value)));
    }

    /** Bar visibility override name; empty when the entity has no profile. */
    public static String getBarVisibility(String uuid) {
        Entity entity = find(uuid);
        // Empty string when the entity is missing or has no profile; otherwise the override name,
        // AUTO when none is stored.
        return entity == null || profile(entity) == null ? "" : barVisibility(entity).name();
    }

    /**
     * A missing or unparsable value falls back to AUTO.
     */
    private static ChampionsBarVisibility barVisibility(Entity entity) {
        ChampionsBarVisibility mode = ChampionsBarVisibility.parse(
                entity.getPersistentData().m_128461_("ChampionsBarVisibility"));
        return mode == null ? ChampionsBarVisibility.AUTO : mode;
    }

    /** Persists the explicit operator policy and immediately reuses the runtime packet path. */
    public static boolean setBarVisibility(String uuid, String value) {
        // AUTO is stored by removing the key, so a missing key always means AUTO; syncResources
        // pushes the change to trackers at once.
        ChampionsBarVisibility mode = ChampionsBarVisibility.parse(value);
        Entity entity = find(uuid);
        ChampionsHybridNpcProfile profile = profile(entity);
        if (mode == null || !(entity instanceof LivingEntity living)
                || profile == null || !profile.enabled()) return false;
        if (mode == ChampionsBarVisibility.AUTO) {
            entity.getPersistentData().m_128473_("ChampionsBarVisibility");
        } else {
            entity.getPersistentData().m_128359_("ChampionsBarVisibility", mode.name());
        }
        syncResources(living);
        return true;
    }

    /**
     * Names are trimmed and upper-cased before matching, so " burst " and "BURST" are the same; an
     * unknown name returns false before any entity lookup.
     */
    public static boolean setCombatPreset(String rawUuid, String value) {
        if (value == null) return false;
        final ChampionsNpcTuning.Preset preset;
        try {
            preset = ChampionsNpcTuning.Preset.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException invalid) {
            return false;
        }
        return updateByUuid(rawUuid, profile -> profile.withTuning(
                profile.tuning().withPreset(preset)));
    }

    /**
     * Parsed the same way as the preset; an unknown brain name falls into the catch and returns
     * false.
     */
    public static boolean setCombatBrain(String rawUuid, String value) {
        if (value == null) return false;
        try {
            ChampionsNpcTuning.Brain brain =
                    ChampionsNpcTuning.Brain.valueOf(value.trim().toUpperCase(Locale.ROOT));
            return updateByUuid(rawUuid,
                    p -> p.withTuning(p.tuning().withBrain(brain)));
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Adds the Sagas model's skills that map to registered techniques, preserving order; null when
     * none of them map.
     */
    public static ChampionsHybridNpcProfile withSagaTechniques(Entity npc,
            ChampionsHybridNpcProfile profile) {
        // Null when the NPC has no Sagas model, no profile was given, or no skill maps to a
        // registered technique.
        DBSagasEntity model = CustomNpcReflection.sagaModel(npc);
        if (model == null || profile == null) return null;
        ChampionsNpcTuning tuning = profile.tuning();
        boolean compatible = false;
        // A skill whose mapping is empty or unregistered is skipped. A mapped skill marks the
        // result compatible even if the rule already exists, so an NPC that already has every
        // technique still gets a non-null profile back.
        for (DBSagasEntity.KiSkill skill : model.getSkillPool()) {
            String id = ChampionsSagaTechniqueImport.technique(skill.id);
            if (id.isEmpty()
                    || !PredefinedTechniques.REGISTRY.containsKey(techniquePath(id))) continue;
            compatible = true;
            if (tuning.techniques().stream().anyMatch(t -> t.id().equals(id))) continue;
            // New rules get weight 1, a 4.5 to 44 block range, unit damage and cost multipliers,
            // and the skill's maximum cooldown, at least 1 tick.
            tuning = tuning.withTechnique(new ChampionsNpcTuning.TechniqueRule(
                    id, 1, 4.5D, 44.0D, 1.0D, 1.0D, Math.max(1, skill.cooldownMax)));
        }
        return compatible ? profile.withTuning(tuning) : null;
    }

    /** Imports the Sagas techniques without changing rules that already exist. */
    public static boolean importSagaTechniques(String uuid) {
        Entity entity = find(uuid);
        ChampionsHybridNpcProfile current = profile(entity);
        ChampionsHybridNpcProfile imported = withSagaTechniques(entity, current);
        // Saves only when the import found a compatible technique; otherwise nothing is written.
        return imported != null && save(entity, imported);
    }

    /** Explicitly overrides an action family for this NPC only. */
    public static boolean setActionOverride(String rawUuid, String actionId, boolean enabled) {
        // An unknown action id is refused before the lookup. Only the override flag changes;
        // chance, cooldowns and ranges are copied from the current rule.
        ChampionsNpcTuning.Action action = ChampionsNpcTuning.Action.parse(actionId);
        if (action == null) return false;
        return updateByUuid(rawUuid, profile -> {
            ChampionsNpcTuning.ActionRule old = profile.tuning().action(action);
            return profile.withTuning(profile.tuning().withAction(action,
                    new ChampionsNpcTuning.ActionRule(enabled, old.chance(),
                            old.cooldownMinTicks(), old.cooldownMaxTicks(),
                            old.minRange(), old.maxRange())));
        });
    }

    public static boolean setActionChance(String rawUuid, String actionId, double percent) {
        ChampionsNpcTuning.Action action = ChampionsNpcTuning.Action.parse(actionId);
        // The percent must be within 0 to 100 and is stored as a fraction; 35 becomes 0.35,
        // compared against a uniform double in chance().
        if (action == null || !Double.isFinite(percent) || percent < 0.0D || percent > 100.0D) {
            return false;
        }
        return updateByUuid(rawUuid, profile -> {
            ChampionsNpcTuning.ActionRule old = profile.tuning().action(action);
            return profile.withTuning(profile.tuning().withAction(action,
                    new ChampionsNpcTuning.ActionRule(old.override(), percent / 100.0D,
                            old.cooldownMinTicks(), old.cooldownMaxTicks(),
                            old.minRange(), old.maxRange())));
        });
    }

    public static boolean setActionCooldown(String rawUuid, String actionId, int minimumTicks,
                                            int maximumTicks) {
        ChampionsNpcTuning.Action action = ChampionsNpcTuning.Action.parse(actionId);
        // Cooldowns must be at least 1 tick, ordered, and at most 72000 ticks; everything else
        // about the rule is copied.
        if (action == null || minimumTicks < 1 || maximumTicks < minimumTicks
                || maximumTicks > 72_000) return false;
        return updateByUuid(rawUuid, profile -> {
            ChampionsNpcTuning.ActionRule old = profile.tuning().action(action);
            return profile.withTuning(profile.tuning().withAction(action,
                    new ChampionsNpcTuning.ActionRule(old.override(), old.chance(),
                            minimumTicks, maximumTicks, old.minRange(), old.maxRange())));
        });
    }

    public static boolean setActionRange(String rawUuid, String actionId, double minimum,
                                         double maximum) {
        ChampionsNpcTuning.Action action = ChampionsNpcTuning.Action.parse(actionId);
        // Both bounds must be finite, ordered, not negative and at most 256 blocks.
        if (action == null || !Double.isFinite(minimum) || !Double.isFinite(maximum)
                || minimum < 0.0D || maximum < minimum || maximum > 256.0D) return false;
        return updateByUuid(rawUuid, profile -> {
            ChampionsNpcTuning.ActionRule old = profile.tuning().action(action);
            return profile.withTuning(profile.tuning().withAction(action,
                    new ChampionsNpcTuning.ActionRule(old.override(), old.chance(),
                            old.cooldownMinTicks(), old.cooldownMaxTicks(), minimum, maximum)));
        });
    }

    public static boolean configureTechnique(String rawUuid, String techniqueId, int weight,
                                             double minimumRange, double maximumRange,
                                             double damageMultiplier, double costMultiplier,
                                             int cooldownTicks) {
        // Every field is checked before a rule is built: weight 1 to 100, a 0 to 256 block range
        // with minimum not above maximum, positive finite multipliers and a 1 to 72000 tick
        // cooldown.
        if (!validTechniqueId(techniqueId) || weight < 1 || weight > 100
                || !Double.isFinite(minimumRange) || !Double.isFinite(maximumRange)
                || minimumRange < 0.0D || maximumRange < minimumRange || maximumRange > 256.0D
                || !Double.isFinite(damageMultiplier) || damageMultiplier <= 0.0D
                || !Double.isFinite(costMultiplier) || costMultiplier <= 0.0D
                || cooldownTicks < 1 || cooldownTicks > 72_000) return false;
        ChampionsNpcTuning.TechniqueRule rule = new ChampionsNpcTuning.TechniqueRule(techniqueId,
                weight, minimumRange, maximumRange, damageMultiplier, costMultiplier, cooldownTicks);
        return updateByUuid(rawUuid, profile -> profile.withTuning(
                profile.tuning().withTechnique(rule)));
    }

    public static boolean removeConfiguredTechnique(String rawUuid, String techniqueId) {
        if (!validTechniqueId(techniqueId)) return false;
        return updateByUuid(rawUuid,
                profile -> profile.withTuning(profile.tuning().withoutTechnique(techniqueId)));
    }

    public static ChampionsNpcTuning tuning(Entity entity) {
        ChampionsHybridNpcProfile profile = profile(entity);
        // Entities without a profile get the default tuning, not null.
        return profile == null ? ChampionsNpcTuning.defaults() : profile.tuning();
    }

    /**
     * Accepts a namespaced id such as "mod:path" after trimming and lower-casing, at most 96
     * characters, with restricted characters on each side of the colon.
     */
    private static boolean validTechniqueId(String raw) {
        if (raw == null) return false;
        String id = raw.trim().toLowerCase(Locale.ROOT);
        return id.length() <= 96 && id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
    }

    /**
     * When switching between absolute and size-relative hitboxes, converts the authored values so
     * the effective collision size stays the same.
     */
    private static ChampionsHybridNpcProfile normalizeHitboxMode(
            Entity entity, ChampionsHybridNpcProfile previous, ChampionsHybridNpcProfile incoming) {
        // Nothing changes without a previous profile or when the mode stays the same. Example with
        // a display size factor of 2: an absolute width of 1.2 switched to size-relative becomes
        // 0.6, which effectiveHitboxWidth multiplies back to 1.2.
        if (previous == null || previous.hitboxScalesWithSize() == incoming.hitboxScalesWithSize()) {
            return incoming;
        }
        double factor = CustomNpcReflection.displaySizeFactor(entity);
        double width = incoming.hitboxWidth();
        double height = incoming.hitboxHeight();
        if (incoming.hitboxScalesWithSize()) {
            width /= factor;
            height /= factor;
        } else {
            width *= factor;
            height *= factor;
        }
        return replace(replace(incoming, "hitboxWidth", Double.toString(width)),
                "hitboxHeight", Double.toString(height));
    }

    /**
     * The factor applies only in size-relative mode; the width is clamped to 0.1 to 16 blocks and
     * the height below to 0.1 to 32.
     */
    private static float effectiveHitboxWidth(Entity entity, ChampionsHybridNpcProfile profile) {
        double factor = profile.hitboxScalesWithSize()
                ? CustomNpcReflection.displaySizeFactor(entity) : 1.0D;
        return (float) Mth.m_14008_(profile.hitboxWidth() * factor, 0.1D, 16.0D);
    }

    private static float effectiveHitboxHeight(Entity entity, ChampionsHybridNpcProfile profile) {
        double factor = profile.hitboxScalesWithSize()
                ? CustomNpcReflection.displaySizeFactor(entity) : 1.0D;
        return (float) Mth.m_14008_(profile.hitboxHeight() * factor, 0.1D, 32.0D);
    }

    /**
     * A malformed string, no running server, or a call off the server thread gives null; otherwise
     * every level is searched in turn and the first match is returned.
     */
    public static Entity find(String rawUuid) {
        UUID uuid;
        try {
            uuid = rawUuid == null ? null : UUID.fromString(rawUuid.trim());
        } catch (IllegalArgumentException invalid) {
            return null;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Only looked up on the server thread.
        if (server == null || uuid == null || !server.m_18695_()) return null;
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(uuid);
            if (entity != null) return entity;
        }
        return null;
    }

    /** Binds a client-provided network id to a real server CustomNPC+ entity. */
    public static Entity byId(ServerPlayer player, int entityId) {
        // The id is looked up only in the player's own level, so an entity elsewhere is not found,
        // and anything that is not a CustomNPC is refused.
        Entity entity = player == null ? null : player.m_9236_().m_6815_(entityId);
        return CustomNpcReflection.isCustomNpc(entity) ? entity : null;
    }

    /**
     * Runs on join, on save and every 20 ticks from tickNpc. It projects battle power onto
     * IBattlePower entities, clamps non-exact health to the maximum, performs the one-time full
     * heal, seeds ki and poise, and sets the terrain flag. A disabled profile does nothing.
     */
    public static void apply(LivingEntity entity, ChampionsHybridNpcProfile profile, boolean fullHealth) {
        if (entity == null || profile == null || !profile.enabled()) return;
        if (entity instanceof IBattlePower battlePower) {
            BigDecimal exactBattlePower = resolvedBattlePower(entity);
            // The exact value is rounded toward zero before the saturating int conversion; without
            // an exact value the profile's int battle power is used.
            int projectedBattlePower = exactBattlePower == null ? profile.battlePower()
                    : ExactNumericPolicy.toIntSaturated(
                            exactBattlePower.setScale(0, RoundingMode.DOWN).toBigInteger());
            battlePower.setBattlePower(projectedBattlePower);
        }
        boolean exact = ChampionsExactHealthService.isExact(entity);
        // Exact health lives in the BigDecimal store and is not clamped to the Minecraft maximum.
        if (!exact && entity.m_21223_() > entity.m_21233_()) entity.m_21153_(entity.m_21233_());
        if (fullHealth && !entity.getPersistentData().m_128471_(APPLIED)) {
            entity.getPersistentData().m_128379_(APPLIED, true);
            if (exact) {
                ChampionsExactHealthService.fullHeal(entity);
            } else {
                entity.m_21153_(entity.m_21233_());
            }
        }
        initializeResources(entity, profile);
        entity.getPersistentData().m_128379_(NO_TERRAIN_DAMAGE, true);
    }

    public static boolean isLockable(Entity entity) {
        ChampionsHybridNpcProfile profile = profile(entity);
        // Entities without an enabled profile are lockable by default; only an enabled profile can
        // refuse.
        return profile == null || !profile.enabled() || profile.lockable();
    }

    public static void sendRuntime(ServerPlayer player, Entity entity) {
        if (player == null || !(entity instanceof LivingEntity living)) return;
        ChampionsHybridNpcProfile profile = profile(living);
        if (profile == null || !profile.enabled()) return;
        // Sent to one player when they start tracking the NPC, followed by the numeric display.
        NetworkHandler.sendToPlayer(runtimePacket(living, profile, false), player);
        // Push the numeric display on first contact as well.
        ChampionsNumericDisplayService.syncTo(living, player);
    }

    public static void syncResources(LivingEntity entity) {
        ChampionsHybridNpcProfile profile = profile(entity);
        if (entity == null || profile == null || !profile.enabled() || entity.m_9236_().m_5776_()) return;
        sendRuntimeToTracking(entity, profile, false);
    }

    /**
     * Only missing values are seeded, so ki or poise above a newly lowered maximum stays until
     * other code clamps it.
     */
    private static void initializeResources(LivingEntity entity, ChampionsHybridNpcProfile profile) {
        // Seeds missing Ki and poise at their maximum.
        CompoundTag data = entity.getPersistentData();
        if (profile.maxKi() > 0.0D) {
            if (!data.m_128441_(CURRENT_KI)) data.m_128347_(CURRENT_KI, profile.maxKi());
        }
        if (profile.maxPoise() > 0.0D) {
            if (!data.m_128441_(CURRENT_POISE)) data.m_128347_(CURRENT_POISE, profile.maxPoise());
        }
        ChampionsPostureService.ensureInitialized(entity);
    }

    /**
     * Seeds resources first so a fresh NPC reports full ki; a missing or non-numeric ki tag also
     * reads as the maximum. Poise comes from the posture service, which is why zeros are passed as
     * the poise arguments below and those outputs are ignored.
     */
    public static NumericResourceSnapshot numericResources(LivingEntity entity) {
        if (entity == null) return null;
        ChampionsHybridNpcProfile profile = profile(entity);
        if (profile == null || !profile.enabled()) return null;
        initializeResources(entity, profile);
        CompoundTag data = entity.getPersistentData();
        double currentKi = data.m_128425_(CURRENT_KI, 99)
                ? data.m_128459_(CURRENT_KI) : profile.maxKi();
        BigDecimal currentPoise = ChampionsPostureService.remaining(entity);
        BigDecimal maxPoise = ChampionsPostureService.maximum(entity);
        NumericResourceSnapshot base = normalizeNumericResources(
                currentKi, profile.maxKi(), 0.0D, 0.0D);
        return new NumericResourceSnapshot(
                base.currentKi(), base.maxKi(), currentPoise, maxPoise);
    }

    /** Exact numeric CNPC combat values for displays; null entries are unknown. */
    public static NumericCombatSnapshot numericCombat(LivingEntity entity) {
        // Each value prefers an exact override. Melee, ranged and regeneration then fall back to
        // native values, ki and defense to an enabled profile; what remains null is unknown.
        if (entity == null || !CustomNpcReflection.isCustomNpc(entity)) return null;
        ChampionsHybridNpcProfile profile = profile(entity);
        BigDecimal melee = exactOrNative(entity, "melee",
                CustomNpcReflection.nativeMeleeDamage(entity, Double.NaN));
        BigDecimal ranged = exactOrNative(entity, "ranged",
                CustomNpcReflection.nativeRangedDamage(entity, Double.NaN));
        BigDecimal ki = ChampionsExactHealthService.override(entity, "ki");
        if (ki == null && profile != null && profile.enabled() && Double.isFinite(profile.kiDamage())) {
            ki = BigDecimal.valueOf(Math.max(0.0D, profile.kiDamage()));
        }
        BigDecimal defense = ChampionsExactHealthService.override(entity, "defense");
        if (defense == null && profile != null && profile.enabled()
                && Double.isFinite(profile.defense())) {
            defense = BigDecimal.valueOf(Math.max(0.0D, profile.defense()));
        }
        BigDecimal regeneration = ChampionsExactHealthService.override(entity, "regeneration");
        if (regeneration == null) {
            double nativeRegeneration = CustomNpcReflection.nativeHealthRegeneration(entity, Double.NaN);
            if (Double.isFinite(nativeRegeneration)) {
                regeneration = BigDecimal.valueOf(Math.max(0.0D, nativeRegeneration));
            }
        }
        return new NumericCombatSnapshot(melee, ranged, ki, defense, regeneration);
    }

    /**
     * A negative native value becomes zero and a NaN one becomes null, meaning unknown.
     */
    private static BigDecimal exactOrNative(LivingEntity entity, String kind, double nativeValue) {
        BigDecimal exact = ChampionsExactHealthService.override(entity, kind);
        if (exact != null) return exact;
        return Double.isFinite(nativeValue)
                ? BigDecimal.valueOf(Math.max(0.0D, nativeValue)) : null;
    }

    /**
     * Clamps non-finite or out-of-range values so the BigDecimal conversion for the display never
     * fails.
     */
    static NumericResourceSnapshot normalizeNumericResources(double currentKi, double maxKi,
            double currentPoise, double maxPoise) {
        // Example: a NaN maximum gives 0, so a current of 50 clamps to 0; a NaN current with a
        // maximum of 100 is shown as 100.
        double safeMaxKi = finiteNonNegative(maxKi);
        double safeMaxPoise = finiteNonNegative(maxPoise);
        double safeCurrentKi = finiteClamped(currentKi, safeMaxKi);
        double safeCurrentPoise = finiteClamped(currentPoise, safeMaxPoise);
        return new NumericResourceSnapshot(BigDecimal.valueOf(safeCurrentKi),
                BigDecimal.valueOf(safeMaxKi), BigDecimal.valueOf(safeCurrentPoise),
                BigDecimal.valueOf(safeMaxPoise));
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    private static double finiteClamped(double value, double maximum) {
        // A non-finite current is shown as full rather than empty.
        if (!Double.isFinite(value)) return maximum;
        return Mth.m_14008_(value, 0.0D, maximum);
    }

    public record NumericResourceSnapshot(BigDecimal currentKi, BigDecimal maxKi,
                                          BigDecimal currentPoise, BigDecimal maxPoise) {}
    public record NumericCombatSnapshot(BigDecimal meleeDamage, BigDecimal rangedDamage,
                                        BigDecimal kiDamage, BigDecimal defense,
                                        BigDecimal healthRegeneration) {}

    private static void sendRuntimeToTracking(LivingEntity entity,
                                              ChampionsHybridNpcProfile profile, boolean disabled) {
        // Skips the packet when the server level has no players at all.
        if (!(entity.m_9236_() instanceof ServerLevel le) || !le.m_6907_().isEmpty()) {
            NetworkHandler.sendToTrackingEntityAndSelf(runtimePacket(entity, profile, disabled), entity);
        }
        // The numeric display follows only enabled states; a disabled packet is sent alone.
        if (!disabled) ChampionsNumericDisplayService.syncToTracking(entity);
    }

    /**
     * Flight visuals show only while motion exists, the NPC is flying or landing and is off the
     * ground. Ki and poise are clamped to 0 up to their maxima, health is floored at 0, the
     * maximum is at least 1, and the cast presentation is IDLE whenever disabled.
     */
    private static ChampionsNpcRuntimeStateS2C runtimePacket(
            LivingEntity entity, ChampionsHybridNpcProfile profile, boolean disabled) {
        CompoundTag data = entity.getPersistentData();
        MotionState motion = MOTION.get(entity.m_20148_());
        boolean characterFlying = motion != null
                && (motion.flying || motion.landing)
                && !entity.m_20096_();
        boolean fastFlight = characterFlying && motion.fast;
        float maximumKi = (float) Math.max(0.0D, profile.maxKi());
        float maximumPoise = (float) Math.max(0.0D, profile.maxPoise());
        // A missing ki tag reads as zero here, not as full, so the client bar may show empty until
        // initializeResources has run.
        float currentKi = (float) Mth.m_14008_(data.m_128459_(CURRENT_KI), 0.0D, maximumKi);
        float currentPoise = (float) Mth.m_14008_(data.m_128459_(CURRENT_POISE), 0.0D, maximumPoise);
        return new ChampionsNpcRuntimeStateS2C(
                entity.m_19879_(), disabled, profile.kiSenseVisible(), profile.lockable(),
                characterFlying, fastFlight,
                ExactNumericPolicy.toIntSaturated(resolvedBattlePower(entity).toBigInteger()),
                Math.max(0.0F, entity.m_21223_()), Math.max(1.0F, entity.m_21233_()),
                currentKi, maximumKi, currentPoise, maximumPoise,
                profile.nameOffsetX(), profile.nameOffsetY(), profile.nameOffsetZ(),
                (float) profile.nameScale(), profile.tuning().kiSenseOffsetY(),
                effectiveHitboxWidth(entity, profile), effectiveHitboxHeight(entity, profile),
                profile.bpVisible(),
                entity.m_20148_(),
                entity.m_9236_().m_46472_().m_135782_().toString(),
                !disabled && motion != null ? motion.castPresentation : ChampionsNpcCastState.IDLE,
                barVisibility(entity));
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client levels and non-living entities are skipped. Migration repair runs first; if it
        // rewrote data the cache is dropped so profile() below sees the repaired tag.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity living)) return;
        if (CustomNpcReflection.isCustomNpc(living) && ChampionsNpcMigration.repair(
                living.getPersistentData(), event.getLevel().m_46467_())) {
            invalidateProfile(living); // re-read migrated NBT
        }
        observeNativeMaximum(living);
        ChampionsHybridNpcProfile profile = profile(living);
        if (profile != null && profile.enabled()) {
            // Stale runtime from before an unload or dimension change is torn down before the
            // profile is applied, which happens without a full heal.
            disableRuntime(living);
            apply(living, profile, false);
            living.m_6210_();
        }
    }

    /**
     * LOW priority lets handlers at normal priority run first. The joining entity must itself be
     * recognised by the reflection helper, and its owner must be an exact-managed CustomNPC with a
     * ranged override that is not negative.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onProjectileJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !CustomNpcReflection.isCustomNpc(event.getEntity())) return;
        Entity owner = CustomNpcReflection.projectileOwner(event.getEntity());
        if (!(owner instanceof LivingEntity living)
                || !CustomNpcReflection.isCustomNpc(owner)
                || !ChampionsExactHealthService.isManaged(living)) return;
        BigDecimal exact = ChampionsExactHealthService.override(living, "ranged");
        if (exact == null || exact.signum() < 0) return;
        // Record the exact ranged damage and the projectile's native baseline on the projectile.
        event.getEntity().getPersistentData().m_128359_(EXACT_RANGED_PROJECTILE_DAMAGE,
                exact.stripTrailingZeros().toPlainString());
        double dimensionBaseline = CustomNpcReflection.projectileDamage(event.getEntity(), Double.NaN);
        if (Double.isFinite(dimensionBaseline) && dimensionBaseline >= 0.0D) {
            event.getEntity().getPersistentData().m_128359_(EXACT_RANGED_PROJECTILE_BASELINE,
                    BigDecimal.valueOf(dimensionBaseline).stripTrailingZeros().toPlainString());
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        // Caches are cleared for every leaving entity, living or not, and the one-slot memo is
        // dropped when it points at this entity.
        BATTLE_POWER_CACHE.remove(entity);
        PROFILE_CACHE.remove(entity);
        LastProfileCache last = lastProfileCache;
        if (last != null && last.entity() == entity) { lastProfileCache = null; }
        // A living entity with runtime goes through disableRuntime, so a cast in progress and its
        // coordinator lease are released; otherwise only the map entry is removed.
        if (entity instanceof LivingEntity living && MOTION.containsKey(entity.m_20148_())) {
            disableRuntime(living);
        } else {
            MOTION.remove(entity.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Static state outlives a server stop within one JVM, so every cache, the memo and all
        // motion state are emptied here.
        MOTION.clear();
        BATTLE_POWER_CACHE.clear();
        PROFILE_CACHE.clear();
        lastProfileCache = null;
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // The new tracker receives the current runtime packet and numeric display of an enabled
        // NPC.
        if (event.getEntity() instanceof ServerPlayer player) sendRuntime(player, event.getTarget());
    }

    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Entity target = event.getTarget();
        if (target == null || !CustomNpcReflection.isCustomNpc(target)) return;
        // A disabled packet with neutral values and a 0.6 by 1.8 hitbox resets what this player
        // holds for the NPC id.
        NetworkHandler.sendToPlayer(new ChampionsNpcRuntimeStateS2C(
                target.m_19879_(), true, false, true, false, false, 0, 0.0F, 1.0F, 0.0F,
                0.0F, 0.0F, 0.0F, 0.0, 0.0, 0.0, 1.0F, 0.00D, 0.6F, 1.8F, true, target.m_20148_(),
                target.m_9236_().m_46472_().m_135782_().toString()), player);
    }


    /**
     * HIGHEST priority lets this size run before other listeners. The stored tag is read and
     * loaded here on each event, requiring Enabled and numeric HitboxWidth and HitboxHeight. Eye
     * height is 85% of the height, at least 0.1; a height of 2.0 gives 1.7.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntitySize(EntityEvent.Size event) {
        Entity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        CompoundTag persistent = entity.getPersistentData();
        if (!persistent.m_128425_("DragonMineZChampionsNpc", 10)) return;
        CompoundTag stored = persistent.m_128469_("DragonMineZChampionsNpc");
        if (!stored.m_128471_("Enabled") || !stored.m_128425_("HitboxWidth", 99)
                || !stored.m_128425_("HitboxHeight", 99)) return;
        ChampionsHybridNpcProfile profile = ChampionsHybridNpcProfile.load(
                stored, entity instanceof LivingEntity living ? living : null);
        float width = effectiveHitboxWidth(entity, profile);
        float height = effectiveHitboxHeight(entity, profile);
        event.setNewSize(EntityDimensions.m_20398_(width, height));
        event.setNewEyeHeight(Math.max(0.1F, height * 0.85F));
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Only server-side Mob instances recognised as CustomNPCs are handled.
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().m_5776_()
                || !CustomNpcReflection.isCustomNpc(mob)) return;
        // For dead, removed or natively killed NPCs: if death was accepted or flagged but health
        // or the exact current is still positive, it is forced to zero through whichever store
        // owns health. Runtime state is then dropped.
        if (hasAcceptedNativeDeath(mob) || !mob.m_6084_() || mob.m_213877_()
                || CustomNpcReflection.isKilled(mob)) {
            ChampionsExactHealthData exact = ChampionsExactHealthService.data(mob);
            if (!mob.m_213877_() && (hasAcceptedNativeDeath(mob)
                    || CustomNpcReflection.isKilled(mob))
                    && (mob.m_21223_() > 0.0F
                    || (exact != null && exact.current().signum() > 0))) {
                if (ChampionsExactHealthService.isManaged(mob)) {
                    ChampionsExactHealthService.setCurrent(mob, BigDecimal.ZERO);
                } else {
                    mob.m_21153_(0.0F);
                }
            }
            if (MOTION.containsKey(mob.m_20148_())) disableRuntime(mob);
            return;
        }
        // The idle gate may skip the tick; exact health is still ensured so skipped ticks keep it
        // consistent.
        if (NpcIdleGate.ENABLED && idleSkip(mob)) {
            // Skipped ticks still keep the exact health state consistent.
            ChampionsExactHealthService.ensure(mob);
            return;
        }
        observeNativeMaximum(mob);
        // Migration repair runs each full tick; a successful repair drops the cached profile
        // before it is read below.
        if (ChampionsNpcMigration.repair(mob.getPersistentData(), mob.m_9236_().m_46467_())) {
            invalidateProfile(mob);
        }
        ChampionsExactHealthService.ensure(mob);
        // Exact regeneration is applied once per second.
        if (ChampionsExactHealthService.isExact(mob) && mob.f_19797_ % 20 == 0) {
            BigDecimal regeneration = ChampionsExactHealthService.override(mob, "regeneration");
            if (regeneration != null && regeneration.signum() > 0) {
                ChampionsExactHealthService.heal(mob, regeneration);
            }
        }
        ChampionsHybridNpcProfile profile = profile(mob);
        // A missing or disabled profile drops runtime left over from an earlier enabled one.
        if (profile == null || !profile.enabled()) {
            if (MOTION.containsKey(mob.m_20148_())) disableRuntime(mob);
            return;
        }
        tickNpc((ServerLevel) mob.m_9236_(), mob, profile);
    }

    /**
     * Removes the motion state and, only if there was one, cancels the dispatcher's ki attack on
     * the server. The remaining steps always run: casting cleared, the NPC's own lease released,
     * gravity restored, navigation stopped and CustomNPC flight reset.
     */
    private static void disableRuntime(LivingEntity npc) {
        MotionState state = MOTION.remove(npc.m_20148_());
        if (state != null && npc.m_9236_() != null && !npc.m_9236_().f_46443_) {
            TechniqueDispatcher.cancelNpcKiAttack(npc, npc.m_9236_());
        }
        CustomNpcReflection.configureDmzCasting(npc, false, 0);
        // The session passed is the NPC's own UUID, the same session tryKiTechnique acquires
        // KI_CAST with.
        ChampionsCombatCoordinator.release(npc.m_20148_(), npc.m_20148_());
        npc.m_20242_(false);
        if (npc instanceof Mob mob) mob.m_21573_().m_26573_();
        CustomNpcReflection.configureFlight(npc, false, false, false);
        CustomNpcReflection.resetRuntimeFlight(npc);
    }

    /**
     * For impulses other code applies directly: recovery is set 8 ticks ahead at once and the hurt
     * window is closed, as the impulse is already known. Null, tiny (squared length below 1e-5) or
     * client-side impulses are ignored, as are NPCs without runtime.
     */
    public static void markExternalImpulse(LivingEntity entity, Vec3 velocity) {
        if (entity == null || velocity == null || entity.m_9236_().m_5776_()
                || !CustomNpcReflection.isCustomNpc(entity) || velocity.m_82556_() < 1.0E-5D) return;
        MotionState state = MOTION.get(entity.m_20148_());
        if (state == null) return;
        long now = entity.m_9236_().m_46467_();
        state.recoveryCandidateUntilTick = Long.MIN_VALUE;
        state.recoveryUntilTick = Math.max(state.recoveryUntilTick, now + 8L);
        state.motionBeforeHurt = entity.m_20184_();
    }

    /** Champions asks for control through this common gate before accepting a cinematic victim. */
    public static boolean canYieldToCinematic(LivingEntity npc) {
        // Requires an enabled profile; the capture policy then decides from the current lease
        // whether the NPC may hand control to a cinematic.
        ChampionsHybridNpcProfile profile = profile(npc);
        return profile != null
                && profile.enabled()
                && ChampionsNpcCapturePolicy.canYield(npc.m_20148_(),
                        ChampionsCombatCoordinator.lease(npc.m_20148_()),
                        CustomNpcReflection.isCustomNpc(npc));
    }

    public static boolean acquireCinematicVictim(LivingEntity npc, UUID session) {
        // A yielding NPC first drops its own cast, which also releases its lease, or just releases
        // the lease when it has no runtime. The acquire attempt runs either way and alone decides
        // the result.
        if (canYieldToCinematic(npc) && npc instanceof Mob mob && npc.m_9236_() instanceof ServerLevel level) {
            MotionState local = MOTION.get(npc.m_20148_());
            if (local != null) cancelKiCast(level, mob, local);
            else ChampionsCombatCoordinator.release(npc.m_20148_(), npc.m_20148_());
        }
        return ChampionsCombatCoordinator.tryAcquire(npc.m_20148_(),
                ChampionsCombatCoordinator.State.CINEMATIC_SKILL, session);
    }

    /**
     * One full AI tick. Early returns run in order: another actor's lease, AI switched off,
     * knockback recovery, broken posture, downed, an active ki cast. Only after all of them are
     * targeting, the flight choice, tactical actions and movement evaluated.
     */
    private static void tickNpc(ServerLevel level, Mob npc, ChampionsHybridNpcProfile profile) {
        MotionState state = MOTION.computeIfAbsent(npc.m_20148_(), ignored -> new MotionState());
        // The idle snapshot is rebuilt every full tick; only a target-less NPC may arm it again.
        boolean idleArmable = false;
        if (NpcIdleGate.ENABLED) {
            disarmIdle(state);
            idleArmable = npc.m_5448_() == null;
        }
        // The movement lease and fight rhythm are ticked before any early return, so they advance
        // even while another actor owns the NPC.
        ChampionsNpcMovementLease.ensure(npc);
        NpcFightRhythm.tickHybrid(npc, profile.aiTier());
        ChampionsCombatCoordinator.Lease lease = ChampionsCombatCoordinator.lease(npc.m_20148_());
        // Any lease other than this NPC's own ki cast belongs to another actor.
        boolean externalOwner = lease != null && (lease.state() != ChampionsCombatCoordinator.State.KI_CAST
                || !npc.m_20148_().equals(lease.session()));
        if (externalOwner) {
            // Another actor owns the host. Drop our cast and wait.
            if (state.kiState != KiCastState.IDLE) cancelKiCast(level, npc, state);
            return;
        }
        ChampionsPostureService.tick(npc);
        // With AI switched off, a running cast is cancelled; otherwise a target-less NPC arms the
        // NO_AI idle kind.
        if (npc.m_21525_()) {
            if (state.kiState != KiCastState.IDLE) cancelKiCast(level, npc, state);
            else if (idleArmable) armIdle(npc, state, profile, IDLE_NO_AI);
            return;
        }
        // The profile is reapplied every 20 ticks without a full heal, so battle power and
        // resource seeds follow profile and exact-value changes; trackers are refreshed every 10
        // ticks.
        if (npc.f_19797_ % 20 == 0) apply(npc, profile, false);
        long now = level.m_46467_();
        // Runs each full tick, so ticks the idle gate skips add no ki.
        regenerateResources(npc, profile, now);
        if (npc.f_19797_ % 10 == 0) sendRuntimeToTracking(npc, profile, false);

        // A hurt opens a short window in which a velocity jump counts as knockback.
        if (state.recoveryCandidateUntilTick != Long.MIN_VALUE) {
            // Example: a hurt at tick 100 opens the window until tick 103; if velocity jumps
            // against the pre-hurt velocity within it, recovery lasts until the current tick plus
            // 8. A window that passes without a jump is closed.
            if (now <= state.recoveryCandidateUntilTick
                    && hasExternalImpulse(npc.m_20184_(), state.motionBeforeHurt)) {
                state.recoveryUntilTick = Math.max(state.recoveryUntilTick, now + 8L);
                state.recoveryCandidateUntilTick = Long.MIN_VALUE;
            } else if (now > state.recoveryCandidateUntilTick) {
                state.recoveryCandidateUntilTick = Long.MIN_VALUE;
            }
        }
        // During recovery the NPC does not steer: navigation stops and gravity stays off only if
        // it was flying; flight is reported only while it is off the ground.
        if (now < state.recoveryUntilTick) {
            if (state.kiState != KiCastState.IDLE) cancelKiCast(level, npc, state);
            state.airState = AirState.RECOVERY;
            npc.m_21573_().m_26573_();
            if (state.flying) npc.m_20242_(true);
            else npc.m_20242_(false);
            CustomNpcReflection.configureFlight(npc, state.flying && !npc.m_20096_(), false, false);
            syncFlightVisualIfChanged(npc, profile, state);
            return;
        }
        // A broken posture disables every offensive branch until it is restored.
        if (ChampionsPostureService.isBroken(npc)) {
            if (state.kiState != KiCastState.IDLE) cancelKiCast(level, npc, state);
            npc.m_21573_().m_26573_();
            // The target is cleared, so selectTarget must find one again once posture recovers.
            npc.m_6710_(null);
            state.airState = AirState.RECOVERY;
            state.kiState = KiCastState.IDLE;
            return;
        }
        // A downed NPC stops navigating but keeps its state and target.
        if (HitReactions.downed(npc)) {
            if (state.kiState != KiCastState.IDLE) cancelKiCast(level, npc, state);
            npc.m_21573_().m_26573_();
            return;
        }
        // An active cast takes the whole tick; no movement or new decision happens until it ends.
        if (state.kiState != KiCastState.IDLE) {
            tickKiCast(level, npc, profile, state, now);
            return;
        }

        // A missing, dead or too distant target settles flight and, if the NPC had no target when
        // the tick began, arms the SETTLED idle kind; a current target beyond chase range is
        // dropped.
        LivingEntity target = selectTarget(level, npc, profile);
        if (target == null || !target.m_6084_() || npc.m_20270_(target) > profile.chaseRange()) {
            if (npc.m_5448_() != null && npc.m_20270_(npc.m_5448_()) > profile.chaseRange()) {
                npc.m_6710_(null);
            }
            settleFlight(npc, profile);
            if (idleArmable) armIdle(npc, state, profile, IDLE_SETTLED);
            return;
        }
        if (npc.m_5448_() != target) npc.m_6710_(target);

        double distance = npc.m_20270_(target);
        // While the coordinator still reports the NPC busy, it only holds pose: navigation stops
        // and flight flags are refreshed, with movement shown when horizontal speed squared
        // exceeds 0.0025.
        if (ChampionsCombatCoordinator.isBusy(npc.m_20148_())) {
            npc.m_21573_().m_26573_();
            boolean airbornePose = (state.flying || state.landing)
                    && !npc.m_20096_() && state.airState != AirState.MELEE_COMMIT;
            CustomNpcReflection.configureFlight(npc, state.flying, airbornePose,
                    npc.m_20184_().m_165925_() > 0.0025D);
            syncFlightVisualIfChanged(npc, profile, state);
            return;
        }
        // Refreshed at most every 12 ticks, so pathfinding cost stays bounded.
        updateGroundPathProbe(npc, target, state, level.m_46467_());
        double yDiff = target.m_20186_() - npc.m_20186_();
        boolean airborne = isAirborneTarget(target);
        boolean pathOnGround = state.groundPathAvailable;

        boolean wantsFlight = ChampionsNpcAiPolicy.shouldFly(profile.canFly(), state.flying,
                airborne, pathOnGround, yDiff, distance);

        // While taking off (not yet flying, or still grounded) the NPC only moves this tick;
        // tactical actions wait until it is airborne.
        if (wantsFlight && (!state.flying || npc.m_20096_())) {
            moveLikeNativeDmzEnemy(level, npc, target, profile, state);
            return;
        }
        // A successful tactical action ends the tick; otherwise flight pursuit with air melee or
        // native ground navigation runs.
        if (tryTacticalAction(level, npc, target, profile, state, distance)) return;
        if (wantsFlight) {
            moveLikeNativeDmzEnemy(level, npc, target, profile, state);
            performAirMelee(level, npc, target, profile, state);
        } else {
            // Reuse CNPC+'s native navigation and melee AI once mutually reachable ground exists.
            landAndUseNativeNavigation(
                    npc, target, profile, state, level.m_46467_(), distance, airborne,
                    pathOnGround, yDiff);
        }
    }

    /**
     * Decides at most once per decision delay. Ultimate and teleport are tried first with their
     * own gates and return at once on success; grab, flow, super dash, ki and approach dash are
     * then collected as weighted choices. Cooldowns are set only for an action that reports it
     * ran.
     */
    private static boolean tryTacticalAction(ServerLevel level, Mob npc, LivingEntity target,
                                             ChampionsHybridNpcProfile profile, MotionState state,
                                             double distance) {
        long now = level.m_46467_();
        if (now < state.nextDecisionTick) return false;
        // Returns before the decision tick advances, so the check repeats on the next tick.
        if (HitReactions.voltando(npc)) {
            return false;
        }
        int tier = profile.aiTier();
        // The delay comes from the tier policy plus 0 to 3 random ticks, so NPCs of one tier do
        // not decide in lockstep.
        state.nextDecisionTick = now + ChampionsNpcAiPolicy.decisionDelay(tier)
                + npc.m_217043_().m_188503_(4);
        double previous = state.lastGroundDistance;
        boolean targetBlocking = target.m_21254_();
        boolean targetCharging = target instanceof Player player
                ? PlayerAttackHelper.isChargingTechnique(player) : CustomNpcReflection.isCasting(target);
        // The closing rate is distance minus the last ground distance, zero when none is recorded;
        // that distance is updated only during ground navigation.
        ChampionsNpcAiContext context = new ChampionsNpcAiContext(target, distance,
                target.m_20186_() - npc.m_20186_(), npc.m_142582_(target),
                previous == 0.0D ? 0.0D : distance - previous,
                npc.getPersistentData().m_128459_(CURRENT_KI), profile.maxKi(), targetBlocking,
                targetCharging, profile.tuning());

        ChampionsNpcDifficulty difficulty = ChampionsNpcDifficulty.of(tier);
        ChampionsNpcTuning.ActionRule ultimateRule =
                actionRule(profile, ChampionsNpcTuning.Action.ULTIMATE, tier);
        // Both the in-memory and the persisted ready tick must have passed, the latter surviving
        // reloads. Only ultimates are offered here, and on success the cooldown is the larger of
        // the difficulty cooldown and the rule's random cooldown.
        if (now >= Math.max(state.nextUltimateTick,
                npc.getPersistentData().m_128454_("ChampionsNpcUltimateReadyAt"))
                && inRange(distance, ultimateRule)
                && chance(npc, ultimateRule)
                && !ChampionsCombatCoordinator.isBusy(target.m_20148_())) {
            List<WeightedTechnique> ultimates = eligibleTechniques(npc, target, profile,
                    distance, state, now).stream()
                    .filter(v -> ChampionsUltimateAttacks.isUltimate(v.data())).toList();
            if (!ultimates.isEmpty() && tryKiTechnique(level, npc, target, profile, distance,
                    state, ultimates)) {
                state.nextUltimateTick = now + Math.max(
                        difficulty.ultimateCooldown(), randomCooldown(npc, ultimateRule));
                npc.getPersistentData().m_128356_(
                        "ChampionsNpcUltimateReadyAt", state.nextUltimateTick);
                return true;
            }
        }
        ChampionsNpcTuning.ActionRule teleportRule =
                actionRule(profile, ChampionsNpcTuning.Action.TELEPORT, tier);
        // The teleport cooldown advances, at least 20 ticks, before the destination and ki checks,
        // so a failed attempt still waits.
        if (profile.zanzokenEnabled() && now >= state.nextTeleportTick
                && npc.getPersistentData().m_128454_(ZANZOKEN_READY_AT) <= now
                && inRange(distance, teleportRule)
                && npc.m_142582_(target)
                && chance(npc, teleportRule)) {
            state.nextTeleportTick = now + Math.max(20L, randomCooldown(npc, teleportRule));
            // The destination is searched 2.4 blocks from the target. Example: max ki 400 gives a
            // cost of max(2, 10) = 10; below 80 max ki the floor of 2 applies.
            Vec3 safe = safeZanzoken(level, npc, target, 2.4D);
            double cost = Math.max(2.0D, profile.maxKi() * 0.025D);
            if (safe != null && npc.getPersistentData().m_128459_(CURRENT_KI) >= cost) {
                teleportNpc(level, npc, target, safe);
                npc.getPersistentData().m_128347_(CURRENT_KI,
                        npc.getPersistentData().m_128459_(CURRENT_KI) - cost);
                // The shared zanzoken tag also blocks the reactive dodge in onAttack for the
                // difficulty's teleport cooldown.
                npc.getPersistentData().m_128356_(ZANZOKEN_READY_AT, now + difficulty.teleportCooldown());
                state.nextDecisionTick = now + difficulty.decisionTicks();
                state.lastAction = ChampionsNpcTuning.Action.TELEPORT;
                return true;
            }
        }

        List<ActionChoice> choices = new ArrayList<>();
        addActionChoice(choices, npc, profile, state, ChampionsNpcTuning.Action.GRAB,
                profile.grabEnabled() && now >= state.nextGrabTick
                    && inRange(distance, actionRule(profile, ChampionsNpcTuning.Action.GRAB, tier)),
                context, tier);
        addActionChoice(choices, npc, profile, state, ChampionsNpcTuning.Action.FLOW,
                profile.flowEnabled() && now >= state.nextFlowTick
                    && inRange(distance, actionRule(profile, ChampionsNpcTuning.Action.FLOW, tier)),
                context, tier);
        addActionChoice(choices, npc, profile, state, ChampionsNpcTuning.Action.SUPER_DASH,
                profile.superDashEnabled() && now >= state.nextSuperDashTick
                    && npc.m_142582_(target)
                    && inRange(distance, actionRule(profile, ChampionsNpcTuning.Action.SUPER_DASH, tier)),
                context, tier);

        List<WeightedTechnique> eligibleKi = List.of();
        ChampionsNpcTuning.ActionRule ki = actionRule(profile, ChampionsNpcTuning.Action.KI, tier);
        // The ki choice is built here rather than by addActionChoice so the eligible non-ultimate
        // techniques travel with it; an empty list adds no ki choice.
        if (now >= state.nextKiTick && npc.m_142582_(target) && inRange(distance, ki)) {
            eligibleKi = eligibleTechniques(npc, target, profile, distance, state, now).stream()
                    .filter(v -> !ChampionsUltimateAttacks.isUltimate(v.data())).toList();
            if (!eligibleKi.isEmpty() && actionChance(npc, profile, ki)) {
                choices.add(new ActionChoice(ChampionsNpcTuning.Action.KI, ki,
                        ChampionsNpcAiPolicy.contextualWeight(ChampionsNpcTuning.Action.KI,
                                context, state.lastAction == ChampionsNpcTuning.Action.KI, tier),
                        eligibleKi));
            }
        }
        ChampionsNpcTuning.ActionRule approach =
                actionRule(profile, ChampionsNpcTuning.Action.APPROACH_DASH, tier);
        // The approach dash has no profile switch; only its cooldown, range and chance gate it.
        addActionChoice(choices, npc, profile, state,
                ChampionsNpcTuning.Action.APPROACH_DASH,
                now >= state.nextBurstTick && inRange(distance, approach), context, tier);

        // The SAGAS brain defers to the Sagas combat policy; otherwise the pick is weighted.
        ActionChoice selected = profile.tuning().brain() == ChampionsNpcTuning.Brain.SAGAS
                ? sagaDecision(npc, target, profile, choices, distance)
                : ChampionsNpcAiPolicy.weighted(choices, ActionChoice::weight, npc.m_217043_());
        if (selected == null) return false;
        // APPROACH_DASH always counts as executed, since its effect is the burst window set below.
        boolean executed = switch (selected.action()) {
            case GRAB -> ChampionsCombatService.tryNpcGrab(npc, target);
            case FLOW -> ChampionsCombatService.tryNpcFlow(npc, target);
            // From tier 3 a coin flip picks an arc and a second flip its side; so half the dashes
            // go straight and a quarter take each arc. Lower tiers always go straight.
            case SUPER_DASH -> SuperDashService.requestNpc(npc, target,
                    tier >= 3 && npc.m_217043_().m_188499_()
                            ? npc.m_217043_().m_188499_() ? SuperDashMode.LEFT_ARC : SuperDashMode.RIGHT_ARC
                            : SuperDashMode.STRAIGHT, profile.clashEnabled());
            case KI -> tryKiTechnique(level, npc, target, profile, distance, state,
                    selected.eligibleKi());
            case APPROACH_DASH -> true;
            default -> false;
        };
        if (!executed) return false;
        state.lastAction = selected.action();
        switch (selected.action()) {
            case GRAB -> state.nextGrabTick = now + randomCooldown(npc, selected.rule());
            case FLOW -> state.nextFlowTick = now + randomCooldown(npc, selected.rule());
            case SUPER_DASH -> state.nextSuperDashTick = now + randomCooldown(npc, selected.rule());
            case KI -> state.nextKiTick = now + randomCooldown(npc, selected.rule());
            // Example: tier 3 gives a burst of 4 + 6 = 10 ticks, during which movement code boosts
            // speed.
            case APPROACH_DASH -> {
                state.burstUntilTick = now + 4L + tier * 2L;
                state.nextBurstTick = now + randomCooldown(npc, selected.rule());
            }
            default -> {}
        }
        return true;
    }

    /**
     * Under the SAGAS brain a rule without an explicit override always passes, leaving selection
     * to the Sagas policy; other rules roll their chance.
     */
    private static boolean actionChance(Mob npc, ChampionsHybridNpcProfile profile,
                                        ChampionsNpcTuning.ActionRule rule) {
        // Under the SAGAS brain, actions without an explicit override skip the chance roll.
        return profile.tuning().brain() == ChampionsNpcTuning.Brain.SAGAS && !rule.override()
                || chance(npc, rule);
    }

    /** Maps the Sagas combat policy's intent onto the available choices. */
    private static ActionChoice sagaDecision(Mob npc, LivingEntity target,
                                             ChampionsHybridNpcProfile profile,
                                             List<ActionChoice> choices, double distance) {
        // Finds at most one choice of each kind, builds the Sagas context from target state,
        // health fraction and the available ki techniques, and maps the returned intent back to
        // one of the choices, or null for none.
        ActionChoice ki = choices.stream()
                .filter(c -> c.action() == ChampionsNpcTuning.Action.KI).findFirst().orElse(null);
        ActionChoice flow = choices.stream()
                .filter(c -> c.action() == ChampionsNpcTuning.Action.FLOW).findFirst().orElse(null);
        ActionChoice grab = choices.stream()
                .filter(c -> c.action() == ChampionsNpcTuning.Action.GRAB).findFirst().orElse(null);
        ActionChoice dash = choices.stream()
                .filter(c -> c.action() == ChampionsNpcTuning.Action.SUPER_DASH)
                .findFirst().orElse(null);
        ActionChoice approach = choices.stream()
                .filter(c -> c.action() == ChampionsNpcTuning.Action.APPROACH_DASH)
                .findFirst().orElse(null);
        boolean blocking = target.m_21254_();
        boolean casting = CustomNpcReflection.isCasting(target);
        boolean helpless = ChampionsPostureService.isBroken(target);
        boolean transforming = false;
        // Player stats add their blocking, charging, stun and knockdown flags; transforming is
        // known only for players.
        if (target instanceof Player player) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats != null) {
                blocking |= stats.getStatus().isBlocking();
                casting |= stats.getTechniques().isTechniqueCharging();
                helpless |= stats.getStatus().isStunned() || stats.getStatus().isKnockedDown();
                transforming = stats.getStatus().isActionCharging();
            }
        }
        // Unit vector from the target to the NPC; the target counts as approaching when its
        // velocity along this vector exceeds 0.05.
        Vec3 toSelf = npc.m_20182_().m_82546_(target.m_20182_()).m_82541_();
        // The combo ids passed to the policy are 0 when flow is available, else 4 when grab is,
        // else none.
        List<Integer> combos = flow != null ? List.of(0) : grab != null ? List.of(4) : List.of();
        SagasCombatPolicy.Context<WeightedTechnique> context = new SagasCombatPolicy.Context<>(
                profile.aiTier() >= 3, distance, npc.m_21223_() / Math.max(1.0F, npc.m_21233_()),
                target.m_20184_().m_82526_(toSelf) > 0.05D, blocking, casting, helpless,
                transforming, !combos.isEmpty(), false,
                (dash != null || approach != null), combos, ki == null ? List.of() : ki.eligibleKi(),
                value -> sagaRole(value.data()), value -> value.rule().weight());
        SagasCombatPolicy.Decision<WeightedTechnique> intent = SagasCombatPolicy.decide(context,
                new RandomGenerator() {
                    @Override public long nextLong() { return npc.m_217043_().m_188505_(); }
                    @Override public float nextFloat() { return npc.m_217043_().m_188501_(); }
                    @Override public double nextDouble() { return npc.m_217043_().m_188500_(); }
                });
        return switch (intent.kind()) {
            // The cast reuses the ki rule, so the skill chosen by the policy still gets the ki
            // action's cooldown.
            case CAST -> new ActionChoice(ChampionsNpcTuning.Action.KI, ki.rule(), 1.0D,
                    List.of(intent.skill()));
            // Against a blocking target grab is preferred; otherwise flow, then grab, which may
            // still be null.
            case COMBO -> blocking && grab != null ? grab : flow != null ? flow : grab;
            case APPROACH -> {
                // Within 28 blocks there is a 35% chance to cast instead of closing in, unless the
                // target is casting.
                if (ki != null && distance <= 28.0D && npc.m_217043_().m_188501_() < 0.35F && !casting) {
                    yield ki;
                }
                // A slow walk selects no action here; faster intents dash toward the target.
                boolean closeGap = intent.motion() != SagasCombatPolicy.Motion.WALK_SLOW;
                // A dash is preferred over the approach dash; both may be absent, giving null.
                yield closeGap ? dash != null ? dash : approach : null;
            }
            default -> null;
        };
    }

    /**
     * Small balls and barrages are fast projectiles; every other type maps through the Sagas
     * skill-type role table using the cast animation id.
     */
    private static SagasCombatPolicy.Role sagaRole(KiAttackData data) {
        if (data.getKiType() == KiAttackData.KiType.SMALL_BALL
                || data.getKiType() == KiAttackData.KiType.BARRAGE)
            return SagasCombatPolicy.Role.PROJECTILE_FAST;
        return SagasCombatPolicy.Role.valueOf(
                DBSagasEntity.KiSkillType.roleOf(dmzSkillType(data)).name());
    }

    private static void addActionChoice(List<ActionChoice> choices, Mob npc,
                                        ChampionsHybridNpcProfile profile, MotionState state,
                                        ChampionsNpcTuning.Action action, boolean valid,
                                        ChampionsNpcAiContext context, int tier) {
        // An invalid action or a failed chance roll adds nothing; the weight comes from the AI
        // policy, told whether this repeats the last action.
        if (!valid) return;
        ChampionsNpcTuning.ActionRule rule = actionRule(profile, action, tier);
        if (!actionChance(npc, profile, rule)) return;
        choices.add(new ActionChoice(action, rule,
                ChampionsNpcAiPolicy.contextualWeight(action, context,
                        state.lastAction == action, tier), List.of()));
    }

    /**
     * Example: chance 0.35 succeeds when the uniform draw is below 0.35, so 35% of the time.
     */
    private static boolean chance(Mob npc, ChampionsNpcTuning.ActionRule rule) {
        return npc.m_217043_().m_188500_() < rule.chance();
    }

    /** Keeps hybrid motion owned by this controller; native CNPC hold would compete with flight. */
    static boolean ownsMovement(Mob npc) {
        // True while any hybrid phase is active: flight, landing, a cast, recovery, a burst or a
        // coordinator lease. Without motion state the native AI keeps movement.
        MotionState state = MOTION.get(npc.m_20148_());
        return state != null && (state.flying || state.landing || state.kiState != KiCastState.IDLE
                || npc.m_9236_().m_46467_() < state.recoveryUntilTick
                || npc.m_9236_().m_46467_() < state.burstUntilTick
                || ChampionsCombatCoordinator.isBusy(npc.m_20148_()));
    }

    private static boolean inRange(double distance, ChampionsNpcTuning.ActionRule rule) {
        // Both bounds are inclusive.
        return distance >= rule.minRange() && distance <= rule.maxRange();
    }

    /**
     * Example: minimum 20 and maximum 40 give span 20 and a uniform 20 to 40 inclusive; equal
     * bounds always give the minimum.
     */
    private static long randomCooldown(Mob npc, ChampionsNpcTuning.ActionRule rule) {
        int span = rule.cooldownMaxTicks() - rule.cooldownMinTicks();
        return rule.cooldownMinTicks()
                + (span <= 0 ? 0 : npc.m_217043_().m_188503_(span + 1));
    }

    private static ChampionsNpcTuning.ActionRule actionRule(ChampionsHybridNpcProfile profile,
            ChampionsNpcTuning.Action action, int tier) {
        return ChampionsNpcActionDefaults.resolve(profile, action, tier);
    }

    /**
     * On the ground the pathfinder must return a path that passes its reach check. While flying or
     * landing a downward ray of 8 blocks must hit ground near the target's height.
     */
    private static void updateGroundPathProbe(Mob npc, LivingEntity target, MotionState state, long now) {
        if (now < state.nextPathProbeTick) return;
        state.nextPathProbeTick = now + 12L;
        if (!state.flying && !state.landing) {
            Path path = npc.m_21573_().m_6570_(target, 0);
            state.groundPathAvailable = path != null && path.m_77403_();
            return;
        }
        // While airborne, clip down beneath the NPC and accept ground only near the target's height.
        BlockHitResult floor = npc.m_9236_().m_45547_(new ClipContext(
                npc.m_20182_().m_82520_(0.0D, 0.10D, 0.0D),
                npc.m_20182_().m_82520_(0.0D, -8.0D, 0.0D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc));
        // Example: ground hit at y 64.0 with the target at 65.5 differ by 1.5, within 1.65, so
        // ground counts if the target is also within 10 blocks and in sight.
        state.groundPathAvailable = !isAirborneTarget(target)
                && floor.m_6662_() != HitResult.Type.MISS
                && Math.abs(floor.m_82450_().f_82480_ - target.m_20186_()) <= 1.65D
                && npc.m_20270_(target) <= 10.0F
                && npc.m_142582_(target);
    }

    /**
     * Turns flight into ground pursuit. A flying NPC over reachable ground hovers up to 20 ticks
     * first; then gravity returns, and while still airborne it lands with navigation stopped. Once
     * grounded the CustomNPC native pursuit takes over, with a faster path during a burst.
     */
    private static void landAndUseNativeNavigation(Mob npc, LivingEntity target,
                                                   ChampionsHybridNpcProfile profile,
                                                   MotionState state, long now, double distance,
                                                   boolean targetAirborne, boolean groundPathAvailable,
                                                   double yDiff) {
        boolean wasFlying = state.flying;
        boolean landingCandidate = wasFlying && !npc.m_20096_() && !targetAirborne
                && groundPathAvailable && yDiff <= 1.65D;
        if (landingCandidate && state.groundStableTicks < 20) {
            // Hover for up to 20 ticks before landing, easing toward the target's height.
            state.groundStableTicks++;
            state.flying = true;
            state.fast = false;
            state.landing = false;
            state.airState = AirState.STANDOFF;
            npc.m_21573_().m_26573_();
            npc.m_20242_(true);
            Vec3 velocity = npc.m_20184_().m_82490_(0.72D);
            // Example: a height gap of -2 gives -0.16, clamped to -0.06 per tick, while the
            // velocity decays to 72% each tick.
            double correction = Mth.m_14008_(yDiff * 0.08D, -0.06D, 0.06D);
            npc.m_20334_(velocity.f_82479_, velocity.f_82480_ + correction, velocity.f_82481_);
            CustomNpcReflection.configureFlight(npc, true, false, velocity.m_82556_() > 0.0025D);
            syncFlightVisualIfChanged(npc, profile, state);
            return;
        }
        if (!landingCandidate) state.groundStableTicks = 0;
        state.flying = false;
        boolean burst = now < state.burstUntilTick;
        state.fast = burst;
        // Landing stays set until the NPC touches ground, once flight or an earlier landing
        // started it.
        state.landing = !npc.m_20096_() && (wasFlying || state.landing);
        npc.m_20242_(false);
        CustomNpcReflection.configureFlight(npc, false, state.landing, false);
        syncFlightVisualIfChanged(npc, profile, state);
        if (state.landing) {
            npc.m_21573_().m_26573_();
            return;
        }
        state.groundStableTicks = 0;
        // On the ground, CNPC+'s native pathfinder and melee take over.
        state.lastGroundTarget = target.m_20148_();
        state.lastGroundDistance = distance;
        // During a burst the native navigator is driven toward the target at the tier's pursuit
        // multiplier, and the phase becomes FAST_APPROACH.
        if (burst) {
            int tier = profile.aiTier();
            double speed = ChampionsNpcAiPolicy.groundPursuitMultiplier(tier, true);
            npc.m_21573_().m_5624_(target, speed);
            state.airState = AirState.FAST_APPROACH;
        }
        CustomNpcReflection.configureNativePursuit(npc, target, true);
    }

    /**
     * Steers flight directly: picks fast or normal speed with hysteresis, derives a standoff
     * distance from melee reach and body widths, and builds a desired velocity toward or away from
     * that distance. It then blends 42% of the current velocity with 58% of the desired one and
     * slides it along collisions.
     */
    private static void moveLikeNativeDmzEnemy(ServerLevel level, Mob npc, LivingEntity target,
                                               ChampionsHybridNpcProfile profile, MotionState state) {
        boolean wasFlying = state.flying;
        state.flying = true;
        state.landing = false;
        state.groundStableTicks = 0;
        if (!wasFlying || npc.m_20096_()) state.airState = AirState.TAKEOFF;
        double distance = npc.m_20270_(target);
        boolean burst = level.m_46467_() < state.burstUntilTick;
        // Fast above the threshold, normal below 5.5 blocks, unchanged in between. Example: tier 2
        // gives 15 - 3.5 = 11.5; tier 4 and above hit the floor of 8.
        double fastThreshold = Math.max(8.0D, 15.0D - profile.aiTier() * 1.75D);
        if (burst) state.fast = true;
        else if (distance > fastThreshold) state.fast = true;
        else if (distance < 5.5D) state.fast = false;
        if (wasFlying && !npc.m_20096_()) {
            state.airState = state.fast ? AirState.FAST_APPROACH
                    : distance <= 4.5D ? AirState.STANDOFF : AirState.APPROACH;
        }

        npc.m_21573_().m_26573_();
        npc.m_20242_(true);
        Vec3 selfPoint = combatCenter(npc);
        Vec3 targetPoint = combatCenter(target);
        Vec3 delta = targetPoint.m_82546_(selfPoint);
        // Example: native speed 0.25 at tier 2 gives 0.25 × 1.16 = 0.29, and 0.5365 when fast;
        // speeds below 0.20 are raised to 0.20 first.
        double nativeSpeed = npc.m_21051_(Attributes.f_22279_) == null
                ? profile.movementSpeed() : npc.m_21133_(Attributes.f_22279_);
        double speed = Math.max(0.20D, nativeSpeed)
                * (1.0D + profile.aiTier() * 0.08D);
        if (state.fast) {
            speed *= 1.85D;
        }
        // The burst multiplier is divided by 1 + tier × 0.10 so the tier bonus is not counted
        // twice.
        if (burst) {
            int tier = profile.aiTier();
            speed *= ChampionsNpcAiPolicy.groundPursuitMultiplier(tier, true)
                    / (1.0D + tier * 0.10D);
        }

        double reach = CustomNpcReflection.nativeMeleeRange(npc, 3.0D);
        double radii = (npc.m_20205_() + target.m_20205_()) * 0.5D;
        // Example: reach 3 with two bodies 0.6 wide gives radii 0.6 and a standoff of 2.04 + 0.15
        // = 2.19, inside the 1.15 to 4.50 clamp.
        double standoff = Mth.m_14008_(
                reach * 0.68D + radii * 0.25D, 1.15D, 4.50D);
        double centreDistance = delta.m_82553_();
        Vec3 desired = Vec3.f_82478_;
        // With standoff 2.19 the NPC closes in beyond 2.41 and backs off below 1.54; between them
        // the horizontal desire is zero. Closing speed is 55% of the excess, at least 0.12 and at
        // most the speed.
        if (centreDistance > standoff + 0.22D) {
            desired = delta.m_82541_().m_82490_(
                    Math.min(speed, Math.max(0.12D,
                            (centreDistance - standoff) * 0.55D)));
        } else if (centreDistance < Math.max(0.55D, standoff - 0.65D)
                && centreDistance > 1.0E-5D) {
            // Back off when too close to the target.
            desired = delta.m_82541_().m_82490_(
                    -Math.min(speed * 0.65D, (standoff - centreDistance) * 0.45D));
        }
        double verticalError = delta.f_82480_;
        // A vertical error within 0.22 is ignored; otherwise 42% of it is used, clamped to 72% of
        // the speed either way.
        if (Math.abs(verticalError) <= 0.22D) {
            desired = new Vec3(desired.f_82479_, 0.0D, desired.f_82481_);
        } else {
            desired = new Vec3(desired.f_82479_, Mth.m_14008_(verticalError * 0.42D,
                    -speed * 0.72D, speed * 0.72D), desired.f_82481_);
        }
        // Lift off when starting from the ground.
        if (npc.m_20096_()) {
            // Upward speed is at least min(0.18, 72% of the speed) so a grounded NPC actually
            // leaves the ground.
            desired = new Vec3(desired.f_82479_, Math.max(desired.f_82480_,
                    Math.min(0.18D, speed * 0.72D)), desired.f_82481_);
        }

        Vec3 current = npc.m_20184_();
        // During recovery the existing velocity is kept and only slid along collisions, so
        // knockback plays out.
        if (level.m_46467_() < state.recoveryUntilTick) {
            state.airState = AirState.RECOVERY;
            Vec3 preserved = slideWithCollision(level, npc, current);
            npc.m_20256_(preserved);
            npc.f_19812_ = true;
            npc.f_19864_ = true;
            CustomNpcReflection.configureFlight(npc, true, false, false);
            syncFlightVisualIfChanged(npc, profile, state);
            return;
        }
        // Example: current (0.4, 0, 0) and desired (0, 0, 0.5) give (0.168, 0, 0.29).
        Vec3 smoothed = current.m_82490_(0.42D).m_82549_(desired.m_82490_(0.58D));
        smoothed = slideWithCollision(level, npc, smoothed);
        npc.m_20256_(smoothed);
        npc.f_19812_ = true;
        npc.f_19864_ = true;
        rotateTo(npc, target);
        // The airborne pose is shown except during a melee commit, and movement only when speed
        // squared exceeds 0.01.
        CustomNpcReflection.configureFlight(npc, true, state.airState != AirState.MELEE_COMMIT,
                smoothed.m_82556_() > 0.01D);
        syncFlightVisualIfChanged(npc, profile, state);
    }

    /**
     * Horizontal centre of the bounding box, 55% of the entity height above its bottom.
     */
    private static Vec3 combatCenter(LivingEntity entity) {
        AABB box = entity.m_20191_();
        return new Vec3((box.f_82288_ + box.f_82291_) * 0.5D,
                box.f_82289_ + entity.m_20206_() * 0.55D,
                (box.f_82290_ + box.f_82293_) * 0.5D);
    }

    /**
     * Targets off the ground count as airborne. Grounded players count when flying or gliding, other
     * entities when their public {@code isFlying()} reports true.
     */
    private static boolean isAirborneTarget(LivingEntity target) {
        // A null target or any target off the ground counts as airborne.
        if (target == null || !target.m_20096_()) return true;
        if (target instanceof Player player) {
            return player.m_150110_().f_35935_ || player.m_21255_();
        }
        try {
            Method isFlying = IS_FLYING.get(target.getClass()).orElse(null);
            if (isFlying == null) return false;
            Object flying = isFlying.invoke(target);
            return flying instanceof Boolean value && value;
        } catch (ReflectiveOperationException | LinkageError incompatible) {
            // Treat an incompatible custom target as grounded.
            return false;
        }
    }

    /**
     * Caches the public isFlying lookup per class, so the reflective search runs once per class; a
     * missing method is cached as empty.
     */
    private static final ClassValue<Optional<Method>> IS_FLYING = new ClassValue<>() {
        @Override protected Optional<Method> computeValue(Class<?> type) {
            try { return Optional.of(type.getMethod("isFlying"));
            } catch (NoSuchMethodException | LinkageError missing) { return Optional.empty(); }
        }
    };

    /**
     * Keeps only the axes that stay collision-free, so the body never moves into a wall; returns
     * zero when nothing fits.
     */
    private static Vec3 slideWithCollision(ServerLevel level, Mob npc, Vec3 movement) {
        // Near-zero movement becomes zero. The full move is kept when free; otherwise x and z are
        // tested alone, y with the kept horizontal parts, and the combined result must be free
        // too. Example: a wall ahead on x keeps only z and y.
        if (movement.m_82556_() < 1.0E-8D) return Vec3.f_82478_;
        AABB box = npc.m_20191_();
        if (level.m_45756_(npc, box.m_82383_(movement))) return movement;
        double x = level.m_45756_(npc, box.m_82386_(movement.f_82479_, 0.0D, 0.0D)) ? movement.f_82479_ : 0.0D;
        double z = level.m_45756_(npc, box.m_82386_(0.0D, 0.0D, movement.f_82481_)) ? movement.f_82481_ : 0.0D;
        double y = level.m_45756_(npc, box.m_82386_(x, movement.f_82480_, z)) ? movement.f_82480_ : 0.0D;
        Vec3 slid = new Vec3(x, y, z);
        return level.m_45756_(npc, box.m_82383_(slid)) ? slid : Vec3.f_82478_;
    }

    /**
     * Thresholds are squared: velocity changed by more than 0.3 blocks per tick, or rose above 0.6
     * from below 0.2.
     */
    private static boolean hasExternalImpulse(Vec3 current, Vec3 before) {
        if (current == null || before == null) return false;
        Vec3 delta = current.m_82546_(before);
        return delta.m_82556_() > 0.09D
                || (current.m_82556_() > 0.36D && before.m_82556_() < 0.04D);
    }

    private static void performAirMelee(ServerLevel level, Mob npc, LivingEntity target,
                                        ChampionsHybridNpcProfile profile, MotionState state) {
        long now = level.m_46467_();
        // At most one swing per tick, and none before the native melee delay has passed.
        if (now < state.nextAirMeleeTick || state.lastAirMeleeTick == now) {
            return;
        }
        // The target must be alive and in sight.
        if (!target.m_6084_() || !npc.m_142582_(target)) return;
        double reach = CustomNpcReflection.nativeMeleeRange(npc, 3.0D);
        // Reach is inflated by a quarter of both widths; reach 3 with two 0.6 wide bodies gives
        // 3.3.
        AABB reachBox = npc.m_20191_().m_82400_(
                reach + (npc.m_20205_() + target.m_20205_()) * 0.25D);
        if (!reachBox.m_82381_(target.m_20191_())) return;

        state.airState = AirState.MELEE_COMMIT;
        CustomNpcReflection.configureFlight(npc, true, false, false);
        npc.m_21011_(InteractionHand.MAIN_HAND, true);
        // The next swing tick is set before the attack, so a missed or blocked swing still waits
        // the native melee delay.
        state.nextAirMeleeTick = now
                + CustomNpcReflection.nativeMeleeDelay(npc, 20);
        // Only a landed hit records the swing tick and target.
        if (!npc.m_7327_(target)) return;
        state.lastAirMeleeTick = now;
        state.lastAirMeleeTarget = target.m_20148_();
    }

    /**
     * An airborne flyer or lander enters LANDING with horizontal velocity cut to 55% and gravity
     * back on; otherwise the NPC resets to GROUND.
     */
    private static void settleFlight(Mob npc, ChampionsHybridNpcProfile profile) {
        MotionState state = MOTION.computeIfAbsent(npc.m_20148_(), ignored -> new MotionState());
        if ((state.flying || state.landing) && !npc.m_20096_()) {
            state.flying = false;
            state.fast = false;
            state.landing = true;
            state.airState = AirState.LANDING;
            npc.m_21573_().m_26573_();
            npc.m_20242_(false);
            npc.m_20256_(npc.m_20184_().m_82542_(0.55D, 1.0D, 0.55D));
            CustomNpcReflection.configureFlight(npc, false, false, false);
        } else {
            state.flying = false;
            state.fast = false;
            state.landing = false;
            state.airState = AirState.GROUND;
            state.groundStableTicks = 0;
            npc.m_20242_(false);
            CustomNpcReflection.configureFlight(npc, false, false, false);
        }
        syncFlightVisualIfChanged(npc, profile, state);
    }

    private static void syncFlightVisualIfChanged(LivingEntity npc,
                                                  ChampionsHybridNpcProfile profile, MotionState state) {
        // Flight counts only while off the ground, and fast only while flying, so a touchdown
        // always sends one update.
        boolean flying = (state.flying || state.landing) && !npc.m_20096_();
        boolean fast = flying && state.fast;
        if (state.syncedFlying == flying && state.syncedFast == fast) return;
        state.syncedFlying = flying;
        state.syncedFast = fast;
        sendRuntimeToTracking(npc, profile, false);
    }

    private static void rotateTo(Mob npc, LivingEntity target) {
        Vec3 delta = combatCenter(target).m_82546_(combatCenter(npc));
        // atan2 of z over x in radians, converted to degrees, minus 90 gives yaw; a target due +z
        // gives 90 - 90 = 0.
        float yaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * 57.2957763671875D) - 90.0F;
        npc.m_146922_(yaw);
        npc.m_5618_(yaw);
        npc.m_5616_(yaw);
    }

    /**
     * Example: max ki 500 regenerates max(0.05, 0.5) = 0.5 per tick, and max ki 20 the floor of
     * 0.05; the value never exceeds the maximum.
     */
    private static void regenerateResources(Mob npc, ChampionsHybridNpcProfile profile, long now) {
        double maximum = Math.max(0.0D, profile.maxKi());
        if (maximum <= 0.0D) {
            // No Ki pool is kept without a maximum.
            npc.getPersistentData().m_128473_(CURRENT_KI);
        } else if (!npc.getPersistentData().m_128441_(CURRENT_KI)) {
            npc.getPersistentData().m_128347_(CURRENT_KI, maximum);
        } else {
            CompoundTag data = npc.getPersistentData();
            double current = data.m_128459_(CURRENT_KI);
            double next = Math.min(maximum, current + Math.max(0.05D, maximum / 1000.0D));
            // NBT type 6 is TAG_DOUBLE. Skip rewriting an unchanged double tag.
            if (Double.compare(next, current) != 0 || data.m_128435_(CURRENT_KI) != 6) {
            data.m_128347_(CURRENT_KI, next);
            }
        }
    }

    private static boolean tryKiTechnique(ServerLevel level, Mob npc, LivingEntity target,
                                          ChampionsHybridNpcProfile profile, double distance,
                                          MotionState state) {
        // Computes eligibility now, for callers that have no list ready.
        return tryKiTechnique(level, npc, target, profile, distance, state,
                eligibleTechniques(npc, target, profile, distance, state, level.m_46467_()));
    }

    /**
     * Checks the global cooldown, picks a weighted technique, verifies ki, takes a KI_CAST lease,
     * reserves a barrage slot and, for non-ultimates, starts the charging projectile. Every
     * failure after the lease releases what was taken and records a rejection for the diagnostic.
     */
    private static boolean tryKiTechnique(ServerLevel level, Mob npc, LivingEntity target,
                                          ChampionsHybridNpcProfile profile, double distance,
                                          MotionState state, List<WeightedTechnique> available) {
        long now = level.m_46467_();
        if (state.kiState != KiCastState.IDLE
                || npc.getPersistentData().m_128454_(KI_READY_AT) > now) return false;
        // Refreshed at every attempt so cancellation backoff follows the current tuning.
        state.kiBackoffTicks = profile.tuning().cancellationBackoffTicks();
        if (available.isEmpty()) {
            state.lastRejection = "NO_ELIGIBLE_TECHNIQUE";
            return false;
        }
        WeightedTechnique selected = chooseTechnique(npc, available);
        if (selected == null) {
            state.lastRejection = "WEIGHTED_SELECTION_EMPTY";
            return false;
        }
        KiAttackData technique = selected.data();
        ChampionsNpcTuning.TechniqueRule rule = selected.rule();
        double cost = kiCost(npc, profile, technique, rule);
        // Ki is checked but not spent here; it is spent at release.
        if (npc.getPersistentData().m_128459_(CURRENT_KI) < cost) {
            state.lastRejection = "INSUFFICIENT_KI";
            return false;
        }
        if (!ChampionsCombatCoordinator.tryAcquire(npc.m_20148_(),
                ChampionsCombatCoordinator.State.KI_CAST, npc.m_20148_())) {
            state.lastRejection = "COORDINATOR_BUSY";
            return false;
        }
        // Example: ki override 200 with a damage multiplier of 1.5 gives 300; without an override
        // the profile's ki damage is used.
        BigDecimal exactKi = Optional
                .ofNullable(ChampionsExactHealthService.override(npc, "ki"))
                .orElse(BigDecimal.valueOf(profile.kiDamage()))
                .multiply(BigDecimal.valueOf(rule.damageMultiplier()));
        boolean ultimate = ChampionsUltimateAttacks.isUltimate(technique);
        // A barrage (Rajada) needs a free server-wide slot; every failure below releases it.
        boolean rajada = !ultimate
                && technique.getKiType() == KiAttackData.KiType.BARRAGE;
        if (rajada && !DsRajadaServico.ocupar(npc, now)) {
            state.lastRejection = "RAJADA_SEM_VAGA";
            ChampionsCombatCoordinator.release(npc.m_20148_(), npc.m_20148_());
            return false;
        }
        // Ultimates use the cinematic path and start no projectile here.
        if (!ultimate
                && !TechniqueDispatcher.beginNpcKiAttack(npc, level, technique, exactKi, target)) {
            state.lastRejection = "DISPATCHER_REJECTED";
            if (rajada) DsRajadaServico.liberar(npc.m_20148_());
            ChampionsCombatCoordinator.release(npc.m_20148_(), npc.m_20148_());
            return false;
        }
        // An instant non-ultimate starts in RELEASE, everything else in WINDUP.
        state.ultimateWindup = ultimate;
        state.ultimateTargetStart = target.m_20182_();
        state.kiState = !ultimate && technique.isInstantCast()
                ? KiCastState.RELEASE : KiCastState.WINDUP;
        state.kiTechnique = technique;
        state.kiRule = rule;
        state.lastTechniqueId = rule.id();
        state.lastRejection = "";
        state.kiTargetId = target.m_19879_();
        state.kiTargetUuid = target.m_20148_();
        state.kiTargetDimension = target.m_9236_().m_46472_().m_135782_().toString();
        // Only a charging cast has a projectile id; a non-ultimate charging cast without one is
        // abandoned just below.
        state.kiProjectileUuid = technique.isInstantCast() ? null
                : TechniqueDispatcher.chargingNpcKiAttackId(npc, level);
        if (!ultimate && !technique.isInstantCast() && state.kiProjectileUuid == null) {
            cancelKiCast(level, npc, state);
            if (rajada) DsRajadaServico.liberar(npc.m_20148_());
            return false;
        }
        state.kiCost = cost;
        state.kiBaseDamage = profile.kiDamage() * rule.damageMultiplier();
        state.kiBaseDamageExact = exactKi;
        // Ultimates wait the difficulty's telegraph; other casts wait their cast time clamped to 0
        // to 120 ticks.
        state.kiReleaseAt = now + (ultimate
                ? ChampionsNpcDifficulty.of(profile.aiTier()).ultimateTelegraphTicks()
                : Math.max(0L, Math.min(120L, technique.getActualCastTime())));
        if (ultimate) UltimateNpcAmeaca.abrir(
                npc, target, state.kiReleaseAt - now);
        // The presentation window ends the occlusion grace plus 4 ticks after the release tick.
        state.castPresentation = new ChampionsNpcCastState(dmzSkillType(technique),
                now, state.kiReleaseAt, state.kiReleaseAt
                + profile.tuning().occlusionGraceTicks() + 4L, false);
        // Example: cast time 40 gives 40 / 8 + 3 = 8 ticks, clamped to 2 to 12; finishKiCast
        // replaces this on a successful release.
        state.kiRecoveryUntilTick = now + Math.max(2L,
                Math.min(12L, technique.getActualCastTime() / 8L + 3L));
        state.occlusionTicks = 0;
        state.airState = AirState.KI_CAST;
        CustomNpcReflection.configureDmzCasting(npc, true, dmzSkillType(technique));
        faceForKi(npc, target);
        // Instant casts release on this same tick, spending ki and setting cooldowns.
        if (!ultimate && technique.isInstantCast()) {
            finishKiCast(level, npc, profile, state, true, now);
        }
        sendRuntimeToTracking(npc, profile, false);
        return true;
    }

    /**
     * Uses the tuned technique list or, when none is tuned and the list is not explicitly empty,
     * up to 16 ids from kiMoves. A rule passes if in range, off its own cooldown, registered,
     * damaging and affordable, and barrages also need a free slot. The global cooldown or a
     * running cast gives an empty list.
     */
    private static List<WeightedTechnique> eligibleTechniques(Mob npc, LivingEntity target,
                                                              ChampionsHybridNpcProfile profile,
                                                              double distance, MotionState state,
                                                              long now) {
        if (state.kiState != KiCastState.IDLE
                || npc.getPersistentData().m_128454_(KI_READY_AT) > now) {
            return List.of();
        }
        List<ChampionsNpcTuning.TechniqueRule> rules = profile.tuning().techniques();
        if (rules.isEmpty() && !profile.tuning().explicitTechniqueList()) {
            rules = Arrays.stream(profile.kiMoves().split(","))
                    .map(String::trim).filter(id -> !id.isEmpty()).limit(16L)
                    .map(ChampionsNpcTuning.TechniqueRule::defaults).toList();
        }
        List<WeightedTechnique> available = new ArrayList<>();
        for (ChampionsNpcTuning.TechniqueRule rule : rules) {
            if (distance < rule.minRange() || distance > rule.maxRange()
                    || state.kiReadyAtByTechnique.getOrDefault(rule.id(), 0L) > now) continue;
            KiAttackData data = PredefinedTechniques.REGISTRY.get(techniquePath(rule.id()));
            // Skip barrages while the server-wide Rajada slot is taken.
            if (data != null && data.getKiType() == KiAttackData.KiType.BARRAGE
                    && !DsRajadaServico.vagaLivre(npc, now)) continue;
            // Only known damaging techniques the NPC can currently afford.
            boolean offensive = data != null
                    && data.getEffectiveUtility() == KiAttackData.Utility.DAMAGE;
            if (!offensive || npc.getPersistentData().m_128459_(CURRENT_KI)
                    < kiCost(npc, profile, data, rule)) continue;
            available.add(new WeightedTechnique(rule, data));
        }
        // Returns an unmodifiable copy, so callers may filter it but not add to it.
        return List.copyOf(available);
    }

    private static WeightedTechnique chooseTechnique(Mob npc, List<WeightedTechnique> available) {
        return ChampionsNpcAiPolicy.weighted(available, value -> value.rule().weight(), npc.m_217043_());
    }

    /**
     * Strips the namespace: "mod:beam" gives "beam"; an id without a colon or ending in one is
     * returned unchanged.
     */
    private static String techniquePath(String id) {
        int separator = id.indexOf(':');
        return separator < 0 || separator + 1 >= id.length() ? id : id.substring(separator + 1);
    }

    /**
     * Example: ki damage 100, a technique multiplier of 2 and cost multiplier 1 give 100 × 2 ×
     * 0.15 = 30; the technique multiplier is at least 0.25 and the cost at least 5.
     */
    private static double kiCost(Mob npc, ChampionsHybridNpcProfile profile, KiAttackData data,
                                 ChampionsNpcTuning.TechniqueRule rule) {
        double base = ChampionsExactHealthService.override(npc, "ki") == null
                ? profile.kiDamage() : ChampionsExactHealthService.override(npc, "ki").doubleValue();
        return Math.max(5.0, base * Math.max(0.25F, data.getDamageMultiplier()) * 0.15D
                * rule.costMultiplier());
    }

    /**
     * Advances one cast tick. RECOVERY holds still until its end, then releases the lease and
     * clears the cast. Otherwise the target, range, chase range and ki are rechecked, line of
     * sight is counted, and at the release tick the ultimate or projectile path runs.
     */
    private static void tickKiCast(ServerLevel level, Mob npc, ChampionsHybridNpcProfile profile,
                                   MotionState state, long now) {
        if (state.kiState == KiCastState.RECOVERY) {
            npc.m_21573_().m_26573_();
            // Velocity is zeroed during recovery, so the NPC stays in place.
            npc.m_20256_(Vec3.f_82478_);
            if (now >= state.kiRecoveryUntilTick) {
                ChampionsCombatCoordinator.release(npc.m_20148_(), npc.m_20148_());
                state.castPresentation = ChampionsNpcCastState.IDLE;
                state.kiState = KiCastState.IDLE;
                state.airState = state.flying ? AirState.APPROACH : AirState.GROUND;
                state.kiTechnique = null;
                state.kiRule = null;
                state.kiTargetId = -1;
                state.kiTargetUuid = null;
                state.kiTargetDimension = "";
                state.kiProjectileUuid = null;
                sendRuntimeToTracking(npc, profile, false);
            }
            return;
        }
        LivingEntity target = state.kiTargetId < 0 ? null
                : level.m_6815_(state.kiTargetId) instanceof LivingEntity living ? living : null;
        // Any check failing cancels the cast; range allows 1.5 blocks beyond the rule's maximum so
        // a small step back does not break it.
        if (!validTarget(npc, target) || target.m_9236_() != level
                || state.kiTargetUuid == null || !target.m_20148_().equals(state.kiTargetUuid)
                || !level.m_46472_().m_135782_().toString().equals(state.kiTargetDimension)
                || state.kiTechnique == null || state.kiRule == null
                || npc.m_20270_(target) > state.kiRule.maxRange() + 1.50D
                || npc.m_20270_(target) > profile.chaseRange()
                || npc.getPersistentData().m_128459_(CURRENT_KI) < state.kiCost) {
            cancelKiCast(level, npc, state);
            return;
        }
        // Without sight the cast waits; it is cancelled only after more consecutive ticks than the
        // occlusion grace.
        if (!npc.m_142582_(target)) {
            state.occlusionTicks++;
            if (state.occlusionTicks > profile.tuning().occlusionGraceTicks()) cancelKiCast(level, npc, state);
            return;
        }
        state.occlusionTicks = 0;

        // Hold position and keep facing the target while charging.
        state.kiBackoffTicks = profile.tuning().cancellationBackoffTicks();
        npc.m_21573_().m_26573_();
        if (state.flying) {
            npc.m_20242_(true);
            CustomNpcReflection.configureFlight(npc, true, false, false);
        } else {
            // A grounded caster keeps 35% of its velocity each tick and so slows to a stop.
            npc.m_20256_(npc.m_20184_().m_82490_(0.35D));
        }
        faceForKi(npc, target);
        CustomNpcReflection.configureDmzCasting(npc, true, dmzSkillType(state.kiTechnique));

        // Until the release tick the cast is reported as CHARGE.
        if (now < state.kiReleaseAt) {
            state.kiState = KiCastState.CHARGE;
            return;
        }
        if (state.ultimateWindup) {
            // The ultimate only starts if the target neither moved away nor dodged the telegraph.
            KiAttackData technique = state.kiTechnique;
            ChampionsNpcTuning.TechniqueRule rule = state.kiRule;
            double cost = state.kiCost;
            // Squared distance over 9 means the target moved more than 3 blocks since the cast
            // started.
            boolean evaded = target.m_20182_().m_82557_(state.ultimateTargetStart) > 9.0;
            ChampionsUltimateDefinition.DamageKind kind =
                    ChampionsUltimateAttacks.damageKind(technique.getId());
            BigDecimal strike = Optional.ofNullable(ChampionsExactHealthService.override(npc, "melee"))
                    .orElse(BigDecimal.valueOf(profile.meleeDamage()));
            BigDecimal kiBase = Optional.ofNullable(ChampionsExactHealthService.override(npc, "ki"))
                    .orElse(BigDecimal.valueOf(profile.kiDamage()));
            // HYBRID blends 70% strike and 30% ki; strike 100 with ki 200 gives 70 + 60 = 130.
            BigDecimal base = switch (kind) {
                case STRIKE -> strike;
                case KI -> kiBase;
                case HYBRID -> strike.multiply(BigDecimal.valueOf(0.7D))
                        .add(kiBase.multiply(BigDecimal.valueOf(0.3D)));
            };
            BigDecimal damage = TechniqueDispatcher.normalizeComputedDamage(
                    TechniqueDispatcher.calculateKiDamageExact(technique, base, 1.0F)
                            .multiply(BigDecimal.valueOf(rule.damageMultiplier())));
            boolean esquivouNaAmeaca =
                    UltimateNpcAmeaca.esquivou(npc, target);
            // The cast is cancelled before the cinematic starts, releasing this NPC's lease. Ki
            // and the per-technique cooldown are charged only when the cinematic actually starts.
            cancelKiCast(level, npc, state);
            if (!evaded && !esquivouNaAmeaca
                    && ChampionsCinematicService.startNpcUltimate(npc, target, technique, damage,
                            ChampionsNpcDifficulty.of(profile.aiTier()).ultimateCooldown())) {
                npc.getPersistentData().m_128347_(CURRENT_KI,
                        Math.max(0.0D, npc.getPersistentData().m_128459_(CURRENT_KI) - cost));
                state.kiReadyAtByTechnique.put(rule.id(),
                        now + Math.max(rule.cooldownTicks(), technique.getActualCooldown()));
            }
            return;
        }
        // The projectile must still exist, not be firing yet and belong to this NPC; otherwise the
        // cast is cancelled.
        if (state.kiProjectileUuid == null
                || !(level.m_8791_(state.kiProjectileUuid) instanceof AbstractKiProjectile projectile)
                || projectile.isFiring() || !npc.m_20148_().equals(projectile.getOwnerUUID())) {
            cancelKiCast(level, npc, state);
            return;
        }
        state.kiState = KiCastState.RELEASE;
        boolean released = TechniqueDispatcher.releaseNpcKiAttack(npc, level, state.kiTechnique,
                state.kiBaseDamageExact == null ? BigDecimal.valueOf(state.kiBaseDamage)
                        : state.kiBaseDamageExact, target);
        finishKiCast(level, npc, profile, state, released, now);
    }

    /**
     * On release, ki is spent and both the global and per-technique cooldowns are set, and the
     * lease is kept through recovery. On failure the dispatcher's attack is cancelled, the lease
     * released and the cast cleared at once.
     */
    private static void finishKiCast(ServerLevel level, Mob npc,
                                     ChampionsHybridNpcProfile profile, MotionState state,
                                     boolean released, long now) {
        if (released && state.kiTechnique != null && state.kiRule != null) {
            CompoundTag data = npc.getPersistentData();
            double current = data.m_128459_(CURRENT_KI);
            data.m_128347_(CURRENT_KI, Math.max(0.0D, current - state.kiCost));
            long cooldown = Math.max(
                    state.kiRule.cooldownTicks(), state.kiTechnique.getActualCooldown());
            // Only the LEGACY brain waits the full cooldown globally; other brains cap the global
            // wait at 20 ticks. Example: a cooldown of 100 blocks all ki for 20 ticks and this
            // technique for 100.
            data.m_128356_(KI_READY_AT,
                    now + (profile.tuning().brain() == ChampionsNpcTuning.Brain.LEGACY
                    ? cooldown : Math.min(20L, cooldown)));
            state.kiReadyAtByTechnique.put(state.kiRule.id(), now + cooldown);
        } else if (!released) {
            TechniqueDispatcher.cancelNpcKiAttack(npc, level);
        }
        CustomNpcReflection.configureDmzCasting(npc, released,
                released ? dmzSkillType(state.kiTechnique) : 0);
        if (!released) ChampionsCombatCoordinator.release(npc.m_20148_(), npc.m_20148_());
        state.kiState = released ? KiCastState.RECOVERY : KiCastState.IDLE;
        state.airState = released ? AirState.RECOVERY
                : state.flying ? AirState.APPROACH : AirState.GROUND;
        // Recovery lasts 40 ticks after a WAVE and 24 after any other type.
        state.kiRecoveryUntilTick = released
                ? now + (state.kiTechnique.getKiType() == KiAttackData.KiType.WAVE ? 40L : 24L) : now;
        state.castPresentation = released
                ? new ChampionsNpcCastState(dmzSkillType(state.kiTechnique),
                state.castPresentation.startedAt(), now, state.kiRecoveryUntilTick, true)
                : ChampionsNpcCastState.IDLE;
        if (!released) {
            state.kiTechnique = null;
            state.kiRule = null;
            state.kiTargetId = -1;
            state.kiTargetUuid = null;
            state.kiTargetDimension = "";
            state.kiProjectileUuid = null;
        }
        sendRuntimeToTracking(npc, profile, false);
    }

    /**
     * Cancels the dispatcher's attack, clears casting and the lease, closes any ultimate threat,
     * and resets every cast field. The next ki attempt is then pushed back by the backoff.
     */
    private static void cancelKiCast(ServerLevel level, Mob npc, MotionState state) {
        TechniqueDispatcher.cancelNpcKiAttack(npc, level);
        CustomNpcReflection.configureDmzCasting(npc, false, 0);
        ChampionsCombatCoordinator.release(npc.m_20148_(), npc.m_20148_());
        state.kiState = KiCastState.IDLE;
        state.ultimateWindup = false;
        UltimateNpcAmeaca.fechar(npc, "cancelado");
        state.castPresentation = ChampionsNpcCastState.IDLE;
        state.airState = state.flying ? AirState.APPROACH : AirState.GROUND;
        state.kiTechnique = null;
        state.kiRule = null;
        state.kiTargetId = -1;
        state.kiTargetUuid = null;
        state.kiTargetDimension = "";
        state.kiProjectileUuid = null;
        state.occlusionTicks = 0;
        state.kiReleaseAt = 0L;
        state.kiCost = 0.0D;
        // Example: a backoff of 10 at tick 500 allows the next ki decision at 510; zero or less
        // still waits 1 tick.
        state.nextKiTick = level.m_46467_() + Math.max(1, state.kiBackoffTicks);
        ChampionsHybridNpcProfile currentProfile = profile(npc);
        if (currentProfile != null) sendRuntimeToTracking(npc, currentProfile, false);
    }

    private static void faceForKi(Mob npc, LivingEntity target) {
        Vec3 aim = target.m_146892_().m_82546_(npc.m_146892_());
        double horizontal = Math.sqrt(aim.f_82479_ * aim.f_82479_ + aim.f_82481_ * aim.f_82481_);
        float yaw = (float) (Math.atan2(aim.f_82481_, aim.f_82479_) * (180.0D / Math.PI)) - 90.0F;
        // Horizontal distance is floored at 1e-5 so a target straight above gives a pitch near
        // -90; the pitch is then clamped to ±90.
        float pitch = (float) -(Math.atan2(aim.f_82480_, Math.max(1.0E-5D, horizontal)) * (180.0D / Math.PI));
        npc.m_146922_(yaw);
        npc.m_5618_(yaw);
        npc.m_5616_(yaw);
        npc.m_146926_(Mth.m_14036_(pitch, -90.0F, 90.0F));
    }

    /**
     * Maps the ki type to a fallback cast animation id; the technique's animation prefix may
     * select another id instead.
     */
    private static int dmzSkillType(KiAttackData data) {
        // Cast animation id per ki type; the technique's animation prefix may override it.
        int fallback = switch (data.getKiType()) {
            case SMALL_BALL, MEDIUM_BALL -> 11;
            case BEAM -> 3;
            case LASER -> 4;
            case WAVE -> 1;
            case DISK -> 14;
            case BARRAGE -> 10;
            case EXPLOSION -> 5;
            case GIANT_BALL -> 15;
            case AREA -> 20;
            case SHIELD -> 6;
        };
        return ChampionsNpcCastState.skillFor(data.getAnimationPrefix(), fallback);
    }

    private record WeightedTechnique(ChampionsNpcTuning.TechniqueRule rule, KiAttackData data) {}

    private record ActionChoice(ChampionsNpcTuning.Action action, ChampionsNpcTuning.ActionRule rule,
                                double weight, List<WeightedTechnique> eligibleKi) {}

    /**
     * Keeps a valid current target and clears an invalid one. Only AGGRESSIVE mode acquires a new
     * target: the nearest valid player inside the aggro box. Non-player targets are kept but never
     * acquired.
     */
    private static LivingEntity selectTarget(ServerLevel level, Mob npc,
                                             ChampionsHybridNpcProfile profile) {
        LivingEntity current = npc.m_5448_();
        if (validTarget(npc, current)) return current;
        if (current != null) npc.m_6710_(null);
        if (profile.targetMode() != ChampionsHybridNpcProfile.TargetMode.AGGRESSIVE) return null;
        AABB area = npc.m_20191_().m_82400_(profile.aggroRange());
        return level.m_6443_(Player.class, area, player -> validTarget(npc, player)).stream()
                .min(Comparator.comparingDouble(npc::m_20280_)).orElse(null);
    }

    /**
     * Rejects self, dead, removed, other-level and spectator targets, players with the ability
     * flag checked here, and pairs the instance service forbids.
     */
    private static boolean validTarget(Mob npc, LivingEntity target) {
        return target != null && target != npc && target.m_6084_() && !target.m_213877_()
                && target.m_9236_() == npc.m_9236_()
                && !target.m_5833_()
                && (!(target instanceof Player player) || !player.m_150110_().f_35937_)
                && ChampionsInstanceService.canInteract(npc, target);
    }

    /**
     * HIGHEST priority lets a guard or dodge cancel the attack before other listeners. Only
     * enabled NPC defenders with AI on, not busy, broken or downed, and attacked by another valid
     * target can react; the rhythm may forbid defending.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity defender = event.getEntity();
        ChampionsHybridNpcProfile profile = profile(defender);
        Entity rawAttacker = event.getSource().m_7639_();
        if (defender.m_9236_().m_5776_() || profile == null || !profile.enabled()
                || !(rawAttacker instanceof LivingEntity attacker) || attacker == defender
                || ChampionsCombatCoordinator.isBusy(defender.m_20148_())) return;
        if (!(defender instanceof Mob npc) || !validTarget(npc, attacker) || defender.m_20147_()
                || npc.m_21525_()
                || ChampionsPostureService.isBroken(defender)
                || HitReactions.downed(defender)) return;
        if (!NpcFightRhythm.mayDefend(defender, event.getSource())) return;
        long now = defender.m_9236_().m_46467_();
        MotionState motion = MOTION.get(defender.m_20148_());
        ChampionsNpcTuning.ActionRule block = actionRule(
                profile, ChampionsNpcTuning.Action.BLOCK, profile.aiTier());
        Vec3 toward = attacker.m_20182_().m_82546_(defender.m_20182_()).m_82541_();
        // Guard conditions: off cooldown, in range, a source not in the excluded damage tag, the
        // attacker more than about 75 degrees toward the front, in sight, enough ki and a chance
        // roll. Example: max ki 200 makes the cost max(3, 8) = 8.
        if (motion != null && now >= motion.nextBlockTick
                && inRange(npc.m_20270_(attacker), block)
                && !event.getSource().m_269533_(DamageTypeTags.f_268738_)
                && defender.m_20154_().m_82526_(toward) > 0.25D
                && npc.m_142582_(attacker)
                && defender.getPersistentData().m_128459_(CURRENT_KI)
                        >= Math.max(3.0D, profile.maxKi() * 0.04D)
                && chance(npc, block)) {
            motion.nextBlockTick = now + randomCooldown(npc, block);
            defender.getPersistentData().m_128347_(CURRENT_KI,
                    defender.getPersistentData().m_128459_(CURRENT_KI)
                            - Math.max(3.0D, profile.maxKi() * 0.04D));
            // Cancelling the event blocks all damage from this attack.
            event.setCanceled(true);
            defender.m_21011_(InteractionHand.OFF_HAND, true);
            NpcFightRhythm.presentGuard(npc, attacker);
            ChampionsInstanceService.runScoped(defender, () -> {
                defender.m_9236_().m_5594_(null, defender.m_20183_(),
                        SoundEvents.f_12346_, SoundSource.HOSTILE, 0.7F, 1.15F);
                ((ServerLevel) defender.m_9236_()).m_8767_(ParticleTypes.f_123797_,
                        defender.m_20185_(), defender.m_20188_(), defender.m_20189_(),
                        8, 0.25D, 0.25D, 0.25D, 0.05D);
            });
            return;
        }
        // Only when no guard happened may a zanzoken dodge, and only with zanzoken enabled and the
        // NPC not returning.
        if (!profile.zanzokenEnabled()) return;
        if (HitReactions.voltando(npc)) return;
        ChampionsNpcTuning.ActionRule rule = actionRule(
                profile, ChampionsNpcTuning.Action.ZANZOKEN, profile.aiTier());
        // Uses the rule's chance directly, without the Sagas exception applied by actionChance.
        if (defender.getPersistentData().m_128454_(ZANZOKEN_READY_AT) > now
                || npc.m_217043_().m_188500_() >= rule.chance()) return;
        Vec3 safe = safeZanzoken((ServerLevel) defender.m_9236_(), defender, attacker,
                profile.zanzokenDistance());
        if (safe == null) return;

        // The attack is cancelled and the defender moved at once; the cooldown is the rule's
        // random cooldown.
        event.setCanceled(true);
        Vec3 old = defender.m_20182_();
        defender.m_6021_(safe.f_82479_, safe.f_82480_, safe.f_82481_);
        long cooldown = randomCooldown(npc, rule);
        defender.getPersistentData().m_128356_(ZANZOKEN_READY_AT, now + cooldown);
        ChampionsInstanceService.runScoped(defender, () -> {
            ((ServerLevel) defender.m_9236_()).m_8767_(ParticleTypes.f_123760_,
                    old.f_82479_, old.f_82480_ + defender.m_20206_() * 0.5D, old.f_82481_,
                    24, 0.35D, 0.55D, 0.35D, 0.08D);
            defender.m_9236_().m_5594_(null, defender.m_20183_(),
                    SoundEvents.f_11852_, SoundSource.HOSTILE, 0.7F, 1.45F);
        });
    }

    /**
     * LOWEST priority reduces the amount after other listeners have changed it. Defense and
     * posture are applied here only to NPCs not in exact mode.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        ChampionsHybridNpcProfile profile = profile(event.getEntity());
        if (profile == null || !profile.enabled()) return;
        // Exact-health NPCs handle defense and posture through the exact pool; only the others are
        // reduced here.
        if (profile.defense() > 0.0D && !ChampionsExactHealthService.isExact(event.getEntity())) {
            // Example: defense 50 gives 100 / 150, so 30 damage becomes 20; defense never reduces
            // below zero.
            double multiplier = 100.0D / (100.0D + profile.defense());
            event.setAmount((float) Math.max(0.0D, event.getAmount() * multiplier));
        }
        if (!event.isCanceled() && !ChampionsExactHealthService.isExact(event.getEntity())) {
            ChampionsPostureService.applyHurt(event);
        }
        // Only a hurt that still deals finite positive damage opens the knockback window.
        if (event.getEntity() instanceof Mob npc
                && !event.isCanceled() && Float.isFinite(event.getAmount())
                && event.getAmount() > 0.0F) {
            MotionState state = MOTION.get(npc.m_20148_());
            if (state != null) {
                // Open a short window for detecting the knockback of this hit.
                state.motionBeforeHurt = npc.m_20184_();
                // Three ticks are allowed for the knockback velocity to show in tickNpc.
                state.recoveryCandidateUntilTick = npc.m_9236_().m_46467_() + 3L;
            }
        }
    }

    /**
     * Tries three spots at the given distance from the attacker: behind it along its horizontal
     * facing, then to each side. Each must be within loaded, bordered space bounds, supported if
     * the NPC cannot fly, and free of collisions; null when none fits.
     */
    private static Vec3 safeZanzoken(ServerLevel level, LivingEntity npc, LivingEntity attacker,
                                     double distance) {
        Vec3 forward = attacker.m_20154_();
        forward = new Vec3(forward.f_82479_, 0.0D, forward.f_82481_);
        // With the attacker looking straight up or down, the direction from attacker to NPC is
        // used; if they coincide, no spot exists.
        if (forward.m_82556_() < 1.0E-6D) forward = npc.m_20182_().m_82546_(attacker.m_20182_());
        if (forward.m_82556_() < 1.0E-6D) return null;
        forward = forward.m_82541_();
        Vec3 lateral = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        for (Vec3 candidate : new Vec3[]{
                attacker.m_20182_().m_82546_(forward.m_82490_(distance)),
                attacker.m_20182_().m_82549_(lateral.m_82490_(distance)),
                attacker.m_20182_().m_82546_(lateral.m_82490_(distance))}) {
            AABB moved = npc.m_20191_().m_82383_(candidate.m_82546_(npc.m_20182_()));
            if (!SpaceTechniqueBounds.origemValida(level, npc.m_20191_())
                    || !SpaceTechniqueBounds.carregado(level, moved)
                    || !level.m_6857_().m_61935_(moved)
                    || SpaceTechniqueBounds.fora(level, moved)) continue;
            ChampionsHybridNpcProfile p = profile(npc);
            // An NPC whose profile forbids flight needs something solid within 0.6 blocks below
            // the spot.
            if ((p != null && !p.canFly()) && !level.m_186434_(npc, moved.m_82386_(0.0D, -0.6D, 0.0D)).iterator().hasNext()) continue;
            if (level.m_45756_(npc, moved)) return candidate;
        }
        return null;
    }

    /**
     * Stops navigation, moves the NPC, zeroes its velocity, faces the target and plays the effects
     * within the instance scope.
     */
    private static void teleportNpc(ServerLevel level, Mob npc, LivingEntity target, Vec3 safe) {
        Vec3 old = npc.m_20182_();
        npc.m_21573_().m_26573_();
        npc.m_6021_(safe.f_82479_, safe.f_82480_, safe.f_82481_);
        npc.m_20256_(Vec3.f_82478_);
        npc.m_183634_();
        rotateTo(npc, target);
        ChampionsInstanceService.runScoped(npc, () -> {
            level.m_8767_(ParticleTypes.f_123760_,
                    old.f_82479_, old.f_82480_ + 1.0D, old.f_82481_, 18, 0.25D, 0.40D, 0.25D, 0.05D);
            level.m_5594_(null, npc.m_20183_(), MainSounds.TP_SHORT.get(),
                    SoundSource.HOSTILE, 0.8F, 1.0F);
        });
    }

    /** Decides whether this tick of an idle NPC can be skipped. */
    private static boolean idleSkip(Mob mob) {
        // Runs only on the server thread because the probe is shared; every 10th tick is always
        // full, so an idle NPC is still re-evaluated.
        if ((mob.f_19797_ % 10) == 0) {
            // Every 10th tick always runs in full.
            IDLE_VERDICTS[NpcIdleGate.Verdict.FULL_TICK.ordinal()]++;
            return false;
        }
        MinecraftServer server = mob.m_20194_();
        if (server == null || !server.m_18695_()) {
            return false;
        }
        IdleProbe probe = IDLE_PROBE;
        probe.bind(mob);
        final NpcIdleGate.Verdict verdict;
        try {
            verdict = NpcIdleGate.evaluate(true, mob.f_19797_, probe);
        } finally {
            probe.clear();
        }
        // Every call is counted under its verdict; only IDLE skips the tick.
        IDLE_VERDICTS[verdict.ordinal()]++;
        return verdict == NpcIdleGate.Verdict.IDLE;
    }

    /** Records the profile tags the idle gate compares later; aborts if any key is missing. */
    private static void armIdle(Mob npc, MotionState state, ChampionsHybridNpcProfile profile,
                                int kind) {
        // Records the profile, persistent tag, root and each key's tag; a missing root or key
        // returns with the kind still IDLE_NONE from disarmIdle, so the NPC never counts as armed.
        CompoundTag persistent = npc.getPersistentData();
        if (!(persistent.m_128423_("DragonMineZChampionsNpc") instanceof CompoundTag root))
            return;
        Tag[] keys = state.idleKeys;
        for (int i = 0; i < IDLE_PROFILE_KEYS.length; i++) {
            Tag value = root.m_128423_(IDLE_PROFILE_KEYS[i]);
            if (value == null) return;
            keys[i] = value;
        }
        state.idleProfile = profile;
        state.idlePersistent = persistent;
        state.idleRoot = root;
        state.idleKind = kind;
    }

    /**
     * True while this service holds runtime state for the mob.
     */
    static boolean hasHybridRuntime(Mob mob) {
        return MOTION.containsKey(mob.m_20148_());
    }

    /** Idle hook check; a call made while the probe is already bound reports awake. */
    static boolean idleHookAwake(Mob mob) {
        // A call made while the probe is already bound, as from inside an evaluation, reports
        // awake instead of rebinding and clobbering the outer check.
        IdleProbe probe = IDLE_PROBE;
        if (probe.npc != null) {
            return true;
        }
        probe.bind(mob);
        try {
            return NpcIdleHook.hybridAwake(NpcIdleGate.ENABLED, mob.f_19797_, probe);
        } finally {
            probe.clear();
        }
    }

    private static void disarmIdle(MotionState state) {
        state.idleKind = IDLE_NONE;
        state.idleProfile = null;
        state.idlePersistent = null;
        state.idleRoot = null;
    }

    /** Returns a copy of the verdict counters. */
    public static long[] idleGateCounters() {
        // A copy, so callers cannot change the live counters.
        return IDLE_VERDICTS.clone();
    }

    @SubscribeEvent
    public static void onIdleGateReport(TickEvent.ServerTickEvent event) {
        // Runs at the end of every 6000th server tick while the gate is on; counters are zeroed
        // afterwards even when nothing is logged.
        if (!NpcIdleGate.ENABLED
                || event.phase != TickEvent.Phase.END
                || event.getServer() == null
                || event.getServer().m_129921_() % 6_000 != 0) {
            return;
        }
        if (IDLE_REPORT_INFO || LOGGER.isDebugEnabled()) {
            long total = 0L;
            StringBuilder reasons = new StringBuilder();
            for (NpcIdleGate.Verdict verdict : NpcIdleGate.Verdict.values()) {
                long count = IDLE_VERDICTS[verdict.ordinal()];
                total += count;
                // The reasons list only verdicts that kept an NPC awake, leaving out idle skips
                // and the forced full ticks.
                if (count > 0 && verdict != NpcIdleGate.Verdict.IDLE
                        && verdict != NpcIdleGate.Verdict.FULL_TICK) {
                    reasons.append(' ').append(verdict.name().toLowerCase(Locale.ROOT))
                            .append('=').append(count);
                }
            }
            String line = "[perf-r2] npcIdle last 6000 ticks: live CNPC ticks={} idle skips={}"
                    + " full (every 10th)={} not idle:{} | Arclight hook:{}";
            Object[] args = {total, IDLE_VERDICTS[NpcIdleGate.Verdict.IDLE.ordinal()],
                    IDLE_VERDICTS[NpcIdleGate.Verdict.FULL_TICK.ordinal()],
                    reasons, NpcIdleHook.reportAndReset()};
            if (IDLE_REPORT_INFO) {
                LOGGER.info(line, args);
            } else {
                LOGGER.debug(line, args);
            }
        }
        Arrays.fill(IDLE_VERDICTS, 0L);
    }

    /** Answers the idle gate's questions for the entity bound at the moment. */
    private static final class IdleProbe implements NpcIdleGate.Facts {

        /**
         * Bound NPC, its motion state once armed() has looked it up, and the game time at bind.
         */
        private Mob npc;
        private MotionState state;
        private long now;

        void bind(Mob value) {
            this.npc = value;
            this.state = null;
            this.now = value.m_9236_().m_46467_();
        }

        void clear() {
            this.npc = null;
            this.state = null;
        }

        /**
         * Loads the motion state that the other checks read, so it must run before them after each
         * bind.
         */
        @Override public boolean armed() {
            state = MOTION.get(npc.m_20148_());
            return state != null && state.idleKind != IDLE_NONE && state.idleProfile != null;
        }

        @Override public boolean hasTarget() {
            return npc.m_5448_() != null;
        }

        @Override public boolean hurt() {
            return npc.f_20916_ > 0;
        }

        @Override public boolean noGravity() {
            return npc.m_20068_();
        }

        /**
         * The armed kind must still match whether AI is switched off; a change in either direction
         * wakes the NPC.
         */
        @Override public boolean aiModeUnchanged() {
            return npc.m_21525_() == (state.idleKind == IDLE_NO_AI);
        }

        @Override public boolean motionSettled() {
            MotionState s = state;
            return NpcIdleGate.motionSettled(
                    s.kiState == KiCastState.IDLE, s.ultimateWindup,
                    s.castPresentation == ChampionsNpcCastState.IDLE,
                    s.flying, s.landing, s.fast, s.airState == AirState.GROUND,
                    s.groundStableTicks, s.syncedFlying, s.syncedFast,
                    npc.m_20096_(),
                    s.recoveryCandidateUntilTick, s.recoveryUntilTick, s.burstUntilTick, now);
        }

        @Override public boolean combatLease() {
            return ChampionsCombatCoordinator.isBusy(npc.m_20148_());
        }

        @Override public boolean rhythmSlot() {
            return NpcFightRhythm.hasSlot(npc.m_20148_());
        }

        @Override public boolean downed() {
            return HitReactions.downed(npc);
        }

        @Override public boolean periodicCell() {
            return CosmosEntityGeometry.activeCell(npc) != null;
        }

        @Override public boolean instanced() {
            return ChampionsInstanceService.membership(npc).isInstance();
        }

        /**
         * No players in the level means none can be near; otherwise the reach box and a chunk
         * radius decide.
         */
        @Override public boolean playerNear() {
            if (!(npc.m_9236_() instanceof ServerLevel level)) {
                return true; // no server level: stay awake
            }
            List<ServerPlayer> players = level.m_6907_();
            final int count = players.size();
            if (count == 0) {
                return false;
            }
            // A NaN reach from the profile ranges keeps the NPC awake.
            double reach = NpcIdleGate.reach(
                    state.idleProfile.aggroRange(), state.idleProfile.chaseRange());
            if (Double.isNaN(reach)) {
                return true;
            }
            // The chunk radius is the server's view distance plus 2.
            int chunkRadius = level.m_7654_().m_6846_().m_11312_() + 2;
            AABB box = npc.m_20191_();
            double minX = box.f_82288_ - reach;
            double minY = box.f_82289_ - reach;
            double minZ = box.f_82290_ - reach;
            double maxX = box.f_82291_ + reach;
            double maxY = box.f_82292_ + reach;
            double maxZ = box.f_82293_ + reach;
            ChunkPos chunk = npc.m_146902_();
            for (int i = 0; i < count; i++) {
                ServerPlayer player = players.get(i);
                ChunkPos at = player.m_146902_();
                AABB bounds = player.m_20191_();
                if (NpcIdleGate.near(chunk.f_45578_, chunk.f_45579_, chunkRadius,
                        minX, minY, minZ, maxX, maxY, maxZ,
                        at.f_45578_, at.f_45579_,
                        bounds.f_82288_, bounds.f_82289_, bounds.f_82290_,
                        bounds.f_82291_, bounds.f_82292_, bounds.f_82293_)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Tags are compared by identity, so any rewrite of the persistent tag, the root or a key
         * wakes the NPC even when the values are equal.
         */
        @Override public boolean profileUnchanged() {
            // Unchanged only while the same persistent tag, profile root and key tags are in place.
            CompoundTag persistent = npc.getPersistentData();
            if (persistent != state.idlePersistent) {
                return false;
            }
            Tag root = persistent.m_128423_("DragonMineZChampionsNpc");
            if (root != state.idleRoot || !(root instanceof CompoundTag stored)) {
                return false;
            }
            Tag[] keys = state.idleKeys;
            for (int i = 0; i < IDLE_PROFILE_KEYS.length; i++) {
                if (stored.m_128423_(IDLE_PROFILE_KEYS[i]) != keys[i]) {
                    return false;
                }
            }
            return true;
        }

        @Override public boolean migrated() {
            return NpcIdleGate.migrated(npc.getPersistentData(), "ChampionsNpcRepairRevision");
        }

        /**
         * A NO_AI snapshot ignores ki; otherwise ki must be settled against the snapshot's
         * maximum.
         */
        @Override public boolean kiSettled() {
            return state.idleKind == IDLE_NO_AI
                    || NpcIdleGate.kiSettled(npc.getPersistentData(), CURRENT_KI, state.idleProfile.maxKi());
        }

        @Override public boolean postureSettled() {
            return ChampionsPostureService.npcSettled(npc, state.idleProfile);
        }

        /**
         * A NO_AI snapshot ignores flight; otherwise CustomNPC flight must be settled.
         */
        @Override public boolean flightSettled() {
            return state.idleKind == IDLE_NO_AI || CustomNpcReflection.flightSettled(npc);
        }
    }

    /**
     * Returns a new profile with one field replaced, matched case-insensitively; the tuning is
     * always kept. An unknown field gives an equal copy, and a null profile or field returns the
     * profile unchanged.
     */
    public static ChampionsHybridNpcProfile replace(ChampionsHybridNpcProfile p, String field, String value) {
        if (p == null || field == null) return p;
        String key = field.trim().toLowerCase(Locale.ROOT);
        // The value is parsed as boolean, int and double up front; parse failures give false, 0
        // and 0.0, so "aitier" with "2.5" becomes 0.
        boolean bool = Boolean.parseBoolean(value);
        int integer = 0;
        try { integer = Integer.parseInt(value); } catch (RuntimeException ignored) {}
        double decimal = 0.0D;
        try { decimal = Double.parseDouble(value); } catch (RuntimeException ignored) {}
        // battlepowermode uses valueOf, which throws on an unknown name; updateByUuid turns that
        // into false.
        return new ChampionsHybridNpcProfile(
                key.equals("enabled") ? bool : p.enabled(),
                key.equals("battlepower") ? integer : p.battlePower(),
                key.equals("maxhealth") ? decimal : p.maxHealth(),
                key.equals("meleedamage") ? decimal : p.meleeDamage(),
                key.equals("kidamage") ? decimal : p.kiDamage(),
                key.equals("defense") ? decimal : p.defense(),
                key.equals("maxki") ? decimal : p.maxKi(),
                key.equals("maxpoise") ? decimal : p.maxPoise(), key.equals("movementspeed") ? decimal : p.movementSpeed(),
                key.equals("aitier") ? integer : p.aiTier(), key.equals("canfly") ? bool : p.canFly(),
                key.equals("aggrorange") ? decimal : p.aggroRange(), key.equals("chaserange") ? decimal : p.chaseRange(),
                key.equals("targetmode") ? ChampionsHybridNpcProfile.TargetMode.parse(value) : p.targetMode(),
                key.equals("flow") ? bool : p.flowEnabled(),
                key.equals("superdash") ? bool : p.superDashEnabled(),
                key.equals("clash") ? bool : p.clashEnabled(), key.equals("zanzoken") ? bool : p.zanzokenEnabled(),
                key.equals("grab") ? bool : p.grabEnabled(),
                key.equals("zanzokenchance") ? decimal : p.zanzokenChance(), key.equals("zanzokencooldown") ? integer : p.zanzokenCooldown(),
                key.equals("zanzokendistance") ? decimal : p.zanzokenDistance(), key.equals("kimoves") ? value : p.kiMoves(),
                key.equals("kisensevisible") ? bool : p.kiSenseVisible(), key.equals("lockable") ? bool : p.lockable(),
                key.equals("nameoffsetx") ? decimal : p.nameOffsetX(), key.equals("nameoffsety") ? decimal : p.nameOffsetY(),
                key.equals("nameoffsetz") ? decimal : p.nameOffsetZ(), key.equals("namescale") ? decimal : p.nameScale(),
                key.equals("hitboxwidth") ? decimal : p.hitboxWidth(),
                key.equals("hitboxheight") ? decimal : p.hitboxHeight(),
                key.equals("hitboxscaleswithsize") ? bool : p.hitboxScalesWithSize(), p.tuning(),
                key.equals("bpvisible") ? bool : p.bpVisible(),
                key.equals("battlepowermode")
                        ? ChampionsNpcBattlePower.Mode.valueOf(value.trim().toUpperCase(Locale.ROOT)) : p.battlePowerMode(),
                key.equals("autobpmultiplier") ? ChampionsNpcBattlePower.multiplier(value) : p.autoBPMultiplier());
    }
}
