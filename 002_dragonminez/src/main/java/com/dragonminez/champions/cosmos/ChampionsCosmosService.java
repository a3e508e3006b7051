/*
 * Runs the server side of the cosmos. It tracks which celestial bodies exist and how players
 * orbit, land on and leave them. It also drives bodies through their destruction phases, fed by ki
 * projectiles and contributions, and builds generated planet surface cells chunk by chunk. Body
 * definitions come from several layered sources looked up by id, while per-body state lives in
 * ChampionsCosmosSavedData records keyed by the id plus an optional "@generation" instance suffix.
 * Forge event handlers drive all the work from level and player ticks, and most transient state
 * sits in static maps keyed by player UUID that start, stop and the logout, death and
 * dimension-change handlers clear. Clients are kept in step with snapshot, explosion and surface
 * packets sent through NetworkHandler.
 */
package com.dragonminez.champions.cosmos;
import com.dragonminez.champions.api.cosmos.ChampionsCosmosApi;

import java.lang.invoke.MethodHandle;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.network.CosmosExplosionS2C;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.champions.api.cosmos.CosmosBodyDiscoveredEvent;
import com.dragonminez.champions.api.cosmos.CosmosBodyTravelEvent;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.champions.fusion.FusionGhostCompat;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.champions.network.CosmosSurfaceContextS2C;
import com.dragonminez.champions.network.CosmosSurfaceTopologyS2C;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.server.util.GravityLogic;
import com.dragonminez.common.stats.StatsProvider;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import net.minecraftforge.common.MinecraftForge;
import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.api.cosmos.CosmosBodyRestoredEvent;
import com.dragonminez.champions.api.cosmos.CosmosDestructionAttemptEvent;
import com.dragonminez.champions.api.cosmos.CosmosDestructionContributionEvent;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.network.CosmosSurfaceWrapS2C;
import java.util.Objects;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import com.dragonminez.champions.api.cosmos.CosmosBodyDestroyedEvent;
import com.dragonminez.champions.api.cosmos.CosmosDestructionPhaseEvent;
import java.util.Iterator;
import net.minecraft.world.phys.AABB;
import java.nio.charset.StandardCharsets;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.util.ITeleporter;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import java.util.concurrent.RejectedExecutionException;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import java.util.Arrays;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
    private static final String ROOT = "DragonMineZChampionsCosmos";
    private static final String BODY = "Body", BODY_GENERATION = "BodyGeneration",
            ORBIT_LAYOUT_VERSION = "OrbitLayoutVersion";
    /**
     * Current orbit layout version: orbit stamps 4 into the player's cosmos data and
     * migrateLegacyOrbit only acts on players whose stored value is below 4.
     */
    private static final int CURRENT_ORBIT_LAYOUT_VERSION = 4;
    /**
     * Jump distance in blocks beyond which a single tick of movement in space is read as a
     * teleport; onPlayerTick compares the squared move against 512 squared.
     */
    public static final double TELEPORT_JUMP = 512.0D;
    private static final String RETURN = "Return";
    private static final int MAX_KEY_LENGTH = 320;
    /**
     * 64 significant digits, truncating toward zero, used for every BigDecimal product and
     * quotient in power, instability and solar damage math.
     */
    private static final MathContext MC = new MathContext(64, RoundingMode.DOWN);
    /**
     * Volatile; start sets it, stop clears it, and onLevelTick replaces it whenever a ticking
     * level reports a different server.
     */
    private static volatile MinecraftServer server;
    /**
     * Bodies created by createTemporary and instance-scoped debris; definition consults this map
     * first, and onInstanceDestroyed prunes it by scope suffix.
     */
    private static final Map<String, CosmosBodyDefinition> TEMPORARY_DEFINITIONS = new HashMap<>();
    /**
     * Procedural bodies materialised for currently observed sectors; updateObservedSectors fills
     * it and drops entries whose sector is no longer observed.
     */
    private static final Map<String, CosmosBodyDefinition> PROCEDURAL_DEFINITIONS = new HashMap<>();
    /**
     * Per-tick cache of definitions(): when definitionsTick equals the current server tick the
     * snapshot is reused, and invalidateCanonicalSurfaces resets both so the next call rebuilds.
     */
    private static long definitionsTick = Long.MIN_VALUE;
    private static List<CosmosBodyDefinition> definitionsSnapshot = List.of();
    /**
     * Per-tick cache for canonicalSurfaceBody: dimensions claimed by exactly one
     * CANONICAL_DIMENSION body map to it, dimensions claimed by more go into the ambiguous set.
     */
    private static long canonicalSurfaceTick = Long.MIN_VALUE;
    private static final Map<String, CosmosBodyDefinition> CANONICAL_SURFACES = new HashMap<>();
    private static final Set<String> AMBIGUOUS_CANONICAL_SURFACES = new HashSet<>();

	/**
	 * Retained id set that COLLISION_SECTORS was built against; collisionShapes empties the sector
	 * cache whenever persistentIds() no longer equals it.
	 */
	private static Set<String> collisionSectorRetained = Set.of();
    // Access-ordered cache that keeps at most 128 sectors, evicting the least recently used.
    private static final Map<CollisionSectorKey, List<CosmosBodyDefinition>> COLLISION_SECTORS =
            new LinkedHashMap<CollisionSectorKey, List<CosmosBodyDefinition>>(128, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<CollisionSectorKey, List<CosmosBodyDefinition>> eldest) {
                    return size() > 128;
                }
            };
    /**
     * Destruction policies set through setProtection; effectivePolicy prefers them over a
     * definition's own policy, except for fixed registry bodies.
     */
    private static final Map<String, CosmosDestructionPolicy> POLICY_OVERRIDES = new HashMap<>();
    /**
     * Active surface build jobs keyed by cell key, kept in insertion order so tickBuildJobs can
     * walk them round-robin.
     */
    private static final Map<String, BuildJob> BUILD_JOBS = new LinkedHashMap<>();
    /**
     * Keeps surface cell chunks loaded while they are loaded, written and lit;
     * processChunkBuildJob re-adds it each tick for chunks in flight and removes it after commit
     * or failure.
     */
    private static final TicketType<ChunkPos> SURFACE_BUILD_TICKET = TicketType.m_9465_("champions_surface_build",
            Comparator.comparingLong(ChunkPos::m_45588_), 200);
    // Two daemon planner threads; new work is rejected once eight tasks are queued.
    private static final ThreadPoolExecutor CHUNK_PLANNERS = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(8), task -> {
                Thread thread = new Thread(task, "champions-planet-plan");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Last position where guardIncompleteSurface found finished terrain under the player, with its
     * cell key, so stepping onto an unfinished chunk pulls the player back there.
     */
    private static final Map<UUID, SafeSurfacePosition> LAST_SAFE_SURFACE_POSITIONS = new HashMap<>();
    /**
     * Regeneration jobs by job id; finished jobs stay until the next beginRegeneration prunes
     * them, so regenerationStatus can still report their outcome.
     */
    private static final Map<UUID, RegenerationJob> REGENERATION_JOBS = new LinkedHashMap<>();
    /**
     * Shockwaves of destroyed bodies keyed by destruction session; tickShockwaves expires each
     * after its duration.
     */
    private static final Map<UUID, Shockwave> SHOCKWAVES = new LinkedHashMap<>();
    /**
     * Explosion visuals keyed by session and kept for their duration, so a player arriving in
     * space mid-explosion can be sent one with the elapsed ticks.
     */
    private static final Map<UUID, ExplosionVisual> EXPLOSION_VISUALS = new LinkedHashMap<>();

    /**
     * Key of the build job that tickBuildJobs serves first next tick; empty means starting at the
     * first job of the level.
     */
    private static String BUILD_ROUND_ROBIN_KEY = "";
    /**
     * Tick until which a player may not enter, orbit or exit again; some paths overwrite it with
     * put, others only extend it through merge with Math::max.
     */
    private static final Map<UUID, Long> ENTRY_COOLDOWNS = new HashMap<>();
    /**
     * Set when a teleport carried a surface player across the exit altitude, letting onPlayerTick
     * treat it as a request to leave until it expires.
     */
    private static final Map<UUID, SurfaceExitIntent> SURFACE_EXIT_INTENTS = new HashMap<>();
    /**
     * Next tick at which impactFeedback may show the player another action-bar message.
     */
    private static final Map<UUID, Long> IMPACT_FEEDBACK_COOLDOWNS = new HashMap<>();
    /**
     * Box centre from the previous space tick, used by tickAutomaticEntry to notice that the
     * player's movement crossed an entry sphere.
     */
    private static final Map<UUID, Vec3> PREVIOUS_SPACE_POSITIONS = new HashMap<>();
    /**
     * Player position from the previous space tick, used for teleport detection and asteroid
     * collision; teleport paths remove it so the jump is not treated as movement.
     */
    private static final Map<UUID, Vec3> PREVIOUS_PLAYER_POSITIONS = new HashMap<>();
    /**
     * Pending legacy surface migration previews; applySurfaceMigration consumes the entry and
     * rejects it after its expiry tick.
     */
    private static final Map<UUID, SurfaceMigrationPreview> SURFACE_MIGRATIONS = new HashMap<>();
    /**
     * Landing attempts waiting for a surface cell to load or finish building; tickAutomaticEntry
     * retries them while their conditions hold.
     */
    private static final Map<UUID, CosmosEntryAttempt> PENDING_ENTRIES = new HashMap<>();
    /**
     * Body ids whose entry the player cancelled; automatic entry skips them until the player
     * leaves that body's entry radius.
     */
    private static final Map<UUID, Set<String>> CANCELLED_ENTRIES = new HashMap<>();
    /** Players currently being moved by this service's own teleports. */
    private static final Set<UUID> INTERNAL_TELEPORTS = new HashSet<>();
    /**
     * Accepted contributions per player in the current tick, compared with maxContributionsPerTick
     * and cleared at the end of onLevelTick for the level equal to current.m_129783_().
     */
    private static final Map<UUID, Integer> CONTRIBUTIONS_THIS_TICK = new HashMap<>();
    /**
     * Consecutive ticks each player has spent in the sun's heat; damage lands on every twentieth
     * tick.
     */
    private static final Map<UUID, Integer> SOLAR_EXPOSURE_TICKS = new HashMap<>();

    /**
     * Client-side copy of body collision data taken from state packets, keyed by body generation;
     * every access synchronizes on the map itself.
     */
    private static final Map<UUID, ClientCollisionBody> CLIENT_COLLISION_BODIES = new LinkedHashMap<>();
    /**
     * Procedural body ids already sent to each player; procedural snapshots only go to players who
     * have the id recorded here, apart from their current body in some paths.
     */
    private static final Map<UUID, Set<String>> PROCEDURAL_DELIVERED = new HashMap<>();
    /**
     * Keys of the form "x:z" for sectors whose procedural bodies have already been generated.
     */
    private static final Set<String> OBSERVED_SECTORS = new HashSet<>();
    private static final String IMPACT_TAG = "ChampionsCosmosBodyImpact";
    /**
     * Combat tag MethodHandle resolved once; combatTagResolved turns true even when the lookup
     * fails, leaving the handle null so the check reads false.
     */
    private static volatile MethodHandle combatTag;
    private static volatile boolean combatTagResolved;
    /**
     * Ticket placed ahead of a moving player in space so chunks on the path start loading early.
     */
    private static final TicketType<ChunkPos> COSMOS_LOOKAHEAD = TicketType.m_9465_("dragonminez:cosmos_lookahead",
            Comparator.comparingLong(ChunkPos::m_45588_), 60);
    /**
     * Lookahead runs on ticks where f_19797_ is a multiple of 5 and places at most 6 points, the
     * first 96 blocks ahead and then one every 64 blocks, never beyond 416 blocks.
     */
    private static final int LOOKAHEAD_INTERVAL_TICKS = 5;
    private static final int LOOKAHEAD_MAX_POINTS = 6;
    private static final double LOOKAHEAD_FIRST = 96.0;
    private static final double LOOKAHEAD_STEP = 64.0;
    private static final double LOOKAHEAD_MAX_REACH = 416.0;
    /**
     * Tick before which wrapSurface will not try again after a failed wrap for the player.
     */
    private static final Map<UUID, Long> WRAP_RETRY = new HashMap<>();
    private static final double EMBED_MIN = 0.5;
    /**
     * Ticket that requestNativeLanding places with radius 3 around the landing chunk of a surface
     * cell while an entry waits.
     */
    private static final TicketType<ChunkPos> SURFACE_LANDING_TICKET = TicketType.m_9465_("dragonminez:cosmos_landing",
            Comparator.comparingLong(ChunkPos::m_45588_), 200);

    /**
     * Holds only static state and is never instantiated.
     */
    private ChampionsCosmosService() {
    }

    /**
     * Binds the service to a server and wipes every piece of transient state, including temporary
     * and procedural definitions, policy overrides and all caches, so nothing from an earlier run
     * leaks in; a repeated call with the same server changes nothing.
     */
    public static void start(MinecraftServer value) {
        if (value == null) return;
        if (server == value) return;
        server = value;
        clearBuildJobs();
        LAST_SAFE_SURFACE_POSITIONS.clear();
        REGENERATION_JOBS.clear();
        SHOCKWAVES.clear();
        EXPLOSION_VISUALS.clear();
        BUILD_ROUND_ROBIN_KEY = "";
        ENTRY_COOLDOWNS.clear();
        SURFACE_EXIT_INTENTS.clear();
        IMPACT_FEEDBACK_COOLDOWNS.clear();
        PREVIOUS_SPACE_POSITIONS.clear();
        PREVIOUS_PLAYER_POSITIONS.clear();
        SURFACE_MIGRATIONS.clear();
        PENDING_ENTRIES.clear();
        CANCELLED_ENTRIES.clear();
        INTERNAL_TELEPORTS.clear();
        CONTRIBUTIONS_THIS_TICK.clear();
        SOLAR_EXPOSURE_TICKS.clear();
        clearClientCollision();
        PROCEDURAL_DELIVERED.clear();
        OBSERVED_SECTORS.clear();
        TEMPORARY_DEFINITIONS.clear();
        PROCEDURAL_DEFINITIONS.clear();
        invalidateCanonicalSurfaces();
        invalidateCollisionSectors();
        POLICY_OVERRIDES.clear();
        ChampionsCosmosMiningService.reset();
    }

    /**
     * Clears the same per-player and job state as start, plus API listeners and
     * CosmosSurfaceGeneration, then drops the server reference; unlike start it leaves temporary
     * definitions, procedural definitions and policy overrides in place.
     */
    public static void stop() {
        ChampionsCosmosApi.clearListeners();
        CosmosSurfaceGeneration.clear();
        PENDING_ENTRIES.clear();
        CANCELLED_ENTRIES.clear();
        INTERNAL_TELEPORTS.clear();
        SURFACE_MIGRATIONS.clear();
        clearBuildJobs();
        LAST_SAFE_SURFACE_POSITIONS.clear();
        REGENERATION_JOBS.clear();
        SHOCKWAVES.clear();
        EXPLOSION_VISUALS.clear();
        BUILD_ROUND_ROBIN_KEY = "";
        ENTRY_COOLDOWNS.clear();
        SURFACE_EXIT_INTENTS.clear();
        IMPACT_FEEDBACK_COOLDOWNS.clear();
        PREVIOUS_SPACE_POSITIONS.clear();
        PREVIOUS_PLAYER_POSITIONS.clear();
        CONTRIBUTIONS_THIS_TICK.clear();
        SOLAR_EXPOSURE_TICKS.clear();
        clearClientCollision();
        PROCEDURAL_DELIVERED.clear();
        OBSERVED_SECTORS.clear();
        invalidateCanonicalSurfaces();
        invalidateCollisionSectors();
        ChampionsCosmosMiningService.reset();
        server = null;
    }

    /**
     * Forgets everything tied to one instance generation: temporary definitions, saved body and
     * cell records, shockwaves and explosion visuals whose key ends in "@" plus the generation.
     * Saved key sets are copied first because records are removed during the loop.
     */
    public static void onInstanceDestroyed(UUID instanceGeneration) {
        if (instanceGeneration == null) return;
        // For generation g, a key like "dragonminez:foo@g" matches while "dragonminez:foo" does
        // not.
        String suffix = "@" + instanceGeneration;
        TEMPORARY_DEFINITIONS.entrySet().removeIf(entry -> entry.getValue() != null
                && entry.getValue().scopeKey().endsWith(suffix));
        invalidateCanonicalSurfaces();
        if (server != null) {
            ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(server.m_129783_());
            for (String key : new ArrayList<>(saved.bodySnapshot().keySet())) if (key.endsWith(suffix)) saved.removeBody(key);
            for (String key : new ArrayList<>(saved.cellSnapshot().keySet())) if (key.endsWith(suffix)) saved.removeCell(key);
        }
        SHOCKWAVES.entrySet().removeIf(entry -> entry.getValue().scopeKey.endsWith(suffix));
        EXPLOSION_VISUALS.entrySet().removeIf(entry -> entry.getValue().scopeKey.endsWith(suffix));
    }

    public static MinecraftServer server() {
        return server;
    }

    /**
     * Reads the sector size stored with the world when a server is bound, otherwise the configured
     * sectorSize.
     */
    public static int proceduralSectorSize() {
        return server == null ? ChampionsCosmosConfig.get().sectorSize
                : ChampionsCosmosSavedData.get(server.m_129783_()).universeSectorSize();
    }

    /**
     * Before procedural definitions are thrown away, each online player is sent a remove snapshot
     * for every procedural body delivered to them, so clients drop those bodies together with the
     * server copies.
     */
    public static void onResourceReload() {
        if (server != null) {
            for (var entry : PROCEDURAL_DELIVERED.entrySet()) {
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
                if (player == null) continue;
                for (String id : entry.getValue()) {
                    CosmosBodyDefinition definition = PROCEDURAL_DEFINITIONS.get(id);
                    if (definition != null) sendRemoveSnapshot(player, definition);
                }
            }
        }
        clearBuildJobs();
        BUILD_ROUND_ROBIN_KEY = "";
        PROCEDURAL_DELIVERED.clear();
        OBSERVED_SECTORS.clear();
        PROCEDURAL_DEFINITIONS.clear();
        invalidateCanonicalSurfaces();
        invalidateCollisionSectors();
    }

    /**
     * Resolves an id through temporary, procedural, registry and retained definitions in that
     * order; only when all miss and the space level exists is the body generated procedurally, and
     * it is then stored as retained if its id is in the persistent set. A retained legacy
     * definition is migrated and written back on first read. The result always passes through
     * withConfiguredDimension.
     */
    public static CosmosBodyDefinition definition(String id) {
        if (id == null || id.isBlank()) return null;
        String normalized = id.trim();
        CosmosBodyDefinition definition = TEMPORARY_DEFINITIONS.get(normalized);
        if (definition == null) definition = PROCEDURAL_DEFINITIONS.get(normalized);
        if (definition == null) definition = ChampionsCosmosRegistry.get(normalized);
        if (definition == null && server != null) {
            ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(server.m_129783_());
            definition = saved.retainedDefinition(normalized);
            CosmosBodyDefinition migrated = ChampionsCosmosRegistry.migrateLegacyRetained(definition);
            if (migrated != definition) {
                saved.replaceRetainedDefinition(migrated);
                definition = migrated;
                logDebug("migrated legacy asteroid envelope body=%s radius=%.2f", normalized,
                        migrated.visualRadius());
            }
            ServerLevel space = level(server, ChampionsCosmosConfig.get().spaceDimension);
            if (definition == null && space != null) {
                Set<String> retained = saved.persistentIds();
                definition = ChampionsCosmosRegistry.resolveProcedural(space.m_7328_(), normalized, retained);
                if (retained.contains(normalized)) saved.retainDefinition(definition);
            }
        }
        return definition == null ? null : ChampionsCosmosRegistry.withConfiguredDimension(definition);
    }

    public static List<CosmosBodyDefinition> definitions() {
        long tick = server == null ? Long.MIN_VALUE : server.m_129921_();
        if (server != null && definitionsTick == tick) return definitionsSnapshot;
        // Keyed by id, so later sources overwrite earlier ones: retained beats procedural,
        // procedural beats temporary, temporary beats registry, while registry order fixes the
        // position of ids it contains.
        Map<String, CosmosBodyDefinition> all = new LinkedHashMap<>();
        ChampionsCosmosRegistry.all().forEach(value -> all.put(value.id(), value));
        TEMPORARY_DEFINITIONS.forEach((id, value) -> all.put(id, ChampionsCosmosRegistry.withConfiguredDimension(value)));
        PROCEDURAL_DEFINITIONS.forEach((id, value) -> all.put(id, ChampionsCosmosRegistry.withConfiguredDimension(value)));
        if (server != null) {
            ChampionsCosmosSavedData.get(server.m_129783_()).retainedDefinitionSnapshot()
                    .forEach((id, value) -> all.put(id, ChampionsCosmosRegistry.withConfiguredDimension(value)));
        }
        // Cached only when a server is bound; without one every call rebuilds the list.
        List<CosmosBodyDefinition> snapshot = List.copyOf(all.values());
        if (server != null) {
            definitionsSnapshot = snapshot;
            definitionsTick = tick;
        }
        return snapshot;
    }

    /**
     * Reads richness from the saved data of m_129783_() with the definition's richnessDefault as
     * fallback; unknown bodies or a missing server give 0.
     */
    public static int richness(String id) {
        CosmosBodyDefinition body = definition(id);
        return body == null || server == null ? 0 : ChampionsCosmosSavedData.get(server.m_129783_())
                .richness(body.id(), server.m_129783_().m_7328_(), body.richnessDefault());
    }

    public static int richness(String id, ServerPlayer player) {
        CosmosBodyDefinition body = definition(id);
        if (body == null || player == null || server == null) return 0;
        ChampionsCosmosSavedData saved =
                ChampionsCosmosSavedData.get(player.f_8924_.m_129783_());
        return saved.richness(body.id(), player.f_8924_.m_129783_().m_7328_(), body.richnessDefault());
    }

    public static String resourceProfile(String id, ServerPlayer player) {
        CosmosBodyDefinition body = definition(id);
        return body == null ? "" : body.resourceProfile();
    }

    /**
     * Both richness override calls require actor.m_20310_(2) and write to the saved data of the
     * actor's server at m_129783_().
     */
    public static boolean setRichness(String id, ServerPlayer actor, int level) {
        CosmosBodyDefinition body = definition(id);
        if (body == null || actor == null || !actor.m_20310_(2)) return false;
        return ChampionsCosmosSavedData.get(actor.f_8924_.m_129783_()).setRichnessOverride(body.id(), level);
    }

    public static boolean clearRichnessOverride(String id, ServerPlayer actor) {
        CosmosBodyDefinition body = definition(id);
        if (body == null || actor == null || !actor.m_20310_(2)) return false;
        return ChampionsCosmosSavedData.get(actor.f_8924_.m_129783_()).clearRichnessOverride(body.id());
    }

    /**
     * Accepts bare paths: "foo" is retried as "dragonminez:foo" when the plain lookup fails.
     */
    public static boolean setDimension(String id, String dimension) {
        if (server == null || id == null || id.isBlank()) return false;
        CosmosBodyDefinition body = definition(id);
        if (body == null && !id.contains(":")) body = definition("dragonminez:" + id.trim());
        return body != null && ChampionsCosmosConfig.setPlanetDimension(body.id(), dimension);
    }

    public static boolean clearDimension(String id) {
        if (server == null || id == null || id.isBlank()) return false;
        CosmosBodyDefinition body = definition(id);
        if (body == null && !id.contains(":")) body = definition("dragonminez:" + id.trim());
        return body != null && ChampionsCosmosConfig.clearPlanetDimension(body.id());
    }

    /**
     * Describes without side effects what beginRegeneration would do. ORES_ONLY, also chosen for a
     * null mode, needs a cell with terrainVersion of at least 1; a missing cell means a new one
     * would be allocated.
     */
    public static String previewRegeneration(String id, ServerPlayer actor, CosmosRegenerationMode mode) {
        CosmosBodyDefinition body = definition(id);
        if (body == null || actor == null || !actor.m_20310_(2)) return "Permission denied";
        if (body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION)
            return "REJECTED: canonical dimension";
        CosmosRegenerationMode safe = mode == null ? CosmosRegenerationMode.ORES_ONLY : mode;
        ChampionsCosmosSavedData.CellRecord cell = surfaceCell(actor, body.id());
        if (safe == CosmosRegenerationMode.ORES_ONLY && (cell == null || cell.terrainVersion() < 1))
            return "REQUIRES_FULL_REGEN: ore deposit tracking is not available for this cell";
        if (cell == null) return "QUEUED: a new controlled surface cell will be allocated";
        return "READY: " + safe.name() + " at cell " + cell.x() + "," + cell.z()
                + " (richness " + richness(body.id(), actor) + "/100); existing terrain is "
                + "preserved until an explicit job is applied";
    }

    /**
     * Starts a regeneration and returns its job id, or null when refused. Finished jobs are pruned
     * first and at most 256 may remain. An ORES_ONLY request on a cell that is missing, not ready
     * or below terrainVersion 1 is still recorded as a job already FAILED with
     * REQUIRES_FULL_REGEN, so the caller has an id to poll.
     */
    public static UUID beginRegeneration(String id, ServerPlayer actor, CosmosRegenerationMode mode) {
        CosmosBodyDefinition body = definition(id);
        if (body == null || actor == null || !actor.m_20310_(2)) return null;
        if (body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) return null;
        CosmosRegenerationMode safe = mode == null ? CosmosRegenerationMode.ORES_ONLY : mode;
        ServerLevel destination = level(actor.f_8924_, body.dimension());
        if (destination == null) return null;
        String key = cellKey(body, actor);
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(destination);
        ChampionsCosmosSavedData.CellRecord cell = data.cell(key);
        REGENERATION_JOBS.entrySet().removeIf(entry -> entry.getValue().terminal());
        if (REGENERATION_JOBS.size() >= 256) return null;
        UUID jobId = UUID.randomUUID();
        if (safe == CosmosRegenerationMode.ORES_ONLY) {
            if (cell == null || !cell.ready() || cell.terrainVersion() < 1) {
                REGENERATION_JOBS.put(jobId, RegenerationJob.failed(jobId, body.id(), safe,
                        actor.m_20148_(), actor.f_8924_.m_129921_(), "REQUIRES_FULL_REGEN"));
            } else {
                REGENERATION_JOBS.put(jobId, RegenerationJob.oreScan(jobId, body, key,
                        destination, cell, actor.m_20148_(), actor.f_8924_.m_129921_()));
            }
        } else {
            // A full regeneration reallocates terrain for a missing or finished cell; a cell still
            // building keeps its record and is only rescheduled.
            if (cell == null || cell.ready()) {
                VisualIdentity visual = visualIdentity(body, key, data, data.body(
                        bodyKey(body.id(), actor, true)));
                cell = data.regenerateTerrainCell(key,
                        ChampionsCosmosConfig.get().surfaceCellSpacing,
                        actor.f_8924_.m_129921_(), body.kind(),
                        visual.seed(), climateProfile(body, visual));
            }
            if (cell == null) return null;
            scheduleCell(destination, body, key, cell, actor.m_20148_());
            REGENERATION_JOBS.put(jobId, RegenerationJob.surface(jobId, body, key,
                    destination, cell, actor.m_20148_(), actor.f_8924_.m_129921_()));
        }
        return jobId;
    }

    /**
     * Cache key for the procedural bodies of one sector; the level seed and sector size are part
     * of it, so a changed seed or grid never reuses old entries.
     */
    private record CollisionSectorKey(long seed, int x, int z, int sectorSize) {}
    private record SafeSurfacePosition(String key, Vec3 position) {}
    private record SurfaceExitIntent(String dimension, long expires) {}
    /**
     * Seed, profile and generation version that fully determine a body's look; resolve regenerates
     * the visual from them.
     */
    private record VisualIdentity(long seed, String profile, int version) {
        private PlanetVisualDefinition resolve() {
            return PlanetVisualGenerator.generate(seed, profile, version);
        }
    }
    private record SurfaceMigrationPreview(String key, ChampionsCosmosSavedData.CellRecord cell,
                                           long expires) {}
    /**
     * Minimal body data kept on the client for movement collision.
     */
    private record ClientCollisionBody(String bodyId, CosmosBodyKind kind, double x, double y, double z,
                                       double collisionRadius, long visualSeed, boolean destroyed) {}

    /**
     * Frozen description of one body explosion, replayed to late arrivals; duration is at least
     * one tick, fragmentCount is clamped to 0..128, and a null scope or profile falls back to the
     * body id or ROCKY.
     */
    private static final class ExplosionVisual {
        private final UUID session;
        private final UUID generation;
        private final String bodyId;
        private final String scopeKey;
        private final long createdTick;
        private final int duration;
        private final long visualSeed;
        private final String visualProfile;
        private final int visualVersion;
        private final int fragmentCount;

        private ExplosionVisual(UUID session, UUID generation, String bodyId, String scopeKey, long createdTick,
                                int duration, long visualSeed, String visualProfile, int visualVersion,
                                int fragmentCount) {
            this.session = session;
            this.generation = generation;
            this.bodyId = bodyId;
            this.scopeKey = scopeKey == null ? bodyId : scopeKey;
            this.createdTick = createdTick;
            this.duration = Math.max(1, duration);
            this.visualSeed = visualSeed;
            this.visualProfile = visualProfile == null ? "ROCKY" : visualProfile;
            this.visualVersion = visualVersion;
            this.fragmentCount = Math.max(0, Math.min(128, fragmentCount));
        }
    }

    /**
     * Expanding ring from a destroyed body: the front grows linearly from inner to outer over
     * duration ticks, and hitAt records who was already hit so each entity takes the wave once.
     */
    private static final class Shockwave {
        private final UUID session;
        private final String scopeKey;
        private final String bodyId;
        private final Vec3 center;
        private final double inner;
        private final double outer;
        private final long createdTick;
        private final long duration;
        private final Map<UUID, Long> hitAt = new HashMap<>();

        private Shockwave(UUID session, String scopeKey, String bodyId, Vec3 center, double inner,
                          long createdTick, long duration) {
            this.session = session;
            this.scopeKey = scopeKey == null ? bodyId : scopeKey;
            this.bodyId = bodyId;
            this.center = center;
            this.inner = inner;
            // Outer is three times inner but at least one block beyond it: inner 10 gives 30,
            // inner 0.4 gives 1.4.
            outer = Math.max(inner + 1.0, inner * 3.0);
            this.createdTick = createdTick;
            this.duration = Math.max(1L, duration);
        }

        private double outer() {
            return outer;
        }
    }


    /**
     * Outcome of a ki projectile hitting a body; every result except CONTEXT_INVALID consumes the
     * projectile.
     */
    public enum ProjectileImpactResult {
        ACCEPTED(true),
        RESISTANCE_INSUFFICIENT(true),
        PROTECTED(true),
        NOT_DISCOVERED(true),
        DUPLICATE(true),
        CONTEXT_INVALID(false);

        private final boolean consumesProjectile;

        ProjectileImpactResult(boolean consumesProjectile) {
            this.consumesProjectile = consumesProjectile;
        }

        public boolean consumesProjectile() {
            return consumesProjectile;
        }
    }

    /**
     * Body struck by a projectile segment, the contact point and its squared distance from the
     * segment start.
     */
    public record CosmosBodyHit(CosmosBodyDefinition definition, Vec3 contact, double distanceSquared) {}

    /**
     * Formats as "STATE;progress;reason", for example "RUNNING;42;queued"; an unknown or null id
     * yields an empty string.
     */
    public static String regenerationStatus(UUID jobId) {
        RegenerationJob job = jobId == null ? null : REGENERATION_JOBS.get(jobId);
        if (job == null) return "";
        return job.state().name() + ';' + Math.round(job.progress()) + ';' + job.reason();
    }

    /**
     * Shorthand without visual overrides.
     */
    public static CosmosBodyDefinition createTemporary(String id, String name, CosmosBodyKind kind, String dimension, BigDecimal x, BigDecimal y, BigDecimal z, BigDecimal requirement) {
        return createTemporary(id, name, kind, dimension, x, y, z, requirement, null, null, null);
    }

    /**
     * Builds a session-only body by feeding JSON through CosmosBodyDefinition.fromJson. The id
     * must be lowercase "namespace:path" with a namespace of 1 to 32 and a path of 1 to 96
     * characters, must not already resolve, and the dimension must name a loaded level.
     * Coordinates and requirement pass through safeDecimal, so null becomes 0. Any parse failure
     * returns null instead of throwing.
     */
    public static CosmosBodyDefinition createTemporary(String id, String name, CosmosBodyKind kind, String dimension, BigDecimal x, BigDecimal y, BigDecimal z, BigDecimal requirement,
                                                       Long visualSeed, String visualProfile, Integer visualGenerationVersion) {
        if (server == null || id == null || !id.matches("[a-z0-9][a-z0-9_.-]{0,31}:[a-z0-9][a-z0-9_./-]{0,95}")
                || definition(id) != null || kind == null || dimension == null) return null;
        try {
            ResourceLocation key = ResourceLocation.m_135820_(id);
            if (key == null || ResourceLocation.m_135820_(dimension) == null || level(server, dimension) == null) return null;
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("name", name == null || name.isBlank() ? id : name);
            json.addProperty("kind", kind.name());
            json.addProperty("dimension", dimension);
            json.addProperty("x", safeDecimal(x).toPlainString());
            json.addProperty("y", safeDecimal(y).toPlainString());
            json.addProperty("z", safeDecimal(z).toPlainString());
            json.addProperty("destruction_requirement", safeDecimal(requirement).toPlainString());
            if (visualSeed != null) json.addProperty("visual_seed", visualSeed);
            if (visualProfile != null && !visualProfile.isBlank()) json.addProperty("visual_profile", visualProfile);
            if (visualGenerationVersion != null) json.addProperty("visual_generation_version", visualGenerationVersion);
            CosmosBodyDefinition value = CosmosBodyDefinition.fromJson(key, json);
            TEMPORARY_DEFINITIONS.put(id, value);
            invalidateCanonicalSurfaces();
            return value;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Deletes a temporary body together with its saved body and cell records, plain and
     * instance-scoped ("id@..."); returns false when the id was not temporary.
     */
    public static boolean removeTemporary(String id) {
        if (server == null || id == null) return false;
        String normalized = id.trim();
        if (TEMPORARY_DEFINITIONS.remove(normalized) == null) return false;
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(server.m_129783_());
        for (String key : data.bodySnapshot().keySet()) {
            if (key.equals(normalized) || key.startsWith(normalized + '@')) data.removeBody(key);
        }
        for (String key : data.cellSnapshot().keySet()) {
            if (key.equals(normalized) || key.startsWith(normalized + '@')) data.removeCell(key);
        }
        PROCEDURAL_DEFINITIONS.remove(normalized);
        invalidateCanonicalSurfaces();
        return true;
    }

    /**
     * Casts from the projectile's box centre along one tick of movement; only server-side
     * projectiles in the configured space dimension are tested.
     */
    public static CosmosBodyHit findBodyHit(AbstractKiProjectile projectile, Vec3 movement) {
        if (projectile == null || movement == null || projectile.m_9236_().f_46443_
                || !projectile.m_9236_().m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension)) return null;
        Vec3 start = projectile.m_20191_().m_82399_(); return findBodyHit(projectile, start, start.m_82549_(movement));
    }

    /**
     * Tests the segment against every body in the owner's scope and keeps the contact nearest to
     * start. Asteroids use their seeded irregular shape, other kinds a sphere of collisionRadius;
     * destroyed or mining-broken bodies are skipped.
     */
    public static CosmosBodyHit findBodyHit(AbstractKiProjectile projectile, Vec3 start, Vec3 end) {
        if (projectile == null || start == null || end == null || projectile.m_9236_().f_46443_
                || !projectile.m_9236_().m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension)) return null;
        CosmosBodyHit nearest = null;
        for (CosmosBodyDefinition definition : definitions()) {
            if (definition == null || definition.collisionRadius() <= 0D || !sameCosmosScope(projectile, definition)) continue;
            ChampionsCosmosSavedData.BodyRecord record = recordForProjectile(definition, projectile);
            if (record != null && (record.state() == CosmosBodyState.DESTROYED || record.miningBroken())) continue;
            Vec3 center = new Vec3(definition.x(), definition.y(), definition.z());
            long universeSeed = projectile.m_9236_() instanceof ServerLevel serverLevel ? serverLevel.m_7328_() : 0L;
            Vec3 contact = definition.kind() == CosmosBodyKind.ASTEROID
                    ? segmentAsteroid(start, end, center, definition.collisionRadius(), geometrySeed(projectile, definition, universeSeed))
                    : segmentSphere(start, end, center, definition.collisionRadius());
            if (contact == null) continue;
            double distance = start.m_82557_(contact);
            if (nearest == null || distance < nearest.distanceSquared()) nearest = new CosmosBodyHit(definition, contact, distance);
        }
        return nearest;
    }

    public static boolean handleProjectileImpact(AbstractKiProjectile projectile, CosmosBodyHit hit) {
        return handleProjectileImpactResult(projectile, hit).consumesProjectile();
    }

    /**
     * Applies one projectile hit. Asteroids go to the mining service. Other bodies must be
     * discovered and neither shielded nor protected; then power is computed and either added to
     * the running destruction session or, if it meets the requirement alone, used to start one.
     * Each outcome except CONTEXT_INVALID marks the projectile so it cannot count twice against
     * the same body generation.
     */
    public static ProjectileImpactResult handleProjectileImpactResult(AbstractKiProjectile projectile, CosmosBodyHit hit) {
        if (projectile == null || hit == null || projectile.m_9236_().f_46443_) return ProjectileImpactResult.CONTEXT_INVALID;
        Entity owner = projectile.m_19749_();
        // Only a player owner standing in the projectile's level can be credited.
        if (!(owner instanceof ServerPlayer player) || owner.m_9236_() != projectile.m_9236_()) return ProjectileImpactResult.CONTEXT_INVALID;
        CosmosBodyDefinition definition = hit.definition();
        // Marks the projectile per body generation so one projectile only hits a body once.
        String marker = definition.id() + ':' + generation(definition.id(), player);
        // The duplicate check runs before any other work, so a projectile still inside the body on
        // later ticks counts once.
        if (projectile.getPersistentData().m_128471_("ChampionsCosmosBodyImpact:" + marker)) return ProjectileImpactResult.DUPLICATE;
        if (definition.kind() == CosmosBodyKind.ASTEROID) {
            ProjectileImpactResult mining = ChampionsCosmosMiningService.mineKi(player, hit, projectile);
            if (mining != ProjectileImpactResult.CONTEXT_INVALID) projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true);
            return mining;
        }
        if (!discovered(player, definition.id())) {
            impactFeedback(player, "dragonminez.cosmos.impact_not_discovered", definition.id());
            projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true);
            return ProjectileImpactResult.NOT_DISCOVERED;
        }
        CosmosDestructionPolicy policy = effectivePolicy(definition);
        // A live dominion shield blocks the hit; outsiders in non-public mode only learn that the
        // body is shielded, and a missing or contested dominion shows "?" instead of a label.
        if (ChampionsCosmosDominion.eligible(definition) && ChampionsCosmosDominion.shieldLive(definition)) {
            ChampionsCosmosDominion.Dominion dominion = ChampionsCosmosDominion.dominion(definition.id());
            impactFeedback(player, !ChampionsCosmosDominion.publicMode() && !ChampionsCosmosDominion.ownedBy(player, dominion)
                    ? Component.m_237115_("dragonminez.cosmos.impact_shielded_hidden")
                    : Component.m_237110_("dragonminez.cosmos.impact_shielded", new Object[]{dominion == null || dominion.contested() ? "?" : dominion.label()}));
            projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true);
            return ProjectileImpactResult.PROTECTED;
        }
        // Story protection, INDESTRUCTIBLE, dominion protection, or a GLOBAL_PERSISTENT body while
        // global destruction is disabled all refuse the hit.
        if (definition.protectedByStory() || policy == CosmosDestructionPolicy.INDESTRUCTIBLE
                || ChampionsCosmosDominion.protects(player, definition)
                || definition.kind() != CosmosBodyKind.ASTEROID && !ChampionsCosmosConfig.get().allowGlobalDestruction && policy == CosmosDestructionPolicy.GLOBAL_PERSISTENT) {
            impactFeedback(player, "dragonminez.cosmos.impact_protected", definition.id());
            projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true);
            return ProjectileImpactResult.PROTECTED;
        }
        if (policy == CosmosDestructionPolicy.INSTANCE_TEMPORARY
                && !ChampionsInstanceService.membership(player).isInstance()) return ProjectileImpactResult.CONTEXT_INVALID;
        // Projectile type factor clamped to 0..1000; a failing getter or a factor of exactly zero
        // is replaced by 1.
        BigDecimal typeCoefficient; try {
            typeCoefficient = BigDecimal.valueOf(Math.max(0D, Math.min(1000D, projectile.getDestructionMultiplier())));
        } catch (RuntimeException ignored) {
            typeCoefficient = BigDecimal.ONE;
        }
        if (typeCoefficient.signum() == 0) typeCoefficient = BigDecimal.ONE;
        BigDecimal sizeCoefficient = BigDecimal.valueOf(Math.max(0.25D, Math.min(16D, projectile.getSize())));
        // Example: exact ki damage 1000, celestialMultiplier 2, type factor 1.5 and size 2 give
        // power 1000 × 2 × 1.5 × 2 = 6000; size is clamped to 0.25..16 first.
        BigDecimal power = safeDecimal(projectile.getKiDamageExact())
                .multiply(definition.celestialMultiplier(), MC).multiply(typeCoefficient, MC).multiply(sizeCoefficient, MC);
        ChampionsCosmosSavedData.BodyRecord active = recordFor(definition.id(), player, true);
        UUID session;
        // A body already in a destructive state takes the hit as a contribution to its session,
        // with no atmosphere check; otherwise the hit alone must reach a positive requirement to
        // start destruction.
        if (active != null && active.state().destructive() && active.session() != null) {
            session = active.session();
            if (!contributeInternal(player, definition.id(), session, power, null, false)) {
                impactFeedback(player, "dragonminez.cosmos.impact_rejected", definition.id());
                projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true); return ProjectileImpactResult.PROTECTED;
            }
        } else {
            CosmosBodyDefinition body = definition(definition.id());
            BigDecimal requirement = body == null ? BigDecimal.ZERO : safeDecimal(body.destructionRequirement());
            if (requirement.signum() > 0 && power.compareTo(requirement) < 0) {
                impactFeedback(player, "dragonminez.cosmos.impact_resistance", definition.id());
                projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true);
                return ProjectileImpactResult.RESISTANCE_INSUFFICIENT;
            }
            session = startDestructionInternal(player, definition.id(), power, false);
            if (session == null) {
                impactFeedback(player, "dragonminez.cosmos.impact_rejected", definition.id());
                projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true); return ProjectileImpactResult.PROTECTED;
            }
        }
        projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true);
        impactFeedback(player, "dragonminez.cosmos.impact_contact", definition.id());
        impactEffects(player, hit.contact());
        return ProjectileImpactResult.ACCEPTED;
    }

    /**
     * Prefers the instance-scoped record, then the plain one; a body without any record is INTACT
     * and an unknown id gives null.
     */
    public static CosmosBodyState state(String id, ServerPlayer player) {
        CosmosBodyDefinition definition = definition(id);
        if (definition == null) return null;
        ChampionsCosmosSavedData.BodyRecord record = record(data(player), bodyKey(definition.id(), player, true));
        if (record == null) record = record(data(player), bodyKey(definition.id(), player, false));
        return record == null ? CosmosBodyState.INTACT : record.state();
    }

    /**
     * Global view without a player: INSTANCE_TEMPORARY bodies always report INTACT because their
     * state lives under per-instance keys.
     */
    public static CosmosBodyState state(String id) {
        CosmosBodyDefinition definition = definition(id);
        if (server == null || definition == null) return definition == null ? null : CosmosBodyState.INTACT;
        if (effectivePolicy(definition) == CosmosDestructionPolicy.INSTANCE_TEMPORARY) return CosmosBodyState.INTACT;
        ChampionsCosmosSavedData.BodyRecord record = ChampionsCosmosSavedData.get(server.m_129783_()).body(definition.id());
        return record == null ? CosmosBodyState.INTACT : record.state();
    }

    /**
     * This and the mining and phase getters below share one pattern: the instance-scoped record
     * first, then the plain one, with a neutral default when neither exists.
     */
    public static long revision(String id, ServerPlayer player) {
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (record == null) record = recordFor(id, player, false);
        return record == null ? 0L : record.revision();
    }

    public static BigDecimal miningHealth(String id, ServerPlayer player) {
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (record == null) record = recordFor(id, player, false);
        return record == null ? BigDecimal.ZERO : record.miningHealth();
    }

    public static BigDecimal miningMaxHealth(String id, ServerPlayer player) {
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (record == null) record = recordFor(id, player, false);
        return record == null ? BigDecimal.ZERO : record.miningMaxHealth();
    }

    public static boolean miningBroken(String id, ServerPlayer player) {
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (record == null) record = recordFor(id, player, false);
        return record != null && record.miningBroken();
    }

    public static String miningProfile(String id, ServerPlayer player) {
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (record == null) record = recordFor(id, player, false);
        return record == null ? "" : record.miningProfile();
    }

    /**
     * Returns the record's generation, or a deterministic UUID from the last key tried, so an
     * untouched body reports the same generation on every call.
     */
    public static UUID generation(String id, ServerPlayer player) {
        CosmosBodyDefinition definition = definition(id);
        if (definition == null) return null;
        String key = bodyKey(definition.id(), player, true);
        ChampionsCosmosSavedData.BodyRecord record = record(data(player), key);
        if (record == null) { key = bodyKey(definition.id(), player, false); record = record(data(player), key); }
        return record == null ? stableGeneration(key) : record.generation();
    }

    public static BigDecimal instability(String id, ServerPlayer player) {
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (record == null) record = recordFor(id, player, false);
        return record == null ? BigDecimal.ZERO : record.instability();
    }

    /**
     * Reads the stored body id from the player's cosmos data. An INSTANCE_TEMPORARY body only
     * stays bound while the player is in the instance generation stored with it; otherwise the
     * binding is cleared and an empty string returned.
     */
    public static String currentBody(ServerPlayer player) {
        if (player == null) return "";
        String id = cosmosRoot(player).m_128461_("Body");
        if (id.isBlank()) return "";
        CosmosBodyDefinition definition = definition(id);
        if (definition != null && effectivePolicy(definition) == CosmosDestructionPolicy.INSTANCE_TEMPORARY) {
            ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
            if (!membership.isInstance() || !cosmosRoot(player).m_128403_("BodyGeneration")
                    || !membership.generation().equals(cosmosRoot(player).m_128342_("BodyGeneration"))) {
                setCurrentBody(player, "");
                return "";
            }
        }
        return id;
    }

    /**
     * Sends the surface context, then, for a player in space or bound to a body, an intact
     * snapshot of each body in scope; away from space only the current body goes out. Procedural
     * bodies are only sent when delivered or current, and running explosions are replayed last.
     */
    public static void syncForPlayer(ServerPlayer player) {
        if (player == null || NetworkHandler.INSTANCE == null) return;
        syncSurfaceContext(player);
        String space = ChampionsCosmosConfig.get().spaceDimension;
        if (!player.m_9236_().m_46472_().m_135782_().toString().equals(space) && currentBody(player).isBlank()) return;
        data(player);
        for (CosmosBodyDefinition definition : definitions()) {
            if (!sameDefinitionScope(definition, player)) continue;
            if (effectivePolicy(definition) == CosmosDestructionPolicy.INSTANCE_TEMPORARY
                    && !ChampionsInstanceService.membership(player).isInstance()) continue;
            if (!definition.id().equals(currentBody(player))
                    && !player.m_9236_().m_46472_().m_135782_().toString().equals(space)) continue;
            if (definition.id().startsWith("dragonminez:procedural/")
                    && !PROCEDURAL_DELIVERED.getOrDefault(player.m_20148_(), Set.of()).contains(definition.id())
                    && !definition.id().equals(currentBody(player))) continue;
            sendIntactSnapshot(player, definition);
        }
        syncActiveShockwaves(player);
    }

    /**
     * Replays explosions still within their duration to a player in space, with elapsed ticks
     * clamped to 0..duration so the client can start partway; a current record's generation
     * replaces the stored one.
     */
    private static void syncActiveShockwaves(ServerPlayer player) {
        if (player == null || server == null || !(player.m_9236_() instanceof ServerLevel)
                || !player.m_9236_().m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension)) return;
        long now = server.m_129921_();
        for (ExplosionVisual visual : EXPLOSION_VISUALS.values()) {
            if (visual == null || now - visual.createdTick > visual.duration
                    || !sameShockwaveScope(visual.scopeKey, player)) continue;
            CosmosBodyDefinition definition = definition(visual.bodyId);
            if (definition == null) continue;
            var data = dataForDefinition(definition);
            if (data == null) continue;
            String bodyKey = visual.scopeKey == null || visual.scopeKey.isBlank() ? visual.bodyId : visual.scopeKey;
            var record = data.body(bodyKey);
            UUID generation = record == null ? visual.generation : record.generation();
            NetworkHandler.sendToPlayer(new CosmosExplosionS2C(definition.id(), generation, visual.session,
                    definition.kind(), definition.x(), definition.y(), definition.z(), definition.visualRadius(),
                    visual.duration, visual.createdTick, visual.visualSeed, visual.visualVersion,
                    visual.visualProfile, visual.fragmentCount, visual.scopeKey.contains("@") ? visual.scopeKey : "",
                    (int) Math.max(0L, Math.min(visual.duration, now - visual.createdTick))), player);
        }
    }

    /**
     * Tells the client whether it stands on a body surface: a known current body, not in space,
     * and standing in that body's dimension. Then the cell topology, if any, and visual identity
     * are sent; otherwise an inactive topology, a blank context with a ROCKY placeholder, and the
     * dominion greeting is forgotten.
     */
    public static void syncSurfaceContext(ServerPlayer player) {
        if (player == null || NetworkHandler.INSTANCE == null) return;
        String id = currentBody(player);
        CosmosBodyDefinition body = definition(id);
        boolean active = body != null && !inSpace(player)
                && player.m_9236_().m_46472_().m_135782_().toString().equals(body.dimension());
        var topology = active ? CosmosEntityGeometry.activeCell(player) : null;
        NetworkHandler.sendToPlayer(topology == null ? CosmosSurfaceTopologyS2C.inactive()
                : new CosmosSurfaceTopologyS2C(true, topology.dimension(), topology.x(), topology.z(),
                        topology.radius(), topology.buildRadius()), player);
        if (!active) {
            ChampionsCosmosDominion.forgetGreeting(player);
            NetworkHandler.sendToPlayer(new CosmosSurfaceContextS2C(false, "", null, 0L, 0L,
                    PlanetVisualArchetype.ROCKY.name(), 1), player);
            return;
        }
        ChampionsCosmosDominion.greet(player, body);
        ChampionsCosmosSavedData.BodyRecord record = recordFor(body.id(), player, true);
        VisualIdentity visual = visualIdentity(body, body.id(), data(player), record);
        NetworkHandler.sendToPlayer(new CosmosSurfaceContextS2C(true, body.id(),
                record == null ? stableGeneration(body.id()) : record.generation(),
                record == null ? 0L : record.revision(), visual.seed(), visual.profile(), visual.version()), player);
    }

    /**
     * Records discovery for the player and, when they have a clan, for the clan. The event,
     * destination sync and snapshot only follow when data.discover or data.discoverClan returned
     * true. A discovered procedural body is retained so it outlives its sector.
     */
    public static boolean discover(ServerPlayer player, String id) {
        CosmosBodyDefinition definition = definition(id);
        if (player == null || definition == null) return false;
        ChampionsCosmosSavedData data = data(player);
        boolean personal = data.discover(player.m_20148_(), definition.id());
        String clan = ChampionsCosmosCoreIntegration.clanId(player);
        boolean shared = !clan.isBlank() && data.discoverClan(clan, definition.id());
        if (!personal && !shared) return false;
        if (definition.id().startsWith("dragonminez:procedural/")) {
            data.retainDefinition(definition);
        }
        MinecraftForge.EVENT_BUS.post(new CosmosBodyDiscoveredEvent(player, definition.id()));
        SpacePodDestinationRegistry.syncToPlayer(player);
        if (inSpace(player)) sendIntactSnapshot(player, definition);
        return true;
    }

    /**
     * A body counts as known when it is discovered by default, by the player, or by the player's
     * clan.
     */
    public static boolean discovered(ServerPlayer player, String id) {
        CosmosBodyDefinition definition = definition(id);
        if (player == null || definition == null) return false;
        String clan = ChampionsCosmosCoreIntegration.clanId(player);
        return definition.discoveredByDefault()
                || data(player).discovered(player.m_20148_(), definition.id())
                || !clan.isBlank() && data(player).clanDiscovered(clan, definition.id());
    }

    /**
     * Default-discovered bodies can't be forgotten; only the personal record is removed, so a clan
     * discovery may still keep the body known.
     */
    public static boolean undiscover(ServerPlayer player, String id) {
        CosmosBodyDefinition definition = definition(id);
        if (player == null || definition == null || definition.discoveredByDefault() || !data(player).removeDiscovery(player.m_20148_(),
                definition.id())) return false;
        SpacePodDestinationRegistry.syncToPlayer(player);
        return true;
    }

    public static boolean undiscoverClan(ServerPlayer player, String id) {
        CosmosBodyDefinition definition = definition(id);
        if (player == null || definition == null || definition.discoveredByDefault()) return false;
        String clan = ChampionsCosmosCoreIntegration.clanId(player);
        if (clan.isBlank() || !data(player).removeClanDiscovery(clan, definition.id())) return false;
        SpacePodDestinationRegistry.syncToPlayer(player);
        return true;
    }

    /**
     * Ids from the definition list come first, then personal and clan discoveries whose
     * definitions still resolve but weren't listed, without duplicates.
     */
    public static List<String> discoveredIds(ServerPlayer player) {
        if (player == null) return List.of();
        List<String> result = new ArrayList<>();
        for (CosmosBodyDefinition value : definitions()) {
            if (discovered(player, value.id())) result.add(value.id());
        }
        for (String id : data(player).discoveredSnapshot(player.m_20148_())) {
            if (!result.contains(id) && definition(id) != null) result.add(id);
        }
        String clan = ChampionsCosmosCoreIntegration.clanId(player);
        for (String id : data(player).clanDiscoveredSnapshot(clan)) {
            if (!result.contains(id) && definition(id) != null) result.add(id);
        }
        return List.copyOf(result);
    }

    public static String clanId(ServerPlayer player) {
        return ChampionsCosmosCoreIntegration.clanId(player);
    }

    public static boolean inOrbit(ServerPlayer player) {
        return player != null && inSpace(player) && !currentBody(player).isBlank();
    }

    public static int phaseTick(String id, ServerPlayer player) {
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (record == null) record = recordFor(id, player, false);
        return record == null ? 0 : record.phaseTick();
    }

    /**
     * Phase length in ticks for the body's current destructive state, 0 in any other state.
     */
    public static int phaseLimit(String id, ServerPlayer player) {
        CosmosBodyDefinition definition = definition(id);
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (record == null) record = recordFor(id, player, false);
        if (definition == null || record == null) return 0;
        return switch (record.state()) {
            case DESTABILIZING -> definition.destabilizingTicks();
            case CRITICAL -> definition.criticalTicks();
            case DETONATING -> definition.detonationTicks();
            default -> 0;
        };
    }

    public static UUID session(String id, ServerPlayer player) {
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (record == null) record = recordFor(id, player, false);
        return record == null ? null : record.session();
    }

    /**
     * Bodies in a destructive state in the player's level data; INSTANCE_TEMPORARY bodies only
     * count when the key's generation matches the player's instance.
     */
    public static List<String> activeIds(ServerPlayer player) {
        if (player == null) return List.of();
        ChampionsCosmosSavedData data = data(player);
        List<String> result = new ArrayList<>();
        for (var entry : data.bodySnapshot().entrySet()) {
            if (!entry.getValue().state().destructive()) continue;
            CosmosBodyDefinition definition = definitionFromKey(entry.getKey());
            if (definition != null && (effectivePolicy(definition)
                    != CosmosDestructionPolicy.INSTANCE_TEMPORARY
                    || sameInstanceKey(entry.getKey(), player))) result.add(definition.id());
        }
        return List.copyOf(result);
    }

    /**
     * Generated surface cell of the body as seen by this player; canonical-dimension bodies have
     * none.
     */
    public static ChampionsCosmosSavedData.CellRecord surfaceCell(ServerPlayer player, String id) {
        CosmosBodyDefinition definition = definition(id);
        if (player == null || definition == null) return null;
        if (definition.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) return null;
        return ChampionsCosmosSavedData.get(player.m_284548_()).cell(cellKey(definition, player));
    }

    /**
     * Legacy cells (terrainVersion 0) can be previewed for migration; the preview lives 20 × 60 =
     * 1200 ticks, within which applySurfaceMigration must be called.
     */
    public static String previewSurfaceMigration(ServerPlayer player, String id) {
        if (player == null || !player.m_20310_(2)) return "Permission denied";
        CosmosBodyDefinition definition = definition(id);
        if (definition == null || definition.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) {
            return "No generated surface";
        }
        String key = cellKey(definition, player);
        ChampionsCosmosSavedData.CellRecord cell = data(player).cell(key);
        if (cell == null || cell.terrainVersion() != 0) return "No legacy surface to migrate";
        SURFACE_MIGRATIONS.put(player.m_20148_(), new SurfaceMigrationPreview(key, cell,
                player.f_8924_.m_129921_() + 20L * 60L));
        return "Preview: " + id + " legacy cell " + cell.x() + ", " + cell.z()
                + " will be archived unchanged; a NEW terrain cell (radius "
                + CosmosSurfaceTerrain.radius(definition.kind())
                + ") will become the arrival destination. Requires no occupants and apply within 60 seconds.";
    }

    /**
     * Consumes the preview even on failure. Refuses when the cell key changed, a build job already
     * runs, or any player stands within half the cell spacing of the legacy centre on both axes;
     * otherwise the legacy cell is migrated to a new terrain cell that is then scheduled.
     */
    public static boolean applySurfaceMigration(ServerPlayer player, String id) {
        if (player == null || !player.m_20310_(2)) return false;
        CosmosBodyDefinition definition = definition(id);
        SurfaceMigrationPreview preview = SURFACE_MIGRATIONS.remove(player.m_20148_());
        if (definition == null || preview == null || preview.expires() < player.f_8924_.m_129921_()
                || !preview.key().equals(cellKey(definition, player))) return false;
        ServerLevel destination = level(player.f_8924_, definition.dimension());
        if (destination == null || BUILD_JOBS.containsKey(preview.key())) return false;
        for (ServerPlayer occupant : destination.m_6907_()) {
            if (Math.abs(occupant.m_20185_() - preview.cell().x())
                    < ChampionsCosmosConfig.get().surfaceCellSpacing / 2.0
                    && Math.abs(occupant.m_20189_() - preview.cell().z())
                    < ChampionsCosmosConfig.get().surfaceCellSpacing / 2.0) return false;
        }
        ChampionsCosmosSavedData saved = data(player);
        VisualIdentity visual = visualIdentity(definition, preview.key(), saved,
                saved.body(bodyKey(id, player, true)));
        ChampionsCosmosSavedData.CellRecord cell = saved.migrateLegacyCell(preview.key(), preview.cell(),
                ChampionsCosmosConfig.get().surfaceCellSpacing, player.f_8924_.m_129921_(),
                definition.kind(), visual.seed(), climateProfile(definition, visual));
        if (cell == null) return false;
        scheduleCell(destination, definition, preview.key(), cell, player.m_20148_());
        return true;
    }

    /**
     * Gate for client-requested travel: the cosmos must be enabled, the player must pass m_6084_,
     * fail m_5833_ and m_6117_, have f_20916_ at zero, not be busy in combat, be past the entry
     * cooldown and not already navigating.
     */
    public static boolean clientTravelAllowed(ServerPlayer player, boolean ownedPod) {
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        if (player == null || !config.enabled || !player.m_6084_() || player.m_5833_()
                || player.m_6117_() || player.f_20916_ > 0
                || ChampionsCombatCoordinator.isBusy(player.m_20148_())
                || ENTRY_COOLDOWNS.getOrDefault(player.m_20148_(), 0L) > player.f_8924_.m_129921_()
                || CosmosNavigationService.active(player)) return false;
        // A pod counts only when it passes m_6084_, its m_6688_() is the player, and it is owned
        // by the player.
        boolean pod = player.m_20202_() instanceof SpacePodEntity ship
                && ship.m_6084_() && ship.m_6688_() == player && ship.isOwnedBy(player);
        // Riding anything but such a pod refuses, as does ownedPod without one, an active scene or
        // a combat tag.
        if ((ownedPod && !pod) || (player.m_20159_() && !pod)
                || inTravelBlockingScene(player) || combatTagged(player)) return false;
        // Death, stun, charging and an active CombatTimer cooldown block travel even for pods; without
        // a pod, travel needs an active fly skill above level 0, energy above zero and flight not
        // hard-stopped by gravity.
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> {
            if (!stats.getStatus().isAlive() || stats.getStatus().isStunned()
                    || stats.getStatus().isActionCharging()
                    || stats.getCooldowns().hasCooldown("CombatTimer")) return false;
            Skill fly = stats.getSkills().getSkill("fly");
            return pod || (fly != null && fly.isActive() && fly.getLevel() > 0
                    && stats.getResources().getCurrentEnergy() > 0.0F
                    && !GravityLogic.isFlightHardStopped(player));
        }).orElse(false);
    }

    public static boolean travelWithPod(ServerPlayer player, ServerLevel destination, Vec3 target) {
        return player != null && destination != null && target != null
                && teleportWithPod(player, destination, target);
    }

    /**
     * Each integration is queried through sceneCheck, so one that throws reads as not busy.
     */
    private static boolean inTravelBlockingScene(ServerPlayer player) {
        return sceneCheck(() -> ChampionsCinematicService.isActive(player))
                || sceneCheck(() -> FinisherService.active(player))
                || sceneCheck(() -> TravessiaService.busy(player))
                || sceneCheck(() -> DuelCinematicService.locked(player.m_20148_()))
                || sceneCheck(() -> PrestigeCinematicService.busy(player))
                || sceneCheck(() -> FusionCinematicService.busy(player))
                || sceneCheck(() -> GalacticCinematicService.busy(player))
                || sceneCheck(() -> FusionGhostCompat.isGhost(player));
    }

    /**
     * Swallows runtime and linkage errors, so a missing or broken optional module reads as false.
     */
    private static boolean sceneCheck(BooleanSupplier question) {
        try {
            return question.getAsBoolean();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    // Optional integration: the combat tag API is looked up once by reflection.
    private static boolean combatTagged(ServerPlayer player) {
        // Double-checked under the class lock so concurrent first callers resolve once; the handle
        // is copied to a local before use so the null check and the call see the same value.
        if (!combatTagResolved) {
            synchronized (ChampionsCosmosService.class) {
                if (!combatTagResolved) {
                    try {
                        Class<?> api = Class.forName("com.dbchampions.core.api.ChampionsCombatTagApi");
                        combatTag = MethodHandles.publicLookup().findStatic(api, "isTagged",
                                MethodType.methodType(boolean.class, UUID.class));
                    } catch (ReflectiveOperationException | LinkageError ignored) {
                        combatTag = null;
                    }
                    combatTagResolved = true;
                }
            }
        }
        MethodHandle handle = combatTag;
        if (handle == null) return false;
        try {
            return (boolean) handle.invokeExact(player.m_20148_());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Decides whether a teleport took effect: the player must be in destination, and a dimension
     * change counts by itself. Within one level it counts when the target equals the start (within
     * 0.01 blocks) or the player has moved away from the start.
     */
    private static boolean arrived(ServerPlayer player, ServerLevel fromLevel, Vec3 from,
                                   ServerLevel destination, Vec3 target) {
        if (player.m_284548_() != destination) return false;
        if (fromLevel != destination) return true;
        return from.m_82557_(target) < 0.0001D || player.m_20182_().m_82557_(from) > 0.0001D;
    }

    /**
     * Moves a discovering visitor to a computed orbit point in space. A return point is saved only
     * when none exists and removed again after a failed teleport if there was none before. On
     * success the body becomes current, layout version 4 is stamped and the entry cooldown
     * restarts.
     */
    public static boolean orbit(ServerPlayer player, String id) {
        CosmosBodyDefinition definition = definition(id);
        if (!validPlayerAndDefinition(player, definition) || !discovered(player, definition.id())) return false;
        if (!postTravel(player, definition.id(), CosmosBodyTravelEvent.Action.ORBIT)) return false;
        ServerLevel space = level(player.m_20194_(), ChampionsCosmosConfig.get().spaceDimension);
        if (space == null) return false;
        boolean hadReturn = cosmosRoot(player).m_128441_("Return");
        saveReturn(player);
        Vec3 position = orbitPosition(definition);
        if (!teleportWithPod(player, space, position)) {
            if (!hadReturn) clearReturn(player);
            return false;
        }
        TravessiaService.viagemConcluida(player, definition.id(), true);
        SURFACE_EXIT_INTENTS.remove(player.m_20148_());
        ENTRY_COOLDOWNS.put(player.m_20148_(), (long) player.f_8924_.m_129921_()
                + ChampionsCosmosConfig.get().entryCooldownTicks);
        setCurrentBody(player, definition.id());
        cosmosRoot(player).m_128405_("OrbitLayoutVersion", 4);
        syncSurfaceContext(player);
        return true;
    }

    /**
     * Only from the surface of the current landable body and in that body's dimension; the surface
     * context is reconciled first so the stored body matches where the player stands.
     */
    public static boolean returnToOrbit(ServerPlayer player) {
        if (player == null || inSpace(player)) return false;
        reconcileSurfaceContext(player);
        String id = currentBody(player);
        CosmosBodyDefinition body = definition(id);
        if (body == null || !body.landable() || !discovered(player, body.id())) return false;
        if (!player.m_9236_().m_46472_().m_135782_().toString().equals(body.dimension())) return false;
        return orbit(player, body.id());
    }

    /**
     * An explicit entry request clears an earlier cancellation of that body, then enters by entry
     * radius.
     */
    public static boolean enter(ServerPlayer player, String id) {
        if (player != null) {
            Set<String> cancelled = CANCELLED_ENTRIES.get(player.m_20148_());
            if (cancelled != null) cancelled.remove(id);
        }
        return enter(player, id, false);
    }

    /**
     * Development helper: creates a temporary planet if needed, places the player just outside its
     * collision shell, discovers it and tries to land, returning a short status for the first
     * failing precondition.
     */
    public static String devLand(ServerPlayer player, String id) {
        if (!ChampionsBuildInfo.isDevelopment() || player == null) return "development only";
        CosmosBodyDefinition definition = definition(id);
        if (definition == null) definition = createTemporary(id, "Seam audit", CosmosBodyKind.PLANET,
                ChampionsCosmosConfig.get().surfaceDimension, BigDecimal.valueOf(20000L),
                BigDecimal.valueOf(128L), BigDecimal.ZERO, BigDecimal.ONE);
        if (definition == null) return "cannot create " + id;
        if (id.equals(currentBody(player))) return "landed";
        ServerLevel space = level(player.f_8924_, ChampionsCosmosConfig.get().spaceDimension);
        if (space == null) return "no space dimension";
        // The shell radius sits halfway into the collision-to-entry gap, clamped to 1..16 blocks
        // and kept one block inside the entry radius: collision 60 and entry 100 give min(99, 60 +
        // 16) = 76.
        double shellGap = definition.entryRadius() - definition.collisionRadius();
        double shellR = Math.min(definition.entryRadius() - 1.0D, definition.collisionRadius()
                + Math.max(1.0D, Math.min(16.0D, shellGap * 0.5D)));
        // 2.8 blocks of slack counts a player touching the collision sphere as inside it.
        boolean insideSolid = inSpace(player) && player.m_20182_().m_82554_(new Vec3(definition.x(),
                definition.y(), definition.z())) < definition.collisionRadius() + 2.8D;
        if (!inSpace(player) || !withinEntryRadius(player, definition) || insideSolid) {
            player.m_8999_(space, definition.x() + shellR, definition.y(), definition.z(),
                    player.m_146908_(), player.m_146909_());
            PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
            PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
        }
        discover(player, id);
        String refused = !validPlayerAndDefinition(player, definition) ? "cosmos disabled"
                : !definition.landable() ? "not landable"
                : !discovered(player, id) ? "not discovered"
                : !definitionStateEnterable(definition, player) ? "state " + state(id, player)
                : !inSpace(player) ? "not in space"
                : !withinEntryRadius(player, definition) ? String.format(Locale.ROOT,
                "outside the entry radius (at %.0f %.0f %.0f, body %.0f %.0f %.0f r=%.0f)",
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                definition.x(), definition.y(), definition.z(), definition.entryRadius())
                : null;
        if (refused != null) return refused;
        if (enter(player, id)) return "landed";
        return PENDING_ENTRIES.containsKey(player.m_20148_()) ? "pending (landing area loading)"
                : "refused by enter";
    }

    /**
     * Snapshot for radar display that always reports the body as discovered, using the
     * instance-scoped record when one exists.
     */
    static CosmosBodyStateS2C radarSnapshot(ServerPlayer player, CosmosBodyDefinition body) {
        ChampionsCosmosSavedData saved = data(player);
        String key = bodyKey(body.id(), player, true);
        ChampionsCosmosSavedData.BodyRecord record = saved.body(key);
        if (record == null) {
            key = bodyKey(body.id(), player, false);
            record = saved.body(key);
        }
        return snapshot(player, key, body, saved, record, false, true);
    }

    /**
     * Return point read back from the player's cosmos data.
     */
    private record CompoundReturn(String dimension, Vec3 position, float yaw, float pitch) {
    }

    // -----------------------------------------------------------------
    // Far-space rendering
    // -----------------------------------------------------------------

    static CosmosFarPlanets.Look farLook(ServerPlayer viewer, CosmosBodyDefinition definition) {
        // Returns what a distant viewer should render, or null when the body is out of scope,
        // destroyed, detonating or mining-broken. A stored visual identity is used, except that
        // procedural bodies without a version override show version 1 as 2, as visualIdentity
        // does; without one the identity is derived.
        if (viewer == null || definition == null || !sameDefinitionScope(definition, viewer)) return null;
        ChampionsCosmosSavedData saved = data(viewer);
        String key = bodyKey(definition, viewer, true);
        ChampionsCosmosSavedData.BodyRecord record = record(saved, key);
        if (record == null) {
            key = bodyKey(definition, viewer, false);
            record = record(saved, key);
        }
        CosmosBodyState state = record == null ? CosmosBodyState.INTACT : record.state();
        if (state == CosmosBodyState.DESTROYED || state == CosmosBodyState.DETONATING
                || record != null && record.miningBroken()) {
            return null;
        }
        long seed;
        String profile;
        int version;
        if (record != null && record.hasVisualIdentity()) {
            seed = record.visualSeed();
            profile = record.visualProfile();
            version = record.visualGenerationVersion();
            if (definition.id().startsWith("dragonminez:procedural/")
                    && !definition.hasVisualGenerationVersionOverride() && version == 1) {
                version = 2;
            }
        } else {
            VisualIdentity visual = visualIdentity(definition, key, saved, null);
            seed = visual.seed();
            profile = visual.profile();
            version = visual.version();
        }
        return new CosmosFarPlanets.Look(record == null ? stableGeneration(key) : record.generation(), state,
                seed, profile, version);
    }

    // -----------------------------------------------------------------
    // Entry / return travel
    // -----------------------------------------------------------------

    public static boolean navigationEntryPending(ServerPlayer player, String id) {
        // True when the player's pending entry targets exactly this id.
        CosmosEntryAttempt pending = PENDING_ENTRIES.get(player.m_20148_());
        return pending != null && pending.id().equals(id);
    }

    /**
     * Cancels a matching pending entry and, while the player is still inside the body's entry
     * radius in space, keeps automatic entry from re-entering it until they leave that radius.
     */
    static void cancelNavigationEntry(ServerPlayer player, String id) {
        if (navigationEntryPending(player, id)) {
            cancelPendingEntry(player);
        }
        CosmosBodyDefinition body = definition(id);
        if (body != null && body.landable() && inSpace(player) && withinEntryRadius(player, body)) {
            CANCELLED_ENTRIES.computeIfAbsent(player.m_20148_(), ignored -> new HashSet<>()).add(id);
        }
    }

    /**
     * Dropping a pending entry also marks its body cancelled and informs TravessiaService, so
     * automatic entry does not immediately try again.
     */
    public static void cancelPendingEntry(ServerPlayer player) {
        if (player == null) return;
        CosmosEntryAttempt pending = PENDING_ENTRIES.remove(player.m_20148_());
        if (pending == null) return;
        CANCELLED_ENTRIES.computeIfAbsent(player.m_20148_(), ignored -> new HashSet<>()).add(pending.id());
        TravessiaService.cancelarEntrada(player, pending.id());
    }

    /**
     * Registers or refreshes a pending entry bound to the body's current generation and cell key,
     * expiring timeout ticks from now; an existing attempt is updated through retry instead of
     * being replaced.
     */
    private static void awaitEntry(ServerPlayer player, CosmosBodyDefinition body, String key, long timeout) {
        UUID version = generation(body.id(), player);
        long deadline = player.f_8924_.m_129921_() + timeout;
        PENDING_ENTRIES.compute(player.m_20148_(),
                (uuid, old) -> old == null ? new CosmosEntryAttempt(body.id(), key, version, deadline)
                        : old.retry(body.id(), key, version, deadline));
    }

    /**
     * Core landing path. sweptContact means the movement crossed the entry sphere this tick, so
     * the radius check is skipped. Canonical bodies land at their fixed surface point. Generated
     * bodies need their terrain cell allocated, its landing chunks loaded and, unless ready,
     * landingReady; until then the player is held, a pending entry is recorded and false returned
     * for tickAutomaticEntry to retry.
     */
    private static boolean enter(ServerPlayer player, String id, boolean sweptContact) {
        CosmosBodyDefinition definition = definition(id);
        if (!validPlayerAndDefinition(player, definition) || !definition.landable()
                || !discovered(player, definition.id())) return false;
        if (!definitionStateEnterable(definition, player)) return false;
        if (!inSpace(player) || !sweptContact && !withinEntryRadius(player, definition)) return false;
        CosmosEntryAttempt attempt = PENDING_ENTRIES.get(player.m_20148_());
        // An expired pending attempt cancels instead of retrying and shows a timeout message.
        if (attempt != null && attempt.expired(player.f_8924_.m_129921_())) {
            cancelPendingEntry(player);
            player.m_5661_(Component.m_237115_("gui.dragonminez.radar.timeout"), true);
            return false;
        }
        TravessiaService.iniciarEntrada(player, definition);
        ServerLevel destination = level(player.m_20194_(), definition.dimension());
        if (destination == null) return false;
        Vec3 target;
        if (definition.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) {
            target = new Vec3(definition.surfaceX(), definition.surfaceY(), definition.surfaceZ());
        } else {
            // Instance cell surfaces are refused to players outside an instance.
            if ((definition.surfaceMode() == CosmosSurfaceMode.INSTANCE_CELL
                    || definition.surfaceMode() == CosmosSurfaceMode.DEDICATED_INSTANCE_CELL)
                    && !ChampionsInstanceService.membership(player).isInstance()) return false;
            String key = cellKey(definition, player);
            ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(destination);
            VisualIdentity visual = visualIdentity(definition, key, data,
                    data.body(bodyKey(definition.id(), player, true)));
            ChampionsCosmosSavedData.CellRecord cell = data.allocateTerrainCell(key,
                    ChampionsCosmosConfig.get().surfaceCellSpacing, player.f_8924_.m_129921_(),
                    definition.kind(), visual.seed(), climateProfile(definition, visual));
            if (cell == null) return false;
            // While no build job owns the cell, its stored record is refreshed through
            // upgradeVisualApron before readiness is checked.
            if (!BUILD_JOBS.containsKey(key)) {
                cell = data.upgradeVisualApron(key);
            }
            if (!cell.ready()) {
                scheduleCell(destination, definition, key, cell, player.m_20148_());
            }
            if (CosmosSurfaceGeneration.dirty()) {
                refreshSurfaceGeneration(player.f_8924_);
            }
            // Landing chunks not yet loaded: request them, hold the player, and wait up to 1200
            // ticks for a ready cell or 12000 for one still building; the message only appears for
            // a new attempt.
            if (!nativeLandingLoaded(destination, cell)) {
                requestNativeLanding(destination, cell);
                boolean newEntry = !navigationEntryPending(player, definition.id());
                awaitEntry(player, definition, key, cell.ready() ? 1200L : 12000L);
                holdPendingEntry(player, definition);
                if (newEntry) {
                    player.m_5661_(Component.m_237115_("dragonminez.cosmos.surface_landing"), true);
                }
                return false;
            }
            if (!cell.ready() && !data.landingReady(key)) {
                boolean newEntry = !navigationEntryPending(player, definition.id());
                awaitEntry(player, definition, key, 12000L);
                holdPendingEntry(player, definition);
                if (newEntry) {
                    player.m_5661_(Component.m_237115_("dragonminez.cosmos.surface_preparing"), true);
                }
                return false;
            }
            // Probe height above the level floor depends on the cell's terrain layout.
            target = new Vec3(cell.x() + 0.5,
                    destination.m_141937_() + (cell.terrainVersion() == 0 ? 2.0 : cell.periodic() ? 48.0 : 22.0),
                    cell.z() + 0.5);
            // Legacy cells probe 2 blocks above the level floor, periodic cells 48 and others 22;
            // safeLanding searches outward from that point.
            Vec3 landing = safeLanding(destination, player, target);
            if (landing == null && !cell.ready()) {
                boolean newEntry = !navigationEntryPending(player, definition.id());
                awaitEntry(player, definition, key, 12000L);
                holdPendingEntry(player, definition);
                if (newEntry) {
                    player.m_5661_(Component.m_237115_("dragonminez.cosmos.surface_preparing"), true);
                }
                return false;
            }
            // A finished cell without a safe spot is left as it is; the entry is cancelled and the
            // body marked cancelled so automatic entry does not loop on it.
            if (landing == null && cell.ready()) {
                LogUtil.warn(Env.SERVER,
                        "Cosmos cell '{}' has no safe landing at {} {}; preserving existing terrain", key,
                        cell.x(), cell.z());
                cancelPendingEntry(player);
                CANCELLED_ENTRIES.computeIfAbsent(player.m_20148_(), ignored -> new HashSet<>())
                        .add(definition.id());
                player.m_5661_(Component.m_237115_("dragonminez.cosmos.entry_blocked"), true);
                return false;
            }
            target = landing;
        }
        if (definition.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) {
            target = safeLanding(destination, player, target);
        }
        if (target == null) return false;
        // TravessiaService may hold the entry briefly; a 100-tick pending attempt keeps it
        // retryable.
        if (TravessiaService.seguraEntrada(player, definition.id())) {
            awaitEntry(player, definition, cellKey(definition, player), 100L);
            return false;
        }
        if (!postTravel(player, definition.id(), CosmosBodyTravelEvent.Action.ENTER)) {
            PENDING_ENTRIES.remove(player.m_20148_());
            return false;
        }
        // Same return-point handling as orbit: saved only when absent and removed after a failed
        // teleport if it was not there before.
        boolean hadReturn = cosmosRoot(player).m_128441_("Return");
        saveReturn(player);
        if (!teleportWithPod(player, destination, target)) {
            if (!hadReturn) {
                clearReturn(player);
            }
            PENDING_ENTRIES.remove(player.m_20148_());
            return false;
        }
        TravessiaService.viagemConcluida(player, definition.id(), false);
        PENDING_ENTRIES.remove(player.m_20148_());
        // Velocity and f_19789_ are reset on arrival so the landing carries nothing over from
        // space.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        ENTRY_COOLDOWNS.put(player.m_20148_(),
                (long) player.f_8924_.m_129921_() + ChampionsCosmosConfig.get().entryCooldownTicks);
        setCurrentBody(player, definition.id());
        syncSurfaceContext(player);
        return true;
    }

    /**
     * Sends the player to the saved return point, or to (0.5, 128, 0.5) in space when none was
     * saved, with the saved yaw and pitch. State is only cleared after arrived confirms the move.
     */
    public static boolean leave(ServerPlayer player) {
        if (player == null || currentBody(player).isBlank()) return false;
        String bodyId = currentBody(player);
        if (!postTravel(player, bodyId, CosmosBodyTravelEvent.Action.LEAVE)) return false;
        CompoundReturn value = readReturn(player);
        ServerLevel target = value == null ? level(player.m_20194_(), ChampionsCosmosConfig.get().spaceDimension)
                : level(player.m_20194_(), value.dimension());
        if (target == null) return false;
        Vec3 position = value == null ? new Vec3(0.5, 128.0, 0.5) : value.position();
        ServerLevel fromLevel = player.m_284548_();
        Vec3 from = player.m_20182_();
        player.m_8999_(target, position.f_82479_, position.f_82480_, position.f_82481_,
                value == null ? player.m_146908_() : value.yaw(),
                value == null ? player.m_146909_() : value.pitch());
        if (!arrived(player, fromLevel, from, target, position)) return false;
        PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
        PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
        PENDING_ENTRIES.remove(player.m_20148_());
        clearReturn(player);
        setCurrentBody(player, "");
        syncSurfaceContext(player);
        return true;
    }

    // -----------------------------------------------------------------
    // Destruction lifecycle
    // -----------------------------------------------------------------

    public static UUID startDestruction(ServerPlayer player, String id, BigDecimal power) {
        // Public entry point; unlike projectile impacts it requires the player to be inside the
        // body's atmosphere.
        return startDestructionInternal(player, id, power, true);
    }

    /**
     * Opens a destruction session and returns its id, or null when a gate fails: disabled cosmos,
     * story or policy protection, non-positive power, no atmosphere when required, power below the
     * requirement, dominion protection, no instance membership for instance bodies, an already
     * destructive record, the maxActiveDestructions limit, or a cancelled or disallowed attempt
     * event.
     */
    private static UUID startDestructionInternal(ServerPlayer player, String id, BigDecimal power,
                                                 boolean requireAtmosphere) {
        CosmosBodyDefinition definition = definition(id);
        if (player == null || definition == null || !ChampionsCosmosConfig.get().enabled
                || definition.protectedByStory()
                || effectivePolicy(definition) == CosmosDestructionPolicy.INDESTRUCTIBLE
                || !ChampionsCosmosConfig.get().allowGlobalDestruction
                && effectivePolicy(definition) == CosmosDestructionPolicy.GLOBAL_PERSISTENT) {
            return null;
        }
        power = safeDecimal(power);
        if (power.signum() <= 0 || requireAtmosphere && !withinAtmosphere(player, definition)) {
            return null;
        }
        BigDecimal requirement = safeDecimal(definition.destructionRequirement());
        if (requirement.signum() > 0 && power.compareTo(requirement) < 0) return null;
        if (ChampionsCosmosDominion.protects(player, definition)) return null;
        if (effectivePolicy(definition) == CosmosDestructionPolicy.INSTANCE_TEMPORARY
                && !ChampionsInstanceService.membership(player).isInstance()) return null;
        String key = bodyKey(definition.id(), player, true);
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(player.m_284548_());
        ChampionsCosmosSavedData.BodyRecord existing = data.body(key);
        if (existing != null && existing.state().destructive()) return null;
        if (activeDestructions(data) >= ChampionsCosmosConfig.get().maxActiveDestructions) return null;
        UUID session = UUID.randomUUID();
        CosmosDestructionAttemptEvent attempt = new CosmosDestructionAttemptEvent(player, definition.id(),
                session, power);
        if (MinecraftForge.EVENT_BUS.post(attempt) || !attempt.allowed()) return null;
        VisualIdentity visual = visualIdentity(definition, key, data, null);
        ChampionsCosmosSavedData.BodyRecord record = data.bodyOrCreate(key, UUID.randomUUID(),
                effectivePolicy(definition), visual.seed(), visual.profile(), visual.version());
        if (record == null) return null;
        if (definition.id().startsWith("dragonminez:procedural/")) data.retainDefinition(definition);
        // Starting instability is power over requirement, capped to 0..2: power 150 against 100
        // gives 1.5, power 500 gives 2, and a body without requirement starts at 1.
        BigDecimal initial = requirement.signum() <= 0 ? BigDecimal.ONE
                : power.divide(requirement, MC).max(BigDecimal.ZERO).min(BigDecimal.valueOf(2L));
        record.setInitiator(player.m_20148_());
        record.setSession(session);
        record.setInstability(initial);
        // Entering DESTABILIZING at phase tick 0 goes through transition, which saves, posts the
        // phase event and broadcasts the state.
        transition(data, key, record, CosmosBodyState.DESTABILIZING, 0, definition);
        logDebug("start body=%s key=%s session=%s power=%s",
                definition.id(), key, session, power.toPlainString());
        return session;
    }

    /**
     * Only the holder of the current session id can stabilise a destructive body this way.
     */
    public static boolean cancelDestruction(ServerPlayer player, String id, UUID session) {
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (record == null || session == null || !session.equals(record.session())
                || !record.state().destructive()) return false;
        ChampionsCosmosSavedData data = data(player);
        CosmosBodyDefinition definition = definition(id);
        transition(data, bodyKey(id, player, true), record, CosmosBodyState.STABILIZED, 0, definition);
        record.clearSession();
        return true;
    }

    public static boolean contribute(ServerPlayer player, String id, UUID session, BigDecimal value,
                                     CosmosDestructionContributionEvent.Role requestedRole) {
        // Public contributions require the atmosphere check that projectile hits skip.
        return contributeInternal(player, id, session, value, requestedRole, true);
    }

    /**
     * Adds or removes instability for an ongoing session. The role defaults to AMPLIFY for the
     * initiator and STABILIZE for everyone else and is read back from the event after posting; a
     * cancelled event or IGNORE does nothing. Each player gets at most maxContributionsPerTick
     * accepted calls per tick.
     */
    private static boolean contributeInternal(ServerPlayer player, String id, UUID session, BigDecimal value,
                                              CosmosDestructionContributionEvent.Role requestedRole,
                                              boolean requireAtmosphere) {
        CosmosBodyDefinition definition = definition(id);
        ChampionsCosmosSavedData data = data(player);
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (player == null || definition == null || data == null || record == null || session == null
                || !session.equals(record.session())
                || !record.state().destructive()
                || requireAtmosphere && !withinAtmosphere(player, definition)
                || ChampionsCosmosDominion.protects(player, definition)) return false;
        ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
        if (effectivePolicy(definition) == CosmosDestructionPolicy.INSTANCE_TEMPORARY && !membership.isInstance()) {
            return false;
        }
        value = safeDecimal(value);
        if (value.signum() <= 0) return false;
        CosmosDestructionContributionEvent.Role role = requestedRole == null ? defaultRole(player, record)
                : requestedRole;
        CosmosDestructionContributionEvent event = new CosmosDestructionContributionEvent(player, definition.id(),
                session, value, role);
        if (MinecraftForge.EVENT_BUS.post(event)
                || event.role() == CosmosDestructionContributionEvent.Role.IGNORE) return false;
        // The limit is tested before counting, so refused calls beyond it are not counted.
        int contributions = CONTRIBUTIONS_THIS_TICK.getOrDefault(player.m_20148_(), 0);
        if (contributions >= ChampionsCosmosConfig.get().maxContributionsPerTick) return false;
        CONTRIBUTIONS_THIS_TICK.put(player.m_20148_(), contributions + 1);
        BigDecimal requirement = safeDecimal(definition.destructionRequirement());
        if (requirement.signum() <= 0) requirement = BigDecimal.ONE;
        // Each contribution moves instability by value / requirement: with requirement 1000,
        // stabilising with 250 lowers 1.2 to 0.95. Reaching zero or below stabilises the body and
        // ends the session.
        BigDecimal next = event.role() == CosmosDestructionContributionEvent.Role.STABILIZE
                ? record.instability().subtract(value.divide(requirement, MC))
                : record.instability().add(value.divide(requirement, MC));
        record.setInstability(next);
        broadcastState(bodyKey(definition.id(), player, true), record, definition, false);
        if (next.signum() <= 0) {
            transition(data, bodyKey(definition.id(), player, true), record, CosmosBodyState.STABILIZED, 0, definition);
            record.clearSession();
        }
        return true;
    }

    // -----------------------------------------------------------------
    // Admin controls
    // -----------------------------------------------------------------

    public static boolean restore(ServerPlayer actor, String id) {
        // Admin reset of a non-intact body: passes through RESTORING before INTACT so listeners
        // see both phase events, zeroes instability and ends the session.
        CosmosBodyDefinition definition = definition(id);
        if (actor == null || definition == null || !actor.m_20310_(2)) return false;
        String key = bodyKey(definition.id(), actor, true);
        ChampionsCosmosSavedData data = data(actor);
        ChampionsCosmosSavedData.BodyRecord record = data.body(key);
        if (record == null || record.state() == CosmosBodyState.INTACT) return false;
        record.session();
        CosmosBodyState old = record.state();
        transition(data, key, record, CosmosBodyState.RESTORING, 0, definition);
        record.setInstability(BigDecimal.ZERO);
        record.clearSession();
        transition(data, key, record, CosmosBodyState.INTACT, 0, definition);
        MinecraftForge.EVENT_BUS.post(new CosmosBodyRestoredEvent(actor, definition.id()));
        logDebug("restore body=%s old=%s", id, old);
        return true;
    }

    /**
     * Changes a body's destruction policy at runtime. Fixed registry bodies keep theirs and only
     * report success for INDESTRUCTIBLE. Refused while any plain or instance record of the body is
     * mid-destruction; otherwise every record is updated and marked dirty and players who can see
     * the body are resent its snapshot.
     */
    public static boolean setProtection(String id, CosmosDestructionPolicy policy) {
        if (server == null || id == null || policy == null) return false;
        String normalized = id.trim();
        if (definition(normalized) == null) return false;
        if (ChampionsCosmosRegistry.isFixed(normalized)) {
            return policy == CosmosDestructionPolicy.INDESTRUCTIBLE;
        }
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(server.m_129783_());
        for (Map.Entry<String, ChampionsCosmosSavedData.BodyRecord> entry : data.bodySnapshot().entrySet()) {
            if ((entry.getKey().equals(normalized) || entry.getKey().startsWith(normalized + "@"))
                    && entry.getValue().state().destructive()) return false;
        }
        POLICY_OVERRIDES.put(normalized, policy);
        for (Map.Entry<String, ChampionsCosmosSavedData.BodyRecord> entry : data.bodySnapshot().entrySet()) {
            if (entry.getKey().equals(normalized) || entry.getKey().startsWith(normalized + "@")) {
                entry.getValue().setPolicy(policy);
                data.m_77762_();
            }
        }
        CosmosBodyDefinition changed = definition(normalized);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (changed != null && (player.m_9236_().m_46472_().m_135782_().toString()
                    .equals(ChampionsCosmosConfig.get().spaceDimension)
                    || changed.id().equals(currentBody(player)))) sendIntactSnapshot(player, changed);
        }
        return true;
    }

    /**
     * Runs at server start: drops build jobs of other servers and, for bodies left
     * mid-destruction, caps resumed phase progress so at least reactionGraceTicks remain in
     * DESTABILIZING or CRITICAL. Example: destabilizingTicks 200 and grace 60 resume at most at
     * tick 140.
     */
    public static void reconcile(MinecraftServer current) {
        if (current == null) {
            return;
        }
        BUILD_JOBS.entrySet().removeIf(entry -> entry.getValue().level().m_7654_() != current);
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(current.m_129783_());
        for (Map.Entry<String, ChampionsCosmosSavedData.BodyRecord> entry : data.bodySnapshot().entrySet()) {
            ChampionsCosmosSavedData.BodyRecord record = entry.getValue();
            CosmosBodyDefinition definition = definitionFromKey(entry.getKey());
            if (definition == null) {
                continue;
            }
            if (record.state() == CosmosBodyState.DESTABILIZING) {
                record.resumeAtMost(Math.max(0, definition.destabilizingTicks() - config.reactionGraceTicks));
                data.m_77762_();
            } else if (record.state() == CosmosBodyState.CRITICAL) {
                record.resumeAtMost(Math.max(0, definition.criticalTicks() - config.reactionGraceTicks));
                data.m_77762_();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Starts only when a different server is bound, then resumes destruction timing and pushes
        // surface cells to the generator.
        if (server != event.getServer()) {
            start(event.getServer());
        }
        reconcile(event.getServer());
        refreshSurfaceGeneration(event.getServer());
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_().m_135782_().toString()
                .equals(ChampionsCosmosConfig.get().surfaceDimension)) {
            refreshSurfaceGeneration(level.m_7654_(), level);
        }
    }

    static void refreshSurfaceGeneration(MinecraftServer current) {
        refreshSurfaceGeneration(current, current == null ? null
                : level(current, ChampionsCosmosConfig.get().surfaceDimension));
    }

    /**
     * Feeds CosmosSurfaceGeneration the periodic cells of this surface level, skipping archived,
     * legacy and stale cells and cells whose body lives in another dimension. Cells of unknown
     * bodies still go in, with richness 50 and no deposits.
     */
    private static void refreshSurfaceGeneration(MinecraftServer current, ServerLevel surface) {
        if (current == null || surface == null) {
            return;
        }
        CosmosSurfaceGeneration.bind(surface);
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(surface);
        List<CosmosSurfaceGeneration.Cell> cells = new ArrayList<>();
        for (Map.Entry<String, ChampionsCosmosSavedData.CellRecord> entry : data.cellSnapshot().entrySet()) {
            String key = entry.getKey();
            ChampionsCosmosSavedData.CellRecord cell = entry.getValue();
            if (!cell.periodic() || key.contains("@archive-") || key.contains("@legacy-") || key.contains("@stale-")) {
                continue;
            }
            CosmosBodyDefinition body = definitionFromKey(key);
            if (body != null && !body.dimension().equals(surface.m_46472_().m_135782_().toString())) {
                continue;
            }
            int richness = body == null ? 50
                    : data.richness(body.id(), surface.m_7328_(), body.richnessDefault());
            cells.add(new CosmosSurfaceGeneration.Cell(cell.x(), cell.z(), cell.radius(), cell.buildRadius(),
                    cell.seed(), cell.profile(), PlanetVisualGenerator.stableSeed(key, cell.seed()),
                    surfaceDeposits(surface, body), cell.terrainVersion(), richness));
        }
        CosmosSurfaceGeneration.update(cells);
    }

    /**
     * Converts a body's resource profile into chunk deposits for its current richness, dropping
     * deposits whose minimum richness isn't met and blocks that don't resolve.
     */
    private static List<CosmosChunkPlan.Deposit> surfaceDeposits(ServerLevel level, CosmosBodyDefinition body) {
        if (body == null) {
            return List.of();
        }
        CosmosResourceProfile profile = ChampionsCosmosResourceRegistry.get(body.resourceProfile());
        if (profile == null) {
            return List.of();
        }
        int richness = ChampionsCosmosSavedData.get(level).richness(body.id(),
                level.m_7328_(), body.richnessDefault());
        List<CosmosChunkPlan.Deposit> deposits = new ArrayList<>();
        for (CosmosResourceProfile.Deposit deposit : profile.deposits()) {
            if (richness < deposit.minRichness()) {
                continue;
            }
            ResourceLocation id = ResourceLocation.m_135820_(deposit.block());
            if (id == null) {
                continue;
            }
            Block block = BuiltInRegistries.f_256975_.m_7745_(id);
            if (block == Blocks.f_50016_) {
                continue;
            }
            // The chance value is attemptsPerChunk × richness, capped at 1800, and the last value
            // scales attempts from 25% at richness 0 to 100% at 100. Example: 6 attempts at
            // richness 50 give chance 300 and weight 6 × (0.25 + 0.375) = 3.75.
            deposits.add(new CosmosChunkPlan.Deposit(
                    deposit.minDepth(), deposit.maxDepth(),
                    Math.max(0, Math.min(1800, deposit.attemptsPerChunk() * 100 * richness / 100)),
                    block.m_49966_(), deposit.veinSize(),
                    deposit.attemptsPerChunk() * (0.25 + 0.75 * Math.max(0, Math.min(100, richness)) / 100.0)));
        }
        return List.copyOf(deposits);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        stop();
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // End-of-tick driver. Per level it updates sectors and solar heat in space, refreshes
        // surface generation, schedules unfinished cells and advances that level's build and
        // regeneration jobs. Shockwaves, explosion visuals, destruction phases and cooldown
        // cleanup run once per server tick, only for the level equal to current.m_129783_().
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer current = level.m_7654_();
        if (server != current) {
            server = current;
        }
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        if (!config.enabled) {
            return;
        }
        if (level.m_46472_().m_135782_().toString().equals(config.spaceDimension)) {
            updateObservedSectors(level);
            tickSolarExposure(level);
        }
        // Surface generation is refreshed when marked dirty and otherwise every 1200 level ticks.
        if (level.m_46472_().m_135782_().toString().equals(config.surfaceDimension)
                && (CosmosSurfaceGeneration.dirty() || level.m_46467_() % 1200L == 0L)) {
            refreshSurfaceGeneration(current);
        }
        // Background building uses at most half of maxActiveSectors jobs, between 1 and 8: 6 gives
        // 3, 40 gives 8.
        int backgroundLimit = Math.max(1, Math.min(8, config.maxActiveSectors / 2));
        if (level.m_46472_().m_135782_().toString().equals(config.surfaceDimension)
                && level.m_46467_() % 200L == 0L && BUILD_JOBS.size() < backgroundLimit) {
            for (Map.Entry<String, ChampionsCosmosSavedData.CellRecord> entry : ChampionsCosmosSavedData
                    .get(level).cellSnapshot().entrySet()) {
                ChampionsCosmosSavedData.CellRecord cell = entry.getValue();
                // Every 200 ticks, unfinished cells of terrain version 3 or newer are picked up. A
                // version 5 or newer cell whose core is ready is only rebuilt while someone is on
                // or near it.
                if (cell.terrainVersion() >= 3 && !cell.ready()
                        && !entry.getKey().contains("@archive-") && !entry.getKey().contains("@legacy-")
                        && !BUILD_JOBS.containsKey(entry.getKey())) {
                    CosmosBodyDefinition body = definitionFromKey(entry.getKey());
                    if (body != null && body.dimension().equals(level.m_46472_().m_135782_().toString())) {
                        cell = ChampionsCosmosSavedData.get(level).upgradeVisualApron(entry.getKey());
                        if (cell != null && !cell.ready() && (cell.terrainVersion() < 5
                                || !ChampionsCosmosSavedData.get(level).coreReady(entry.getKey())
                                || surfaceCellOccupied(level, cell))) {
                            scheduleCell(level, body, entry.getKey(), cell, null);
                            if (BUILD_JOBS.size() >= backgroundLimit) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        tickBuildJobs(level, config);
        tickRegenerationJobs(level, config);
        if (level != current.m_129783_()) {
            return;
        }
        tickShockwaves(current);
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(level);
        long tick = current.m_129921_();
        tickExplosionVisuals(tick);
        for (Map.Entry<String, ChampionsCosmosSavedData.BodyRecord> entry :
                data.bodySnapshot().entrySet()) {
            ChampionsCosmosSavedData.BodyRecord record = entry.getValue();
            if (!record.state().destructive()) {
                continue;
            }
            CosmosBodyDefinition definition = definitionFromKey(entry.getKey());
            if (definition == null) {
                continue;
            }
            // Phase ticks advance every server tick, but the saved data is only marked dirty once
            // every 20.
            record.tickPhase();
            if (record.phaseTick() % 20 == 0) {
                data.m_77762_();
            }
            // Every 20 phase ticks a plain-key body in DESTABILIZING or CRITICAL may be stabilised
            // by its dominion shield; instance-keyed copies never are.
            if (record.phaseTick() % 20 == 0
                    && entry.getKey().equals(definition.id())
                    && (record.state() == CosmosBodyState.DESTABILIZING
                    || record.state() == CosmosBodyState.CRITICAL)
                    && ChampionsCosmosDominion.shouldStabilize(definition)) {
                UUID initiator = record.initiator();
                transition(data, entry.getKey(), record, CosmosBodyState.STABILIZED, 0, definition);
                record.clearSession();
                record.setInstability(BigDecimal.ZERO);
                ChampionsCosmosDominion.onStabilized(current, definition, initiator);
                logDebug("stabilized by dominion shield body=%s", definition.id());
                continue;
            }
            // Phase machine: DESTABILIZING turns CRITICAL after destabilizingTicks; CRITICAL then
            // stabilises if instability fell to zero or below, otherwise detonates; DETONATING
            // ends in commitDestroyed.
            if (record.state() == CosmosBodyState.DESTABILIZING
                    && record.phaseTick() >= definition.destabilizingTicks()) {
                transition(data, entry.getKey(), record, CosmosBodyState.CRITICAL, 0, definition);
            } else if (record.state() == CosmosBodyState.CRITICAL
                    && record.phaseTick() >= definition.criticalTicks()) {
                if (record.instability().signum() <= 0) {
                    transition(data, entry.getKey(), record, CosmosBodyState.STABILIZED, 0, definition);
                    continue;
                }
                transition(data, entry.getKey(), record, CosmosBodyState.DETONATING, 0, definition);
            } else if (record.state() == CosmosBodyState.DETONATING
                    && record.phaseTick() >= definition.detonationTicks()) {
                commitDestroyed(current, level, entry.getKey(), record, definition);
            }
        }
        cleanupCooldowns(tick);
        CONTRIBUTIONS_THIS_TICK.clear();
    }

    /**
     * Cancels natural and chunk-generation mob spawns in the space and surface dimensions.
     */
    @SubscribeEvent
    public static void onCosmosNaturalMobSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (!(event.getEntity() instanceof Mob)) {
            return;
        }
        MobSpawnType type = event.getSpawnType();
        if (type != MobSpawnType.NATURAL && type != MobSpawnType.CHUNK_GENERATION) {
            return;
        }
        String dimension = event.getEntity().m_9236_().m_46472_().m_135782_().toString();
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        if (!dimension.equals(config.spaceDimension) && !dimension.equals(config.surfaceDimension)) {
            return;
        }
        event.setSpawnCancelled(true);
        event.setResult(Event.Result.DENY);
    }

    /**
     * Every fifth player tick, lookahead tickets go on chunks along the horizontal path; previous
     * is last tick's position, so the difference is the velocity in blocks per tick.
     */
    private static void requestChunksAhead(ServerPlayer player, Vec3 previous) {
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        if (!config.chunkLookaheadEnabled || previous == null || player.f_19797_ % 5 != 0) {
            return;
        }
        for (Vec3 point : lookaheadPoints(player.m_20182_(), player.m_20182_().m_82546_(previous),
                config.chunkLookaheadMinSpeed, config.chunkLookaheadSeconds)) {
            ChunkPos chunk = new ChunkPos(BlockPos.m_274446_(point));
            player.m_284548_().m_7726_().m_8387_(
                    COSMOS_LOOKAHEAD, chunk, config.chunkLookaheadRadius, chunk);
        }
    }

    /**
     * Projects up to six points ahead of the player along the horizontal velocity.
     *
     * @param velocity player-position delta from the previous server tick
     * @return an empty list below the configured speed threshold
     */
    static List<Vec3> lookaheadPoints(Vec3 position, Vec3 velocity, double minSpeed, double seconds) {
        double speed = Math.hypot(velocity.f_82479_, velocity.f_82481_);
        if (!Double.isFinite(speed) || speed < minSpeed || speed <= 0.0) {
            return List.of();
        }
        // Example: 4 blocks per tick over 3 seconds reach min(416, 4 × 20 × 3) = 240 blocks,
        // giving points at 96, 160 and 224.
        double reach = Math.min(416.0, speed * 20.0 * seconds);
        List<Vec3> points = new ArrayList<>(6);
        for (double distance = 96.0; distance <= reach && points.size() < 6; distance += 64.0) {
            points.add(position.m_82520_(velocity.f_82479_ / speed * distance, 0.0,
                    velocity.f_82481_ / speed * distance));
        }
        return List.copyOf(points);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // In space: teleport detection, collision with solid bodies and automatic entry. On a
        // surface: context reconciliation, the incomplete-terrain guard, surface wrapping and the
        // climb back to orbit. A disabled cosmos cancels all pending travel state each tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        CosmosSurfaceTickets.tick(player, ChampionsCosmosConfig.get().enabled);
        if (!ChampionsCosmosConfig.get().enabled) {
            TravessiaService.teleporteExterno(player);
            CosmosNavigationService.cancel(player);
            cancelPendingEntry(player);
            SURFACE_EXIT_INTENTS.remove(player.m_20148_());
            PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
            PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
            return;
        }
        if (inSpace(player)) {
            migrateLegacyOrbit(player);
            Vec3 current = player.m_20182_();
            Vec3 previous = PREVIOUS_PLAYER_POSITIONS.get(player.m_20148_());
            if (previous != null && current.m_82557_(previous) > 512.0 * 512.0) {
                // A jump this large is treated as a completed teleport.
                surfaceTeleportCompleted(player, player.m_9236_().m_46472_().m_135782_().toString(),
                        previous.f_82480_);
                previous = null;
            }
            if (previous == null) {
                // Without a previous position, push the player out if embedded in a body.
                Vec3 push = embeddedPush(player, current);
                // The push is overshot by an extra quarter block along its direction so the player
                // settles clear of the surface.
                if (push != null && settleOutside(player,
                        current.m_82549_(push).m_82549_(push.m_82541_().m_82490_(0.25)))) {
                    current = player.m_20182_();
                }
            }
            // With a previous position, this tick's movement is rerun through asteroid collision.
            // If it had to change and the player was embedded and could be settled outside, they
            // are stopped; otherwise they are placed at the corrected position and velocity loses
            // its part pointing into the surface.
            if (previous != null) {
                Vec3 requested = current.m_82546_(previous);
                Vec3 corrected = resolveSolidAsteroidMovement(player, previous, requested);
                if (corrected.m_82557_(requested) > 1.0E-8) {
                    Vec3 push = embeddedPush(player, previous);
                    if (push != null && settleOutside(player, previous.m_82549_(corrected))) {
                        player.m_20256_(Vec3.f_82478_);
                    } else {
                        player.m_6034_(
                                previous.f_82479_ + corrected.f_82479_,
                                previous.f_82480_ + corrected.f_82480_,
                                previous.f_82481_ + corrected.f_82481_);
                        player.m_20256_(resolveSlide(player.m_20184_(), corrected, requested));
                    }
                }
            }
            PREVIOUS_PLAYER_POSITIONS.put(player.m_20148_(), player.m_20182_());
            requestChunksAhead(player, previous);
            tickAutomaticEntry(player);
            return;
        }
        // Away from space, movement tracking and any pending entry are dropped.
        PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
        PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
        CosmosEntryAttempt dropped = PENDING_ENTRIES.remove(player.m_20148_());
        if (dropped != null && ChampionsCombatDebug.enabled()) {
            LogUtil.info(Env.SERVER, "Cosmos pending entry '{}' dropped for {}: not in space (dim={})",
                    dropped.id(), player.m_36316_().getName(),
                    player.m_9236_().m_46472_().m_135782_());
        }
        // Dormant-cell discovery, which scans all definitions, runs one tick in 20 per player,
        // offset by f_19797_ plus m_19879_ so players are spread over different ticks.
        reconcileSurfaceContext(player,
                Math.floorMod(player.f_19797_ + player.m_19879_(), 20) == 0);
        // Below the exit altitude the incomplete-surface guard may take over the tick.
        if (player.m_20186_() < ChampionsCosmosConfig.get().surfaceExitAltitude
                && !guardIncompleteSurface(player)) {
            return;
        }
        if (!player.m_6084_() || player.m_5833_()) {
            SURFACE_EXIT_INTENTS.remove(player.m_20148_());
            return;
        }
        if (ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
            return;
        }
        if (ENTRY_COOLDOWNS.getOrDefault(player.m_20148_(), 0L)
                > player.f_8924_.m_129921_()) {
            return;
        }
        String bodyId = currentBody(player);
        CosmosBodyDefinition definition = definition(bodyId);
        if (definition == null || !player.m_9236_().m_46472_().m_135782_().toString()
                .equals(definition.dimension())) {
            return;
        }
        // A recent teleport across the exit altitude counts as a request to leave while its intent
        // has not expired and the player is still in its dimension; a stale intent is discarded.
        SurfaceExitIntent intent = SURFACE_EXIT_INTENTS.get(player.m_20148_());
        boolean teleportedUp = intent != null
                && intent.expires() >= player.f_8924_.m_129921_()
                && intent.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString());
        if (intent != null && !teleportedUp) {
            SURFACE_EXIT_INTENTS.remove(player.m_20148_());
        }
        // Staying means wrapSurface keeps the player within the periodic cell; leaving may be
        // intercepted by TravessiaService before orbit is called.
        if (!CosmosSurfaceTravel.shouldExit(player.m_20186_(), ChampionsCosmosConfig.get().surfaceExitAltitude,
                hasActiveTravelFlight(player), teleportedUp)) {
            wrapSurface(player, definition);
            return;
        }
        if (TravessiaService.interceptarSaida(player, definition, teleportedUp)) {
            return;
        }
        orbit(player, definition.id());
    }

    /**
     * Protects players on a surface cell still building (terrain version 4+, not ready) and
     * returns true when onPlayerTick should carry on. While the player's chunk is complete or
     * shows terrain and they are within the cell radius, the position is stored as safe. Otherwise
     * they are moved back to the last safe spot or the cell centre, or sent to orbit, and false is
     * returned.
     */
    private static boolean guardIncompleteSurface(ServerPlayer player) {
        CosmosBodyDefinition body = definition(currentBody(player));
        if (body == null || body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION
                || !player.m_9236_().m_46472_().m_135782_().toString().equals(body.dimension())) {
            LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
            return true;
        }
        String key = cellKey(body, player);
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(player.m_284548_());
        ChampionsCosmosSavedData.CellRecord cell = data.cell(key);
        if (cell == null || cell.terrainVersion() < 4 || cell.ready()) {
            LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
            return true;
        }
        scheduleCell(player.m_284548_(), body, key, cell, player.m_20148_());
        int index = cell.chunkIndex(player.m_146902_().f_45578_, player.m_146902_().f_45579_);
        // The negated test holds when the chunk is complete or has terrain and the player is
        // within cell.radius() on both axes.
        if (!(!data.chunkComplete(key, index)
                && !surfacePresent(player.m_284548_(), player.m_146902_().f_45578_, player.m_146902_().f_45579_)
                || !(Math.abs(player.m_20185_() - cell.x()) <= cell.radius())
                || !(Math.abs(player.m_20189_() - cell.z()) <= cell.radius()))) {
            LAST_SAFE_SURFACE_POSITIONS.put(player.m_20148_(), new SafeSurfacePosition(key, player.m_20182_()));
            return true;
        }
        SafeSurfacePosition previous = LAST_SAFE_SURFACE_POSITIONS.get(player.m_20148_());
        Vec3 requested = previous != null && previous.key().equals(key)
                ? previous.position()
                : new Vec3(cell.x() + 0.5, player.m_284548_().m_141937_() + 46 + 2.0,
                cell.z() + 0.5);
        if (!data.landingReady(key)) {
            orbit(player, body.id());
            return false;
        }
        Vec3 safe = safeLanding(player.m_284548_(), player, requested);
        // A safe spot outside the cell or on an unfinished chunk is replaced by a search from the
        // cell centre 48 blocks above the level floor.
        if (safe != null && (Math.abs(safe.f_82479_ - cell.x()) > cell.radius()
                || Math.abs(safe.f_82481_ - cell.z()) > cell.radius()
                || !data.chunkComplete(key, cell.chunkIndex(
                Math.floorDiv(Mth.m_14107_(safe.f_82479_), 16), Math.floorDiv(Mth.m_14107_(safe.f_82481_), 16))))) {
            safe = safeLanding(player.m_284548_(), player,
                    new Vec3(cell.x() + 0.5, player.m_284548_().m_141937_() + 46 + 2.0,
                            cell.z() + 0.5));
        }
        if (safe == null || !teleportWithPod(player, player.m_284548_(), safe)) {
            orbit(player, body.id());
        }
        player.m_20256_(Vec3.f_82478_);
        return false;
    }

    // A still valid pending entry is retried every five ticks; otherwise the nearest body whose
    // entry sphere was crossed since the last tick (or reached while flying) is entered.
    private static void tickAutomaticEntry(ServerPlayer player) {
        // The previous centre is swapped out even while navigating, so the swept test always
        // compares consecutive ticks.
        Vec3 current = player.m_20191_().m_82399_();
        Vec3 previous = PREVIOUS_SPACE_POSITIONS.put(player.m_20148_(), current);
        if (CosmosNavigationService.active(player)) {
            return;
        }
        Set<String> cancelled = CANCELLED_ENTRIES.get(player.m_20148_());
        if (cancelled != null) {
            // A cancellation expires once the player is outside the body's entry radius or the
            // body no longer resolves.
            cancelled.removeIf(retainedId -> {
                CosmosBodyDefinition body = definition(retainedId);
                return body == null || !withinEntryRadius(player, body);
            });
            if (cancelled.isEmpty()) CANCELLED_ENTRIES.remove(player.m_20148_());
        }
        CosmosEntryAttempt pending = PENDING_ENTRIES.get(player.m_20148_());
        if (pending != null) {
            CosmosBodyDefinition body = definition(pending.id());
            // A pending entry survives only while all it was made for still holds: alive, not
            // expired, same cell key and body generation, inside the entry radius and in an
            // enterable state.
            if (body != null && player.m_6084_() && !player.m_5833_()
                    && !pending.expired(player.f_8924_.m_129921_())
                    && pending.key().equals(cellKey(body, player))
                    && pending.generation().equals(generation(body.id(), player))
                    && withinEntryRadius(player, body) && definitionStateEnterable(body, player)) {
                holdPendingEntry(player, body);
                // Retries every fifth tick, and each retry restarts the entry cooldown.
                if (player.f_19797_ % 5 == 0) {
                    enter(player, body.id(), false);
                    ENTRY_COOLDOWNS.put(player.m_20148_(), (long) player.f_8924_.m_129921_()
                            + ChampionsCosmosConfig.get().entryCooldownTicks);
                }
                return;
            }
            if (ChampionsCombatDebug.enabled()) LogUtil.info(Env.SERVER,
                    "Cosmos pending entry '{}' dropped for {}: body={} alive={} expired={} key={} generation={} radius={} state={} pos={}",
                    pending.id(), player.m_36316_().getName(), body != null,
                    player.m_6084_(), pending.expired(player.f_8924_.m_129921_()),
                    body == null || pending.key().equals(cellKey(body, player)),
                    body == null || pending.generation().equals(generation(body.id(), player)),
                    body == null || withinEntryRadius(player, body),
                    body == null || definitionStateEnterable(body, player),
                    player.m_20182_());
            cancelPendingEntry(player);
            if (pending.expired(player.f_8924_.m_129921_()))
                player.m_5661_(Component.m_237115_(
                        "gui.dragonminez.radar.timeout"), true);
            return;
        }
        // New automatic entries need a previous position, an expired cooldown and no air dash in
        // progress.
        if (previous == null || !player.m_6084_() || player.m_5833_()
                || ENTRY_COOLDOWNS.getOrDefault(player.m_20148_(), 0L)
                        > player.f_8924_.m_129921_()
                || StatsProvider.get(StatsCapability.INSTANCE, player)
                        .map(stats -> stats.getMovement().isAirDashing()).orElse(false)) {
            return;
        }
        CosmosBodyDefinition nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        boolean sweptContact = false;
        for (CosmosBodyDefinition body : definitions()) {
            if (!body.landable() || (cancelled != null && cancelled.contains(body.id()))) continue;
            double radius = body.entryRadius();
            Vec3 center = new Vec3(body.x(), body.y(), body.z());
            // Swept: outside the sphere last tick and inside now, so the contact is where the
            // segment meets it. Active: already inside while flying. The body whose contact lies
            // closest to the previous position wins.
            boolean swept = previous.m_82557_(center) > radius * radius
                    && current.m_82557_(center) <= radius * radius;
            boolean active = !swept && current.m_82557_(center) <= radius * radius
                    && hasActiveTravelFlight(player);
            if (!swept && !active) continue;
            Vec3 at = swept ? segmentSphere(previous, current, center, radius) : current;
            if (at == null || at.m_82557_(previous) >= nearestDistance
                    || !definitionStateEnterable(body, player)) continue;
            nearest = body;
            nearestDistance = at.m_82557_(previous);
            sweptContact = swept;
        }
        if (nearest != null) {
            // Automatic entry discovers the body first, so crossing into an unknown body both
            // reveals and enters it.
            discover(player, nearest.id());
            enter(player, nearest.id(), sweptContact);
            ENTRY_COOLDOWNS.put(player.m_20148_(), (long) player.f_8924_.m_129921_()
                    + ChampionsCosmosConfig.get().entryCooldownTicks);
        }
    }

    // Canonical surfaces are cached once per server tick; a dimension claimed by more than
    // one canonical body resolves to no body. Without a server the lookup runs uncached.
    static CosmosBodyDefinition canonicalSurfaceBody(String dimension) {
        if (dimension == null || dimension.isBlank()) return null;
        if (server == null) return canonicalSurfaceBodyUncached(dimension);
        long tick = server.m_129921_();
        if (canonicalSurfaceTick != tick) {
            CANONICAL_SURFACES.clear();
            AMBIGUOUS_CANONICAL_SURFACES.clear();
            for (CosmosBodyDefinition body : definitions()) {
                if (body.surfaceMode() != CosmosSurfaceMode.CANONICAL_DIMENSION) continue;
                String bodyDimension = body.dimension();
                // A second claim removes the first claimant, and the dimension stays ambiguous for
                // the rest of the scan.
                if (AMBIGUOUS_CANONICAL_SURFACES.contains(bodyDimension)
                        || CANONICAL_SURFACES.putIfAbsent(bodyDimension, body) != null) {
                    CANONICAL_SURFACES.remove(bodyDimension);
                    AMBIGUOUS_CANONICAL_SURFACES.add(bodyDimension);
                }
            }
            canonicalSurfaceTick = tick;
        }
        return CANONICAL_SURFACES.get(dimension);
    }

    /**
     * Same rule without caching: a second match returns null at once.
     */
    private static CosmosBodyDefinition canonicalSurfaceBodyUncached(String dimension) {
        CosmosBodyDefinition match = null;
        for (CosmosBodyDefinition body : definitions()) {
            if (body.surfaceMode() != CosmosSurfaceMode.CANONICAL_DIMENSION
                    || !dimension.equals(body.dimension())) continue;
            if (match != null) return null;
            match = body;
        }
        return match;
    }

    /**
     * Also resets the definitions snapshot, from which canonical surfaces are derived.
     */
    private static void invalidateCanonicalSurfaces() {
        definitionsTick = Long.MIN_VALUE;
        definitionsSnapshot = List.of();
        canonicalSurfaceTick = Long.MIN_VALUE;
        CANONICAL_SURFACES.clear();
        AMBIGUOUS_CANONICAL_SURFACES.clear();
    }

    /**
     * Called when retained definitions change; both caches depend on them.
     */
    static void onRetainedDefinitionChanged() {
        invalidateCanonicalSurfaces();
        invalidateCollisionSectors();
    }

    static void onDimensionConfigChanged() {
        invalidateCanonicalSurfaces();
        invalidateCollisionSectors();
    }

    private static void invalidateCollisionSectors() {
        collisionSectorRetained = Set.of();
        COLLISION_SECTORS.clear();
    }

    private static boolean hasActiveTravelFlight(ServerPlayer player) {
        // Ability flight, elytra gliding and riding a space pod count before the stats
        // capability is consulted.
        return player.m_150110_().f_35935_ || player.m_21255_()
                || player.m_20202_() instanceof SpacePodEntity
                || StatsProvider.get(StatsCapability.INSTANCE, player)
                        .map(data -> data.getCooldowns().isHasSaiyanFlight()
                                || data.getSkills().isSkillActive("androidflight"))
                        .orElse(false);
    }

    /**
     * Reacts to any completed teleport. Moves not made by this service or TravessiaService cancel
     * pending entry and navigation, and movement tracking is reset either way. A dimension change
     * extends the entry cooldown; a same-dimension teleport on a surface that crossed the exit
     * altitude leaves an exit intent.
     */
    public static void surfaceTeleportCompleted(ServerPlayer player, String sourceDimension,
                                                double sourceY) {
        if (player == null || !player.f_8924_.m_18695_()) return;
        if (!internalTeleport(player) && !TravessiaService.teleportando(player)) {
            TravessiaService.teleporteExterno(player);
            cancelPendingEntry(player);
            CosmosNavigationService.cancel(player);
        }
        PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
        PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
        LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
        SURFACE_EXIT_INTENTS.remove(player.m_20148_());
        if (!ChampionsCosmosConfig.get().enabled) return;
        // Arriving in another dimension only ever lengthens the cooldown.
        if (!Objects.equals(sourceDimension, player.m_9236_().m_46472_().m_135782_().toString())) {
            long atDestination = (long) player.f_8924_.m_129921_()
                    + ChampionsCosmosConfig.get().entryCooldownTicks;
            ENTRY_COOLDOWNS.merge(player.m_20148_(), atDestination, Math::max);
        }
        if (inSpace(player)) return;
        reconcileSurfaceContext(player);
        if (!Objects.equals(sourceDimension, player.m_9236_().m_46472_().m_135782_().toString())) return;
        // The intent lasts the entry cooldown plus 40 ticks, so it outlives the cooldown that
        // starts alongside it.
        if (CosmosSurfaceTravel.crossedByTeleport(sourceY, player.m_20186_(),
                ChampionsCosmosConfig.get().surfaceExitAltitude))
            SURFACE_EXIT_INTENTS.put(player.m_20148_(), new SurfaceExitIntent(sourceDimension,
                    player.f_8924_.m_129921_() + ChampionsCosmosConfig.get().entryCooldownTicks + 40L));
    }

    public static String reconcileSurfaceContext(ServerPlayer player) {
        return reconcileSurfaceContext(player, true);
    }

    /**
     * Works out whose surface the player is on: the stored body if they are inside its cell
     * footprint, else the single canonical body of the dimension, else, with discoverDormantCells,
     * the only generated cell containing them; two matching cells resolve to none. A change
     * rebinds the body, clears safe position and exit intent, extends the cooldown and pushes a
     * new surface context.
     */
    private static String reconcileSurfaceContext(ServerPlayer player, boolean discoverDormantCells) {
        if (player == null || !player.f_8924_.m_18695_()
                || !ChampionsCosmosConfig.get().enabled) return "";
        // In space the stored body is kept as it is.
        if (inSpace(player)) return currentBody(player);
        String storedId = currentBody(player);
        CosmosBodyDefinition subject = definition(storedId);
        CosmosBodyDefinition resolved = occupiesSurface(player, subject) ? subject : null;
        if (resolved == null) {
            resolved = canonicalSurfaceBody(player.m_9236_().m_46472_().m_135782_().toString());
            if (!occupiesSurface(player, resolved)) resolved = null;
        }
        if (discoverDormantCells && resolved == null) {
            String dimension = player.m_9236_().m_46472_().m_135782_().toString();
            for (CosmosBodyDefinition candidate : definitions()) {
                if (candidate.surfaceMode() != CosmosSurfaceMode.CANONICAL_DIMENSION
                        && dimension.equals(candidate.dimension())
                        && occupiesSurface(player, candidate)) {
                    if (resolved != null) { resolved = null; break; }
                    resolved = candidate;
                }
            }
        }
        String resolvedId = resolved == null ? "" : resolved.id();
        if (!storedId.equals(resolvedId)) {
            setCurrentBody(player, resolvedId);
            LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
            SURFACE_EXIT_INTENTS.remove(player.m_20148_());
            // Extend, never shorten, the entry cooldown when the surface body changes.
            long resumedAirCooldown = (long) player.f_8924_.m_129921_()
                    + ChampionsCosmosConfig.get().entryCooldownTicks;
            ENTRY_COOLDOWNS.merge(player.m_20148_(), resumedAirCooldown, Math::max);
            syncSurfaceContext(player);
        }
        return resolvedId;
    }

    /**
     * True when the player stands on this body: landable, in scope, in its dimension, an instance
     * member if the surface or policy is instance-bound, and for generated surfaces inside the
     * cell footprint.
     */
    private static boolean occupiesSurface(ServerPlayer player, CosmosBodyDefinition body) {
        if (body == null || !body.landable() || !sameDefinitionScope(body, player)
                || !body.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString())) return false;
        boolean isolatedSurface = body.surfaceMode() == CosmosSurfaceMode.INSTANCE_CELL
                || body.surfaceMode() == CosmosSurfaceMode.DEDICATED_INSTANCE_CELL;
        if ((isolatedSurface || effectivePolicy(body) == CosmosDestructionPolicy.INSTANCE_TEMPORARY)
                && !ChampionsInstanceService.membership(player).isInstance()) return false;
        if (body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) return true;
        ChampionsCosmosSavedData.CellRecord cell = ChampionsCosmosSavedData.get(player.m_284548_())
                .cell(cellKey(body, player));
        return cell != null && CosmosSurfaceTravel.containsCell(player.m_20185_(),
                player.m_20189_(), cell.x(), cell.z(), surfaceFootprint(cell));
    }

    /**
     * Footprint half-size from CosmosSurfaceTravel, based on periodic, terrainVersion, radius and
     * buildRadius.
     */
    static int surfaceFootprint(ChampionsCosmosSavedData.CellRecord cell) {
        return CosmosSurfaceTravel.footprint(cell.periodic(), cell.terrainVersion(),
                cell.radius(), cell.buildRadius());
    }

    private static boolean surfaceCellOccupied(ServerLevel level, ChampionsCosmosSavedData.CellRecord cell) {
        // A player within the cell radius plus eight blocks counts as an occupant.
        for (ServerPlayer nearby : level.m_6907_()) {
            if (Math.abs(nearby.m_20185_() - cell.x()) <= cell.radius() + 8
                    && Math.abs(nearby.m_20189_() - cell.z()) <= cell.radius() + 8) return true;
        }
        return false;
    }

    /**
     * Keeps a player on a periodic cell by moving them to the equivalent point one period back
     * once they pass the edge. Positions are wrapped relative to the cell centre; while the
     * wrapped point is not built or loaded, a destination ticket keeps it coming and the wrap
     * waits.
     */
    private static void wrapSurface(ServerPlayer player, CosmosBodyDefinition body) {
        if (body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) return;
        String key = cellKey(body, player);
        ChampionsCosmosSavedData.CellRecord cell = surfaceCell(player, body.id());
        if (cell == null || !cell.periodic()) return;
        if (!BUILD_JOBS.containsKey(key) && (cell.terrainVersion() < 5 || !cell.ready())) {
            // Cells below terrain version 5 or not ready get their visual apron upgraded
            // and are scheduled for building again.
            cell = ChampionsCosmosSavedData.get(player.m_284548_()).upgradeVisualApron(key);
            scheduleCell(player.m_284548_(), body, key, cell, player.m_20148_());
        }
        // Outside the visual footprint no wrap takes place.
        double relativeX = player.m_20185_() - cell.x();
        double relativeZ = player.m_20189_() - cell.z();
        int visualFootprint = surfaceFootprint(cell);
        if (Math.abs(relativeX) > visualFootprint || Math.abs(relativeZ) > visualFootprint) return;
        int period = CosmosPlanetTerrain.period(cell.radius());
        ServerLevel level = player.m_284548_();
        double wrappedX = CosmosPlanetTerrain.wrap(relativeX, period);
        double wrappedZ = CosmosPlanetTerrain.wrap(relativeZ, period);
        // Wrapping changed nothing, so the player is inside the period and any held destination is
        // released.
        if (Math.abs(wrappedX - relativeX) < 0.001 && Math.abs(wrappedZ - relativeZ) < 0.001) {
            CosmosSurfaceTickets.clearDestination(player);
            return;
        }
        // The target is the same spot wrapped back into the cell's period.
        Vec3 target = new Vec3(cell.x() + wrappedX, player.m_20186_(), cell.z() + wrappedZ);
        BlockPos landing = BlockPos.m_274446_(target);
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(level);
        // The destination counts as absent only if the cell is unfinished, its chunk isn't
        // complete (or the cell predates per-chunk tracking at version 4), and the chunk shows no
        // terrain.
        boolean destinationAbsent = !cell.ready()
                && (cell.terrainVersion() < 4 || !data.chunkComplete(key,
                        cell.chunkIndex(Math.floorDiv(landing.m_123341_(), 16),
                                Math.floorDiv(landing.m_123343_(), 16))))
                && !surfacePresent(level, landing.m_123341_() >> 4, landing.m_123343_() >> 4);
        if (destinationAbsent || !chunksLoaded(level, landing.m_123341_() >> 4,
                landing.m_123343_() >> 4, 1)) {
            // Keep the destination loaded until the wrap can be made.
            CosmosSurfaceTickets.destination(player, target);
            if (Math.abs(relativeX) > cell.radius() + 16 || Math.abs(relativeZ) > cell.radius() + 16) {
                // Far outside the cell, horizontal motion and descent stop while waiting.
                player.m_20334_(0.0, Math.max(0.0, player.m_20184_().f_82480_), 0.0);
                player.f_19864_ = true;
            }
            return;
        }
        CosmosSurfaceTickets.clearDestination(player);
        if (!level.m_6857_().m_61937_(landing)) return;
        // Raise the target by up to 16 blocks until a wrap plan can be prepared.
        int landingOffset = 0;
        CosmosPlayerWrap.Plan plan = CosmosPlayerWrap.prepare(player, target);
        while (landingOffset < 16 && plan == null) {
            landingOffset++;
            plan = CosmosPlayerWrap.prepare(player, target.m_82520_(0.0, landingOffset, 0.0));
        }
        if (plan == null) return;
        // After a failed wrap no new attempt is made for 40 ticks.
        if (WRAP_RETRY.getOrDefault(player.m_20148_(), 0L) > player.f_8924_.m_129921_()) return;
        Vec3 momentum = player.m_20184_();
        // chunkX and chunkZ hold the rounded block shift; when both are multiples of 16 and no
        // lift was needed, the client gets a pre-wrap packet and afterwards a confirm or a
        // reversing packet. Example: a shift of -512 blocks qualifies, -500 does not.
        int chunkX = (int) Math.round(target.f_82479_ - player.m_20185_());
        int chunkZ = (int) Math.round(target.f_82481_ - player.m_20189_());
        boolean renderSubstep = chunkX % 16 == 0 && chunkZ % 16 == 0 && landingOffset == 0;
        if (renderSubstep) {
            // A whole-chunk shift lets the client move its view along with the player;
            // it is confirmed after the move or reverted when the move fails.
            NetworkHandler.sendToPlayer(new CosmosSurfaceWrapS2C(
                    chunkX, chunkZ, momentum, false), player);
        }
        // The move counts only when CombatTeleport reports it sent and the wrap plan commits;
        // velocity is then restored so the wrap keeps momentum.
        boolean globalUpdateSent = CombatTeleport.moveRelative(player, target.f_82479_,
                target.f_82480_ + landingOffset, target.f_82481_);
        boolean executed = globalUpdateSent && plan.commit();
        if (executed) {
            if (renderSubstep) {
                NetworkHandler.sendToPlayer(CosmosSurfaceWrapS2C.confirmed(momentum), player);
            } else if (player.m_20159_()) {
                player.f_8906_.m_9829_(new ClientboundMoveVehiclePacket(player.m_20201_()));
            }
            player.f_8906_.m_9953_();
            player.m_20256_(momentum);
            player.f_19789_ = 0.0F;
            LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
        } else {
            if (renderSubstep) {
                NetworkHandler.sendToPlayer(new CosmosSurfaceWrapS2C(
                        -chunkX, -chunkZ, momentum, true), player);
            }
            WRAP_RETRY.put(player.m_20148_(), player.f_8924_.m_129921_() + 40L);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops every UUID-keyed per-player entry except INTERNAL_TELEPORTS and
        // CONTRIBUTIONS_THIS_TICK, which are emptied within a call or a tick anyway.
        if (event.getEntity() instanceof ServerPlayer player) {
            ENTRY_COOLDOWNS.remove(player.m_20148_());
            SURFACE_EXIT_INTENTS.remove(player.m_20148_());
            IMPACT_FEEDBACK_COOLDOWNS.remove(player.m_20148_());
            WRAP_RETRY.remove(player.m_20148_());
            PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
            PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
            LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
            SURFACE_MIGRATIONS.remove(player.m_20148_());
            PENDING_ENTRIES.remove(player.m_20148_());
            CANCELLED_ENTRIES.remove(player.m_20148_());
            PROCEDURAL_DELIVERED.remove(player.m_20148_());
            SOLAR_EXPOSURE_TICKS.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Death ends any cosmos trip: pending state is dropped and the return point and current
        // body are cleared.
        if (event.getEntity() instanceof ServerPlayer player) {
            SURFACE_EXIT_INTENTS.remove(player.m_20148_());
            PENDING_ENTRIES.remove(player.m_20148_());
            CANCELLED_ENTRIES.remove(player.m_20148_());
            PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
            PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
            LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
            SOLAR_EXPOSURE_TICKS.remove(player.m_20148_());
            clearReturn(player);
            setCurrentBody(player, "");
        }
    }

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		// After any dimension change: tracking is reset, the entry cooldown extended and the
		// surface context reconciled. Being outside both cosmos dimensions and every body surface
		// clears the return point and current body, and the player is resynchronised.
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		PENDING_ENTRIES.remove(player.m_20148_());
		PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
		SOLAR_EXPOSURE_TICKS.remove(player.m_20148_());
		PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
		LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
		SURFACE_EXIT_INTENTS.remove(player.m_20148_());
		ENTRY_COOLDOWNS.merge(player.m_20148_(),
			(long) player.f_8924_.m_129921_() + ChampionsCosmosConfig.get().entryCooldownTicks, Math::max);
		reconcileSurfaceContext(player);
		String configuredSpace = ChampionsCosmosConfig.get().spaceDimension;
		String configuredSurface = ChampionsCosmosConfig.get().surfaceDimension;
		String dimension = player.m_9236_().m_46472_().m_135782_().toString();
		CosmosBodyDefinition body = definition(currentBody(player));
		boolean currentSurface = occupiesSurface(player, body);
		if (!dimension.equals(configuredSpace) && !dimension.equals(configuredSurface) && !currentSurface) {
			clearReturn(player);
			setCurrentBody(player, "");
		}
		// Leaving space resets which procedural bodies count as delivered.
		if (!dimension.equals(configuredSpace))
			PROCEDURAL_DELIVERED.remove(player.m_20148_());
		syncForPlayer(player);
	}
	/**
	 * Finalises a detonation: marks the record DESTROYED, posts the destroyed event (plain-key
	 * bodies also notify the API and dominion), broadcasts a removal, starts a shockwave, creates
	 * debris, and handles players still bound to the body. Residents in the body's dimension take
	 * Float.MAX_VALUE damage and lose their binding; players in space bound to it are left alone.
	 */
	private static void commitDestroyed(MinecraftServer server, ServerLevel level, String key,
										ChampionsCosmosSavedData.BodyRecord record,
										CosmosBodyDefinition definition) {
		UUID session = record.session();
		record.transition(CosmosBodyState.DESTROYED, 0);
		record.clearSession();
		level.m_8895_();
		ChampionsCosmosSavedData.get(level).m_77762_();
		ServerPlayer initiator = record.initiator() == null ? null
			: server.m_6846_().m_11259_(record.initiator());
		MinecraftForge.EVENT_BUS.post(new CosmosBodyDestroyedEvent(initiator, definition.id(), session));
		if (key.equals(definition.id())) {
			ChampionsCosmosApi.notifyDestroyed(record.initiator(), definition.id(), session);
			ChampionsCosmosDominion.onDestroyed(server, record.initiator(), definition);
		}
		broadcastState(key, record, definition, true);
		// The shockwave starts at max(1, collisionRadius) and lasts detonationTicks / 2 clamped to
		// 20..60 ticks: 200 detonation ticks give 60, 30 give 20.
		SHOCKWAVES.put(session, new Shockwave(session, key, definition.id(), new Vec3(definition.x(),
			definition.y(), definition.z()), Math.max(1.0D, definition.collisionRadius()),
			server.m_129921_(),
			Math.max(20, Math.min(60, definition.detonationTicks() / 2))));
		createPersistentDebris(server, level, key, record, definition, session);
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			// Only players whose current body is this one and whose instance matches the key are
			// affected.
			if (!definition.id().equals(currentBody(player)) || !sameInstanceKey(key, player)) {
				continue;
			}
			boolean surfaceResident = !inSpace(player)
				&& player.m_9236_().m_46472_().m_135782_().toString().equals(definition.dimension());
			if (surfaceResident) {
				// Creative and spectator players are moved to orbit instead of being killed.
				if (player.m_7500_() || player.m_5833_()) {
					evacuateDestroyedResident(player, definition);
					continue;
				}
				player.m_6469_(player.m_269291_().m_269341_(), Float.MAX_VALUE);
				clearReturn(player);
				setCurrentBody(player, "");
			}
		}
	}
	/**
	 * Moves a resident to the body's orbit point, keeps the destroyed body as their current body
	 * and resynchronises them.
	 */
	private static void evacuateDestroyedResident(ServerPlayer player, CosmosBodyDefinition definition) {
		Vec3 orbit = orbitPosition(definition);
		ServerLevel space = level(player.m_20194_(), ChampionsCosmosConfig.get().spaceDimension);
		if (space == null) {
			return;
		}
		player.m_8999_(space, orbit.f_82479_, orbit.f_82480_, orbit.f_82481_,
			player.m_146908_(), player.m_146909_());
		setCurrentBody(player, definition.id());
		// Drop the previous position so the teleport is not read as movement.
		PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
		syncForPlayer(player);
	}

	/** Creates procedural debris once for a destroyed parent body. */
	private static void createPersistentDebris(MinecraftServer current, ServerLevel level, String parentKey,
											   ChampionsCosmosSavedData.BodyRecord parentRecord,
											   CosmosBodyDefinition parent, UUID session) {
		// Runs once per parent: asteroids and records with debris already resolved are skipped,
		// and markDebrisResolved must succeed first; the flag is saved even when no debris ends up
		// placed.
		if (current == null || level == null || parentRecord == null || parent == null
			|| parent.kind() == CosmosBodyKind.ASTEROID || parentRecord.debrisResolved()) {
			return;
		}
		ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
		if (!parentRecord.markDebrisResolved())
			return;
		ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(current.m_129783_());
		saved.m_77762_();
		// Debris count is explosionMinerableDebris clamped to 0..32, limited by the per-scope cap
		// (0..128) minus unbroken debris already there: requested 6, cap 20, existing 17 gives 3.
		int requested = Math.max(0, Math.min(32, config.explosionMinerableDebris));
		int cap = Math.max(0, Math.min(128, config.maxMinerableDebrisPerScope));
		if (requested == 0 || cap == 0)
			return;
		String scope = instanceScope(parentKey);
		int existing = activeDebrisCount(saved, scope);
		if (existing >= cap)
			return;
		int remaining = Math.min(requested, cap - existing);
		// The base seed mixes the session id (or the record generation without one) with the
		// parent id hash, so the same destruction always yields the same debris.
		long baseSeed = mix64((session == null ? parentRecord.generation().getMostSignificantBits() : session.getMostSignificantBits())
			^ (session == null ? parentRecord.generation().getLeastSignificantBits() : session.getLeastSignificantBits())
			^ parent.id().hashCode());
		CosmosDestructionPolicy policy = effectivePolicy(parent);
		if (policy == CosmosDestructionPolicy.INDESTRUCTIBLE)
			return;
		for (int index = 0; index < remaining; index++) {
			// Try a few seeded positions around the parent until one is clear of other bodies.
			Vec3 position = null;
			long seed = mix64(baseSeed + -7046029254386353131L * (index + 1L));
			for (int attempt = 0; attempt < 12 && position == null; attempt++) {
				long value = mix64(seed + attempt * -3335678366873096957L);
				double azimuth = unsignedUnit(value) * Math.PI * 2.0D;
				// asin(2u − 1) with a uniform azimuth spreads directions evenly over the sphere,
				// and the vertical offset is flattened to 72%. Distance is 1.15 to 1.6 collision
				// radii, but at least 12 blocks beyond the surface.
				double elevation = Math.asin(sampleUnit(value, -3335678366873096957L) * 2.0D - 1.0D);
				double radial = Math.max(parent.collisionRadius() + 12.0D,
						parent.collisionRadius() * (1.15D + 0.45D * sampleUnit(value, -7723592293110705685L)));
				Vec3 candidate = new Vec3(parent.x() + Math.cos(elevation) * Math.cos(azimuth) * radial,
					parent.y() + Math.sin(elevation) * radial * 0.72D,
					parent.z() + Math.cos(elevation) * Math.sin(azimuth) * radial);
				if (validDebrisPosition(saved, parent, candidate, scope))
					position = candidate;
			}
			if (position == null)
				continue;
			// Ids look like "dragonminez:debris/<base-36 token>/<index>"; an id over 128
			// characters or already resolving skips that piece.
			String token = Long.toUnsignedString(mix64(baseSeed ^ index * 7146057691288625177L), 36);
			String id = "dragonminez:debris/" + token + "/" + index;
			if (id.length() > 128 || definition(id) != null)
				continue;
			try {
				JsonObject json = new JsonObject();
				json.addProperty("id", id);
				json.addProperty("name", parent.name() + " debris " + (index + 1));
				json.addProperty("kind", CosmosBodyKind.ASTEROID.name());
				json.addProperty("system", parent.system());
				json.addProperty("parent_id", parent.id());
				json.addProperty("landable", false);
				json.addProperty("x", position.f_82479_);
				json.addProperty("y", position.f_82480_);
				json.addProperty("z", position.f_82481_);
				json.addProperty("visual_radius", 3.0D + 2.0D * sampleUnit(seed, 7146057691288625177L));
				json.addProperty("collision_radius", 3.0D);
				json.addProperty("atmosphere_radius", 3.0D);
				json.addProperty("entry_radius", 3.0D);
				json.addProperty("gravity", 0.0D);
				json.addProperty("dimension", ChampionsCosmosConfig.get().spaceDimension);
				json.addProperty("surface_mode", CosmosSurfaceMode.CANONICAL_DIMENSION.name());
				json.addProperty("destruction_policy", policy.name());
				json.addProperty("destruction_requirement", "0");
				json.addProperty("celestial_multiplier", "1");
				json.addProperty("detonation_ticks", 20);
				json.addProperty("destabilizing_ticks", 20);
				json.addProperty("critical_ticks", 20);
				json.addProperty("discovered_by_default", true);
				json.addProperty("protected_by_story", false);
				json.addProperty("visual_profile", PlanetVisualArchetype.ROCKY.name());
				json.addProperty("resource_profile", "dragonminez:asteroid");
				json.addProperty("richness", parent.richnessDefault());
				json.addProperty("visual_seed", seed);
				json.addProperty("visual_generation_version", 1);
				if (!scope.isBlank())
					json.addProperty("scope_key", scope);
				CosmosBodyDefinition debris = CosmosBodyDefinition.fromJson(ResourceLocation.parse(id), json);
				// Instance debris stays in memory only; any other policy retains it in saved data.
				if (policy == CosmosDestructionPolicy.INSTANCE_TEMPORARY) {
					TEMPORARY_DEFINITIONS.put(id, debris);
					invalidateCanonicalSurfaces();
				} else {
					saved.retainDefinition(debris);
				}
				// Instance debris keys carry the scope suffix, matching what bodyKey yields for
				// instance members.
				String bodyKey = policy == CosmosDestructionPolicy.INSTANCE_TEMPORARY ? id + scopeSuffix(scope) : id;
				ChampionsCosmosSavedData.BodyRecord record = saved.bodyOrCreate(bodyKey,
					stableGeneration(bodyKey), policy, seed, debris.visualProfile(), 1);
				CosmosAsteroidMiningProfile mining = ChampionsCosmosMiningRegistry.get(debris.resourceProfile());
				if (record != null && record.initializeMining(mining))
					saved.m_77762_();
				// Send the new debris right away to players already in space.
				for (ServerPlayer viewer : current.m_6846_().m_11314_()) {
					if (viewer.m_9236_().m_46472_().m_135782_().toString().equals(config.spaceDimension)
						&& sameDefinitionScope(debris, viewer)) {
						sendIntactSnapshot(viewer, debris);
					}
				}
			} catch (RuntimeException exception) {
				LogUtil.warn(Env.SERVER, "Skipping invalid generated cosmos debris {}: {}", id, exception.getMessage());
			}
		}
	}
	private static String scopeSuffix(String scope) {
		return scope == null || scope.isBlank() ? "" : scope.substring(scope.indexOf('@'));
	}

	private static String instanceScope(String key) {
		if (key == null) {
			return "";
		}
		int separator = key.indexOf('@');
		return separator < 0 || separator + 1 >= key.length() ? "" : "@" + key.substring(separator + 1);
	}

	private static boolean sameDebrisScope(String left, String right) {
		String a = instanceScope(left);
		String b = instanceScope(right);
		return a.equals(b);
	}

	/**
	 * Counts debris asteroids of this scope that are not yet mining-broken; debris without a
	 * record counts as active.
	 */
	private static int activeDebrisCount(ChampionsCosmosSavedData saved, String scope) {
		if (saved == null) {
			return 0;
		}
		int count = 0;
		for (CosmosBodyDefinition value : definitions()) {
			if (value == null || value.kind() != CosmosBodyKind.ASTEROID
				|| !value.id().startsWith("dragonminez:debris/") || !sameDebrisScope(value.scopeKey(), scope)) {
				continue;
			}
			String key = value.id() + scopeSuffix(scope);
			ChampionsCosmosSavedData.BodyRecord record = saved.body(key);
			if (record == null || !record.miningBroken()) {
				count++;
			}
		}
		return count;
	}

	/** Checks that a debris position is finite and clear of other bodies in the same scope. */
	private static boolean validDebrisPosition(ChampionsCosmosSavedData saved, CosmosBodyDefinition parent,
											   Vec3 candidate, String scope) {
		if (candidate == null || !Double.isFinite(candidate.m_7096_()) || !Double.isFinite(candidate.m_7098_())
			|| !Double.isFinite(candidate.m_7094_())) {
			return false;
		}
		for (CosmosBodyDefinition other : definitions()) {
			if (other == null || other.id().equals(parent.id()) || other.collisionRadius() <= 0.0D
				|| !sameDebrisScope(other.scopeKey(), scope)) {
				continue;
			}
			// Needs 9 blocks beyond another body's collision radius (3 for the debris plus 6
			// spacing) and must stay outside every landable body's entry sphere.
			double clearance = other.collisionRadius() + 3.0D + 6.0D;
			if (candidate.m_82557_(new Vec3(other.x(), other.y(), other.z())) < clearance * clearance) {
				return false;
			}
			if (other.landable() && candidate.m_82557_(new Vec3(other.x(), other.y(), other.z()))
				< other.entryRadius() * other.entryRadius()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Grows each shockwave's front linearly from inner to outer over its duration and hits players
	 * and space pods it has reached; expired waves are removed, and all are dropped without a
	 * space level.
	 */
	private static void tickShockwaves(MinecraftServer current) {
		if (current == null || SHOCKWAVES.isEmpty()) {
			return;
		}
		ServerLevel space = level(current, ChampionsCosmosConfig.get().spaceDimension);
		if (space == null) {
			SHOCKWAVES.clear();
			return;
		}
		long tick = current.m_129921_();
		Iterator<Map.Entry<UUID, Shockwave>> iterator = SHOCKWAVES.entrySet().iterator();
		while (iterator.hasNext()) {
			Shockwave wave = iterator.next().getValue();
			long age = tick - wave.createdTick;
			if (age > wave.duration) {
				iterator.remove();
				continue;
			}
			double progress = Math.max(0.0D, Math.min(1.0D, age / (double) wave.duration));
			double front = wave.inner + (wave.outer() - wave.inner) * progress;
			// Pods are searched within the front plus 8 blocks; players are tested directly.
			AABB area = new AABB(wave.center, wave.center).m_82400_(front + 8.0D);
			for (ServerPlayer player : current.m_6846_().m_11314_()) {
				if (player.m_9236_() == space && player.m_6084_() && sameShockwaveScope(wave.scopeKey, player)) {
					applyShockwaveHit(wave, player, tick, front);
				}
			}
			for (SpacePodEntity pod : space.m_6443_(SpacePodEntity.class, area,
				entity -> entity.m_6084_() && sameShockwaveScope(wave.scopeKey, entity))) {
				applyShockwaveHit(wave, pod, tick, front);
			}
		}
	}

	/**
	 * One hit per entity per wave once the front reaches it, with strength falling linearly from
	 * inner to outer. Example: inner 10, outer 30, entity at 20 gives fraction 0.5, so a player
	 * takes 20 × 0.25 = 5 damage and any entity is pushed outward by 0.6.
	 */
	private static void applyShockwaveHit(Shockwave wave, Entity entity, long tick, double front) {
		if (wave == null || entity == null || !entity.m_6084_()
			|| wave.hitAt.containsKey(entity.m_20148_())) {
			return;
		}
		double dx = entity.m_20185_() - wave.center.f_82479_;
		double dy = entity.m_20186_() - wave.center.f_82480_;
		double dz = entity.m_20189_() - wave.center.f_82481_;
		double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (distance > front) {
			return;
		}
		wave.hitAt.put(entity.m_20148_(), tick);
		double fraction = Math.max(0.0D, Math.min(1.0D,
			(wave.outer() - distance) / Math.max(1.0D, wave.outer() - wave.inner)));
		if (entity instanceof ServerPlayer player) {
			float damage = (float) (20.0D * fraction * fraction);
			if (damage > 0.0F) {
				player.m_6469_(player.m_269291_().m_269264_(), damage);
			}
		}
		if (distance > 1.0E-6D) {
			Vec3 impulse = new Vec3(dx / distance, dy / distance, dz / distance).m_82490_(1.2D * fraction);
			entity.m_20256_(entity.m_20184_().m_82549_(impulse));
			entity.f_19864_ = true;
		}
	}

	/**
	 * A key without '@' reaches only entities outside any instance; "id@g" only members of
	 * instance generation g.
	 */
	private static boolean sameShockwaveScope(String scopeKey, Entity entity) {
		if (scopeKey == null || entity == null) {
			return false;
		}
		int separator = scopeKey.indexOf('@');
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(entity);
		if (separator < 0) {
			return !membership.isInstance();
		}
		String generation = scopeKey.substring(separator + 1);
		return membership.isInstance() && membership.generation() != null
			&& generation.equals(membership.generation().toString());
	}

	/**
	 * A body with a scope key is visible only to members of the instance named after its '@'; a
	 * malformed scope hides it from everyone.
	 */
	private static boolean sameDefinitionScope(CosmosBodyDefinition definition, Entity entity) {
		if (definition == null || entity == null || !definition.hasScopeKey()) {
			// Shared canonical bodies remain visible to every observer.
			return true;
		}
		int separator = definition.scopeKey().indexOf('@');
		if (separator < 0 || separator + 1 >= definition.scopeKey().length()) {
			return false;
		}
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(entity);
		return membership.isInstance() && membership.generation() != null
			&& definition.scopeKey().substring(separator + 1).equals(membership.generation().toString());
	}

	/**
	 * Single place where a body's state changes: nothing happens for an unchanged state; otherwise
	 * it saves, posts the phase event, broadcasts an explosion when detonation begins with a
	 * session, and broadcasts the new state.
	 */
	private static void transition(ChampionsCosmosSavedData data, String key,
								   ChampionsCosmosSavedData.BodyRecord record,
								   CosmosBodyState next, int phaseTick,
								   CosmosBodyDefinition definition) {
		if (record == null || definition == null || record.state() == next) {
			return;
		}
		CosmosBodyState previous = record.state();
		record.transition(next, phaseTick);
		data.m_77762_();
		UUID session = record.session();
		ServerPlayer initiator = server != null && record.initiator() != null
			? server.m_6846_().m_11259_(record.initiator()) : null;
		MinecraftForge.EVENT_BUS.post(new CosmosDestructionPhaseEvent(initiator,
			definition.id(), session, previous, next));
		if (next == CosmosBodyState.DETONATING && session != null) {
			broadcastExplosion(key, record, definition);
		}
		broadcastState(key, record, definition, false);
	}
	private static int activeDestructions(ChampionsCosmosSavedData data) {
		int count = 0;
		for (ChampionsCosmosSavedData.BodyRecord record : data.bodySnapshot().values()) {
			if (record.state().destructive()) {
				count++;
			}
		}
		return count;
	}
	private static CosmosDestructionContributionEvent.Role defaultRole(ServerPlayer player,
			ChampionsCosmosSavedData.BodyRecord record) {
		return record.initiator() != null && record.initiator().equals(player.m_20148_())
			? CosmosDestructionContributionEvent.Role.AMPLIFY
			: CosmosDestructionContributionEvent.Role.STABILIZE;
	}
	private static boolean definitionStateEnterable(CosmosBodyDefinition definition, ServerPlayer player) {
		CosmosBodyState state = state(definition.id(), player);
		return state == null || state.enterable();
	}
	private static boolean validPlayerAndDefinition(ServerPlayer player, CosmosBodyDefinition definition) {
		return player != null && definition != null && player.f_8924_ != null
			&& ChampionsCosmosConfig.get().enabled;
	}

	private static boolean inSpace(ServerPlayer player) {
		return player != null && player.m_9236_().m_46472_().m_135782_().toString()
			.equals(ChampionsCosmosConfig.get().spaceDimension);
	}

    /**
     * Away from space only the player's current body counts. In space, the box centre must lie
     * within atmosphereRadius plus entryDistancePadding of the body centre.
     */
    private static boolean withinAtmosphere(ServerPlayer player, CosmosBodyDefinition definition) {
        if (player == null || definition == null) return false;
        String current = currentBody(player);

        if (!inSpace(player)) return current.equals(definition.id());
        Vec3 center = player.m_20191_().m_82399_();
        double dx = center.f_82479_ - definition.x();
        double dy = center.f_82480_ - definition.y();
        double dz = center.f_82481_ - definition.z();
        double maxDistance = definition.atmosphereRadius() + ChampionsCosmosConfig.get().entryDistancePadding;
        return dx * dx + dy * dy + dz * dz <= maxDistance * maxDistance;
    }

    /**
     * Same test as withinAtmosphere, using entryRadius.
     */
    private static boolean withinEntryRadius(ServerPlayer player, CosmosBodyDefinition definition) {
        if (player == null || definition == null) return false;
        String current = currentBody(player);

        if (!inSpace(player)) return current.equals(definition.id());
        Vec3 center = player.m_20191_().m_82399_();
        double dx = center.f_82479_ - definition.x();
        double dy = center.f_82480_ - definition.y();
        double dz = center.f_82481_ - definition.z();
        double maxDistance = definition.entryRadius() + ChampionsCosmosConfig.get().entryDistancePadding;
        return dx * dx + dy * dy + dz * dz <= maxDistance * maxDistance;
    }

    /**
     * Keeps a waiting player from sinking into the body: within their size of the collision
     * surface, they are moved radially out to the hold radius. TravessiaService may take over
     * holding.
     */
    private static void holdPendingEntry(ServerPlayer player, CosmosBodyDefinition definition) {
        if (player == null || definition == null || !inSpace(player)) return;
        if (TravessiaService.seguraNoLugar(player)) return;

        Vec3 center = new Vec3(definition.x(), definition.y(), definition.z());
        Vec3 position = player.m_20182_();
        Vec3 offset = position.m_82546_(center);
        double distance = offset.m_82553_();
        Vec3 direction = distance < 1.0E-6D
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : offset.m_82490_(1.0D / distance);
        // Example: entry 100 and collision 60 give a gap of min(16, 20) = 16 and hold radius
        // min(99, 76) = 76.
        double requestedRadius = Math.max(1.0D, Math.min(16.0D,
                (definition.entryRadius() - definition.collisionRadius()) * 0.5D));
        // Hold the player between the collision shell and the entry radius.
        double holdRadius = Math.min(definition.entryRadius() - 1.0D,
                definition.collisionRadius() + requestedRadius);

        double playerSize = Math.max(player.m_20205_(), player.m_20206_()) + 1.0D;
        // Nothing happens when the shell is too thin to hold in, or when the player is already
        // farther from the surface than the larger of m_20205_ and m_20206_ plus one block.
        if (holdRadius <= definition.collisionRadius() || distance >= definition.collisionRadius() + playerSize)
            return;
        Vec3 target = center.m_82549_(direction.m_82490_(Math.max(definition.collisionRadius() + 0.5D, holdRadius)));
        teleportWithPod(player, player.m_284548_(), target);
    }

    /**
     * Deterministic orbit point: tests 26 unit directions on up to eight shells, starting at
     * entryRadius + 48 and growing by 64 blocks, beginning at an index from the body's stable seed
     * and rotating by 7 per shell. Example: entry 100 searches from 148 up to 596 blocks.
     */
    private static Vec3 orbitPosition(CosmosBodyDefinition definition) {
        if (definition == null) return Vec3.f_82478_;
        double minimumDistance = definition.entryRadius() + 48.0D;
        long seed = PlanetVisualGenerator.stableSeed(definition.id(), 0L);
        Vec3[] samples = orbitDirections();
        int firstSample = Math.floorMod((int) seed, samples.length);
        // Search outward in growing shells for a position clear of other bodies.
        for (int shell = 0; shell < 8; shell++) {
            double distance = minimumDistance + shell * 64.0D;
            for (int step = 0; step < samples.length; step++) {
                Vec3 direction = samples[(firstSample + step + shell * 7) % samples.length];
                Vec3 candidate = new Vec3(definition.x(), definition.y(), definition.z())
                        .m_82549_(direction.m_82490_(distance));
                if (safeOrbitCandidate(candidate, definition)) return candidate;
            }
        }

        // Deterministic fallback when no clear candidate was found.
        return new Vec3(definition.x() + minimumDistance, definition.y(), definition.z());
    }

    /**
     * A candidate must stay within ±29,999,000 on x and z, 24 blocks beyond any asteroid's
     * collision radius and 48 beyond any other body's entry radius.
     */
    private static boolean safeOrbitCandidate(Vec3 candidate, CosmosBodyDefinition source) {
        if (candidate == null || source == null
                || Math.abs(candidate.f_82479_) > 29_999_000.0D
                || Math.abs(candidate.f_82481_) > 29_999_000.0D) {
            return false;
        }
        for (CosmosBodyDefinition other : definitions()) {
            if (other == null || other.id().equals(source.id())) continue;
            double clearance = other.kind() == CosmosBodyKind.ASTEROID
                    ? other.collisionRadius() + 24.0D : other.entryRadius() + 48.0D;
            if (candidate.m_82557_(new Vec3(other.x(), other.y(), other.z())) < clearance * clearance) {
                return false;
            }
        }
        return true;
    }

    /**
     * The 26 neighbour directions of a 3×3×3 cube, each normalised to unit length.
     */
    private static Vec3[] orbitDirections() {
        List<Vec3> directions = new ArrayList<>(26);
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++)
                    if (x != 0 || y != 0 || z != 0) directions.add(new Vec3(x, y, z).m_82541_());
        return directions.toArray(Vec3[]::new);
    }

    /**
     * Orbit point of older layouts, used only to recognise players parked there: max(atmosphere +
     * 64, 3 × visual radius) along +x, raised by max(16, 8 × gravity).
     */
    private static Vec3 legacyOrbitPosition(CosmosBodyDefinition definition) {
        double distance = Math.max(definition.atmosphereRadius() + 64.0D, definition.visualRadius() * 3.0D);
        return new Vec3(
                definition.x() + distance,
                definition.y() + Math.max(16.0D, definition.gravity() * 8.0D),
                definition.z()
        );
    }

    /**
     * Once per player with a stored layout version below 4: a player inside a non-asteroid body
     * moves to its orbit point, and one from before version 2 within 128 blocks of the old orbit
     * point moves to the new one. During a pending entry or travel the move is skipped, not
     * retried, but the version is stamped anyway.
     */
    private static void migrateLegacyOrbit(ServerPlayer player) {
        if (player == null || !inSpace(player)) return;
        CompoundTag root = cosmosRoot(player);
        int version = root.m_128451_("OrbitLayoutVersion");
        if (version >= 4) return;

        MinecraftServer minecraftServer = player.m_20194_();
        ServerLevel space = level(minecraftServer, ChampionsCosmosConfig.get().spaceDimension);
        if (!PENDING_ENTRIES.containsKey(player.m_20148_()) && !TravessiaService.busy(player)) {
            CosmosBodyDefinition engulfing = engulfingBody(player.m_20182_());

            if (engulfing != null) {
                if (space != null) teleportWithPod(player, space, orbitPosition(engulfing));
            } else if (version < 2) {
                CosmosBodyDefinition body = definition(currentBody(player));
                if (body != null && player.m_20182_().m_82557_(legacyOrbitPosition(body)) <= 128.0D * 128.0D) {
                    if (space != null) teleportWithPod(player, space, orbitPosition(body));
                }
            }
            root.m_128405_("OrbitLayoutVersion", 4);

            PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
            PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
            return;
        }
        root.m_128405_("OrbitLayoutVersion", 4);
    }

    /**
     * Zero-movement collision yields the push needed to leave a solid body; pushes of 0.5 blocks
     * or less, and players with m_20202_() set, are ignored.
     */
    private static Vec3 embeddedPush(ServerPlayer player, Vec3 position) {
        if (!embedFixEnabled() || player.m_20202_() != null) return null;

        Vec3 push = resolveSolidAsteroidMovement(player, position, Vec3.f_82478_);
        return push.m_82556_() > 0.25D ? push : null;
    }

    /**
     * On unless the system property dragonminez.champions.cosmosEmbedFix is "false" in any case.
     */
    static boolean embedFixEnabled() {
        String raw = System.getProperty("dragonminez.champions.cosmosEmbedFix");
        return raw == null || raw.isBlank() || !"false".equalsIgnoreCase(raw.trim());
    }

    /**
     * Moves the player only when a network connection exists, flagged as internal so it is not
     * treated as an external teleport; the flag is removed only by the call that added it.
     */
    private static boolean settleOutside(ServerPlayer player, Vec3 target) {
        if (player.f_8906_ == null || player.f_8906_.f_9742_ == null
                || player.f_8906_.f_9742_.channel() == null) return false;

        boolean ownsTransition = INTERNAL_TELEPORTS.add(player.m_20148_());
        try {
            boolean moved = CombatTeleport.move(player, target.f_82479_, target.f_82480_, target.f_82481_,
                    player.m_146908_());
            if (moved && ChampionsCombatDebug.enabled()) {
                LogUtil.info(Env.SERVER, "Cosmos: {} was inside a solid body; moved out to {}",
                        player.m_36316_().getName(), target);
            }
            return moved;
        } finally {
            if (ownsTransition) INTERNAL_TELEPORTS.remove(player.m_20148_());
        }
    }

    /**
     * First non-asteroid body whose larger of entry and collision radius plus 8 blocks contains
     * the point.
     */
    private static CosmosBodyDefinition engulfingBody(Vec3 point) {
        for (CosmosBodyDefinition definition : definitions()) {
            if (definition.kind() == CosmosBodyKind.ASTEROID) continue;

            double radius = Math.max(definition.entryRadius(), definition.collisionRadius()) + 8.0D;
            if (point.m_82531_(definition.x(), definition.y(), definition.z()) < radius * radius) return definition;
        }
        return null;
    }

    /**
     * Never overwrites an existing return point, so chained trips keep the first origin.
     */
    private static void saveReturn(ServerPlayer player) {
        CompoundTag root = cosmosRoot(player);
        if (root.m_128441_("Return")) return;

        CompoundTag value = new CompoundTag();
        value.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        value.m_128347_("X", player.m_20185_());
        value.m_128347_("Y", player.m_20186_());
        value.m_128347_("Z", player.m_20189_());
        value.m_128350_("Yaw", player.m_146908_());
        value.m_128350_("Pitch", player.m_146909_());
        root.m_128365_("Return", value);
    }

    /**
     * Returns null unless a compound return point with a non-blank dimension exists.
     */
    private static CompoundReturn readReturn(ServerPlayer player) {
        CompoundTag root = cosmosRoot(player);
        if (!root.m_128425_("Return", 10)) return null;
        CompoundTag value = root.m_128469_("Return");
        String dimension = value.m_128461_("Dimension");
        if (dimension.isBlank()) return null;

        return new CompoundReturn(
                dimension,
                new Vec3(value.m_128459_("X"), value.m_128459_("Y"), value.m_128459_("Z")),
                value.m_128457_("Yaw"),
                value.m_128457_("Pitch")
        );
    }

    private static void clearReturn(ServerPlayer player) {
        cosmosRoot(player).m_128473_("Return");
    }

    /**
     * Clearing also removes generation and layout version. For INSTANCE_TEMPORARY bodies the
     * instance generation is stored so currentBody can drop the binding once the player leaves
     * that instance.
     */
    private static void setCurrentBody(ServerPlayer player, String id) {
        CompoundTag root = cosmosRoot(player);
        if (id == null || id.isBlank()) {
            root.m_128473_("Body");
            root.m_128473_("BodyGeneration");
            root.m_128473_("OrbitLayoutVersion");
            return;
        }

        root.m_128359_("Body", id);
        CosmosBodyDefinition definition = definition(id);
        ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
        if (definition != null
                && effectivePolicy(definition) == CosmosDestructionPolicy.INSTANCE_TEMPORARY
                && membership.isInstance()
                && membership.generation() != null) {
            root.m_128362_("BodyGeneration", membership.generation());
        } else {
            root.m_128473_("BodyGeneration");
        }
    }

    /**
     * Creates the compound on first access, so callers can write into it directly.
     */
    private static CompoundTag cosmosRoot(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128425_("DragonMineZChampionsCosmos", 10)) {
            persistent.m_128365_("DragonMineZChampionsCosmos", new CompoundTag());
        }
        return persistent.m_128469_("DragonMineZChampionsCosmos");
    }

    /**
     * Saved-data key of a body: the plain id, or "id@generation" when includeInstance is set, the
     * policy is INSTANCE_TEMPORARY and the player is an instance member.
     */
    private static String bodyKey(String id, ServerPlayer player, boolean includeInstance) {
        CosmosBodyDefinition definition = definition(id);
        if (!includeInstance
                || definition == null
                || effectivePolicy(definition) != CosmosDestructionPolicy.INSTANCE_TEMPORARY) return id;

        ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
        if (membership.isInstance() && membership.generation() != null) {
            return id + "@" + membership.generation();
        }
        return id;
    }

    static String miningBodyKey(String id, ServerPlayer player) {
        return bodyKey(id, player, true);
    }

    static CosmosDestructionPolicy effectivePolicyForMining(CosmosBodyDefinition definition) {
        return effectivePolicy(definition);
    }

    static boolean sameMiningScope(CosmosBodyDefinition definition, ServerPlayer player) {
        return sameDefinitionScope(definition, player);
    }

    static void broadcastAsteroidBroken(ServerPlayer player, CosmosBodyDefinition definition) {
        if (player == null || definition == null) return;

        String key = miningBodyKey(definition.id(), player);
        ChampionsCosmosSavedData data = data(player);
        ChampionsCosmosSavedData.BodyRecord record = data == null ? null : data.body(key);
        if (record == null) {
            key = bodyKey(definition.id(), player, false);
            record = data == null ? null : data.body(key);
        }
        if (record != null) broadcastState(key, record, definition, true);
    }

    /**
     * Instance cell surfaces are split per instance generation, with non-members sharing
     * "id@unassigned"; all other modes use the plain id.
     */
    private static String cellKey(CosmosBodyDefinition definition, ServerPlayer player) {
        if (definition == null) return "";
        CosmosSurfaceMode mode = definition.surfaceMode();
        if (mode != CosmosSurfaceMode.INSTANCE_CELL && mode != CosmosSurfaceMode.DEDICATED_INSTANCE_CELL) {
            return definition.id();
        }

        ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
        return membership.isInstance() && membership.generation() != null
                ? definition.id() + "@" + membership.generation()
                : definition.id() + "@unassigned";
    }

    /**
     * Plain keys match every player; scoped keys only members of that generation.
     */
    private static boolean sameInstanceKey(String key, ServerPlayer player) {
        if (key == null || player == null) return false;
        int separator = key.indexOf('@');
        if (separator < 0) return true;
        ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
        return membership.isInstance() && membership.generation() != null
                && key.substring(separator + 1).equals(membership.generation().toString());
    }

    private static ChampionsCosmosSavedData.BodyRecord recordFor(String id, ServerPlayer player, boolean includeInstance) {
        if (player == null) return null;
        CosmosBodyDefinition definition = definition(id);
        if (definition == null) return null;
        return record(data(player), bodyKey(definition.id(), player, includeInstance));
    }

    /**
     * Swaps the passed definition for the stored one with the same id, searching like definition()
     * but without procedural generation; the argument is kept when nothing is stored.
     */
    private static CosmosBodyDefinition knownDefinition(CosmosBodyDefinition definition) {
        String id = definition.id();
        CosmosBodyDefinition retained = TEMPORARY_DEFINITIONS.get(id);
        if (retained == null) retained = PROCEDURAL_DEFINITIONS.get(id);
        if (retained == null) retained = ChampionsCosmosRegistry.get(id);
        if (retained == null && server != null) {
            retained = ChampionsCosmosSavedData.get(server.m_129783_()).retainedDefinition(id);
        }
        return retained == null ? definition : retained;
    }

    private static ChampionsCosmosSavedData.BodyRecord recordFor(CosmosBodyDefinition definition,
                                                                 ServerPlayer player,
                                                                 boolean includeInstance) {
        if (player == null || definition == null) return null;
        return record(data(player), bodyKey(knownDefinition(definition), player, includeInstance));
    }

    private static String bodyKey(CosmosBodyDefinition definition,
                                  ServerPlayer player,
                                  boolean includeInstance) {
        String id = definition.id();
        if (!includeInstance
                || effectivePolicy(definition) != CosmosDestructionPolicy.INSTANCE_TEMPORARY) return id;

        ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
        return membership.isInstance() && membership.generation() != null
                ? id + "@" + membership.generation()
                : id;
    }

    private static ChampionsCosmosSavedData.BodyRecord record(ChampionsCosmosSavedData data, String key) {
        return data == null ? null : data.body(key);
    }

    private static ChampionsCosmosSavedData data(ServerPlayer player) {
        return player == null ? null : ChampionsCosmosSavedData.get(player.m_284548_());
    }

    /**
     * Strips an "@..." suffix before looking the id up.
     */
    private static CosmosBodyDefinition definitionFromKey(String key) {
        if (key == null) return null;
        int separator = key.indexOf('@');
        String id = separator < 0 ? key : key.substring(0, separator);
        return definition(id);
    }

    /**
     * Name-based UUID of "dragonminez:cosmos:" plus the key, so the same key always maps to the
     * same generation across restarts.
     */
    private static UUID stableGeneration(String id) {
        return UUID.nameUUIDFromBytes(("dragonminez:cosmos:" + id).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Bit mixer: alternating xor-shifts and multiplications spread every input bit across the
     * output, so nearby seeds give unrelated values.
     */
    private static long mix64(long value) {

        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * Top 53 bits divided by 2^53, a double in [0, 1).
     */
    private static double unsignedUnit(long value) {

        return (value >>> 11) * (1.0D / 9007199254740992.0D);
    }

    /**
     * Separate uniform value per salt from one seed.
     */
    private static double sampleUnit(long seed, long salt) {
        return unsignedUnit(mix64(seed ^ salt));
    }

    /**
     * Record seen by the projectile's player owner, instance-scoped first.
     */
    private static ChampionsCosmosSavedData.BodyRecord recordForProjectile(
            CosmosBodyDefinition definition, AbstractKiProjectile projectile) {
        if (!(projectile.m_19749_() instanceof ServerPlayer player)) return null;
        ChampionsCosmosSavedData data = data(player);
        ChampionsCosmosSavedData.BodyRecord record = record(data, bodyKey(definition.id(), player, true));
        return record == null ? record(data, bodyKey(definition.id(), player, false)) : record;
    }

    /**
     * Projectiles only hit bodies in their owner's scope, and INSTANCE_TEMPORARY bodies only for
     * instance members.
     */
    private static boolean sameCosmosScope(AbstractKiProjectile projectile, CosmosBodyDefinition definition) {
        if (!(projectile.m_19749_() instanceof ServerPlayer player)) return false;
        if (!sameDefinitionScope(definition, player)) return false;
        if (effectivePolicy(definition) != CosmosDestructionPolicy.INSTANCE_TEMPORARY) return true;

        ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
        return membership.isInstance();
    }

    /**
     * Contact of a player's movement segment with an in-scope asteroid, using the same seeded
     * shape as collision.
     */
    static Vec3 asteroidContact(ServerPlayer player, CosmosBodyDefinition definition,
                                Vec3 start, Vec3 target) {
        if (player == null || definition == null || start == null || target == null ||
                definition.kind() != CosmosBodyKind.ASTEROID || !sameDefinitionScope(definition, player)) return null;

        ServerLevel level = player.m_284548_();
        long seed = geometrySeed(player, definition, level.m_7328_());
        return segmentAsteroid(start, target,
                new Vec3(definition.x(), definition.y(), definition.z()),
                definition.collisionRadius(), seed);
    }

    /**
     * Public wrapper that rejects null points and non-finite or non-positive radii.
     */
    public static Vec3 intersectAsteroidSegment(Vec3 start, Vec3 target, Vec3 center,
                                                double baseRadius, long seed) {
        if (start == null || target == null || center == null || !Double.isFinite(baseRadius) || baseRadius <= 0.0D) return null;
        return segmentAsteroid(start, target, center, baseRadius, seed);
    }

    /**
     * First intersection of the segment with a sphere, solving |start + t·d − center|² = r² for t
     * in [0, 1]. A start already inside returns start; a zero-length segment outside gives null.
     * Example: start 20 blocks from a radius-10 sphere, moving 30 blocks straight at it, hits at t
     * = 1/3.
     */
    private static Vec3 segmentSphere(Vec3 start, Vec3 target, Vec3 center, double radius) {
        Vec3 direction = target.m_82546_(start);
        Vec3 fromStart = start.m_82546_(center);

        double a = direction.m_82556_();
        double c = fromStart.m_82556_() - radius * radius;
        if (c <= 0.0D) return start;
        if (a < 1.0E-12D) return null;

        double b = 2.0D * fromStart.m_82526_(direction);
        double discriminant = b * b - 4.0D * a * c;
        if (discriminant < 0.0D) return null;

        double distance = (-b - Math.sqrt(discriminant)) / (2.0D * a);
        if (distance < 0.0D || distance > 1.0D) return null;
        return start.m_82549_(direction.m_82490_(distance));
    }

	/**
	 * Body reduced to what movement collision needs, built from server definitions or from client
	 * collision data.
	 */
	private record CollisionShape(String bodyId, CosmosBodyKind kind, double x, double y, double z,
								  double collisionRadius, long visualSeed, boolean destroyed) {
	}

    /**
     * Returns the movement the entity may make from oldPosition in place of requested, treating
     * the entity as a sphere at its box centre with half the largest box extent (at least 0.2) as
     * radius. Up to eight passes: push out of the deepest overlapping body, then sweep the
     * remaining movement and, on contact, stop at the surface keeping only the sliding part.
     * Outside space the request passes unchanged.
     */
    public static Vec3 resolveSolidAsteroidMovement(Entity entity, Vec3 oldPosition, Vec3 requested) {
        if (entity == null || oldPosition == null || requested == null) {
            return requested == null ? Vec3.f_82478_ : requested;
        }
		if (!entity.m_9236_().m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension)) {
			return requested;
		}
        AABB box = entity.m_20191_();
		double entityRadius = Math.max(0.2, Math.max(box.m_82362_(), Math.max(box.m_82376_(), box.m_82385_())) * 0.5);
		Vec3 boxCenter = box.m_82399_();
		Vec3 entityOrigin = entity.m_20182_();
		Vec3 offset = boxCenter.m_82546_(entityOrigin);
		List<CollisionShape> bodies = collisionShapes(entity, oldPosition, requested, oldPosition.m_82549_(offset), entityRadius);
		if (bodies.isEmpty()) {
			return requested;
		}
		Vec3 previous = oldPosition.m_82549_(offset);
		Vec3 current = previous;
		Vec3 desired = requested;
		for (int iteration = 0; iteration < 8; iteration++) {
			// Push out of the body that is penetrated the deepest, if any
			CollisionShape deepest = null;
			Vec3 deepestNormal = null;
			double deepestDepth = 0.0;
			for (CollisionShape body : bodies) {
				Vec3 center = new Vec3(body.x(), body.y(), body.z());
				Vec3 normal = current.m_82546_(center);
				double outerRadius = body.collisionRadius() + entityRadius;
				long bodyVisualSeed = body.visualSeed();
				double surfaceRadius = body.kind() == CosmosBodyKind.ASTEROID
						? CosmosAsteroidGeometry.supportRadius(
							bodyVisualSeed,
							outerRadius,
							normal.f_82479_,
							normal.f_82480_,
							normal.f_82481_)
						: outerRadius;
				double distance = normal.m_82553_();
				// 0.02 blocks of extra depth leave a small gap after pushing out.
				double depth = surfaceRadius - distance + 0.02;
                if (depth <= deepestDepth) {
                    continue;
                }
                deepest = body;
                deepestNormal = distance < 1.0e-9 ? new Vec3(0.0, 1.0, 0.0) : normal.m_82490_(1.0 / distance);
                deepestDepth = depth;
            }
            if (deepest != null) {
                Vec3 correction = deepestNormal.m_82490_(deepestDepth);
                current = current.m_82549_(correction);
                desired = desired.m_82549_(correction);
                continue;
            }
            // Remaining movement: the desired offset minus what current has already covered.
            Vec3 originalMovement = desired.m_82546_(current.m_82546_(oldPosition.m_82549_(offset)));
            if (originalMovement.m_82556_() < 1.0e-12) {
                return desired;
            }

            // Sweep the remaining movement and stop at the nearest surface
            Vec3 contactPoint = null;
            Vec3 contactNormal = null;
            double contactDistance = Double.POSITIVE_INFINITY;
            for (CollisionShape body : bodies) {
                Vec3 center = new Vec3(body.x(), body.y(), body.z());
                // Bodies more than 32 blocks beyond their reach from the segment are skipped
                // before the shape tests.
                double broadRadius = body.collisionRadius() + entityRadius + 32.0;
                if (distanceToSegmentSqr(center, current, current.m_82549_(originalMovement)) > broadRadius * broadRadius) {
                    continue;
                }
                long bodyVisualSeed = body.visualSeed();
                Vec3 hit = body.kind() == CosmosBodyKind.ASTEROID
                        ? segmentAsteroid(current, current.m_82549_(originalMovement), center, body.collisionRadius() + entityRadius, bodyVisualSeed)
                        : segmentSphere(current, current.m_82549_(originalMovement), center, body.collisionRadius() + entityRadius);
                if (hit == null) {
                    continue;
                }
                Vec3 normal = hit.m_82546_(center);
                if (normal.m_82556_() < 1.0e-9) {
                    normal = originalMovement.m_82556_() < 1.0e-9
                            ? new Vec3(0.0, 1.0, 0.0)
							: originalMovement.m_82541_().m_82490_(-1.0);
				} else {
					normal = normal.m_82541_();
				}
				double travelDirection = originalMovement.m_82526_(normal);
				// A contact at the current point is ignored when the movement leaves or runs along
				// the surface, so a body just touched does not trap the entity.
				if (hit.m_82557_(current) < 1.0e-10 && travelDirection >= -1.0e-7) {
					continue;
				}
                double distance = current.m_82557_(hit);
                if (distance < contactDistance) {
                    contactPoint = hit;
                    contactNormal = normal;
                    contactDistance = distance;
                }
            }
            if (contactPoint == null || contactNormal == null) {
                return desired;
            }

			Vec3 allowedMovement = contactPoint.m_82546_(current);
			Vec3 unusedMovement = originalMovement.m_82546_(allowedMovement);
			// Only the component into the surface is removed from what is left, turning the
			// blocked part into a slide.
			double inwardSpeed = unusedMovement.m_82526_(contactNormal);
			if (inwardSpeed < 0.0) {
				unusedMovement = unusedMovement.m_82546_(contactNormal.m_82490_(inwardSpeed));
			}
			current = contactPoint;
			Vec3 resolvedOrigin = current.m_82546_(oldPosition.m_82549_(offset));
			desired = resolvedOrigin.m_82549_(unusedMovement);
		}
		return desired;
	}

	/**
	 * On a client level: fixed registry bodies plus client collision data. On the server: all
	 * definitions plus procedural bodies of sectors around the path, filtered by
	 * CosmosCollisionReach to those the movement may touch; destroyed and mining-broken bodies are
	 * left out.
	 */
	private static List<CollisionShape> collisionShapes(Entity entity, Vec3 oldPosition, Vec3 requested,
														Vec3 origin, double entityRadius) {
		Map<String, CollisionShape> shapes = new LinkedHashMap<>();
		if (entity != null && entity.m_9236_().f_46443_) {
			for (CosmosBodyDefinition body : ChampionsCosmosRegistry.all()) {
				if (body == null || body.collisionRadius() <= 0.0) {
					continue;
				}
				shapes.put(body.id(), new CollisionShape(
						body.id(),
						body.kind(),
						body.x(),
						body.y(),
						body.z(),
						body.collisionRadius(),
						body.visualSeedOverride() == null ? PlanetVisualGenerator.stableSeed(body.id(), 0L) : body.visualSeedOverride().longValue(),
						false));
			}
            // Client entries overwrite registry entries with the same body id.
            synchronized (CLIENT_COLLISION_BODIES) {
                for (ClientCollisionBody body : CLIENT_COLLISION_BODIES.values()) {
                    if (body == null || body.destroyed() || body.collisionRadius() <= 0.0) {
                        continue;
                    }
                    shapes.put(body.bodyId(), new CollisionShape(
                            body.bodyId(),
                            body.kind(),
                            body.x(),
                            body.y(),
                            body.z(),
                            body.collisionRadius(),
                            body.visualSeed(),
                            body.destroyed()));
                }
            }
			return List.copyOf(shapes.values());
		}

		List<CosmosBodyDefinition> definitions = definitions();
		List<CosmosBodyDefinition> nearbyProcedural = new ArrayList<>();
		long universeSeed = entity != null && entity.m_9236_() instanceof ServerLevel level ? level.m_7328_() : 0L;
		if (entity != null && entity.m_9236_() instanceof ServerLevel level && oldPosition != null && requested != null) {
			int sectorSize = proceduralSectorSize();
			Vec3 newPosition = oldPosition.m_82549_(requested);
			double reach = 64.0;
			// Sectors cover the path padded by 64 blocks, at most 9 per axis. Example: sector size
			// 512 and x moving from 100 to 700 give sectors floorDiv(36, 512) = 0 to floorDiv(764,
			// 512) = 1.
			int minimumX = Math.floorDiv((int) Math.floor(Math.min(oldPosition.f_82479_, newPosition.f_82479_) - reach), sectorSize);
			int maximumX = Math.floorDiv((int) Math.floor(Math.max(oldPosition.f_82479_, newPosition.f_82479_) + reach), sectorSize);
			int minimumZ = Math.floorDiv((int) Math.floor(Math.min(oldPosition.f_82481_, newPosition.f_82481_) - reach), sectorSize);
			int maximumZ = Math.floorDiv((int) Math.floor(Math.max(oldPosition.f_82481_, newPosition.f_82481_) + reach), sectorSize);
			int sectorSpan = Math.max(0, Math.min(8, Math.max(maximumX - minimumX, maximumZ - minimumZ)));
			maximumX = Math.min(maximumX, minimumX + sectorSpan);
			maximumZ = Math.min(maximumZ, minimumZ + sectorSpan);
			Set<String> retained = ChampionsCosmosSavedData.get(level.m_7654_().m_129783_()).persistentIds();
			// The sector cache depends on which procedural ids are retained, so any change there
			// empties it.
			if (!collisionSectorRetained.equals(retained)) {
				COLLISION_SECTORS.clear();
				collisionSectorRetained = retained;
			}
			for (int x = minimumX; x <= maximumX; x++) {
				for (int z = minimumZ; z <= maximumZ; z++) {
					CollisionSectorKey key = new CollisionSectorKey(level.m_7328_(), x, z, sectorSize);
					List<CosmosBodyDefinition> sector = COLLISION_SECTORS.get(key);
					if (sector == null) {
						sector = ChampionsCosmosRegistry.spacedProcedural(level.m_7328_(), x, z, retained);
						COLLISION_SECTORS.put(key, sector);
					}
					nearbyProcedural.addAll(sector);
				}
			}
		}
		CosmosCollisionReach movementReach = origin == null || requested == null ? null : CosmosCollisionReach.of(
				origin.f_82479_,
				origin.f_82480_,
				origin.f_82481_,
				requested.f_82479_,
				requested.f_82480_,
				requested.f_82481_,
				entityRadius);
		// Starting inside a body disables reach filtering for this call so the push-out pass still
		// sees that body.
		if (movementReach != null && (startsInside(movementReach, definitions) || startsInside(movementReach, nearbyProcedural))) {
			movementReach = null;
		}
		Map<String, CollisionShape> catalogue = new LinkedHashMap<>();
		Set<String> filteredOut = new HashSet<>();
		// Definitions first; sector bodies already catalogued or filtered out by id are not added
		// again.
		for (CosmosBodyDefinition body : definitions) {
			if (body == null || body.collisionRadius() <= 0.0) {
				continue;
			}
			if (movementReach != null && !movementReach.mayTouch(body.x(), body.y(), body.z(), body.collisionRadius())) {
				filteredOut.add(body.id());
				continue;
			}
			if (bodyDestroyed(entity, body)) {
				continue;
			}
			catalogue.put(body.id(), new CollisionShape(
					body.id(),
					body.kind(),
					body.x(),
					body.y(),
					body.z(),
					body.collisionRadius(),
					geometrySeed(entity, body, universeSeed),
					false));
		}
		for (CosmosBodyDefinition body : nearbyProcedural) {
			if (body == null || body.collisionRadius() <= 0.0 || catalogue.containsKey(body.id()) || filteredOut.contains(body.id())) {
				continue;
			}
			if (movementReach != null && !movementReach.mayTouch(body.x(), body.y(), body.z(), body.collisionRadius())) {
				filteredOut.add(body.id());
				continue;
			}
			if (bodyDestroyed(entity, body)) {
				continue;
			}
			catalogue.putIfAbsent(body.id(), new CollisionShape(
					body.id(),
					body.kind(),
					body.x(),
					body.y(),
					body.z(),
					body.collisionRadius(),
					geometrySeed(entity, body, universeSeed),
					false));
		}
		return List.copyOf(catalogue.values());
	}

	private static boolean startsInside(CosmosCollisionReach reach, List<CosmosBodyDefinition> definitions) {
		for (CosmosBodyDefinition definition : definitions) {
			if (definition != null && definition.collisionRadius() > 0.0
					&& reach.inside(definition.x(), definition.y(), definition.z(), definition.collisionRadius())) {
				return true;
			}
		}
		return false;
	}

    /**
     * Client side: updates collision bodies from a state packet. A removal or DESTROYED state
     * deletes the entry for that generation and every entry with the same body id; otherwise the
     * body is stored under its generation.
     */
    public static void acceptClientCollision(CosmosBodyStateS2C packet) {
        if (packet == null || packet.generation() == null || packet.bodyId().isBlank()) {
            return;
        }
        synchronized (CLIENT_COLLISION_BODIES) {
            if (packet.remove() || packet.state() == CosmosBodyState.DESTROYED) {
                CLIENT_COLLISION_BODIES.remove(packet.generation());
                CLIENT_COLLISION_BODIES.values().removeIf(body -> body != null && packet.bodyId().equals(body.bodyId()));
                return;
            }
            CLIENT_COLLISION_BODIES.put(packet.generation(), new ClientCollisionBody(
                    packet.bodyId(),
                    packet.kind(),
                    packet.x(),
                    packet.y(),
                    packet.z(),
                    packet.collisionRadius(),
                    packet.visualSeed(),
                    false));
        }
    }

    public static void clearClientCollision() {
		synchronized (CLIENT_COLLISION_BODIES) {
			CLIENT_COLLISION_BODIES.clear();
		}
    }

    public static void clearClientCollision(UUID generation) {
        if (generation == null) {
            return;
        }
        synchronized (CLIENT_COLLISION_BODIES) {
            CLIENT_COLLISION_BODIES.remove(generation);
        }
    }

	/**
	 * Squared distance from the point to the nearest point of the segment, with the projection
	 * clamped to the ends.
	 */
	private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
		Vec3 direction = end.m_82546_(start);
		double lengthSq = direction.m_82556_();
		if (lengthSq < 1.0e-12) {
			return point.m_82557_(start);
		}
		double t = point.m_82546_(start).m_82526_(direction) / lengthSq;
		t = Math.max(0.0, Math.min(1.0, t));
		return point.m_82557_(start.m_82549_(direction.m_82490_(t)));
	}

	/**
	 * Removes the velocity component along the blocked part of the movement. Example: requested
	 * (1, 0, 0) corrected to (0.2, 0, 0) blocks (0.8, 0, 0), and velocity (0.9, 0.1, 0) becomes
	 * (0, 0.1, 0).
	 */
	private static Vec3 resolveSlide(Vec3 velocity, Vec3 corrected, Vec3 requested) {
		if (velocity == null || requested == null || corrected == null || requested.m_82556_() < 1.0e-9) {
			return velocity;
		}
		Vec3 blocked = requested.m_82546_(corrected);
		if (blocked.m_82556_() < 1.0e-9) {
			return velocity;
		}
		Vec3 normal = blocked.m_82541_();
		double inward = velocity.m_82526_(normal);
		return inward > 0.0 ? velocity.m_82546_(normal.m_82490_(inward)) : velocity;
	}

	/**
	 * Players, and pods whose m_6688_() is a player, use that player's scoped record; any other
	 * entity uses the global plain record.
	 */
	private static boolean bodyDestroyed(Entity entity, CosmosBodyDefinition definition) {
		ServerPlayer player = null;
		if (entity instanceof ServerPlayer value) {
			player = value;
		} else if (entity instanceof SpacePodEntity spacePod && spacePod.m_6688_() instanceof ServerPlayer value) {
			player = value;
		}
		if (player != null) {
			ChampionsCosmosSavedData.BodyRecord record = recordFor(definition, player, true);
			if (record == null) {
				record = recordFor(definition, player, false);
			}
			return record != null && (record.state() == CosmosBodyState.DESTROYED || record.miningBroken());
		}
		if (server == null) {
			return false;
		}
		ChampionsCosmosSavedData.BodyRecord record = ChampionsCosmosSavedData.get(server.m_129783_()).body(definition.id());
		return record != null && (record.state() == CosmosBodyState.DESTROYED || record.miningBroken());
	}

	/**
	 * Seed for a body's asteroid shape: the definition override, then the visual seed in the
	 * viewer's record, then a stable seed from id and universe seed, the same fallbacks
	 * visualIdentity uses.
	 */
	private static long geometrySeed(Entity entity, CosmosBodyDefinition definition, long universeSeed) {
		if (definition == null) {
			return 0L;
		}
		if (definition.hasVisualSeedOverride()) {
			return definition.visualSeedOverride();
		}
		ServerPlayer player = null;
		if (entity instanceof ServerPlayer value) {
			player = value;
		} else if (entity instanceof SpacePodEntity spacePod && spacePod.m_6688_() instanceof ServerPlayer value) {
			player = value;
		}
		if (player != null) {
			ChampionsCosmosSavedData.BodyRecord record = recordFor(definition, player, true);
			if (record == null) {
				record = recordFor(definition, player, false);
			}
			if (record != null && record.hasVisualIdentity()) {
				return record.visualSeed();
			}
		}
		return PlanetVisualGenerator.stableSeed(definition.id(), universeSeed);
	}

	/**
	 * Marches along the segment in steps of about 22% of the radius (at least 0.25 blocks, 16 to
	 * 4096 steps) and bisects the first inside step eight times. Example: a 100-block segment
	 * against radius 10 takes ceil(100 / 2.2) = 46 steps, and the contact is refined to 1/256 of a
	 * step.
	 */
	private static Vec3 segmentAsteroid(Vec3 start, Vec3 end, Vec3 center, double maxRadius, long seed) {
		Vec3 direction = end.m_82546_(start);
		if (containsAsteroid(start, center, maxRadius, seed)) {
			return start;
		}
		int steps = (int) Math.max(16.0, Math.ceil(direction.m_82553_() / Math.max(0.25, maxRadius * 0.22)));
		steps = Math.min(4096, steps);
		Vec3 before = start;
		for (int i = 1; i <= steps; i++) {
			double t = i / (double) steps;
			Vec3 after = start.m_82549_(direction.m_82490_(t));
			if (containsAsteroid(after, center, maxRadius, seed)) {
				// Refine the entry point by bisection
				Vec3 outside = before;
				Vec3 inside = after;
				for (int j = 0; j < 8; j++) {
					Vec3 middle = outside.m_82549_(inside.m_82546_(outside).m_82490_(0.5));
					if (containsAsteroid(middle, center, maxRadius, seed)) {
						inside = middle;
					} else {
						outside = middle;
					}
				}
				return inside;
			}
			before = after;
		}
		return null;
	}

	/**
	 * A point is inside when within the seeded support radius in its direction; the centre itself
	 * always is.
	 */
	private static boolean containsAsteroid(Vec3 point, Vec3 center, double maxRadius, long seed) {
		Vec3 offset = point.m_82546_(center);
		double distance = offset.m_82553_();
		if (distance <= 1.0e-9) {
			return true;
		}
		return distance <= CosmosAsteroidGeometry.supportRadius(seed, maxRadius, offset.f_82479_, offset.f_82480_, offset.f_82481_);
	}

	/**
	 * Fixed registry bodies and null are always INDESTRUCTIBLE; otherwise a runtime override wins
	 * over the definition's policy.
	 */
	private static CosmosDestructionPolicy effectivePolicy(CosmosBodyDefinition definition) {
		return definition == null || ChampionsCosmosRegistry.isFixed(definition.id())
				? CosmosDestructionPolicy.INDESTRUCTIBLE
				: POLICY_OVERRIDES.getOrDefault(definition.id(), definition.destructionPolicy());
	}

	/**
	 * Label shown to a viewer, checked in order: destroyed, destroying, indestructible,
	 * instance-only, globally disabled, dominion shield, core protection, otherwise destructible.
	 */
	private static CosmosDestructionDisplay destructionDisplay(CosmosBodyDefinition definition, CosmosBodyState state,
															  ServerPlayer player) {
		if (definition == null || player == null) {
			return CosmosDestructionDisplay.UNKNOWN;
		}
		if (state == CosmosBodyState.DESTROYED) {
			return CosmosDestructionDisplay.DESTROYED;
		}
		if (state != null && state.destructive()) {
			return CosmosDestructionDisplay.DESTROYING;
		}
		CosmosDestructionPolicy policy = effectivePolicy(definition);
		if (policy == CosmosDestructionPolicy.INDESTRUCTIBLE || definition.protectedByStory()) {
			return CosmosDestructionDisplay.INDESTRUCTIBLE;
		}
		if (policy == CosmosDestructionPolicy.INSTANCE_TEMPORARY
				&& !ChampionsInstanceService.membership(player).isInstance()) {
			return CosmosDestructionDisplay.INSTANCE_ONLY;
		}
		if (policy == CosmosDestructionPolicy.GLOBAL_PERSISTENT
				&& !ChampionsCosmosConfig.get().allowGlobalDestruction) {
			return CosmosDestructionDisplay.DISABLED;
		}
		if (ChampionsCosmosDominion.eligible(definition)) {
			return ChampionsCosmosDominion.shieldShown(player, definition)
					? CosmosDestructionDisplay.SHIELDED
					: CosmosDestructionDisplay.DESTRUCTIBLE;
		}
		if (ChampionsCosmosCoreIntegration.protectsBody(player, definition)) {
			return CosmosDestructionDisplay.PROTECTED;
		}
		return CosmosDestructionDisplay.DESTRUCTIBLE;
	}

	private static ServerLevel level(MinecraftServer server, String id) {
		if (server == null || id == null) {
			return null;
		}
		ResourceLocation location = ResourceLocation.m_135820_(id);
		if (location == null) {
			return null;
		}
		return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, location));
	}

	/**
	 * The Forge bus post returns true when a listener cancels the event, so true here means travel
	 * may proceed.
	 */
	private static boolean postTravel(ServerPlayer player, String bodyId, CosmosBodyTravelEvent.Action action) {
		return !MinecraftForge.EVENT_BUS.post(new CosmosBodyTravelEvent(player, bodyId, action));
	}

    /**
     * Searches square rings of radius 0 to 4 around requested, testing per column the requested
     * height, one block lower and the heightmap top. A spot needs ground whose top face passes
     * m_60783_ and is not one of four excluded blocks, empty fluid states at feet and head, and
     * room for the player's box and any pod's box.
     */
    private static Vec3 safeLanding(
            ServerLevel level,
            ServerPlayer player,
            Vec3 requested
    ) {
        BlockPos center = BlockPos.m_274446_(requested);
        for (int radius = 0; radius <= 4; radius++) for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Only each ring's edge is tested, so every column is visited once: 1 + 8 + 16 +
                // 24 + 32 = 81 columns.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != radius)
                    continue;
                BlockPos column = center.m_7918_(dx, 0, dz);
                if (!level.m_6857_().m_61937_(column))
                    continue;
                int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        column.m_123341_(), column.m_123343_());
                int[] candidates = new int[] {
                        center.m_123342_(),
                        center.m_123342_() - 1,
                        surface
                };
                for (int y : candidates) {
                    BlockPos feet =
                            new BlockPos(column.m_123341_(), y, column.m_123343_());
                    // Feet must be above the level floor and leave two blocks below the upper
                    // build limit.
                    if (y <= level.m_141937_()
                            || y + 2 >= level.m_151558_())
                        continue;
                    BlockState ground =
                            level.m_8055_(feet.m_7495_());
                    if (!ground.m_60783_(level, feet.m_7495_(), Direction.UP)
                            || ground.m_60713_(Blocks.f_50450_)
                            || ground.m_60713_(Blocks.f_50128_)
                            || ground.m_60713_(Blocks.f_50683_)
                            || ground.m_60713_(Blocks.f_50684_)
                            || !level.m_6425_(feet).m_76178_()
                            || !level.m_6425_(feet.m_7494_()).m_76178_())
                        continue;
                    Vec3 exact = Vec3.m_82539_(feet);
                    AABB playerBox = player.m_20191_()
                            .m_82383_(exact.m_82546_(player.m_20182_()));
                    if (!level.m_45756_(player, playerBox))
                        continue;
                    Entity pod = player.m_20202_();
                    if (pod instanceof SpacePodEntity) {
                        AABB podBox = pod.m_20191_()
                                .m_82383_(exact.m_82546_(pod.m_20182_()));
                        if (!level.m_45756_(pod, podBox))
                            continue;
                    }
                    return exact;
                }
            }
        }
        return null;
    }
    /**
     * True during this service's own moves, so surfaceTeleportCompleted does not treat them as
     * external.
     */
    public static boolean internalTeleport(ServerPlayer player) {
        return player != null
                && INTERNAL_TELEPORTS.contains(player.m_20148_());
    }

    /**
     * Flags the player as internally teleporting for the call; nested calls leave removal to the
     * outermost one.
     */
    private static boolean teleportWithPod(
            ServerPlayer player,
            ServerLevel destination,
            Vec3 position
    ) {
        boolean owner = INTERNAL_TELEPORTS.add(player.m_20148_());
        try {
            return teleportWithPodInternal(player, destination, position);
        } finally {
            if (owner) {
                INTERNAL_TELEPORTS.remove(player.m_20148_());
            }
        }
    }

    /**
     * Without a network connection the player is repositioned directly, which cannot carry a pod,
     * so riders fail. Otherwise the player teleports alone and the pod follows, moved within the
     * level or sent through changeDimension with a teleporter that places it at the target. If the
     * player did not arrive, the pod is handed back through m_7998_.
     */
    private static boolean teleportWithPodInternal(
            ServerPlayer player,
            ServerLevel destination,
            Vec3 position
    ) {
        Entity mounted = player.m_20202_();
        boolean wasMounted = mounted instanceof SpacePodEntity;

        if (player.f_8906_ == null
                || player.f_8906_.f_9742_ == null
                || player.f_8906_.f_9742_.channel() == null) {
            if (wasMounted) return false;

            player.m_284127_(destination);
            player.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
            player.m_146922_(player.m_146908_());
            player.m_146926_(player.m_146909_());
            PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
            PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
            return true;
        }

        ServerLevel origin = player.m_284548_();
        Vec3 previous = player.m_20182_();

        player.m_8127_();
        player.m_8999_(destination, position.f_82479_, position.f_82480_,
                position.f_82481_, player.m_146908_(), player.m_146909_());

        if (!arrived(player, origin, previous, destination, position)) {
            if (wasMounted && mounted.m_6084_()
                    && mounted.m_9236_() == player.m_9236_()) {
                player.m_7998_(mounted, true);
            }
            return false;
        }

        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;

        if (wasMounted) {
            Entity pod = mounted;
            if (pod.m_9236_() == destination) {
                pod.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_);
            } else {
                // The teleporter places the pod's new entity at the target with the given yaw and
                // zero pitch; a null result is only logged and the player is not remounted.
                Entity moved = pod.changeDimension(destination, new ITeleporter() {
                    @Override
                    public Entity placeEntity(
                            Entity entity,
                            ServerLevel currentWorld,
                            ServerLevel destWorld,
                            float yaw,
                            Function<Boolean, Entity> repositionEntity
                    ) {
                        Entity target = repositionEntity.apply(false);
                        if (target != null) {
                            target.m_7678_(position.f_82479_, position.f_82480_,
                                    position.f_82481_, yaw, 0.0F);
                        }
                        return target;
                    }
                });
                if (moved == null) {
                    LogUtil.warn(Env.SERVER,
                            "Space Pod {} did not follow {} to {}",
                            pod.m_20148_(), player.m_36316_().getName(),
                            destination.m_46472_().m_135782_());
                }
                pod = moved;
            }

            if (pod != null) {
                pod.m_20256_(Vec3.f_82478_);
                player.m_7998_(pod, true);
            }
        }

        PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
        PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
        return true;
    }

    /**
     * Landing counts as loaded when the 3×3 chunks around the cell centre are loaded.
     */
    private static boolean nativeLandingLoaded(
            ServerLevel level,
            ChampionsCosmosSavedData.CellRecord record
    ) {
        return chunksLoaded(level, Math.floorDiv(record.x(), 16),
                Math.floorDiv(record.z(), 16), 1);
    }

    private static void requestNativeLanding(
            ServerLevel level,
            ChampionsCosmosSavedData.CellRecord record
    ) {
        ChunkPos center = new ChunkPos(Math.floorDiv(record.x(), 16),
                Math.floorDiv(record.z(), 16));
        level.m_7726_().m_8387_(SURFACE_LANDING_TICKET, center, 3, center);
    }

    /**
     * A loaded chunk counts as built when its WORLD_SURFACE height at local 8, 8 is at or above
     * the level floor.
     */
    private static boolean surfacePresent(ServerLevel level, int chunkX, int chunkZ) {
        LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
        return chunk != null && chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, 8, 8)
                >= level.m_141937_();
    }

    /**
     * Checks a square of (2 × padding + 1)² chunks; one unloaded chunk fails.
     */
    private static boolean chunksLoaded(ServerLevel level, int centerX, int centerZ, int padding) {
        for (int x = -padding; x <= padding; x++) for (int z = -padding; z <= padding; z++) {
            if (level.m_7726_().m_7131_(centerX + x, centerZ + z) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cancels the job's async plans and, when job.level.m_7654_().m_18695_() holds, removes build
     * tickets from its loading and committing chunks. Chunk index i maps to minChunk plus (i mod
     * chunkWidth, i div chunkWidth).
     */
    private static void cancelBuildJob(String key) {
        BuildJob job = BUILD_JOBS.remove(key);
        if (job == null) {
            return;
        }
        for (CompletableFuture<CosmosChunkPlan> plan : job.plans.values()) {
            plan.cancel(false);
        }
        if (!job.level.m_7654_().m_18695_()) {
            return;
        }
        Set<Integer> loaded = new HashSet<>(job.loading.keySet());
        loaded.addAll(job.commits.keySet());
        for (int index : loaded) {
            ChunkPos pos = new ChunkPos(job.cell.minChunkX() + index % job.cell.chunkWidth(),
                    job.cell.minChunkZ() + index / job.cell.chunkWidth());
            job.level.m_7726_().m_8438_(SURFACE_BUILD_TICKET, pos, 0, pos);
        }
    }

    /**
     * Queues a build job unless one exists for the key or maxActiveSectors jobs already run. A job
     * bound to another level is cancelled and replaced first. The cell is reread through
     * upgradeVisualApron and ready cells are left alone; an owner-less job gets a random owner id.
     */
    static void scheduleCell(ServerLevel level, CosmosBodyDefinition definition, String key,
            ChampionsCosmosSavedData.CellRecord cell, UUID owner) {
        BuildJob existing = BUILD_JOBS.get(key);
        if (existing != null && existing.level() != level) {
            for (CompletableFuture<CosmosChunkPlan> plan : existing.plans.values()) {
                plan.cancel(false);
            }
            BUILD_JOBS.remove(key);
            LogUtil.warn(Env.SERVER,
                    "Cosmos build job '{}' belonged to a stale level; restarting it", key);
        }
        if (BUILD_JOBS.size() >= ChampionsCosmosConfig.get().maxActiveSectors
                || BUILD_JOBS.containsKey(key)) {
            return;
        }
        cell = ChampionsCosmosSavedData.get(level).upgradeVisualApron(key);
        if (cell == null || cell.ready()) {
            return;
        }
        BUILD_JOBS.put(key, new BuildJob(level, definition, key, cell, cell.cursor(),
                owner == null ? UUID.randomUUID() : owner));
    }

    /**
     * Same cleanup as cancelBuildJob for every job, then empties the map.
     */
    private static void clearBuildJobs() {
        for (BuildJob job : BUILD_JOBS.values()) {
            for (CompletableFuture<CosmosChunkPlan> plan : job.plans.values()) {
                plan.cancel(false);
            }
            if (!job.level.m_7654_().m_18695_()) {
                continue;
            }
            Set<Integer> loaded = new HashSet<>(job.loading.keySet());
            loaded.addAll(job.commits.keySet());
            for (int index : loaded) {
                ChunkPos pos = new ChunkPos(job.cell.minChunkX() + index % job.cell.chunkWidth(),
                        job.cell.minChunkZ() + index / job.cell.chunkWidth());
                job.level.m_7726_().m_8438_(SURFACE_BUILD_TICKET, pos, 0, pos);
            }
        }
        BUILD_JOBS.clear();
    }

    /**
     * Shares this tick's block budget (at least 128) and time budget (at least 500 µs) among the
     * level's jobs round-robin; each job gets what remains divided by the jobs still to run.
     * Example: budget 900 and 3 jobs give the first 300; if it uses 100, the next gets 800 / 2 =
     * 400.
     */
    private static void tickBuildJobs(ServerLevel current, ChampionsCosmosConfig.Values config) {
        if (BUILD_JOBS.isEmpty()) {
            return;
        }
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, BuildJob> entry : BUILD_JOBS.entrySet()) {
            if (entry.getValue().level() == current) {
                keys.add(entry.getKey());
            }
        }
        if (keys.isEmpty()) {
            return;
        }

        // Resume the round-robin at the job that was next in line last tick.
        int start = 0;
        if (!BUILD_ROUND_ROBIN_KEY.isBlank()) {
            int cursor = keys.indexOf(BUILD_ROUND_ROBIN_KEY);
            if (cursor >= 0) {
                start = cursor;
            }
        }
        int remainingBudget = Math.max(128, config.surfaceBlocksPerTick);
        long deadline = System.nanoTime()
                + Math.max(500, config.surfaceBuildTimeBudgetMicros) * 1000L;
        Map<Long, ChunkAccess> loadedChunks = new HashMap<>();
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(current);

        int remainingJobs = keys.size();
        for (int step = 0; step < keys.size() && remainingBudget > 0; step++) {
            // The first job always runs, so some progress is made even past the deadline.
            if (step > 0 && System.nanoTime() >= deadline) {
                break;
            }
            String key = keys.get((start + step) % keys.size());
            BuildJob job = BUILD_JOBS.get(key);
            if (job == null || job.level() != current) {
                remainingJobs = Math.max(1, remainingJobs - 1);
                continue;
            }
            int jobShare = Math.max(1, remainingBudget / Math.max(1, remainingJobs));
            int chunkShare = Math.max(1, (config.surfaceMaxChunksPerTick - loadedChunks.size())
                    / Math.max(1, remainingJobs));
            int processed = job.cell.terrainVersion() >= 4
                    ? processChunkBuildJob(current, job, jobShare, deadline, loadedChunks,
                    chunkShare, config.surfaceMaxChunksPerTick)
                    : processBuildJob(current, job, jobShare, deadline, loadedChunks, chunkShare,
                    config.surfaceMaxChunksPerTick);
            remainingBudget -= processed;
            // Only older cells keep a block cursor in saved data; version 4 cells track completed
            // chunks instead.
            if (job.cell.terrainVersion() < 4) {
                data.setCellCursor(job.key(), job.cursor());
            }
            if (processed > 0 && current.m_46467_() % 100L == 0L) {
                logDebug("surface key=%s progress=%d/%d ops=%d chunks=%d",
                        job.key(), job.cursor(), job.total(), job.operations(),
                        loadedChunks.size());
            }
            // A finished cell is marked ready and announced. A version 5 cell whose core is built,
            // that nobody occupies and that has nothing in flight is parked; the background
            // scheduler restarts it when someone comes near.
            if (job.cursor() >= job.total()) {
                data.setCellReady(job.key(), true, current.m_7654_().m_129921_());
                announceSurfaceProgress(current, job, current.m_7654_().m_129921_(), true);
                BUILD_JOBS.remove(job.key());
            } else if (job.cell.terrainVersion() >= 5
                    && data.coreReady(job.key())
                    && !surfaceCellOccupied(current, job.cell)
                    && job.plans.isEmpty() && job.loading.isEmpty()
                    && job.commits.isEmpty()) {
                BUILD_JOBS.remove(job.key());
            } else if (processed > 0) {
                announceSurfaceProgress(current, job, current.m_7654_().m_129921_(), false);
            }
            remainingJobs = Math.max(1, remainingJobs - 1);
        }

        // Next tick starts at the first job after this tick's start that still exists.
        BUILD_ROUND_ROBIN_KEY = "";
        for (int step = 1; step <= keys.size(); step++) {
            String next = keys.get((start + step) % keys.size());
            if (BUILD_JOBS.containsKey(next)) {
                BUILD_ROUND_ROBIN_KEY = next;
                break;
            }
        }
    }

    /**
     * Advances this level's regeneration jobs with half the surface budgets (128 to 4096 blocks).
     * Jobs older than 12000 ticks fail with TIMEOUT. FULL_SURFACE jobs only mirror the build job's
     * cursor and stay below 100% until the cell is ready.
     */
    private static void tickRegenerationJobs(ServerLevel current,
            ChampionsCosmosConfig.Values config) {
        if (REGENERATION_JOBS.isEmpty()) {
            return;
        }
        long now = current.m_7654_().m_129921_();
        int workBudget = Math.max(128, Math.min(4096, config.surfaceBlocksPerTick / 2));
        long deadline = System.nanoTime()
                + Math.max(500, config.surfaceBuildTimeBudgetMicros / 2) * 1000L;
        for (RegenerationJob job : new ArrayList<>(REGENERATION_JOBS.values())) {
            if (job.level() != current || job.terminal()) {
                continue;
            }
            if (now - job.createdTick() > 20L * 600L) {
                job.fail("TIMEOUT");
                continue;
            }
            if (job.mode() == CosmosRegenerationMode.FULL_SURFACE) {
                BuildJob active = BUILD_JOBS.get(job.key());
                ChampionsCosmosSavedData.CellRecord cell = ChampionsCosmosSavedData.get(current)
                        .cell(job.key());
                if (cell == null) {
                    job.fail("CELL_UNAVAILABLE");
                } else if (active == null && cell.ready()) {
                    job.complete();
                } else {
                    job.running();
                    int total = active == null ? Math.max(1, cell.cursor()) : Math.max(1, active.total());
                    int cursor = active == null ? cell.cursor() : active.cursor();
                    job.progress((float) Math.min(99.0, cursor * 100.0 / total));
                }
                continue;
            }
            ChampionsCosmosSavedData.CellRecord cell = job.cell();
            if (cell == null || !cell.ready() || cell.terrainVersion() < 1) {
                job.fail("REQUIRES_FULL_REGEN");
                continue;
            }
            job.running();
            workBudget -= processOreRegeneration(current, job, workBudget, deadline);
            if (job.cursor() >= job.total()) {
                job.complete();
            }
            if (workBudget <= 0 || System.nanoTime() >= deadline) {
                break;
            }
        }
    }

    /**
     * Rerolls ores in an existing cell. The cursor walks (2r+1)² columns times depth; only blocks
     * at or below the column's terrain height carrying the f_144266_ tag are replaced.
     */
    private static int processOreRegeneration(ServerLevel level, RegenerationJob job,
            int maxOperations, long deadline) {
        ChampionsCosmosSavedData.CellRecord cell = job.cell();
        int width = cell.radius() * 2 + 1;
        int completed = 0;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        CosmosResourceProfile profile = ChampionsCosmosResourceRegistry.get(
                job.definition().resourceProfile());
        int richness = ChampionsCosmosSavedData.get(level).richness(job.definition().id(),
                level.m_7328_(), job.definition().richnessDefault());
        // The deadline is only checked every 32 operations.
        while (job.cursor() < job.total() && completed < maxOperations
                && (completed <= 0 || (completed & 31) != 0 || System.nanoTime() < deadline)) {
            // Example: radius 2 (width 5), depth 10, index 123 give column 12 and depth 3, local x
            // 12 mod 5 − 2 = 0 and local z 12 div 5 − 2 = 0.
            int index = job.cursor();
            int column = index / cell.depth();
            int depth = index % cell.depth();
            int localX = column % width - cell.radius();
            int localZ = column / width - cell.radius();
            int surface = cell.terrainHeight(localX, localZ);
            if (surface >= 0 && depth <= surface) {
                mutable.m_122178_(cell.x() + localX,
                        level.m_141937_() + depth,
                        cell.z() + localZ);
                BlockState old = level.m_8055_(mutable);
                if (old.m_204336_(BlockTags.f_144266_)) {
                    BlockState replacement = selectResourceState(profile,
                            richness, job.key(), cell.seed(), index, depth, surface);
                    if (replacement != null) {
                        level.m_7731_(mutable, replacement, 2);
                    }
                }
            }
            completed++;
            job.advance();
        }
        return completed;
    }

    /**
     * Deterministic roll per block from key, seed, index and y; the first eligible deposit whose
     * chance out of 10000 exceeds the roll wins. Example: 6 attempts at richness 50 give chance
     * 300, that is 3%.
     */
    private static BlockState selectResourceState(CosmosResourceProfile profile, int richness,
            String key, long seed, int index, int y, int surface) {
        if (profile == null || profile.deposits().isEmpty()) {
            return null;
        }
        int depth = Math.max(0, surface - y);
        long value = PlanetVisualGenerator.stableSeed(key, seed)
                ^ (long) index * -7046029254386353131L
                ^ y * -2960836687051489901L;
        for (CosmosResourceProfile.Deposit deposit : profile.deposits()) {
            if (richness < deposit.minRichness() || depth < deposit.minDepth()
                    || depth > deposit.maxDepth()) {
                continue;
            }
            int chance = Math.max(0, Math.min(1800, deposit.attemptsPerChunk() * 100 * richness / 100));
            if (Math.floorMod(value, 10_000L) < chance) {
                try {
                    Block block = BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.parse(deposit.block()));
                    if (block != Blocks.f_50016_) {
                        return block.m_49966_();
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * A chunk whose blocks are written and whose lighting is still running.
     */
    private record ChunkCommit(LevelChunk chunk, CompletableFuture<?> lighting) {}

    /**
     * Pipeline for version 4+ cells in four stages: finish commits whose lighting is done (send
     * the chunk to watchers, mark it complete), queue async plans, request chunks for planned
     * indices, and write plans into loaded chunks. A failure backs planning off for 100 ticks.
     * Returns the number of chunks written or completed.
     */
    private static int processChunkBuildJob(ServerLevel current, BuildJob job,
                                             int workBudget, long deadline,
                                             Map<Long, ChunkAccess> chunks,
                                             int maxChunksForJob, int maxChunksPerTick) {
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(current);
        ChampionsCosmosSavedData.CellRecord cell = job.cell;
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        int consumed = 0;
        Iterator<Map.Entry<Integer, ChunkCommit>> it = job.commits.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ChunkCommit> entry = it.next();
            ChunkCommit commit = entry.getValue();
            ChunkPos pos = commit.chunk().m_7697_();
            // Tickets are refreshed every tick while lighting runs so the chunk stays loaded.
            current.m_7726_().m_8387_(SURFACE_BUILD_TICKET, pos, 0, pos);
            if (!commit.lighting().isDone()) continue;
            try {
                commit.lighting().join();
                ClientboundLevelChunkWithLightPacket packet =
                        new ClientboundLevelChunkWithLightPacket(commit.chunk(),
                                current.m_7726_().m_7827_(), null, null);
                // The rewritten chunk is sent again to every player tracking it.
                for (ServerPlayer player : current.m_7726_().f_8325_.m_183262_(pos, false)) {
                    if (player.f_8906_ != null) player.f_8906_.m_9829_(packet);
                }
                boolean landingWasReady = data.landingReady(job.key());
                data.markChunkComplete(job.key(), entry.getKey());
                job.cursor = data.completedChunkCount(job.key());
                consumed++;
                if (!landingWasReady && data.landingReady(job.key())) {
                    logSurfaceMilestone(current, job, "landing-ready");
                }
                if (job.cursor() >= job.total()) logSurfaceMilestone(current, job, "complete");
            } catch (RuntimeException error) {
                System.err.println("[DMZ Champions] Planet lighting failed for "
                        + job.key() + ": " + error);
                // On failure the chunk leaves plans without being marked complete, so nextChunk
                // will offer it again after the back-off.
                job.planningRetryTick = current.m_46467_() + 100L;
            } finally {
                current.m_7726_().m_8438_(SURFACE_BUILD_TICKET, pos, 0, pos);
                job.plans.remove(entry.getKey());
                it.remove();
            }
        }
        if (current.m_46467_() < job.planningRetryTick) return consumed;
        // Plans in flight are capped at surfacePreparedChunks across all jobs and
        // surfaceMaxLightingChunks + 1 per job.
        int prepared = BUILD_JOBS.values().stream().mapToInt(j -> j.plans.size()).sum();
        while (job.plans.size() < config.surfaceMaxLightingChunks + 1
                && prepared < config.surfacePreparedChunks) {
            int index = job.nextChunk(current, data);
            if (index < 0) break;
            int cx = cell.minChunkX() + index % cell.chunkWidth();
            int cz = cell.minChunkZ() + index / cell.chunkWidth();
            try {
                List<CosmosChunkPlan.Deposit> deposits = job.preparedDeposits.stream().map(d ->
                        new CosmosChunkPlan.Deposit(d.minDepth(), d.maxDepth(), d.chance(), d.state())).toList();
                long resourceSeed = job.resourceSeed;
                job.plans.put(index, CompletableFuture.supplyAsync(() ->
                        CosmosChunkPlan.prepare(cx, cz, cell.x(), cell.z(), cell.radius(),
                                cell.buildRadius(), cell.seed(), cell.profile(), resourceSeed, deposits),
                        CHUNK_PLANNERS));
                prepared++;
            } catch (RejectedExecutionException saturated) {
                break;
            }
        }
        for (int index : job.loading.keySet()) {
            ChunkPos pos = new ChunkPos(cell.minChunkX() + index % cell.chunkWidth(),
                    cell.minChunkZ() + index / cell.chunkWidth());
            current.m_7726_().m_8387_(SURFACE_BUILD_TICKET, pos, 0, pos);
        }
        // Loads and commits in flight across all jobs are capped at surfaceMaxLightingChunks.
        int inFlight = BUILD_JOBS.values().stream()
                .mapToInt(j -> j.commits.size() + j.loading.size()).sum();
        for (int index : job.plans.keySet()) {
            if (inFlight >= config.surfaceMaxLightingChunks || System.nanoTime() >= deadline) break;
            if (job.commits.containsKey(index) || job.loading.containsKey(index)) continue;
            ChunkPos pos = new ChunkPos(cell.minChunkX() + index % cell.chunkWidth(),
                    cell.minChunkZ() + index / cell.chunkWidth());
            current.m_7726_().m_8387_(SURFACE_BUILD_TICKET, pos, 0, pos);
            // Requests the chunk at status f_62326_; an ImposterProtoChunk is unwrapped and
            // anything else fails the future.
            job.loading.put(index, current.m_7726_().m_8431_(pos.f_45578_, pos.f_45579_,
                    ChunkStatus.f_62326_, true).thenApply(result -> {
                        ChunkAccess access = result.left().orElseThrow(() -> new IllegalStateException(
                                "Planet chunk unavailable: " + pos));
                        if (access instanceof LevelChunk live) return live;
                        if (access instanceof ImposterProtoChunk wrapped) return wrapped.m_62768_();
                        throw new IllegalStateException("Planet chunk is not FULL: " + pos);
                    }));
            inFlight++;
        }
        int committed = 0;
        for (Map.Entry<Integer, CompletableFuture<CosmosChunkPlan>> ready
                : List.copyOf(job.plans.entrySet())) {
            // Commits stop at the shared chunk count for this tick, the job's chunk share or the
            // deadline.
            if (chunks.size() >= Math.min(maxChunksPerTick, config.surfaceBatchChunksPerTick)
                    || committed >= maxChunksForJob || System.nanoTime() >= deadline) break;
            if (job.commits.containsKey(ready.getKey()) || !ready.getValue().isDone()) continue;
            CompletableFuture<LevelChunk> loaded = job.loading.get(ready.getKey());
            if (loaded == null || !loaded.isDone()) continue;
            CosmosChunkPlan plan;
            try {
                plan = ready.getValue().join();
            } catch (RuntimeException error) {
                job.plans.remove(ready.getKey());
                job.planningRetryTick = current.m_46467_() + 100L;
                job.loading.remove(ready.getKey());
                ChunkPos failedPos = new ChunkPos(cell.minChunkX() + ready.getKey() % cell.chunkWidth(),
                        cell.minChunkZ() + ready.getKey() / cell.chunkWidth());
                current.m_7726_().m_8438_(SURFACE_BUILD_TICKET, failedPos, 0, failedPos);
                System.err.println("[DMZ Champions] Planet planning failed for " + job.key() + ": " + error);
                break;
            }
            ChunkPos pos = new ChunkPos(plan.chunkX(), plan.chunkZ());
            current.m_7726_().m_8387_(SURFACE_BUILD_TICKET, pos, 0, pos);
            try {
                LevelChunk chunk = loaded.join();
                chunks.put(pos.m_45588_(), chunk);
                Registry<Biome> biomes = current.m_9598_().m_175515_(Registries.f_256952_);
                // Biome quarts map onto the plan's 16×16 region grid: quart x 5 is block 20, which
                // is local column 4.
                chunk.m_183442_((qx, qy, qz, sampler) -> {
                    CosmosPlanetTerrain.Region region = plan.regions()[Math.floorMod(qz * 4, 16)
                            * 16 + Math.floorMod(qx * 4, 16)];
                    return biomes.m_246971_(CosmosPlanetPalette.biome(cell.profile(),
                            region == null ? CosmosPlanetTerrain.Region.LOWLAND : region));
                }, current.m_7726_().m_214994_().m_224579_());
                CompletableFuture<?> light = CosmosChunkWriter.apply(current, chunk, plan, cell,
                        data.legacyBuildCursor(job.key()));
                job.commits.put(ready.getKey(), new ChunkCommit(chunk, light));
                job.loading.remove(ready.getKey());
                job.operations += plan.blocks().length;
                committed++;
                consumed++;
            } catch (RuntimeException error) {
                current.m_7726_().m_8438_(SURFACE_BUILD_TICKET, pos, 0, pos);
                job.loading.remove(ready.getKey());
                job.planningRetryTick = current.m_46467_() + 100L;
                System.err.println("[DMZ Champions] Planet commit failed for " + job.key() + ": " + error);
                break;
            }
        }
        // Heap use is sampled for the milestone log only.
        Runtime runtime = Runtime.getRuntime();
        job.peakHeapUsedMiB = Math.max(job.peakHeapUsedMiB,
                (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L));
        return consumed;
    }

    /**
     * Prints elapsed time, chunk progress, heap use and an estimated TPS of 1000 / m_129903_()
     * capped at 20.
     */
    private static void logSurfaceMilestone(ServerLevel level, BuildJob job, String phase) {
        long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - job.startedNanos);
        Runtime runtime = Runtime.getRuntime();
        long heapMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L);
        job.peakHeapUsedMiB = Math.max(job.peakHeapUsedMiB, heapMb);
        float tickMs = level.m_7654_().m_129903_();
        double estimatedTps = tickMs <= 0 ? 20.0D : Math.min(20.0D, 1000.0D / tickMs);
        System.out.println("[DMZ Champions] surface " + phase + " key=" + job.key()
                + " elapsedMs=" + millis + " chunks=" + job.cursor() + "/" + job.total()
                + " heapUsedMiB=" + heapMb + " peakHeapUsedMiB=" + job.peakHeapUsedMiB
                + " estimatedTps=" + String.format(Locale.ROOT, "%.2f", estimatedTps)
                + " resumed=" + job.resumed + " tick=" + level.m_7654_().m_129921_());
    }

    /**
     * Block-by-block builder for cells before version 4. Version 0 cells place one layer per
     * column; others fill each column from layer 0 to its height, skipping the rest via
     * completeColumn. Only air blocks are replaced. New chunks are fetched up to the tick's and
     * job's limits, after which the job returns and resumes next tick.
     */
    private static int processBuildJob(ServerLevel current, BuildJob job,
                                        int workBudget, long deadline,
                                        Map<Long, ChunkAccess> chunks,
                                        int maxChunksForJob, int maxChunksPerTick) {
        ChampionsCosmosSavedData.CellRecord cell = job.cell;
        int width = cell.radius() * 2 + 1;
        int consumed = 0;
        Set<Long> touchedByJob = new HashSet<>();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        while (job.cursor() < job.total() && consumed < workBudget
                && (consumed <= 0 || (consumed & 31) != 0 || System.nanoTime() < deadline)) {
            int index = job.cursor();
            boolean legacy = cell.terrainVersion() == 0;
            // Example with depth 64: index 200 is column 3, layer 8.
            int column = legacy ? index : index / cell.depth();
            int localX = column % width - cell.radius();
            int localZ = column / width - cell.radius();
            int layer = legacy ? 0 : index % cell.depth();
            int height = legacy ? 0 : job.height(column, localX, localZ);
            if (!legacy && height < 0) {
                job.completeColumn(column, cell.depth());
                consumed++;
                continue;
            }
            if (!legacy && layer > height) {
                job.completeColumn(column, cell.depth());
                consumed++;
                continue;
            }
            int chunkX = Math.floorDiv(cell.x() + localX, 16);
            int chunkZ = Math.floorDiv(cell.z() + localZ, 16);
            long chunkKey = ChunkPos.m_45589_(chunkX, chunkZ);
            ChunkAccess chunk = chunks.get(chunkKey);
            if (chunk == null) {
                if (chunks.size() >= maxChunksPerTick || touchedByJob.size() >= maxChunksForJob) return consumed;
                chunk = current.m_6522_(chunkX, chunkZ, ChunkStatus.f_62326_, true);
                if (chunk == null) return consumed;
                chunks.put(chunkKey, chunk);
            }
            touchedByJob.add(chunkKey);
            // Periodic cells fill biomes once per chunk, caching the biome per quart column.
            if (cell.periodic() && job.biomeChunks.add(chunkKey)) {
                Registry<Biome> biomes = current.m_9598_().m_175515_(Registries.f_256952_);
                HashMap<Long, Holder<Biome>> columns = new HashMap<>();
                chunk.m_183442_((qx, qy, qz, sampler) -> columns.computeIfAbsent(ChunkPos.m_45589_(qx, qz), ignored ->
                        biomes.m_246971_(CosmosPlanetPalette.biome(cell.profile(),
                                CosmosPlanetTerrain.sample(cell.seed(), qx * 4 - cell.x(),
                                        qz * 4 - cell.z(), cell.radius()).region()))),
                        current.m_7726_().m_214994_().m_224579_());
                chunk.m_8092_(true);
            }
            position.m_122178_(cell.x() + localX, current.m_141937_() + layer, cell.z() + localZ);
            if (chunk.m_8055_(position).m_60795_()) {
                BlockState generated = job.state(index, layer, height);
                if (!generated.m_60795_()) current.m_7731_(position, generated, 18);
            }
            consumed++;
            if (!legacy && layer >= height) job.completeColumn(column, cell.depth());
            else job.advance();
        }
        return consumed;
    }

    /**
     * Shows build progress to players waiting on this cell. Example: cursor 45 of 120 is 37%.
     * Unfinished progress is announced when 10 ticks have passed or it rose 5 points since the
     * last mark, which only moves when someone was told or the job completed.
     */
    private static void announceSurfaceProgress(ServerLevel level, BuildJob job, long tick,
                                                boolean complete) {
        int percent = complete ? 100 : Math.max(0, Math.min(99,
                (int) (job.cursor() * 100L / job.total())));
        if (!complete && !job.shouldAnnounce(tick, percent)) return;
        boolean sent = false;
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            CosmosEntryAttempt pending = PENDING_ENTRIES.get(player.m_20148_());
            if (pending == null || !pending.key().equals(job.key())) continue;
            player.m_5661_(Component.m_237110_("dragonminez.cosmos.surface_preparing_progress",
                    percent), true);
            sent = true;
        }
        if (sent || complete) job.markAnnounced(tick, percent);
    }

    /**
     * Drops expired cooldowns and exit intents once per server tick.
     */
    private static void cleanupCooldowns(long tick) {
        ENTRY_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() <= tick);
        SURFACE_EXIT_INTENTS.entrySet().removeIf(entry -> entry.getValue().expires() < tick);
    }

    /**
     * Burns players near dragonminez:sun. Exposure counts ticks, and every 20th deals (1 + 9 ×
     * intensity)% of maximum health. Example: intensity 0.5 deals 5.5% per hit and shows 6 in the
     * message. Players failing m_6084_ or passing m_7500_ or m_5833_ are reset, and those who left
     * the level are forgotten.
     */
    private static void tickSolarExposure(ServerLevel level) {
        CosmosBodyDefinition sun = definition("dragonminez:sun");
        if (sun == null) return;
        Set<UUID> present = new HashSet<>();
        Vec3 center = new Vec3(sun.x(), sun.y(), sun.z());
        for (ServerPlayer player : level.m_6907_()) {
            present.add(player.m_20148_());
            if (!player.m_6084_() || player.m_7500_() || player.m_5833_()) {
                SOLAR_EXPOSURE_TICKS.remove(player.m_20148_());
                continue;
            }
            double distance = player.m_20191_().m_82399_().m_82554_(center);
            double normalized = SolarExposure.intensity(distance, sun.collisionRadius());
            if (!Double.isFinite(normalized) || normalized <= 0.0D) {
                SOLAR_EXPOSURE_TICKS.remove(player.m_20148_());
                continue;
            }
            normalized = Math.max(0.0D, Math.min(1.0D, normalized));
            int exposed = SOLAR_EXPOSURE_TICKS.merge(player.m_20148_(), 1, Integer::sum);
            if (exposed % 20 != 0) continue;
            BigDecimal maximum = safeDecimal(ChampionsExactHealthService.maximum(player));
            if (maximum.signum() <= 0) maximum = BigDecimal.valueOf(Math.max(1F, player.m_21233_()));
            BigDecimal percent = BigDecimal.ONE.add(BigDecimal.valueOf(9D)
                    .multiply(BigDecimal.valueOf(normalized), MC)).movePointLeft(2);
            BigDecimal damage = maximum.multiply(percent, MC);
            if (damage.signum() <= 0) continue;
            DamageSource solarSource;
            try {
                solarSource = MainDamageTypes.solarHeat(level);
            } catch (RuntimeException ignored) {
                solarSource = level.m_269111_().m_269264_();
            }
            // Players with exact health take exact BigDecimal damage; others take float damage of
            // at least Float.MIN_NORMAL.
            if (ChampionsExactHealthService.isExact(player)) {
                ChampionsExactHealthService.damage(null, player, damage, solarSource, true,
                        UUID.randomUUID(), "dragonminez:solar_heat");
            } else if (player.m_6084_()) {
                float fallback = Math.max(Float.MIN_NORMAL,
                        Math.min(Float.MAX_VALUE, damage.floatValue()));
                player.m_6469_(solarSource, fallback);
            }
            player.m_5661_(Component.m_237110_("dragonminez.cosmos.solar_heat",
                    Math.max(1, Math.min(10, percent.movePointRight(2)
                            .setScale(0, RoundingMode.HALF_UP).intValue()))), true);
        }
        SOLAR_EXPOSURE_TICKS.keySet().removeIf(id -> !present.contains(id));
    }

    private static void sendIntactSnapshot(ServerPlayer player, CosmosBodyDefinition body) {
        sendSnapshot(player, body, false);
    }

    /**
     * Sends one body state to a player in scope, preferring the instance-scoped record; a
     * mining-broken body is always sent as removed.
     */
    private static void sendSnapshot(ServerPlayer player, CosmosBodyDefinition body, boolean removed) {
        if (player == null || body == null || NetworkHandler.INSTANCE == null) return;
        if (!sameDefinitionScope(body, player)) return;
        ChampionsCosmosSavedData saved = data(player);
        String key = bodyKey(body.id(), player, true);
        ChampionsCosmosSavedData.BodyRecord record = saved.body(key);
        if (record == null) {
            // Fall back to the record stored under the key without the instance part.
            key = bodyKey(body.id(), player, false);
            record = saved.body(key);
        }
        removed = removed || record != null && record.miningBroken();
        NetworkHandler.sendToPlayer(snapshot(player, key, body, saved, record,
                removed, discovered(player, body.id())), player);
    }

    private static void sendRemoveSnapshot(ServerPlayer player, CosmosBodyDefinition body) {
        sendSnapshot(player, body, true);
    }

    /**
     * Each space tick: selects active sectors around players, generates procedural bodies for
     * newly active ones, retires bodies of inactive sectors, and sends each player adds and
     * removes so they hold the nearest visible procedural bodies.
     */
    private static void updateObservedSectors(ServerLevel level) {
        if (!level.m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension)) {
            return;
        }
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        List<CosmosSector> centers = new ArrayList<>();
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_9236_() == level) {
                centers.add(new CosmosSector(
                        Math.floorDiv((int) Math.floor(player.m_20185_()), proceduralSectorSize()),
                        Math.floorDiv((int) Math.floor(player.m_20189_()), proceduralSectorSize())));
            }
        }
        Set<CosmosSector> previous = new HashSet<>();
        for (String key : OBSERVED_SECTORS) {
            // Observed keys are "x:z" integers, for example "-3:7".
            String[] parts = key.split(":");
            previous.add(new CosmosSector(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
        }
        Set<CosmosSector> selected = CosmosSector.select(
                centers, previous, config.sectorActivationRadius, config.maxActiveSectors);
        Set<String> active = new HashSet<>();
        ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(level);
        Set<String> retained = saved.persistentIds();
        List<CosmosBodyDefinition> fixedAnchors = ChampionsCosmosRegistry.all();
        List<CosmosBodyDefinition> retainedAnchors = new ArrayList<>();
        saved.retainedDefinitionSnapshot().values()
                .stream().filter(body -> body.kind() != CosmosBodyKind.ASTEROID).forEach(retainedAnchors::add);
        PROCEDURAL_DEFINITIONS.values().stream()
                .filter(body -> body.kind() != CosmosBodyKind.ASTEROID).forEach(retainedAnchors::add);
        List<CosmosBodyDefinition> asteroidAnchors = new ArrayList<>(fixedAnchors);
        asteroidAnchors.addAll(retainedAnchors);
        saved.retainedDefinitionSnapshot().values()
                .stream().filter(body -> body.kind() == CosmosBodyKind.ASTEROID).forEach(asteroidAnchors::add);
        PROCEDURAL_DEFINITIONS.values().stream()
                .filter(body -> body.kind() == CosmosBodyKind.ASTEROID).forEach(asteroidAnchors::add);
        for (CosmosSector sector : selected) {
            active.add(sector.key());
            if (OBSERVED_SECTORS.contains(sector.key())) {
                continue;
            }
            int sectorBodies = 0;
            for (CosmosBodyDefinition generated : ChampionsCosmosRegistry.spacedProcedural(
                    level.m_7328_(), sector.x(), sector.z(), retained)) {
                // A retained copy wins over the freshly generated body, migrated first if it is
                // legacy.
                CosmosBodyDefinition retainedValue = saved.retainedDefinition(generated.id());
                CosmosBodyDefinition value = retainedValue == null
                        ? generated : ChampionsCosmosRegistry.migrateLegacyRetained(retainedValue);
                if (retainedValue != null && value != retainedValue) {
                    saved.replaceRetainedDefinition(value);
                }
                // Asteroids are moved clear of the anchor bodies with 8 blocks of margin, and each
                // placed asteroid becomes an anchor for the next; one that cannot be placed is
                // skipped.
                if (value.kind() == CosmosBodyKind.ASTEROID) {
                    CosmosBodyDefinition repaired = ChampionsCosmosRegistry.relocateAsteroid(
                            value, asteroidAnchors, 8.0D);
                    if (repaired == null) {
                        logDebug("retired asteroid inside celestial envelope body=%s", value.id());
                        continue;
                    }
                    if (repaired != value) {
                        value = repaired;
                        saved.replaceRetainedDefinition(value);
                        logDebug("relocated retained asteroid body=%s x=%.1f y=%.1f z=%.1f",
                                value.id(), value.x(), value.y(), value.z());
                    }
                    asteroidAnchors.add(value);
                }
                if (retained.contains(value.id())) {
                    saved.retainDefinition(value);
                }
                // The counter is tested before incrementing, so at most maxBodiesPerSector bodies
                // are added per sector; with 4, the fifth body breaks the loop.
                if (sectorBodies++ >= config.maxBodiesPerSector) {
                    break;
                }
                if (PROCEDURAL_DEFINITIONS.putIfAbsent(value.id(), value) == null) {
                    invalidateCanonicalSurfaces();
                }
            }
        }
        OBSERVED_SECTORS.clear();
        OBSERVED_SECTORS.addAll(active);
        // Procedural ids carry their sector coordinates in the second and third path segments.
        Set<String> stale = new HashSet<>();
        // Example: splitting an id ending in "/3/-2/5" on '/' gives the sector key "3:-2".
        PROCEDURAL_DEFINITIONS.forEach((bodyId, body) -> {
            String[] idParts = bodyId.split("/");
            if (idParts.length >= 4 && !OBSERVED_SECTORS.contains(idParts[1] + ":" + idParts[2])) {
                stale.add(bodyId);
            }
        });
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_9236_() != level) {
                continue;
            }
            Set<String> delivered = PROCEDURAL_DELIVERED.computeIfAbsent(player.m_20148_(), ignored -> new HashSet<>());
            Set<String> visible = new HashSet<>();
            // Procedural bodies per player are capped at 512 minus fixed and temporary bodies,
            // keeping the nearest, ties broken by id.
            int limit = Math.max(0, 512 - ChampionsCosmosRegistry.all().size() - TEMPORARY_DEFINITIONS.size());
            List<CosmosBodyDefinition> nearest = PROCEDURAL_DEFINITIONS.values().stream()
                    .filter(body -> !stale.contains(body.id()) && bodyVisibleInSector(body, player, config))
                    .sorted(Comparator.comparingDouble((CosmosBodyDefinition body) -> player.m_20182_()
                            .m_82557_(new Vec3(body.x(), body.y(), body.z()))).thenComparing(CosmosBodyDefinition::id))
                    .limit(limit)
                    .toList();
            for (CosmosBodyDefinition value : nearest) {
                visible.add(value.id());
            }
            for (String id : new HashSet<>(delivered)) {
                if (stale.contains(id) || !visible.contains(id)) {
                    CosmosBodyDefinition value = PROCEDURAL_DEFINITIONS.get(id);
                    if (value != null) {
                        sendRemoveSnapshot(player, value);
                    }
                    delivered.remove(id);
                }
            }
            for (CosmosBodyDefinition value : nearest) {
                if (delivered.add(value.id())) {
                    sendIntactSnapshot(player, value);
                }
            }
        }
        PROCEDURAL_DEFINITIONS.keySet().removeAll(stale);
        if (!stale.isEmpty()) {
            invalidateCanonicalSurfaces();
        }
    }

    /**
     * Example: activation radius 2, player in sector 0, body in sector 3: hidden unless already
     * delivered, which widens the radius to 3.
     */
    private static boolean bodyVisibleInSector(CosmosBodyDefinition definition, ServerPlayer player,
                                               ChampionsCosmosConfig.Values config) {
        if (definition == null || player == null) {
            return false;
        }
        String[] parts = definition.id().split("/");
        if (parts.length < 4) {
            return false;
        }
        int bodyX;
        int bodyZ;
        try {
            bodyX = Integer.parseInt(parts[1]);
            bodyZ = Integer.parseInt(parts[2]);
        } catch (NumberFormatException ignored) {
            return false;
        }
        int playerX = Math.floorDiv((int) Math.floor(player.m_20185_()), proceduralSectorSize());
        int playerZ = Math.floorDiv((int) Math.floor(player.m_20189_()), proceduralSectorSize());
        Set<String> delivered = PROCEDURAL_DELIVERED.get(player.m_20148_());
        // Already delivered bodies get one extra sector of slack so they don't flicker at the border.
        int radius = config.sectorActivationRadius
                + (delivered != null && delivered.contains(definition.id()) ? 1 : 0);
        return Math.abs(bodyX - playerX) <= radius && Math.abs(bodyZ - playerZ) <= radius;
    }

    /**
     * Null or values ExactNumericPolicy rejects become zero; valid ones lose trailing zeros, so
     * 1.500 becomes 1.5.
     */
    private static BigDecimal safeDecimal(BigDecimal value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        try {
            return ExactNumericPolicy.requireDecimal(value).stripTrailingZeros();
        } catch (RuntimeException ignored) {
            return BigDecimal.ZERO;
        }
    }

    private static void impactFeedback(ServerPlayer player, String key, String bodyId) {
        if (key != null) {
            impactFeedback(player, Component.m_237115_(key));
        }
    }

    /**
     * At most one message per player every 20 ticks; messages in between are dropped.
     */
    private static void impactFeedback(ServerPlayer player, Component message) {
        if (player == null || message == null) {
            return;
        }
        long now = player.f_8924_.m_129921_();
        long next = IMPACT_FEEDBACK_COOLDOWNS.getOrDefault(player.m_20148_(), 0L);
        if (now < next) {
            return;
        }
        IMPACT_FEEDBACK_COOLDOWNS.put(player.m_20148_(), now + 20L);
        player.m_5661_(message, true);
    }

    static void resendBody(String id) {
        resendBody(id, null);
    }

    /**
     * Resends a changed body to online players, optionally only to recipients. Players away from
     * space get it only when it is their current body, and procedural bodies only go to players
     * who have them delivered or stand on them.
     */
    static void resendBody(String id, Set<UUID> recipients) {
        MinecraftServer current = server;
        CosmosBodyDefinition changed = definition(id);
        if (current == null || changed == null) {
            return;
        }
        for (ServerPlayer player : current.m_6846_().m_11314_()) {
            if (recipients != null && !recipients.contains(player.m_20148_())) {
                continue;
            }
            boolean here = changed.id().equals(currentBody(player));
            if (!here
                    && changed.id().startsWith("dragonminez:procedural/")
                    && !PROCEDURAL_DELIVERED.getOrDefault(player.m_20148_(), Set.of()).contains(changed.id())) {
                continue;
            }
            if (!here && !player.m_9236_().m_46472_().m_135782_().toString()
                    .equals(ChampionsCosmosConfig.get().spaceDimension)) {
                continue;
            }
            sendIntactSnapshot(player, changed);
        }
    }

    private static void impactEffects(ServerPlayer player, Vec3 contact) {
        if (player == null || contact == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        level.m_8767_(ParticleTypes.f_123810_,
                contact.f_82479_, contact.f_82480_, contact.f_82481_, 18, 0.8D, 0.8D, 0.8D, 0.04D);
        level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                SoundEvents.f_144243_, SoundSource.PLAYERS, 0.55F, 1.35F);
    }

    private static void logDebug(String format, Object... args) {
        if (ChampionsCosmosConfig.get().debug) {
            LogUtil.debug(Env.SERVER, "[COSMOS] " + format, args);
        }
    }

    /**
     * Same visibility rules as resendBody, except that for an instance key only members of that
     * generation receive it, wherever they are.
     */
    private static void broadcastState(String key, ChampionsCosmosSavedData.BodyRecord record,
                                       CosmosBodyDefinition definition, boolean remove) {
        MinecraftServer current = server;
        if (current == null || record == null || definition == null || NetworkHandler.INSTANCE == null) {
            return;
        }
        ChampionsCosmosSavedData saved = dataForDefinition(definition);
        String bodyKey = key;
        for (ServerPlayer player : current.m_6846_().m_11314_()) {
            if (!sameDefinitionScope(definition, player)) {
                continue;
            }
            if (definition.id().startsWith("dragonminez:procedural/")
                    && !definition.id().equals(currentBody(player))
                    && !PROCEDURAL_DELIVERED.getOrDefault(player.m_20148_(), Set.of()).contains(definition.id())) {
                continue;
            }
            if (bodyKey.contains("@")) {
                ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
                if (!bodyKey.endsWith("@" + membership.generation())) {
                    continue;
                }
            } else if (!player.m_9236_().m_46472_().m_135782_().toString()
                    .equals(ChampionsCosmosConfig.get().spaceDimension)
                    && !definition.id().equals(currentBody(player))) {
                continue;
            }
            NetworkHandler.sendToPlayer(snapshot(player, bodyKey, definition, saved, record, remove,
                    discovered(player, definition.id())), player);
        }
    }

    /**
     * Creates the explosion visual once per session, then sends it with zero elapsed ticks to
     * players in space who can see the body.
     */
    private static void broadcastExplosion(String key, ChampionsCosmosSavedData.BodyRecord record,
                                           CosmosBodyDefinition definition) {
        MinecraftServer current = server;
        if (current == null || record == null || definition == null
                || record.session() == null || NetworkHandler.INSTANCE == null) {
            return;
        }
        ExplosionVisual visual = EXPLOSION_VISUALS.computeIfAbsent(
                record.session(), ignored -> createExplosionVisual(key, record, definition, current.m_129921_()));
        if (visual == null) {
            return;
        }
        CosmosExplosionS2C packet = new CosmosExplosionS2C(
                definition.id(), visual.generation, visual.session, definition.kind(),
                definition.x(), definition.y(), definition.z(), definition.visualRadius(),
                visual.duration, visual.createdTick, visual.visualSeed,
                visual.visualVersion, visual.visualProfile, visual.fragmentCount,
                visual.scopeKey.contains("@") ? visual.scopeKey : "", 0);
        for (ServerPlayer player : current.m_6846_().m_11314_()) {
            if (!sameDefinitionScope(definition, player)
                    || !player.m_9236_().m_46472_().m_135782_().toString()
                    .equals(ChampionsCosmosConfig.get().spaceDimension)
                    || definition.id().startsWith("dragonminez:procedural/")
                    && !PROCEDURAL_DELIVERED.getOrDefault(player.m_20148_(), Set.of()).contains(definition.id())) {
                continue;
            }
            if (key.contains("@")) {
                ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
                if (!key.endsWith("@" + membership.generation())) {
                    continue;
                }
            }
            NetworkHandler.sendToPlayer(packet, player);
        }
    }

    /**
     * Duration and fragment count depend on body kind; any other kind lasts detonationTicks + 24,
     * clamped to 32..120 ticks.
     */
    private static ExplosionVisual createExplosionVisual(String key, ChampionsCosmosSavedData.BodyRecord record,
                                                         CosmosBodyDefinition definition, long createdTick) {
        if (record == null || definition == null || record.session() == null) {
            return null;
        }
        VisualIdentity identity = visualIdentity(
                definition, key, dataForDefinition(definition), record);
        int duration = switch (definition.kind()) {
            case STAR -> 280;
            case GAS_GIANT, RINGED_PLANET -> 240;
            case PLANET, MOON -> 240;
            case ASTEROID -> 72;
            default -> Math.max(32, Math.min(120, definition.detonationTicks() + 24));
        };
        int fragments = switch (definition.kind()) {
            case STAR, GAS_GIANT, RINGED_PLANET, PLANET -> 96;
            case ASTEROID -> 48;
            default -> 64;
        };
        return new ExplosionVisual(
                record.session(), record.generation(), definition.id(),
                key == null || key.isBlank() ? definition.id() : key,
                createdTick, duration, identity.seed(), identity.profile(),
                identity.version(), fragments);
    }

    /**
     * An explosion is kept through its last tick and dropped after it.
     */
    private static void tickExplosionVisuals(long now) {
        EXPLOSION_VISUALS.entrySet().removeIf(entry -> {
            ExplosionVisual visual = entry.getValue();
            return visual == null || now - visual.createdTick > visual.duration;
        });
    }

    /**
     * Builds the full state packet for one viewer. A record without visual identity gets the
     * derived one stored. Undiscovered bodies hide destruction display, requirement, mining and
     * dominion details, and the requirement also stays hidden for indestructible bodies.
     */
    private static CosmosBodyStateS2C snapshot(ServerPlayer viewer, String key, CosmosBodyDefinition definition,
                                               ChampionsCosmosSavedData saved,
                                               ChampionsCosmosSavedData.BodyRecord record, boolean remove,
                                               boolean discovered) {
        VisualIdentity visual = visualIdentity(definition, key, saved, record);
        if (record != null && !record.hasVisualIdentity()
                && record.setVisualIdentity(visual.seed(), visual.profile(), visual.version())
                && saved != null) {
            saved.m_77762_();
        }
        CosmosBodyState state = record == null ? CosmosBodyState.INTACT : record.state();
        int richness = saved == null || server == null ? definition.richnessDefault()
                : saved.richness(definition.id(), server.m_129783_().m_7328_(), definition.richnessDefault());
        int phaseLimit = switch (state) {
            case DESTABILIZING -> definition.destabilizingTicks();
            case CRITICAL -> definition.criticalTicks();
            case DETONATING -> definition.detonationTicks();
            default -> 0;
        };
        CosmosDestructionDisplay display = discovered
                ? destructionDisplay(definition, state, viewer)
                : CosmosDestructionDisplay.UNKNOWN;
        boolean requirementKnown = discovered
                && display != CosmosDestructionDisplay.INDESTRUCTIBLE
                && display != CosmosDestructionDisplay.UNKNOWN;
        String requirement = requirementKnown
                ? safeDecimal(definition.destructionRequirement()).toPlainString() : "0";
        boolean miningKnown = discovered
                && definition.kind() == CosmosBodyKind.ASTEROID && record != null && record.miningInitialized();
        boolean miningEnabled = discovered
                && ChampionsCosmosMiningService.presentationEnabled(definition, record);
        boolean miningBroken = miningKnown && record.miningBroken();
        String miningHealth = miningKnown ? record.miningHealth().toPlainString() : "0";
        String miningMaxHealth = miningKnown ? record.miningMaxHealth().toPlainString() : "0";
        // Dominion details only go with plain-key snapshots of discovered bodies.
        ChampionsCosmosDominion.View dominion = discovered && key.equals(definition.id())
                ? ChampionsCosmosDominion.view(viewer, definition)
                : ChampionsCosmosDominion.View.NONE;
        return new CosmosBodyStateS2C(
                definition.id(), record == null ? stableGeneration(key) : record.generation(),
                record == null ? 0L : record.revision(),
                state, definition.kind(), remove, discovered,
                record == null ? "0" : record.instability().toPlainString(),
                record == null ? 0 : record.phaseTick(), phaseLimit,
                definition.x(), definition.y(), definition.z(), definition.visualRadius(), definition.entryRadius(),
                visual.seed(), visual.profile(), visual.version(), definition.collisionRadius(),
                definition.landable(), definition.parentId(), richness, definition.resourceProfile(),
                requirementKnown, requirement, display,
                miningKnown, miningEnabled, miningBroken, miningHealth, miningMaxHealth,
                dominion.relation(), dominion.tag(), dominion.name());
    }

    /**
     * Resolves the visual the player would see, or without a player the one from the global
     * record.
     */
    public static PlanetVisualDefinition visualDefinition(String id, ServerPlayer player) {
        CosmosBodyDefinition definition = definition(id);
        if (definition == null) {
            return null;
        }
        ChampionsCosmosSavedData saved = player == null
                ? server == null ? null : ChampionsCosmosSavedData.get(server.m_129783_())
                : data(player);
        String key = player == null ? definition.id() : bodyKey(definition.id(), player, true);
        ChampionsCosmosSavedData.BodyRecord record = saved == null ? null : saved.body(key);
        if (record == null && player != null) {
            key = bodyKey(definition.id(), player, false);
            record = saved.body(key);
        }
        return visualIdentity(definition, key, saved, record).resolve();
    }

    /**
     * Version 1 without a player.
     */
    public static int universeVisualGenerationVersion(ServerPlayer player) {
        if (player == null) {
            return 1;
        }
        return data(player).universeVisualGenerationVersion();
    }

    public static int universeVisualGenerationVersion() {
        return server == null
                ? 1
                : ChampionsCosmosSavedData.get(server.m_129783_())
                        .universeVisualGenerationVersion();
    }

    private static ChampionsCosmosSavedData dataForDefinition(CosmosBodyDefinition definition) {
        MinecraftServer current = server;
        return current == null ? null : ChampionsCosmosSavedData.get(current.m_129783_());
    }

    /**
     * A record's stored identity wins, and procedural bodies stored at version 1 without override
     * are upgraded to 2 in saved data. Otherwise the version comes from the definition override,
     * else 2 for procedural bodies, else the universe version; the seed from the override or a
     * stable hash of id and universe seed; the profile from the definition or the body kind.
     */
    private static VisualIdentity visualIdentity(CosmosBodyDefinition definition, String key, ChampionsCosmosSavedData saved, ChampionsCosmosSavedData.BodyRecord record) {
        if (definition == null) return new VisualIdentity(0L, "ROCKY", 1);
        if (record != null && record.hasVisualIdentity()) {
            if (definition.id().startsWith("dragonminez:procedural/") && !definition.hasVisualGenerationVersionOverride() && record.visualGenerationVersion() == 1 && saved != null) {
                int upgraded = 2;
                if (record.setVisualIdentity(record.visualSeed(), record.visualProfile(), upgraded)) saved.m_77762_();
            }
            return new VisualIdentity(record.visualSeed(), record.visualProfile(), record.visualGenerationVersion());
        }
        int version = definition.hasVisualGenerationVersionOverride() ? definition.visualGenerationVersionOverride() : saved == null ? 1 : saved.universeVisualGenerationVersion();
        if (!definition.hasVisualGenerationVersionOverride() && definition.id().startsWith("dragonminez:procedural/"))
            version = 2;
        long universeSeed = server != null && server.m_129783_() != null ? server.m_129783_().m_7328_() : 0L;
        long seed = definition.hasVisualSeedOverride() ? definition.visualSeedOverride() : PlanetVisualGenerator.stableSeed(definition.id(), universeSeed);
        String profile = definition.visualProfile();
        if (profile == null || profile.isBlank())
            profile = PlanetVisualArchetype.fromBodyKind(definition.kind()).name();
        return new VisualIdentity(seed, profile, version);
    }

    /**
     * Climate chosen from the body's surface profile, the resolved visual and its seed.
     */
    private static String climateProfile(CosmosBodyDefinition body, VisualIdentity visual) {
        return CosmosPlanetClimate.choose(body.surfaceProfile(), visual.resolve(), visual.seed()).name();
    }

    private enum RegenerationState {QUEUED, RUNNING, COMPLETED, FAILED, CANCELLED}

    /**
     * Progress and status of one regeneration request. ORES_ONLY jobs walk the cell themselves
     * with cursor; FULL_SURFACE jobs only report the build job's progress. States move from QUEUED
     * to RUNNING and then COMPLETED or FAILED.
     */
    private static final class RegenerationJob {
        private final UUID id;
        private final String bodyId;
        private final CosmosRegenerationMode mode;
        private final UUID owner;
        private final long createdTick;
        private final CosmosBodyDefinition definition;
        private final String key;
        private final ServerLevel level;
        private final ChampionsCosmosSavedData.CellRecord cell;
        private RegenerationState state;
        private float progress;
        private String reason;
        private int cursor;

        private RegenerationJob(UUID id, String bodyId, CosmosRegenerationMode mode, RegenerationState state, float progress, String reason, UUID owner, long createdTick, CosmosBodyDefinition definition, String key, ServerLevel level, ChampionsCosmosSavedData.CellRecord cell) {
            this.id = id;
            this.bodyId = bodyId;
            this.mode = mode;
            this.state = state;
            this.progress = Math.max(0F, Math.min(100F, progress));
            this.reason = reason == null ? "" : reason;
            this.owner = owner;
            this.createdTick = createdTick;
            this.definition = definition;
            this.key = key == null ? "" : key;
            this.level = level;
            this.cell = cell;
        }

        static RegenerationJob failed(UUID id, String bodyId, CosmosRegenerationMode mode, UUID owner, long createdTick, String reason) {
            return new RegenerationJob(id, bodyId, mode, RegenerationState.FAILED, 0F, reason, owner, createdTick, null, "", null, null);
        }

        static RegenerationJob oreScan(UUID id, CosmosBodyDefinition definition, String key, ServerLevel level, ChampionsCosmosSavedData.CellRecord cell, UUID owner, long createdTick) {
            return new RegenerationJob(id, definition.id(), CosmosRegenerationMode.ORES_ONLY, RegenerationState.QUEUED, 0F, "queued", owner, createdTick, definition, key, level, cell);
        }

        static RegenerationJob surface(UUID id, CosmosBodyDefinition definition, String key, ServerLevel level, ChampionsCosmosSavedData.CellRecord cell, UUID owner, long createdTick) {
            return new RegenerationJob(id, definition.id(), CosmosRegenerationMode.FULL_SURFACE, RegenerationState.QUEUED, 0F, "queued", owner, createdTick, definition, key, level, cell);
        }

        UUID id() {
            return id;
        }

        String bodyId() {
            return bodyId;
        }

        CosmosRegenerationMode mode() {
            return mode;
        }

        RegenerationState state() {
            return state;
        }

        float progress() {
            return progress;
        }

        String reason() {
            return reason;
        }

        UUID owner() {
            return owner;
        }

        long createdTick() {
            return createdTick;
        }

        CosmosBodyDefinition definition() {
            return definition;
        }

        String key() {
            return key;
        }

        ServerLevel level() {
            return level;
        }

        ChampionsCosmosSavedData.CellRecord cell() {
            return cell;
        }

        int cursor() {
            return cursor;
        }

        /**
         * Example: radius 8 and depth 64 give 17 × 17 × 64 = 18496 blocks; without a cell the
         * total is 1.
         */
        int total() {
            if (cell == null) return 1;
            int width = cell.radius() * 2 + 1;
            return Math.max(1, width * width * cell.depth());
        }

        void advance() {
            cursor = Math.min(total(), cursor + 1);
        }

        void running() {
            if (state == RegenerationState.QUEUED) state = RegenerationState.RUNNING;
        }

        void progress(float value) {
            progress = Math.max(0F, Math.min(100F, value));
        }

        void complete() {
            state = RegenerationState.COMPLETED;
            progress = 100F;
            reason = "completed";
        }

        void fail(String value) {
            state = RegenerationState.FAILED;
            reason = value == null ? "failed" : value;
        }

        boolean terminal() {
            return state == RegenerationState.COMPLETED || state == RegenerationState.FAILED || state == RegenerationState.CANCELLED;
        }
    }

    /**
     * In-memory progress of building one surface cell. Version 4+ cells are built chunk by chunk
     * through plans, loading and commits, centre outward; older cells block by block with cursor
     * and cached column heights. Deposits and the surface block are prepared once at construction.
     */
    private static final class BuildJob {
        private final ServerLevel level;
        private final CosmosBodyDefinition definition;
        private final String key;
        private final ChampionsCosmosSavedData.CellRecord cell;
        private int cursor;
        private final UUID owner;
        private final int[] heightCache;
        private final List<Integer> chunkOrder = new ArrayList<>();
        private final long startedNanos = System.nanoTime();
        private final boolean resumed;
        private long peakHeapUsedMiB;
        private final Map<Integer, java.util.concurrent.CompletableFuture<CosmosChunkPlan>> plans = new LinkedHashMap<>();
        private final Map<Integer, ChunkCommit> commits = new LinkedHashMap<>();
        private final Map<Integer, java.util.concurrent.CompletableFuture<LevelChunk>> loading = new LinkedHashMap<>();
        private long planningRetryTick;
        private CosmosPlanetPalette.Column planetColumn;
        private int planetColumnIndex = -1;
        private final Set<Long> biomeChunks = new HashSet<>();
        private final net.minecraft.world.level.block.state.BlockState stoneState = net.minecraft.world.level.block.Blocks.f_50069_.m_49966_();
        private final net.minecraft.world.level.block.state.BlockState bedrockState = net.minecraft.world.level.block.Blocks.f_50752_.m_49966_();
        private final net.minecraft.world.level.block.state.BlockState legacyGlowstoneState = net.minecraft.world.level.block.Blocks.f_50141_.m_49966_();
        private final net.minecraft.world.level.block.state.BlockState surfaceState;
        private final CosmosResourceProfile resourceProfile;
        private final int richness;
        private final long resourceSeed;
        private final List<PreparedDeposit> preparedDeposits;
        private long operations;
        private long lastProgressTick = Long.MIN_VALUE;
        private int lastProgressPercent = -1;

        private BuildJob(ServerLevel level, CosmosBodyDefinition definition, String key, ChampionsCosmosSavedData.CellRecord cell, int cursor, UUID owner) {
            this.level = level;
            this.definition = definition;
            this.key = key;
            this.cell = cell;
            // Version 4+ jobs resume from the completed chunk count in saved data, older ones from
            // the stored block cursor.
            this.cursor = cell.terrainVersion() >= 4 ? ChampionsCosmosSavedData.get(level).completedChunkCount(key) : cursor;
            this.resumed = this.cursor > 0;
            this.owner = owner;
            if (cell.terrainVersion() >= 4) {
                for (int index = 0; index < cell.chunkCount(); index++) chunkOrder.add(index);
                int cx = Math.floorDiv(cell.x(), 16);
                int cz = Math.floorDiv(cell.z(), 16);
                // Chunks are ordered by ring around the centre chunk, then by squared distance
                // within the ring, so building spreads outward.
                chunkOrder.sort(java.util.Comparator.comparingInt((Integer chunk) -> {
                            int dx = Math.abs(cell.minChunkX() + chunk % cell.chunkWidth() - cx);
                            int dz = Math.abs(cell.minChunkZ() + chunk / cell.chunkWidth() - cz);
                            return Math.max(dx, dz);
                        })
                        .thenComparingInt(chunk -> {
                            int dx = cell.minChunkX() + chunk % cell.chunkWidth() - cx;
                            int dz = cell.minChunkZ() + chunk / cell.chunkWidth() - cz;
                            return dx * dx + dz * dz;
                        }));
            }
            int width = cell.radius() * 2 + 1;
            // Periodic cells get heights from planetColumn instead, so they need no cache.
            this.heightCache = new int[cell.periodic() ? 0 : width * width];
            Arrays.fill(heightCache, Integer.MIN_VALUE);
            this.resourceProfile = ChampionsCosmosResourceRegistry.get(definition.resourceProfile());
            this.richness = ChampionsCosmosSavedData.get(level).richness(definition.id(), level.m_7328_(), definition.richnessDefault());
            this.resourceSeed = PlanetVisualGenerator.stableSeed(key, cell.seed());
            this.preparedDeposits = new ArrayList<>();
            if (resourceProfile != null) {
                for (CosmosResourceProfile.Deposit deposit : resourceProfile.deposits()) {
                    if (richness < deposit.minRichness()) continue;
                    net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(deposit.block());
                    if (id == null) continue;
                    net.minecraft.world.level.block.Block block = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7745_(id);
                    if (block == net.minecraft.world.level.block.Blocks.f_50016_) continue;
                    preparedDeposits.add(new PreparedDeposit(deposit.minDepth(), deposit.maxDepth(), Math.max(0, Math.min(1800, deposit.attemptsPerChunk() * 100 * richness / 100)), block.m_49966_()));
                }
            }
            net.minecraft.world.level.block.state.BlockState surface;
            // Surface block chosen by climate profile name, ignoring case; unknown profiles use
            // stoneState.
            switch (cell.profile().toUpperCase(java.util.Locale.ROOT)) {
                case "BARREN" -> surface = net.minecraft.world.level.block.Blocks.f_50334_.m_49966_();
                case "ICE", "FROZEN" -> surface = net.minecraft.world.level.block.Blocks.f_50127_.m_49966_();
                case "DESERT" -> surface = net.minecraft.world.level.block.Blocks.f_50062_.m_49966_();
                case "VOLCANIC" -> surface = net.minecraft.world.level.block.Blocks.f_50137_.m_49966_();
                case "CRYSTALLINE" -> surface = net.minecraft.world.level.block.Blocks.f_152490_.m_49966_();
                case "OCEAN", "ALIEN" -> surface = net.minecraft.world.level.block.Blocks.f_50440_.m_49966_();
                default -> surface = stoneState;
            }
            this.surfaceState = surface;
        }

        ServerLevel level() {
            return level;
        }

        CosmosBodyDefinition definition() {
            return definition;
        }

        String key() {
            return key;
        }

        int x() {
            return cell.x();
        }

        int z() {
            return cell.z();
        }

        /**
         * Chunks for version 4+, columns for version 0, blocks for the rest: (2r+1)² × depth.
         */
        int total() {
            if (cell.terrainVersion() >= 4) return cell.chunkCount();
            int width = cell.radius() * 2 + 1;
            return width * width * (cell.terrainVersion() == 0 ? 1 : cell.depth());
        }

        int cursor() {
            return cursor;
        }

        UUID owner() {
            return owner;
        }

        /**
         * Picks the next chunk to plan, skipping completed and already planned ones. Once landing
         * is ready, chunks near players inside the cell come first: within two rings of where
         * their velocity takes them 12 ticks ahead after wrapping, then around the player up to
         * min(16, m_11312_() + 2) rings. Then core chunks within the cell radius in build order;
         * the outer apron only while someone occupies the cell. −1 means nothing is due.
         */
        int nextChunk(ServerLevel level, ChampionsCosmosSavedData data) {
            if (data.landingReady(key)) {
                for (ServerPlayer player : level.m_6907_()) {
                    if (Math.abs(player.m_20185_() - cell.x()) > cell.radius() || Math.abs(player.m_20189_() - cell.z()) > cell.radius())
                        continue;
                    int px = player.m_146902_().f_45578_;
                    int pz = player.m_146902_().f_45579_;
                    int period = CosmosPlanetTerrain.period(cell.radius());
                    double wx = CosmosPlanetTerrain.wrap(player.m_20185_() - cell.x() + player.m_20184_().f_82479_ * 12D, period);
                    double wz = CosmosPlanetTerrain.wrap(player.m_20189_() - cell.z() + player.m_20184_().f_82481_ * 12D, period);
                    int destinationX = Math.floorDiv(Mth.m_14107_(cell.x() + wx), 16);
                    int destinationZ = Math.floorDiv(Mth.m_14107_(cell.z() + wz), 16);
                    for (int ring = 0; ring <= 2; ring++)
                        for (int x = destinationX - ring; x <= destinationX + ring; x++)
                            for (int z = destinationZ - ring; z <= destinationZ + ring; z++) {
                                int index = cell.chunkIndex(x, z);
                                if (index >= 0 && !data.chunkComplete(key, index) && !plans.containsKey(index))
                                    return index;
                            }
                    int visible = Math.min(16, level.m_7654_().m_6846_().m_11312_() + 2);
                    for (int ring = 0; ring <= visible; ring++)
                        for (int x = px - ring; x <= px + ring; x++)
                            for (int z = pz - ring; z <= pz + ring; z++) {
                                int index = cell.chunkIndex(x, z);
                                if (index >= 0 && index < cell.chunkCount() && !data.chunkComplete(key, index) && !plans.containsKey(index))
                                    return index;
                            }
                }
            }
            int coreMinX = Math.floorDiv(cell.x() - cell.radius(), 16);
            int coreMaxX = Math.floorDiv(cell.x() + cell.radius(), 16);
            int coreMinZ = Math.floorDiv(cell.z() - cell.radius(), 16);
            int coreMaxZ = Math.floorDiv(cell.z() + cell.radius(), 16);
            for (int index : chunkOrder) {
                int cx = cell.minChunkX() + index % cell.chunkWidth();
                int cz = cell.minChunkZ() + index / cell.chunkWidth();
                if (cx >= coreMinX && cx <= coreMaxX && cz >= coreMinZ && cz <= coreMaxZ && !data.chunkComplete(key, index) && !plans.containsKey(index))
                    return index;
            }
            if (!surfaceCellOccupied(level, cell)) return -1;
            for (int index : chunkOrder)
                if (!data.chunkComplete(key, index) && !plans.containsKey(index))
                    return index;
            return -1;
        }

        void advance() {
            cursor++;
            operations++;
        }

        /**
         * Jumps the cursor to the first index of the next column: column 3 with depth 64 gives
         * 256.
         */
        void completeColumn(int column, int depth) {
            cursor = Math.min(total(), (column + 1) * depth);
            operations++;
        }

        /**
         * Block for one layer of a column: version 0 puts legacyGlowstoneState on every 17th index
         * and stone elsewhere, layer 0 is bedrock, periodic cells follow the planet column
         * palette, the top layer is surfaceState, and lower layers may roll a prepared deposit by
         * depth.
         */
        net.minecraft.world.level.block.state.BlockState state(int index, int layer, int height) {
            if (cell.terrainVersion() == 0) return index % 17 == 0 ? legacyGlowstoneState : stoneState;
            if (layer == 0) return bedrockState;
            if (cell.periodic()) {
                CosmosPlanetPalette.Column column = planetColumn;
                net.minecraft.world.level.block.state.BlockState block = column.state(layer);
                if (block != null) return block;
                height = column.ground();
            }
            if (layer == height) return surfaceState;
            if (height > 0 && layer < height && layer > 0 && stoneState.m_204336_(net.minecraft.tags.BlockTags.f_144266_)) {
                // Deterministic roll in 0..9999 from the resource seed, index and layer.
                long roll = Math.floorMod(resourceSeed ^ (index * 0x9E3779B97F4A7C15L) ^ (layer * 0xD6E8FEB86659FD93L), 10_000L);
                int depth = Math.max(0, height - layer);
                for (PreparedDeposit deposit : preparedDeposits)
                    if (depth >= deposit.minDepth() && depth <= deposit.maxDepth() && roll < deposit.chance())
                        return deposit.state();
            }
            return stoneState;
        }

        /**
         * Periodic cells compute one palette column at a time and reuse it for that column's
         * layers; other cells cache terrainHeight per column, with -1 for columns out of range.
         */
        int height(int column, int localX, int localZ) {
            if (cell.periodic()) {
                if (planetColumnIndex != column) {
                    planetColumn = CosmosPlanetPalette.column(cell.seed(), localX, localZ, cell.radius(), cell.profile());
                    planetColumnIndex = column;
                }
                return planetColumn.top();
            }
            if (column < 0 || column >= heightCache.length) return -1;
            int cached = heightCache[column];
            if (cached != Integer.MIN_VALUE) return cached;
            int computed = cell.terrainHeight(localX, localZ);
            heightCache[column] = computed;
            return computed;
        }

        private record PreparedDeposit(int minDepth, int maxDepth, int chance, net.minecraft.world.level.block.state.BlockState state) {
        }

        /**
         * Announces after 10 ticks or a rise of 5 percentage points, whichever comes first; the
         * first call always announces.
         */
        boolean shouldAnnounce(long tick, int percent) {
            return lastProgressTick == Long.MIN_VALUE || tick - lastProgressTick >= 10L || percent >= lastProgressPercent + 5;
        }

        void markAnnounced(long tick, int percent) {
            lastProgressTick = tick;
            lastProgressPercent = percent;
        }

        long operations() {
            return operations;
        }
    }
}
