package com.dragonminez.champions.cosmos;
import com.dragonminez.champions.api.cosmos.ChampionsCosmosApi;
import com.dragonminez.common.util.PerfR2;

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
import java.util.function.BiPredicate;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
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
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.network.CosmosExplosionS2C;
import com.dragonminez.champions.network.CosmosSurfaceContextS2C;
import com.dragonminez.champions.network.CosmosSurfaceTopologyS2C;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.BooleanSupplier;
import net.minecraftforge.common.MinecraftForge;
import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import com.dragonminez.champions.api.cosmos.CosmosBodyRestoredEvent;
import com.dragonminez.champions.api.cosmos.CosmosDestructionAttemptEvent;
import com.dragonminez.champions.api.cosmos.CosmosDestructionContributionEvent;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.dragon.DragonCarrierGuard;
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
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import com.dragonminez.champions.api.cosmos.CosmosBodyDestroyedEvent;
import java.util.Iterator;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import com.dragonminez.champions.api.cosmos.CosmosDestructionPhaseEvent;
import java.nio.charset.StandardCharsets;
import net.minecraft.nbt.CompoundTag;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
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
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.server.util.GravityLogic;
import java.util.Arrays;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
    /**
     * Records compare by their components, so a change to any of these fields is a memo miss.
     * Because the epoch is a plain Object, it compares by identity, and replacing
     * geometryCatalogEpoch invalidates every earlier key.
     */
    private record ProceduralMemoKey(MinecraftServer server, ServerLevel space,
                                     long seed, Object epoch, long configRevision,
                                     ChampionsCosmosSavedData data, int sectorSize) {
    }

    private record SpaceKey(String id, ResourceKey<Level> key) {
    }

    private record CollisionSectorKey(long seed, int x, int z, int sectorSize) {
    }

    private record UnstickPreview(String key, ChampionsCosmosSavedData.CellRecord cell, long expires) {
    }

    private record SafeSurfacePosition(String key, Vec3 position) {
    }

    private record SurfaceExitIntent(String dimension, long expires) {
    }

    /**
     * A pending migration confirmation: the cell key, the cell seen at preview time, and the
     * server tick after which it is void.
     */
    private record SurfaceMigrationPreview(String key, ChampionsCosmosSavedData.CellRecord cell, long expires) {
    }

    private record ClientCollisionBody(String bodyId, CosmosBodyKind kind, double x, double y, double z,
                                       double collisionRadius, long visualSeed, boolean destroyed) {
    }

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
                int duration, long visualSeed, String visualProfile, int visualVersion, int fragmentCount) {
            this.session = session;
            this.generation = generation;
            this.bodyId = bodyId;
            // A null scope key falls back to the body id, so the suffix match in
            // onInstanceDestroyed always has a string to test.
            this.scopeKey = scopeKey == null ? bodyId : scopeKey;
            this.createdTick = createdTick;
            // The duration is at least one tick, so a zero or negative value still lasts a single
            // tick.
            this.duration = Math.max(1, duration);
            this.visualSeed = visualSeed;
            this.visualProfile = visualProfile == null ? "ROCKY" : visualProfile;
            this.visualVersion = visualVersion;
            // The fragment count is clamped to the range 0 to 128. For example, 200 becomes 128
            // and -5 becomes 0.
            this.fragmentCount = Math.max(0, Math.min(128, fragmentCount));
        }
    }

    private static final class Shockwave {
        private final UUID session;
        private final String scopeKey;
        private final String bodyId;
        private final Vec3 center;
        private final double inner;
        private final double outer;
        private final long createdTick;
        private final long duration;
        /**
         * Records the tick at which each entity UUID was hit.
         */
        private final Map<UUID, Long> hitAt = new HashMap<>();

        private Shockwave(UUID session, String scopeKey, String bodyId, Vec3 center, double inner, long createdTick, long duration) {
            this.session = session;
            // Without a scope key the wave falls back to the body id, which normally has no '@'
            // and so reaches only players outside instances.
            this.scopeKey = scopeKey == null ? bodyId : scopeKey;
            this.bodyId = bodyId;
            this.center = center;
            this.inner = inner;
            // The outer radius is three times the inner radius but at least one block larger. For
            // example, inner 10 gives outer 30, and inner 0.4 would give 1.4.
            this.outer = Math.max(inner + 1.0, inner * 3.0);
            this.createdTick = createdTick;
            // Duration is at least 1 so the progress division in tickShockwaves never divides by
            // zero.
            this.duration = Math.max(1L, duration);
        }

        private double outer() {
            return outer;
        }
    }

    private static final String ROOT = "DragonMineZChampionsCosmos";
    private static final String BODY = "Body";
    private static final String BODY_GENERATION = "BodyGeneration";
    private static final String ORBIT_LAYOUT_VERSION = "OrbitLayoutVersion";
    private static final int CURRENT_ORBIT_LAYOUT_VERSION = 4;
    public static final double TELEPORT_JUMP = 512.0;
    private static final String RETURN = "Return";
    private static final int MAX_KEY_LENGTH = 320;
    /**
     * DOWN truncates each product to 64 significant digits, so a computed power is never above its
     * exact value and cannot pass a requirement through rounding.
     */
    private static final MathContext MC = new MathContext(64, RoundingMode.DOWN);
    /**
     * Volatile so every thread sees the latest server. Readers copy it to a local before use
     * because it may be null.
     */
    private static volatile MinecraftServer server;
    private static volatile Object geometryCatalogEpoch = new Object();
    /**
     * Debris definitions for INSTANCE_TEMPORARY parents live only here in memory and are never
     * written to saved data.
     */
    private static final Map<String, CosmosBodyDefinition> TEMPORARY_DEFINITIONS = new HashMap<>();
    private static final Map<String, CosmosBodyDefinition> PROCEDURAL_DEFINITIONS = new HashMap<>();
    private static long definitionsTick = Long.MIN_VALUE;
    private static List<CosmosBodyDefinition> definitionsSnapshot = List.of();
    private static final boolean DEFINITIONS_KEEP = PerfR2.on("cosmosDefinitionsKeep");
    private static MinecraftServer definitionsServer;
    private static ChampionsCosmosSavedData definitionsData;
    private static long definitionsConfigRevision;
    private static Object definitionsEpoch;
    private static List<CosmosBodyDefinition> canonicalSurfaceSource;
    private static final boolean CONFIGURED_ONCE = PerfR2.on("cosmosConfiguredOnce");
    private static final boolean PROCEDURAL_MEMO = PerfR2.on("cosmosProceduralMemo");
    private static final CosmosProceduralMemo PROCEDURAL_RESOLVED = new CosmosProceduralMemo(4096);
    /**
     * Chooses collisionPick together with the identity check on the retained set.
     */
    private static final boolean COLLISION_LAZY = PerfR2.on("cosmosCollisionLazy"); // identity catalog + retained sectors
    private static List<CosmosBodyDefinition> collisionCatalogSource; // identity key
    private static Map<String, List<CosmosBodyDefinition>> collisionCatalogById = Map.of();
    /**
     * Chooses between the eager update and the lazy one, which builds envelopes only when a new
     * sector is observed.
     */
    private static final boolean OBSERVED_SECTORS_LAZY = PerfR2.on("cosmosObservedSectors");
    private static final boolean REBUILD_KEYS = PerfR2.on("cosmosRebuildKeys");
    /** Opt-in diagnostics; disabled unless the system property is set. */
    private static final boolean GEOMETRY_DEBUG = Boolean.getBoolean("dragonminez.champions.cosmosGeometryDebug");
    private static volatile SpaceKey spaceKey;
    private static long canonicalSurfaceTick = Long.MIN_VALUE;
    private static final Map<String, CosmosBodyDefinition> CANONICAL_SURFACES = new HashMap<>();
    private static final Set<String> AMBIGUOUS_CANONICAL_SURFACES = new HashSet<>();
    private static Set<String> collisionSectorRetained = Set.of();
    // Access-ordered cache that keeps at most 128 sectors.
    private static final Map<CollisionSectorKey, List<CosmosBodyDefinition>> COLLISION_SECTORS =
            new LinkedHashMap<CollisionSectorKey, List<CosmosBodyDefinition>>(128, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<CollisionSectorKey, List<CosmosBodyDefinition>> eldest) {
                    // Because the map is access-ordered, the entry removed once size exceeds 128
                    // is the least recently used sector.
                    return size() > 128;
                }
            };
	/**
	 * Keyed by the trimmed body id.
	 */
	private static final Map<String, CosmosDestructionPolicy> POLICY_OVERRIDES = new HashMap<>();
    /**
     * These maps are static and in memory only. Insertion order keeps build jobs in the order they
     * were added.
     */
    private static final Map<String, BuildJob> BUILD_JOBS = new LinkedHashMap<>();
    /**
     * Tickets of this type expire 200 ticks after they are added unless added again.
     */
    private static final TicketType<ChunkPos> SURFACE_BUILD_TICKET = TicketType.m_9465_(
            "champions_surface_build", Comparator.comparingLong(ChunkPos::m_45588_), 200
    );
    /**
     * The pool runs two fixed threads with a queue of eight. With AbortPolicy, a task submitted
     * while 2 are running and 8 are waiting throws RejectedExecutionException.
     */
    private static final ThreadPoolExecutor CHUNK_PLANNERS = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(8), task -> {
        Thread thread = new Thread(task, "champions-planet-plan");
        // Daemon threads do not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());
    private static final Map<UUID, SafeSurfacePosition> LAST_SAFE_SURFACE_POSITIONS = new HashMap<>();
    /**
     * Insertion order is kept, and the map holds at most 256 entries after terminal jobs are
     * pruned.
     */
    private static final Map<UUID, RegenerationJob> REGENERATION_JOBS = new LinkedHashMap<>();
    /**
     * Keyed by the destroying session and kept in insertion order, so waves are ticked oldest
     * first.
     */
    private static final Map<UUID, Shockwave> SHOCKWAVES = new LinkedHashMap<>();
    /**
     * Insertion order is kept, so pruning visits the oldest explosions first.
     */
    private static final Map<UUID, ExplosionVisual> EXPLOSION_VISUALS = new LinkedHashMap<>();
    private static String BUILD_ROUND_ROBIN_KEY = "";

	/**
	 * Per player, the absolute server tick the entry cooldown runs until.
	 */
	private static final Map<UUID, Long> ENTRY_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, SurfaceExitIntent> SURFACE_EXIT_INTENTS = new HashMap<>();
    private static final Map<UUID, Long> IMPACT_FEEDBACK_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_SPACE_POSITIONS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_PLAYER_POSITIONS = new HashMap<>();
    private static final Map<UUID, SurfaceMigrationPreview> SURFACE_MIGRATIONS = new HashMap<>();

	// Pending surface entry per player; an expired attempt is cancelled on the next entry try.
	private static final Map<UUID, CosmosEntryAttempt> PENDING_ENTRIES = new HashMap<>();
	/**
	 * Body ids whose entry was blocked, per player.
	 */
	private static final Map<UUID, Set<String>> CANCELLED_ENTRIES = new HashMap<>();
	// Entry watch per player, dropped once the player has landed.
	private static final Map<UUID, CosmosSurfaceRecovery.Watch> ENTRY_WATCHES = new HashMap<>();
    private static final Map<String, UnstickPreview> UNSTICK_PREVIEWS = new HashMap<>();
    private static final Set<UUID> INTERNAL_TELEPORTS = new HashSet<>();
	/**
	 * Per-player count checked against maxContributionsPerTick.
	 */
	private static final Map<UUID, Integer> CONTRIBUTIONS_THIS_TICK = new HashMap<>();
    private static final Map<UUID, Integer> SOLAR_EXPOSURE_TICKS = new HashMap<>();
    /**
     * Guarded by synchronizing on the map itself and keyed by generation UUID.
     */
    private static final Map<UUID, ClientCollisionBody> CLIENT_COLLISION_BODIES = new LinkedHashMap<>();
    /**
     * Maps player UUID to the procedural body ids already delivered to that player.
     */
    private static final Map<UUID, Set<String>> PROCEDURAL_DELIVERED = new HashMap<>();
    /**
     * Sector keys in "x:z" form, as parsed back when the next update runs.
     */
    private static final Set<String> OBSERVED_SECTORS = new HashSet<>();
    private static final String IMPACT_TAG = "ChampionsCosmosBodyImpact";

    // The combat-tag API is optional: it is looked up reflectively once, and when it is
    // missing nobody counts as tagged.
    private static volatile MethodHandle combatTag;
    private static volatile boolean combatTagResolved;

    /**
     * Checked with a body id and session when a body is destroyed. Returning true moves
     * survival-mode surface residents to orbit instead of killing them. The default never
     * evacuates.
     */
    public static volatile BiPredicate<String, UUID> EVACUAR_SEM_MORTE = (body, session) -> false;
    private static final TicketType<ChunkPos> COSMOS_LOOKAHEAD = TicketType.m_9465_("dragonminez:cosmos_lookahead",
            Comparator.comparingLong(ChunkPos::m_45588_), 60);
    /**
     * Lookahead points start at 96 and step by 64, with at most six points. This gives 96 + 5 × 64
     * = 416, which matches LOOKAHEAD_MAX_REACH.
     */
    private static final int LOOKAHEAD_INTERVAL_TICKS = 5;
    private static final int LOOKAHEAD_MAX_POINTS = 6;
    private static final double LOOKAHEAD_FIRST = 96.0;
    private static final double LOOKAHEAD_STEP = 64.0;
    private static final double LOOKAHEAD_MAX_REACH = 416.0;
    private static final Map<UUID, Long> WRAP_RETRY = new HashMap<>();
    private static final double EMBED_MIN = 0.5;
    private static final TicketType<ChunkPos> SURFACE_LANDING_TICKET = TicketType.m_9465_("dragonminez:cosmos_landing",
            Comparator.comparingLong(ChunkPos::m_45588_), 200);

    private ChampionsCosmosService() {
    }

    public static void start(MinecraftServer newServer) {
        if (newServer == null) return;
        // If the same server is passed again, this returns early without clearing any state. Only
        // a different server resets the maps.
        if (server == newServer) return;
        server = newServer;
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
        ENTRY_WATCHES.clear();
        UNSTICK_PREVIEWS.clear();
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
     * Besides the shared maps, stop also clears listeners, surface generation, the definitions
     * keep state and the procedural memo, and nulls the server. It leaves the temporary and
     * procedural definition maps in place.
     */
    public static void stop() {
        ChampionsCosmosApi.clearListeners();
        CosmosSurfaceGeneration.clear();
        PENDING_ENTRIES.clear();
        CANCELLED_ENTRIES.clear();
        ENTRY_WATCHES.clear();
        UNSTICK_PREVIEWS.clear();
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
        definitionsServer = null;
        definitionsData = null;
        PROCEDURAL_RESOLVED.clear();
        ChampionsCosmosMiningService.reset();
        server = null;
    }

    /**
     * Removes temporary definitions, saved bodies and cells, shockwaves and explosion visuals
     * whose scope key belongs to the given champions instance.
     */
    public static void onInstanceDestroyed(UUID instanceGeneration) {
        if (instanceGeneration == null) return;
        // Instance-scoped keys end in "@" followed by the generation UUID, so suffix matching
        // selects exactly one instance's entries.
        String suffix = "@" + instanceGeneration;
        TEMPORARY_DEFINITIONS.entrySet().removeIf(entry -> entry.getValue() != null
                && entry.getValue().scopeKey().endsWith(suffix));
        invalidateCanonicalSurfaces();
        if (server != null) {
            ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(server.m_129783_());
            // The loop iterates over a copy of the keys, so removeBody does not change the
            // collection being iterated. The same applies to removeCell below.
            for (String key : new ArrayList<>(data.bodySnapshot().keySet()))
                if (key.endsWith(suffix)) data.removeBody(key);
            for (String key : new ArrayList<>(data.cellSnapshot().keySet()))
                if (key.endsWith(suffix)) data.removeCell(key);
        }
        SHOCKWAVES.entrySet().removeIf(entry -> entry.getValue().scopeKey.endsWith(suffix));
        EXPLOSION_VISUALS.entrySet().removeIf(entry -> entry.getValue().scopeKey.endsWith(suffix));
    }

    /** The running server, or null when the service is stopped. */
    public static MinecraftServer server() {
        return server;
    }

    public static int proceduralSectorSize() {
        // While the service is stopped, the sector size comes from config. Otherwise it comes from
        // the universe's saved data.
        return server == null
                ? ChampionsCosmosConfig.get().sectorSize
                : ChampionsCosmosSavedData.get(server.m_129783_()).universeSectorSize();
    }

    public static void onResourceReload() {
        // Remove snapshots are sent before PROCEDURAL_DEFINITIONS is cleared, because each
        // delivered id is looked up in that map. Clearing it first would send nothing.
        if (server != null) for (var entry : PROCEDURAL_DELIVERED.entrySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null) continue;
            for (String id : entry.getValue()) {
                CosmosBodyDefinition body = PROCEDURAL_DEFINITIONS.get(id);
                if (body != null) sendRemoveSnapshot(player, body);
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

    public static CosmosBodyDefinition definition(String id) {
        if (id == null || id.isBlank()) return null;
        // Null or blank ids return null, and surrounding whitespace is ignored for every lookup
        // below.
        String normalized = id.trim();
        // Lookup order is temporary, then procedural, then the registry catalog, then retained
        // saved data, then procedural resolution. The first hit wins.
        CosmosBodyDefinition body = TEMPORARY_DEFINITIONS.get(normalized);
        if (body == null) body = PROCEDURAL_DEFINITIONS.get(normalized);
        if (body == null) {
            body = ChampionsCosmosRegistry.get(normalized);
            // With CONFIGURED_ONCE, a catalog hit is returned as is, without the saved-data lookups.
            if (body != null && CONFIGURED_ONCE) return body;
        }
        if (body == null && server != null) {
            ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(server.m_129783_());
            body = data.retainedDefinition(normalized);
            CosmosBodyDefinition migrated = ChampionsCosmosRegistry.migrateLegacyRetained(body);
            if (migrated != body) {
                // Persist the migrated retained definition.
                data.replaceRetainedDefinition(migrated);
                body = migrated;
                logDebug("migrated legacy asteroid envelope body=%s radius=%.2f", normalized,
                        migrated.visualRadius());
            }
            // With REBUILD_KEYS, the cached space level is resolved only when nothing was found
            // yet. Otherwise space stays null and the resolution block is skipped.
            ServerLevel space = REBUILD_KEYS
                    ? (body == null ? spaceLevel(server) : null)
                    : level(server, ChampionsCosmosConfig.get().spaceDimension);
            if (body == null && space != null) {
                // Only ids that are already persisted get their resolved definition retained.
                Set<String> retainedIds = data.persistentIds();
                // The memo is used only when PROCEDURAL_MEMO is on and server.m_18695_() is true.
                // In every other case the definition is resolved directly from the space level's
                // seed.
                body = PROCEDURAL_MEMO && server.m_18695_()
                        ? rememberedProcedural(space, data, normalized, retainedIds)
                        : ChampionsCosmosRegistry.resolveProcedural(
                                space.m_7328_(), normalized, retainedIds);
                // Ids missing from persistentIds are resolved but not stored in saved data.
                if (retainedIds.contains(normalized)) data.retainDefinition(body);
            }
        }
        // Every returned body passes through withConfiguredDimension, except the CONFIGURED_ONCE
        // early return above.
        return body == null ? null
                : ChampionsCosmosRegistry.withConfiguredDimension(body);
    }

    /** Resolves the configured space dimension, caching its resource key per configured id. */
    private static ServerLevel spaceLevel(MinecraftServer current) {
        String id = ChampionsCosmosConfig.get().spaceDimension;
        if (current == null || id == null) return null;
        SpaceKey cached = spaceKey;
        // The key is rebuilt when the configured id changes. An unparsable id caches a null key,
        // and the method then returns null.
        if (cached == null || !cached.id().equals(id)) {
            ResourceLocation location = ResourceLocation.m_135820_(id);
            cached = new SpaceKey(id, location == null ? null : ResourceKey.m_135785_(
                    Registries.f_256858_, location));
            spaceKey = cached;
        }
        return cached.key() == null ? null : current.m_129880_(cached.key());
    }

    private static CosmosBodyDefinition rememberedProcedural(ServerLevel space,
            ChampionsCosmosSavedData data, String id, Set<String> retainedIds) {
        long seed = space.m_7328_();
        // The key also carries the current config revision and the universe sector size, so
        // changing either stops older resolutions from being reused.
        return PROCEDURAL_RESOLVED.resolve(new ProceduralMemoKey(server, space, seed,
                geometryCatalogEpoch, ChampionsCosmosConfig.revision(), data, data.universeSectorSize()),
                retainedIds, id, key -> ChampionsCosmosRegistry.resolveProcedural(seed, key, retainedIds));
    }

    public static List<CosmosBodyDefinition> definitions() {
        // Long.MIN_VALUE marks the state of having no server. The reuse check below also requires
        // a server, so with no server the list is always rebuilt.
        long tick = server == null ? Long.MIN_VALUE : server.m_129921_();
        // Same tick: reuse the last snapshot.
        if (server != null && definitionsTick == tick) return definitionsSnapshot;
        // New tick but unchanged server, catalog epoch, config revision and saved data:
        // extend the snapshot's validity without rebuilding it.
        if (DEFINITIONS_KEEP && server != null && definitionsTick != Long.MIN_VALUE
                && definitionsServer == server
                && definitionsEpoch == geometryCatalogEpoch
                && definitionsConfigRevision == ChampionsCosmosConfig.revision()
                && definitionsData == ChampionsCosmosSavedData.get(server.m_129783_())) {
            definitionsTick = tick;
            return definitionsSnapshot;
        }
        // The revision and epoch are captured before building, so the stored values describe the
        // inputs actually used. A change during the build fails the next keep check and forces a
        // rebuild.
        long configRevision = ChampionsCosmosConfig.revision();
        Object epoch = geometryCatalogEpoch;
        // Later puts replace earlier ones for the same id, giving the precedence registry <
        // temporary < procedural < retained. An overridden id keeps the position where it was
        // first inserted.
        Map<String, CosmosBodyDefinition> definitions = new LinkedHashMap<>();
        ChampionsCosmosRegistry.all().forEach(body -> definitions.put(body.id(), body));
        TEMPORARY_DEFINITIONS.forEach((id, body) -> definitions.put(id, ChampionsCosmosRegistry.withConfiguredDimension(body)));
        PROCEDURAL_DEFINITIONS.forEach((id, body) -> definitions.put(id,
                ChampionsCosmosRegistry.withConfiguredDimension(body)));
        if (server != null) ChampionsCosmosSavedData.get(server.m_129783_())
                .retainedDefinitionSnapshot().forEach((id, body) -> definitions.put(id,
                ChampionsCosmosRegistry.withConfiguredDimension(body)));
        // The snapshot is an immutable copy, so callers cannot change the cached list.
        List<CosmosBodyDefinition> result = List.copyOf(definitions.values());
        // Only cache while a server is running.
        if (server != null) {
            definitionsSnapshot = result;
            definitionsTick = tick;
            if (DEFINITIONS_KEEP) {
                definitionsServer = server;
                definitionsData = ChampionsCosmosSavedData.get(server.m_129783_());
                definitionsConfigRevision = configRevision;
                definitionsEpoch = epoch;
            }
        }
        return result;
    }

    public static int richness(String bodyId) {
        CosmosBodyDefinition body = definition(bodyId);
        // An unknown body, or no running server, yields a richness of 0.
        return body == null || server == null
                ? 0
                : ChampionsCosmosSavedData.get(server.m_129783_()).richness(
                body.id(), server.m_129783_().m_7328_(), body.richnessDefault());
    }

    public static int richness(String bodyId, ServerPlayer selector) {
        CosmosBodyDefinition body = definition(bodyId);
        // This overload reads saved data through the selector's own server.
        if (body == null || selector == null || server == null) return 0;
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(
                selector.f_8924_.m_129783_());
        return data.richness(body.id(), selector.f_8924_.m_129783_().m_7328_(),
                body.richnessDefault());
    }

    public static String resourceProfile(String id, ServerPlayer player) {
        CosmosBodyDefinition body = definition(id);
        return body == null ? "" : body.resourceProfile();
    }

    public static boolean setRichness(String bodyId, ServerPlayer admin, int richness) {
        CosmosBodyDefinition body = definition(bodyId);
        // The body must exist, the admin must be non-null and admin.m_20310_(2) must pass before
        // the override is written.
        return body != null && admin != null && admin.m_20310_(2)
                && ChampionsCosmosSavedData.get(admin.f_8924_.m_129783_())
                .setRichnessOverride(body.id(), richness);
    }

    public static boolean clearRichnessOverride(String bodyId, ServerPlayer admin) {
        CosmosBodyDefinition body = definition(bodyId);
        // The body must exist, the admin must be non-null and admin.m_20310_(2) must pass before
        // the override is cleared.
        return body != null && admin != null && admin.m_20310_(2)
                && ChampionsCosmosSavedData.get(admin.f_8924_.m_129783_())
                .clearRichnessOverride(body.id());
    }


    /**
     * All results except CONTEXT_INVALID consume the projectile. handleProjectileImpact returns
     * only this flag.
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
	 * Seed, profile and version fully determine the generated planet visual.
	 */
    private record VisualIdentity(long seed, String profile, int version) {
        /**
         * Each call regenerates the definition from seed, profile and version. Equal inputs are
         * expected to give the same visual.
         */
        private PlanetVisualDefinition resolve() {
            return PlanetVisualGenerator.generate(this.seed, this.profile, this.version);
        }
    }

    public record CosmosBodyHit(CosmosBodyDefinition definition, Vec3 contact, double distanceSquared) {}

    /**
     * An id with no namespace is retried as "dragonminez:" plus the trimmed id, so "namek" becomes
     * "dragonminez:namek".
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
     * Unknown ids are reported as "Permission denied" too. A null mode means ORES_ONLY, and
     * canonical-dimension bodies are rejected before any cell lookup.
     */
    public static String previewRegeneration(String id, ServerPlayer actor, CosmosRegenerationMode mode) {
        CosmosBodyDefinition body = definition(id);
        if (body == null || actor == null || !actor.m_20310_(2)) return "Permission denied";
        if (body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) return "REJECTED: canonical dimension";
        CosmosRegenerationMode safe = mode == null ? CosmosRegenerationMode.ORES_ONLY : mode;
        ChampionsCosmosSavedData.CellRecord cell = surfaceCell(actor, body.id());
        ServerLevel destination = level(actor.f_8924_, body.dimension());
        return switch (CosmosSurfaceRecovery.regeneration(cell, safe)) {
            case REQUIRES_FULL_REGEN -> "REQUIRES_FULL_REGEN: " + CosmosSurfaceRecovery.requiresFullRegenReason(cell);
            case ORE_SCAN -> "READY: " + safe.name() + " at cell " + cell.x() + "," + cell.z() + " (richness " + richness(body.id(), actor) + "/100); existing terrain is preserved until an explicit job is applied";
            case NEW_CELL -> "QUEUED: a new controlled surface cell will be allocated";
            case ARCHIVE_AND_NEW_CELL -> "READY: FULL_SURFACE: a superfície atual (" + cell.x() + "," + cell.z() + ", pronta=" + (cell.ready() ? "sim" : "não") + ") fica ARQUIVADA como está e uma superfície NOVA vira a chegada; jogadores nela agora: " + (destination == null ? 0 : surfaceOccupants(destination, cell));
        };
    }

    /**
     * This counts players in the destination level whose x/z fall inside the cell footprint.
     */
    private static int surfaceOccupants(ServerLevel level, ChampionsCosmosSavedData.CellRecord cell) {
        int count = 0, footprint = ChampionsCosmosService.surfaceFootprint(cell);
        for (ServerPlayer player : level.m_6907_()) {
            if (CosmosSurfaceTravel.containsCell(player.m_20185_(), player.m_20189_(), cell.x(), cell.z(), footprint)) count++;
        }
        return count;
    }

    /**
     * Null is returned when the id is unknown, actor.m_20310_(2) fails, the body is canonical, the
     * destination level is absent, 256 jobs are live, or no new cell is produced. An ORES_ONLY
     * request that cannot scan still gets an id, stored as a failed job whose reason is
     * REQUIRES_FULL_REGEN.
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
        // Terminal jobs are pruned first so that finished jobs do not count toward the 256 cap.
        REGENERATION_JOBS.entrySet().removeIf(entry -> entry.getValue().terminal());
        if (REGENERATION_JOBS.size() >= 256) return null;
        UUID jobId = UUID.randomUUID();
        // The plan is judged on the cell as it was before any regeneration replaces it.
        CosmosSurfaceRecovery.Regeneration plan = CosmosSurfaceRecovery.regeneration(cell, safe);
        if (safe == CosmosRegenerationMode.ORES_ONLY) {
            if (plan != CosmosSurfaceRecovery.Regeneration.ORE_SCAN) REGENERATION_JOBS.put(jobId, RegenerationJob.failed(jobId, body.id(), safe, actor.m_20148_(), actor.f_8924_.m_129921_(), "REQUIRES_FULL_REGEN"));
            else REGENERATION_JOBS.put(jobId, RegenerationJob.oreScan(jobId, body, key, destination, cell, actor.m_20148_(), actor.f_8924_.m_129921_()));
        } else {
            cancelBuildJob(key);
            // The visual seed comes from the scoped body record, so the regenerated cell keeps the
            // body's climate identity.
            VisualIdentity visual = visualIdentity(body, key, data, data.body(bodyKey(body.id(), actor, true)));
            cell = data.regenerateTerrainCell(key, ChampionsCosmosConfig.get().surfaceCellSpacing, actor.f_8924_.m_129921_(), body.kind(), visual.seed(), climateProfile(body, visual));
            if (cell == null) return null;
            if (plan == CosmosSurfaceRecovery.Regeneration.ARCHIVE_AND_NEW_CELL) LogUtil.info(Env.SERVER, "Cosmos full-surface regeneration of '{}' by {}: old cell archived, new arrival at {} {}", key, actor.m_36316_().getName(), cell.x(), cell.z());
            scheduleCell(destination, body, key, cell, actor.m_20148_());
            REGENERATION_JOBS.put(jobId, RegenerationJob.surface(jobId, body, key, destination, cell, actor.m_20148_(), actor.f_8924_.m_129921_()));
        }
        return jobId;
    }

    /**
     * The format is STATE;progress;reason with progress rounded, so 41.5 gives 42. An empty string
     * means the id is null, unknown or already pruned.
     */
    public static String regenerationStatus(UUID jobId) {
        RegenerationJob job = jobId == null ? null : REGENERATION_JOBS.get(jobId);
        return job == null ? "" : job.state().name() + ";" + Math.round(job.progress()) + ";" + job.reason();
    }

    public static CosmosBodyDefinition createTemporary(String id, String name, CosmosBodyKind kind, String dimension, BigDecimal x, BigDecimal y, BigDecimal z, BigDecimal requirement) {
        return createTemporary(id, name, kind, dimension, x, y, z, requirement, null, null, null);
    }

    public static CosmosBodyDefinition createTemporary(String id, String name, CosmosBodyKind kind, String dimension, BigDecimal x, BigDecimal y, BigDecimal z, BigDecimal requirement, Long visualSeed, String visualProfile, Integer visualGenerationVersion) {
        // The id needs a namespace of 1 to 32 and a path of 1 to 96 characters from the listed
        // sets, each starting with a letter or digit. Ids that already resolve are rejected, and
        // the dimension must name a loaded level.
        if (server == null || id == null || !id.matches("[a-z0-9][a-z0-9_.-]{0,31}:[a-z0-9][a-z0-9_./-]{0,95}") || definition(id) != null || kind == null || dimension == null) return null;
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
            // Visual fields are written only when given, so absent ones stay out of the JSON.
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
     * Saved body and cell records are removed for the exact id and for "id@..." scoped keys. The
     * "@" stops "a:b" from also removing "a:b2".
     */
    public static boolean removeTemporary(String id) {
        if (server == null || id == null) return false;
        String normalized = id.trim();
        if (TEMPORARY_DEFINITIONS.remove(normalized) == null) return false;
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(server.m_129783_());
        for (String key : data.bodySnapshot().keySet()) if (key.equals(normalized) || key.startsWith(normalized + "@")) data.removeBody(key);
        for (String key : data.cellSnapshot().keySet()) if (key.equals(normalized) || key.startsWith(normalized + "@")) data.removeCell(key);
        PROCEDURAL_DEFINITIONS.remove(normalized);
        invalidateCanonicalSurfaces();
        return true;
    }

    public static CosmosBodyHit findBodyHit(AbstractKiProjectile projectile, Vec3 movement) {
        // This returns null when projectile.m_9236_().f_46443_ is set or when the level is not the
        // configured space dimension. The segment runs from start to start plus movement.
        if (projectile == null || movement == null || projectile.m_9236_().f_46443_ || !projectile.m_9236_().m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension)) return null;
        Vec3 start = projectile.m_20191_().m_82399_();
        return findBodyHit(projectile, start, start.m_82549_(movement));
    }

    /**
     * Only the nearest contact by squared distance from start is kept. Bodies with radius 0 or
     * less, bodies outside the projectile's scope, and bodies whose record is DESTROYED or
     * mining-broken are skipped.
     */
    public static CosmosBodyHit findBodyHit(AbstractKiProjectile projectile, Vec3 start, Vec3 end) {
        if (projectile == null || start == null || end == null || projectile.m_9236_().f_46443_ || !projectile.m_9236_().m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension)) return null;
        CosmosBodyHit nearest = null;
        for (CosmosBodyDefinition definition : definitions()) {
            if (definition == null || definition.collisionRadius() <= 0.0 || !sameCosmosScope(projectile, definition)) continue;
            ChampionsCosmosSavedData.BodyRecord record = recordForProjectile(definition, projectile);
            if (record != null && (record.state() == CosmosBodyState.DESTROYED || record.miningBroken())) continue;
            Vec3 center = new Vec3(definition.x(), definition.y(), definition.z());
            // The asteroid shape is seeded from the level seed. Outside a ServerLevel that seed is
            // 0.
            long universeSeed = projectile.m_9236_() instanceof ServerLevel serverLevel ? serverLevel.m_7328_() : 0L;
            Vec3 contact = definition.kind() == CosmosBodyKind.ASTEROID ? segmentAsteroid(start, end, center, definition.collisionRadius(), geometrySeed(projectile, definition, universeSeed)) : segmentSphere(start, end, center, definition.collisionRadius());
            if (contact == null) continue;
            double distance = start.m_82557_(contact);
            // Strict less-than means an exact tie keeps the body met first in definitions() order.
            if (nearest == null || distance < nearest.distanceSquared()) nearest = new CosmosBodyHit(definition, contact, distance);
        }
        return nearest;
    }

    public static boolean handleProjectileImpact(AbstractKiProjectile projectile, CosmosBodyHit hit) {
        return handleProjectileImpactResult(projectile, hit).consumesProjectile();
    }

    /**
     * Every path except CONTEXT_INVALID and the INSTANCE_TEMPORARY check writes the
     * "ChampionsCosmosBodyImpact:" flag for id plus generation into the projectile's persistent
     * data. A projectile that crosses the same body again therefore returns DUPLICATE. A new
     * generation gives a new marker, so the flag no longer matches.
     */
    public static ProjectileImpactResult handleProjectileImpactResult(AbstractKiProjectile projectile, CosmosBodyHit hit) {
        if (projectile == null || hit == null || projectile.m_9236_().f_46443_) return ProjectileImpactResult.CONTEXT_INVALID;
        Entity owner = projectile.m_19749_();
        // The owner must be a ServerPlayer in the projectile's own level, otherwise nothing is
        // recorded.
        if (!(owner instanceof ServerPlayer player) || owner.m_9236_() != projectile.m_9236_()) return ProjectileImpactResult.CONTEXT_INVALID;
        CosmosBodyDefinition definition = hit.definition();
        String marker = definition.id() + ":" + generation(definition.id(), player);
        if (projectile.getPersistentData().m_128471_("ChampionsCosmosBodyImpact:" + marker)) return ProjectileImpactResult.DUPLICATE;
        if (definition.kind() == CosmosBodyKind.ASTEROID) {
            ProjectileImpactResult mining = ChampionsCosmosMiningService.mineKi(player, hit, projectile);
            // Asteroids go to mining. A CONTEXT_INVALID result leaves no marker, so a later hit
            // can retry.
            if (mining != ProjectileImpactResult.CONTEXT_INVALID) projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true);
            return mining;
        }
        // An undiscovered body still consumes the projectile and marks it.
        if (!discovered(player, definition.id())) { impactFeedback(player, "dragonminez.cosmos.impact_not_discovered", definition.id()); projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true); return ProjectileImpactResult.NOT_DISCOVERED; }
        CosmosDestructionPolicy policy = effectivePolicy(definition);
        // Dominion: a body with a live shield cannot be destroyed at all.
        if (ChampionsCosmosDominion.eligible(definition) && ChampionsCosmosDominion.shieldLive(definition)) {
            ChampionsCosmosDominion.Dominion dominion = ChampionsCosmosDominion.dominion(definition.id());
            // The dominion label shows only in public mode or to its owner. A contested or absent
            // dominion shows "?".
            Component shielded = ChampionsCosmosDominion.publicMode() || ChampionsCosmosDominion.ownedBy(player, dominion)
                    ? Component.m_237110_("dragonminez.cosmos.impact_shielded", new Object[]{dominion == null || dominion.contested() ? "?" : dominion.label()})
                    : Component.m_237115_("dragonminez.cosmos.impact_shielded_hidden");
            impactFeedback(player, shielded); projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true); return ProjectileImpactResult.PROTECTED;
        }
        boolean playerOwner = ChampionsCosmosDominion.protects(player, definition);
        if (definition.protectedByStory() || policy == CosmosDestructionPolicy.INDESTRUCTIBLE || playerOwner || (definition.kind() != CosmosBodyKind.ASTEROID && (!ChampionsCosmosConfig.get().allowGlobalDestruction && policy == CosmosDestructionPolicy.GLOBAL_PERSISTENT))) {
            impactFeedback(player, "dragonminez.cosmos.impact_protected", definition.id());
            projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true);
            return ProjectileImpactResult.PROTECTED;
        }
        // This returns CONTEXT_INVALID without writing a marker, so the projectile is not consumed
        // and can still hit something else.
        if (policy == CosmosDestructionPolicy.INSTANCE_TEMPORARY && !ChampionsInstanceService.membership(player).isInstance()) return ProjectileImpactResult.CONTEXT_INVALID;
        BigDecimal typeCoefficient;
        // The coefficient is clamped to 0..1000. A NaN multiplier makes BigDecimal.valueOf throw,
        // and both that case and an exact 0 fall back to 1, so the coefficient never zeroes out
        // the power.
        try { typeCoefficient = BigDecimal.valueOf(Math.max(0.0, Math.min(1000.0, projectile.getDestructionMultiplier()))); } catch (RuntimeException ignored) { typeCoefficient = BigDecimal.ONE; }
        if (typeCoefficient.signum() == 0) typeCoefficient = BigDecimal.ONE;
        // The size is clamped to 0.25..16, so a size of 40 counts as 16.
        BigDecimal sizeCoefficient = BigDecimal.valueOf(Math.max(0.25, Math.min(16.0, projectile.getSize())));
        // For example, ki damage 1000 with celestial multiplier 2, type 1.5 and size 0.25 gives
        // power 750.
        BigDecimal power = safeDecimal(projectile.getKiDamageExact()).multiply(definition.celestialMultiplier(), MC).multiply(typeCoefficient, MC).multiply(sizeCoefficient, MC);
        ChampionsCosmosSavedData.BodyRecord active = recordFor(definition.id(), player, true);
        UUID session;
        // A new session must meet the body's requirement. Contributions to a live destructive
        // session skip that check. A missing body or a requirement of zero or less means there is
        // no threshold.
        if (active == null || !active.state().destructive() || active.session() == null) {
            CosmosBodyDefinition body = definition(definition.id());
            BigDecimal requirement = body == null ? BigDecimal.ZERO : safeDecimal(body.destructionRequirement());
            if ((requirement.signum() > 0 && power.compareTo(requirement) < 0)) { impactFeedback(player, "dragonminez.cosmos.impact_resistance", definition.id()); projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true); return ProjectileImpactResult.RESISTANCE_INSUFFICIENT; }
            session = startDestructionInternal(player, definition.id(), power, false);
            if (session == null) { impactFeedback(player, "dragonminez.cosmos.impact_rejected", definition.id()); projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true); return ProjectileImpactResult.PROTECTED; }
        } else {
            session = active.session();
            boolean accepted = contributeInternal(player, definition.id(), session, power, null, false);
            if (!accepted) { impactFeedback(player, "dragonminez.cosmos.impact_rejected", definition.id()); projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true); return ProjectileImpactResult.PROTECTED; }
        }
        projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true);
        impactFeedback(player, "dragonminez.cosmos.impact_contact", definition.id()); impactEffects(player, hit.contact()); return ProjectileImpactResult.ACCEPTED;
    }

    /**
     * The scoped record wins over the unscoped one. A known body with neither record is INTACT,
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
     * INSTANCE_TEMPORARY bodies, or any body when no server is set, always read INTACT here.
     */
    public static CosmosBodyState state(String id) {
        CosmosBodyDefinition definition = definition(id);
        if (server == null || definition == null || effectivePolicy(definition) == CosmosDestructionPolicy.INSTANCE_TEMPORARY) return definition == null ? null : CosmosBodyState.INTACT;
        ChampionsCosmosSavedData.BodyRecord record = ChampionsCosmosSavedData.get(server.m_129783_()).body(definition.id());
        return record == null ? CosmosBodyState.INTACT : record.state();
    }

    /**
     * Like the mining getters below, this reads the scoped record, then the unscoped one, then a
     * zero or empty default.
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
     * With no record, the id comes from stableGeneration of the unscoped key. The impact marker
     * then stays the same across hits before any record exists.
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

    public static String currentBody(ServerPlayer player) {
        if (player == null) return "";
        String id = cosmosRoot(player).m_128461_("Body");
        if (id.isBlank()) return "";
        CosmosBodyDefinition definition = definition(id);
        if (definition != null && effectivePolicy(definition) == CosmosDestructionPolicy.INSTANCE_TEMPORARY) {
            ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
            // A temporary instance body is valid only while the player is in an instance whose
            // generation matches the stored BodyGeneration. Otherwise the stored body is cleared
            // here, so this getter can change state.
            if (!membership.isInstance() || !cosmosRoot(player).m_128403_("BodyGeneration")
                    || !membership.generation().equals(cosmosRoot(player).m_128342_("BodyGeneration"))) {
                setCurrentBody(player, "");
                return "";
            }
        }
        return id;
    }

    public static void syncForPlayer(ServerPlayer player) {
        if (player == null || NetworkHandler.INSTANCE == null) return;
        syncSurfaceContext(player);
        String space = ChampionsCosmosConfig.get().spaceDimension;
        // Outside the space dimension, sync only happens while the player has a current body.
        if (!player.m_9236_().m_46472_().m_135782_().toString().equals(space)
                && currentBody(player).isBlank()) return;
        data(player);
        for (CosmosBodyDefinition definition : definitions()) {
            if (!sameDefinitionScope(definition, player)) continue;
            if (effectivePolicy(definition) == CosmosDestructionPolicy.INSTANCE_TEMPORARY
                    && !ChampionsInstanceService.membership(player).isInstance()) continue;
            // Procedural bodies are sent only once delivered to this player, or when they are the
            // player's current body; fixed bodies go to anyone in space or orbiting them.
            if ((definition.id().equals(currentBody(player))
                    || player.m_9236_().m_46472_().m_135782_().toString().equals(space))
                    && (!definition.id().startsWith("dragonminez:procedural/")
                    || PROCEDURAL_DELIVERED.getOrDefault(player.m_20148_(), Set.of()).contains(definition.id())
                    || definition.id().equals(currentBody(player)))) sendIntactSnapshot(player, definition);
        }
        syncActiveShockwaves(player);
    }

    private static void syncActiveShockwaves(ServerPlayer player) {
        if (player == null || server == null || !(player.m_9236_() instanceof ServerLevel)
                || !player.m_9236_().m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension)) return;
        long now = server.m_129921_();
        for (ExplosionVisual visual : EXPLOSION_VISUALS.values()) {
            // Visuals whose duration has elapsed are skipped, but this loop never removes them
            // from the map.
            if (visual == null || now - visual.createdTick > visual.duration
                    || !sameShockwaveScope(visual.scopeKey, player)) continue;
            CosmosBodyDefinition definition = definition(visual.bodyId);
            if (definition == null) continue;
            ChampionsCosmosSavedData saved = dataForDefinition(definition);
            if (saved == null) continue;
            // Prefer the current body record's generation; fall back to the one captured with the visual.
            String bodyKey = visual.scopeKey == null || visual.scopeKey.isBlank() ? visual.bodyId : visual.scopeKey;
            ChampionsCosmosSavedData.BodyRecord record = saved.body(bodyKey);
            UUID generation = record == null ? visual.generation : record.generation();
            // Elapsed ticks are clamped to 0..duration, e.g. created at 100, now 130, duration 20
            // gives 20. Only scope keys containing "@" are forwarded; others are sent as an empty
            // string.
            NetworkHandler.sendToPlayer(new CosmosExplosionS2C(definition.id(), generation, visual.session,
                    definition.kind(), definition.x(), definition.y(), definition.z(), definition.visualRadius(),
                    visual.duration, visual.createdTick, visual.visualSeed, visual.visualVersion,
                    visual.visualProfile, visual.fragmentCount,
                    visual.scopeKey.contains("@") ? visual.scopeKey : "",
                    (int) Math.max(0L, Math.min(visual.duration, now - visual.createdTick))), player);
        }
    }

    public static void syncSurfaceContext(ServerPlayer player) {
        if (player == null || NetworkHandler.INSTANCE == null) return;
        String id = currentBody(player);
        CosmosBodyDefinition body = definition(id);
        boolean active = body != null && !inSpace(player)
                && player.m_9236_().m_46472_().m_135782_().toString().equals(body.dimension());
        CosmosEntityGeometry.Cell topology = active ? CosmosEntityGeometry.activeCell(player) : null;
        NetworkHandler.sendToPlayer(topology == null ? CosmosSurfaceTopologyS2C.inactive()
                : new CosmosSurfaceTopologyS2C(true, topology.dimension(), topology.x(), topology.z(),
                topology.radius(), topology.buildRadius()), player);
        // Leaving a surface resets the client context to an empty body with the ROCKY profile and
        // version 1.
        if (!active) {
            ChampionsCosmosDominion.forgetGreeting(player);
            NetworkHandler.sendToPlayer(new CosmosSurfaceContextS2C(false, "", null, 0L, 0L,
                    PlanetVisualArchetype.ROCKY.name(), 1), player);
            return;
        }
        ChampionsCosmosDominion.greet(player, body);
        ChampionsCosmosSavedData.BodyRecord record = recordFor(body.id(), player, true);
        VisualIdentity visual = visualIdentity(body, body.id(), data(player), record);
        // Without a record, a stable generation derived from the id and revision 0 are sent.
        NetworkHandler.sendToPlayer(new CosmosSurfaceContextS2C(true, body.id(),
                record == null ? stableGeneration(body.id()) : record.generation(),
                record == null ? 0L : record.revision(), visual.seed(), visual.profile(), visual.version()), player);
    }

    public static boolean discover(ServerPlayer player, String id) {
        CosmosBodyDefinition definition = definition(id);
        if (player == null || definition == null) return false;
        ChampionsCosmosSavedData data = data(player);
        // Both personal and clan discovery are attempted; the call only counts when at least one
        // reports true.
        boolean personal = data.discover(player.m_20148_(), definition.id());
        String clan = ChampionsCosmosCoreIntegration.clanId(player);
        boolean shared = !clan.isBlank() && data.discoverClan(clan, definition.id());
        if (!personal && !shared) return false;
        // Procedural definitions are retained only on a real new discovery.
        if (definition.id().startsWith("dragonminez:procedural/")) data.retainDefinition(definition);
        MinecraftForge.EVENT_BUS.post(new CosmosBodyDiscoveredEvent(player, definition.id()));
        SpacePodDestinationRegistry.syncToPlayer(player);
        if (inSpace(player)) sendIntactSnapshot(player, definition);
        return true;
    }

    public static boolean discovered(ServerPlayer player, String id) {
        CosmosBodyDefinition definition = definition(id);
        if (player == null || definition == null) return false;
        String clan = ChampionsCosmosCoreIntegration.clanId(player);
        return definition.discoveredByDefault() || data(player).discovered(player.m_20148_(), definition.id())
                || !clan.isBlank() && data(player).clanDiscovered(clan, definition.id());
    }

    public static boolean undiscover(ServerPlayer player, String id) {
        CosmosBodyDefinition definition = definition(id);
        // Bodies discovered by default cannot be undiscovered.
        if (player == null || definition == null || definition.discoveredByDefault()) return false;
        if (!data(player).removeDiscovery(player.m_20148_(), definition.id())) return false;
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

    public static List<String> discoveredIds(ServerPlayer player) {
        if (player == null) return List.of();
        List<String> result = new ArrayList<>();
        for (CosmosBodyDefinition value : definitions()) {
            if (discovered(player, value.id())) result.add(value.id());
        }
        // Saved discoveries are appended after the definition order, without duplicates, and only
        // while a definition still resolves for the id.
        for (String id : data(player).discoveredSnapshot(player.m_20148_()))
            if (!result.contains(id) && definition(id) != null) result.add(id);
        String clan = ChampionsCosmosCoreIntegration.clanId(player);
        for (String id : data(player).clanDiscoveredSnapshot(clan))
            if (!result.contains(id) && definition(id) != null) result.add(id);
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
        // The first lookup variant is preferred, and the second is used only when it finds no
        // record; session and phaseLimit follow the same order.
        if (record == null) record = recordFor(id, player, false);
        return record == null ? 0 : record.phaseTick();
    }

    public static int phaseLimit(String id, ServerPlayer player) {
        CosmosBodyDefinition definition = definition(id);
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (record == null) record = recordFor(id, player, false);
        if (definition == null || record == null) return 0;
        // Only destructive phases have a limit; every other state reports 0.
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

    public static List<String> activeIds(ServerPlayer player) {
        if (player == null) return List.of();
        ChampionsCosmosSavedData data = data(player);
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, ChampionsCosmosSavedData.BodyRecord> entry
                : data.bodySnapshot().entrySet()) {
            if (!entry.getValue().state().destructive()) continue;
            CosmosBodyDefinition definition = definitionFromKey(entry.getKey());
            if (definition == null) continue;
            // Temporary instance bodies are listed only for the player's own instance key.
            if (effectivePolicy(definition) == CosmosDestructionPolicy.INSTANCE_TEMPORARY
                    && !sameInstanceKey(entry.getKey(), player)) continue;
            result.add(definition.id());
        }
        return List.copyOf(result);
    }

    public static ChampionsCosmosSavedData.CellRecord surfaceCell(ServerPlayer player, String id) {
        CosmosBodyDefinition definition = definition(id);
        if (player == null || definition == null) return null;
        // Bodies on a canonical dimension have no generated cell.
        if (definition.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) return null;
        return ChampionsCosmosSavedData.get(player.m_284548_())
                .cell(cellKey(definition, player));
    }

    public static String previewSurfaceMigration(ServerPlayer player, String id) {
        if (player == null || !player.m_20310_(2)) return "Permission denied";
        CosmosBodyDefinition definition = definition(id);
        if (definition == null || definition.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) return "No generated surface";
        String key = cellKey(definition, player);
        ChampionsCosmosSavedData.CellRecord cell = data(player).cell(key);
        // Only cells with terrain version 0 count as legacy; anything newer has nothing to
        // migrate.
        if (cell == null || cell.terrainVersion() != 0) return "No legacy surface to migrate";
        // The preview expires 1200 ticks later, the 60 seconds quoted in the message at 20 ticks
        // per second.
        SURFACE_MIGRATIONS.put(player.m_20148_(),
                new SurfaceMigrationPreview(key, cell, player.f_8924_.m_129921_() + 1200L));
        return "Preview: " + id + " legacy cell " + cell.x() + ", " + cell.z()
                + " will be archived unchanged; a NEW terrain cell (radius "
                + CosmosSurfaceTerrain.radius(definition.kind())
                + ") will become the arrival destination. Requires no occupants and apply within 60 seconds.";
    }

    public static boolean applySurfaceMigration(ServerPlayer player, String id) {
        if (player == null || !player.m_20310_(2)) return false;
        CosmosBodyDefinition definition = definition(id);
        // The preview is consumed here even when apply fails, so every retry needs a fresh
        // preview.
        SurfaceMigrationPreview preview = SURFACE_MIGRATIONS.remove(player.m_20148_());
        if (definition == null || preview == null
                || preview.expires() < player.f_8924_.m_129921_()
                || !preview.key().equals(cellKey(definition, player))) return false;
        ServerLevel destination = level(player.f_8924_, definition.dimension());
        // Migration is refused while a build job for the same cell key is still queued.
        if (destination == null || BUILD_JOBS.containsKey(preview.key())) return false;
        for (ServerPlayer occupant : destination.m_6907_()) {
            // Any player within half the cell spacing on both axes blocks migration, e.g. a
            // spacing of 512 gives a 512-block square centred on the cell.
            if (Math.abs(occupant.m_20185_() - preview.cell().x()) < ChampionsCosmosConfig.get().surfaceCellSpacing / 2.0
                    && Math.abs(occupant.m_20189_() - preview.cell().z()) < ChampionsCosmosConfig.get().surfaceCellSpacing / 2.0) {
                return false;
            }
        }
        ChampionsCosmosSavedData saved = data(player);
        VisualIdentity visual = visualIdentity(definition, preview.key(), saved,
                saved.body(bodyKey(id, player, true)));
        ChampionsCosmosSavedData.CellRecord cell = saved.migrateLegacyCell(preview.key(), preview.cell(),
                ChampionsCosmosConfig.get().surfaceCellSpacing, player.f_8924_.m_129921_(), definition.kind(),
                visual.seed(), climateProfile(definition, visual));
        // A null result from the saved data means nothing was migrated, so no build is scheduled.
        if (cell == null) return false;
        scheduleCell(destination, definition, preview.key(), cell, player.m_20148_());
        return true;
    }

    public static boolean clientTravelAllowed(ServerPlayer player, boolean ownedPod) {
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        if (player == null || !config.enabled || !player.m_6084_()
                || player.m_5833_() || player.m_6117_() || player.f_20916_ > 0
                || ChampionsCombatCoordinator.isBusy(player.m_20148_())
                || ENTRY_COOLDOWNS.getOrDefault(player.m_20148_(), 0L) > player.f_8924_.m_129921_()
                || CosmosNavigationService.active(player)) return false;
        // Only a live SpacePodEntity that passes its own checks and is owned by this player counts
        // as a pod.
        boolean pod = player.m_20202_() instanceof SpacePodEntity ship && ship.m_6084_()
                && ship.m_6688_() == player && ship.isOwnedBy(player);
        // When pod travel is requested, or the player is riding something that is not a qualifying
        // pod, travel is refused.
        if (ownedPod && !pod || player.m_20159_() && !pod) return false;
        if (inTravelBlockingScene(player) || combatTagged(player)) return false;
        // Pod travel charges pilotingCost and needs piloting eligibility; otherwise
        // interCosmicTravelCost and the spirit bomb gate apply. A missing stats capability refuses
        // travel.
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(stats ->
                stats.getResources().getEnergy() >= (pod ? config.pilotingCost : config.interCosmicTravelCost)
                        && (pod ? PilotingService.eligible(player, stats) : CosmosInterTravelGate.canUseSpiritBomb(stats))).orElse(false);
    }

    public static boolean travelWithPod(ServerPlayer player, ServerLevel destination, Vec3 target) {
        return player != null && destination != null && target != null
                && teleportWithPod(player, destination, target);
    }

    public static boolean campaignTravelBlocked(ServerPlayer player) {
        return player == null || inTravelBlockingScene(player) || combatTagged(player);
    }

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
     * A failing or missing optional service counts as no active scene, so it never blocks travel
     * by itself.
     */
    private static boolean sceneCheck(BooleanSupplier question) {
        try {
            return question.getAsBoolean();
        } catch (RuntimeException | LinkageError failure) {
            return false;
        }
    }

    private static boolean combatTagged(ServerPlayer player) {
        // Double-checked lookup. The handle is written before the volatile flag, so a thread that
        // sees the flag set also sees the handle, or null when lookup failed.
        if (!combatTagResolved) {
            synchronized (ChampionsCosmosService.class) {
                if (!combatTagResolved) {
                    try {
                        Class<?> api = Class.forName("com.dbchampions.core.api.ChampionsCombatTagApi");
                        combatTag = MethodHandles.publicLookup().findStatic(api,
                                "isTagged", MethodType.methodType(boolean.class, UUID.class));
                    } catch (ReflectiveOperationException | LinkageError missing) {
                        combatTag = null; // API not present
                    }
                    combatTagResolved = true;
                }
            }
        }
        MethodHandle handle = combatTag;
        if (handle == null) return false;
        try {
            // invokeExact needs the exact (UUID)boolean shape, hence the boolean cast. Any failure
            // in the call counts as not tagged.
            return (boolean) handle.invokeExact(player.m_20148_());
        } catch (Throwable failure) {
            return false;
        }
    }

    private static boolean arrived(ServerPlayer player, ServerLevel fromLevel, Vec3 from,
                                   ServerLevel destination, Vec3 target) {
        // Ending on any level but the destination is a failure, whatever the start.
        if (player.m_284548_() != destination) {
            return false;
        }
        // A change of level is enough proof of arrival, since a position comparison is only needed
        // within one level.
        if (fromLevel != destination) {
            return true;
        }
        // Same-level travel counts as arrived when the target lies within 0.0001 of the start by
        // this measure, so no movement is expected, or when the player has moved more than that
        // away from the start.
        return from.m_82557_(target) < 0.0001D || player.m_20182_().m_82557_(from) > 0.0001D;
    }

    public static boolean orbit(ServerPlayer player, String id) {
        CosmosBodyDefinition definition = definition(id);
        if (!validPlayerAndDefinition(player, definition) || !discovered(player, definition.id())) return false;
        // Listeners can veto travel through the event before any return point or body state
        // changes.
        if (!postTravel(player, definition.id(), CosmosBodyTravelEvent.Action.ORBIT)) return false;
        ServerLevel space = level(player.m_20194_(), ChampionsCosmosConfig.get().spaceDimension);
        if (space == null) return false;
        // The return point is cleared on a failed teleport only when none existed before this
        // call.
        boolean hadReturn = cosmosRoot(player).m_128441_("Return");
        saveReturn(player);
        Vec3 position = orbitPosition(definition);
        if (!teleportWithPod(player, space, position)) {
            if (!hadReturn) clearReturn(player);
            return false;
        }
        TravessiaService.viagemConcluida(player, definition.id(), true);
        SURFACE_EXIT_INTENTS.remove(player.m_20148_());
        // This cooldown is what clientTravelAllowed compares against the server tick.
        ENTRY_COOLDOWNS.put(player.m_20148_(), (long) player.f_8924_.m_129921_()
                + ChampionsCosmosConfig.get().entryCooldownTicks);
        // The current body is set only after a successful teleport, so a failed orbit leaves it
        // unchanged.
        setCurrentBody(player, definition.id());
        cosmosRoot(player).m_128405_("OrbitLayoutVersion", 4);
        syncSurfaceContext(player);
        return true;
    }

    public static boolean returnToOrbit(ServerPlayer player) {
        if (player == null || inSpace(player)) return false;
        // The surface context is reconciled first so the body read next reflects it.
        reconcileSurfaceContext(player);
        String id = currentBody(player);
        CosmosBodyDefinition body = definition(id);
        if (body == null || !body.landable() || !discovered(player, body.id())) return false;
        // Returning is only allowed from the body's own dimension; other surfaces give false.
        if (!player.m_9236_().m_46472_().m_135782_().toString().equals(body.dimension()))
            return false;
        return orbit(player, body.id());
    }

    public static boolean enter(ServerPlayer player, String id) {
        if (player != null) {
            // An explicit enter lifts an earlier cancellation of this body. The other bodies this
            // player refused stay refused.
            var refused = CANCELLED_ENTRIES.get(player.m_20148_());
            if (refused != null) refused.remove(id);
        }
        return enter(player, id, false);
    }

    public static String devLand(ServerPlayer player, String id) {
        if (!ChampionsBuildInfo.isDevelopment() || player == null) return "development only";
        var definition = definition(id);
        if (definition == null) {
            // An unknown id gets a temporary planet in the surface dimension, so the seam can be
            // tested on any id.
            definition = createTemporary(id, "Seam audit", CosmosBodyKind.PLANET,
                ChampionsCosmosConfig.get().surfaceDimension, BigDecimal.valueOf(20000L), BigDecimal.valueOf(128L),
                BigDecimal.ZERO, BigDecimal.ONE);
        }
        if (definition == null) return "cannot create " + id;
        if (id.equals(currentBody(player))) return "landed";
        var space = level(player.f_8924_, ChampionsCosmosConfig.get().spaceDimension);
        if (space == null) return "no space dimension";
        // Seam debug lands at the near edge of the real shell, whatever its size.
        double shellGap = definition.entryRadius() - definition.collisionRadius();
        // The arrival radius is the collision radius plus half the shell gap, clamped to 1–16
        // blocks, and kept one block inside the entry radius. For example, collision 128 and entry
        // 200 give a gap of 72 and a half of 36, clamped to 16, so the player lands at 144. With
        // entry 129 the result is min(128, 129) = 128.
        double shellR = Math.min(definition.entryRadius() - 1.0,
            definition.collisionRadius() + Math.max(1.0, Math.min(16.0, shellGap * 0.5)));
        // Standing within 2.8 blocks beyond the collision radius counts as inside the body, and
        // that position is moved out too.
        boolean insideSolid = inSpace(player) && player.m_20182_().m_82554_(
            new Vec3(definition.x(), definition.y(), definition.z()))
            < definition.collisionRadius() + 2.8;
        if (!inSpace(player) || !withinEntryRadius(player, definition) || insideSolid) {
            player.m_8999_(space, definition.x() + shellR, definition.y(), definition.z(),
                player.m_146908_(), player.m_146909_());
            // The remembered positions date from before the teleport, so they are dropped rather
            // than compared with the new spot.
            PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
            PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
        }
        // The body is marked discovered first, so the discovery gate below does not refuse a debug
        // landing.
        discover(player, id);
        // Enumerate every gate so the answer can say why instead of one opaque refusal.
        String reason = !validPlayerAndDefinition(player, definition) ? "cosmos disabled"
            : !definition.landable() ? "not landable"
            : !discovered(player, id) ? "not discovered"
            : !definitionStateEnterable(definition, player) ? "state " + state(id, player)
            : !inSpace(player) ? "not in space"
            : !withinEntryRadius(player, definition) ? String.format(Locale.ROOT,
                "outside the entry radius (at %.0f %.0f %.0f, body %.0f %.0f %.0f r=%.0f)",
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                definition.x(), definition.y(), definition.z(), definition.entryRadius())
            : null;
        if (reason != null) return reason;
        if (enter(player, id)) return "landed";
        // A refused enter with a pending attempt means the landing area is still loading.
        if (PENDING_ENTRIES.containsKey(player.m_20148_()))
            return "pending (landing area loading)";
        return "refused by enter";
    }

    static CosmosBodyStateS2C radarSnapshot(ServerPlayer player, CosmosBodyDefinition body) {
        var saved = data(player);
        // The key built with the flag set is preferred. When it has no record, the key built
        // without the flag is used, and that key is passed on even if it has no record either.
        String key = bodyKey(body.id(), player, true);
        var record = saved.body(key);
        if (record == null) {
            key = bodyKey(body.id(), player, false);
            record = saved.body(key);
        }
        return snapshot(player, key, body, saved, record, false, true);
    }

    /**
     * The look of one body as the viewer should see it from afar. Bodies outside
     * the viewer's scope, destroyed, detonating or broken by mining have no look.
     */
    static CosmosFarPlanets.Look farLook(net.minecraft.server.level.ServerPlayer viewer,
            CosmosBodyDefinition definition) {
        if (viewer == null || definition == null || !sameDefinitionScope(definition, viewer)) {
            return null;
        }
        var saved = data(viewer);
        String key = bodyKey(definition, viewer, true);
        var record = record(saved, key);
        if (record == null) {
            key = bodyKey(definition, viewer, false);
            record = record(saved, key);
        }
        // A body with no record counts as intact, and its generation comes from stableGeneration
        // of the key.
        var state = record == null ? CosmosBodyState.INTACT : record.state();
        if (state == CosmosBodyState.DESTROYED || state == CosmosBodyState.DETONATING
            || (record != null && record.miningBroken())) {
            return null;
        }
        long seed;
        String profile;
        int version;
        if (record != null && record.hasVisualIdentity()) {
            seed = record.visualSeed();
            profile = record.visualProfile();
            version = record.visualGenerationVersion();
            // Procedural bodies without an explicit version override are
            // upgraded from generation version 1 to 2.
            if (definition.id().startsWith("dragonminez:procedural/")
                    && !definition.hasVisualGenerationVersionOverride()
                    && version == 1) {
                version = 2;
            }
        } else {
            // This branch covers bodies with no record and records that carry no visual identity.
            var fallback = visualIdentity(definition, key, saved, null);
            seed = fallback.seed();
            profile = fallback.profile();
            version = fallback.version();
        }
        return new CosmosFarPlanets.Look(record == null ? stableGeneration(key)
            : record.generation(), state, seed, profile, version);
    }

    public static boolean navigationEntryPending(ServerPlayer player, String id) {
        var pending = PENDING_ENTRIES.get(player.m_20148_());
        // A pending entry matches only when it targets this same body id.
        return pending != null && pending.id().equals(id);
    }

    static void cancelNavigationEntry(ServerPlayer player, String id) {
        if (navigationEntryPending(player, id)) cancelPendingEntry(player);
        var body = definition(id);
        // Outside the entry radius nothing would restart this entry, so no cancellation is
        // remembered.
        if (body == null || !body.landable() || !inSpace(player) || !withinEntryRadius(player, body)) {
            return;
        }
        // Remembered as cancelled so staying inside the entry radius does not
        // start this entry again.
        CANCELLED_ENTRIES.computeIfAbsent(player.m_20148_(), ignored -> new HashSet<>()).add(id);
    }

    /**
     * The stall watch is dropped even when nothing is pending.
     */
    public static void cancelPendingEntry(ServerPlayer player) {
        if (player == null) return;
        ENTRY_WATCHES.remove(player.m_20148_());
        var pending = PENDING_ENTRIES.remove(player.m_20148_());
        if (pending == null) return;
        CANCELLED_ENTRIES.computeIfAbsent(player.m_20148_(), ignored -> new HashSet<>()).add(pending.id());
        TravessiaService.cancelarEntrada(player, pending.id());
    }

    private static void awaitEntry(ServerPlayer player, CosmosBodyDefinition body, String key, long timeout) {
        var version = generation(body.id(), player);
        long deadline = player.f_8924_.m_129921_() + timeout;
        // An existing attempt is updated through retry instead of being replaced. The deadline is
        // always the current tick plus the timeout.
        PENDING_ENTRIES.compute(player.m_20148_(), (uuid, old) -> old == null
            ? new CosmosEntryAttempt(body.id(), key, version, deadline)
            : old.retry(body.id(), key, version, deadline));
    }

    /**
     * Releases a pending entry whose landing cell showed no build or load
     * progress for the whole watch window; otherwise starts or keeps watching.
     */
    private static boolean entryStalled(ServerPlayer player, CosmosBodyDefinition definition,
                                        String key, ChampionsCosmosSavedData data, ServerLevel level) {
        long now = player.f_8924_.m_129921_();
        var cell = data.cell(key);
        long signature = CosmosSurfaceRecovery.signature(cell, loadedLandingChunks(level, cell));
        var watch = ENTRY_WATCHES.get(player.m_20148_());
        // The watch restarts when there is none, when it follows another cell, or when this body
        // is no longer the pending entry. A fresh watch never reports a stall on its first call.
        if (watch == null || !watch.key().equals(key)
            || !navigationEntryPending(player, definition.id())) {
            ENTRY_WATCHES.put(player.m_20148_(), new CosmosSurfaceRecovery.Watch(key, signature, now));
            return false;
        }
        if (watch.stalled(signature, now)) {
            LogUtil.warn(Env.SERVER,
                "Cosmos entry into '{}' released for {}: nothing built or loaded for {} ticks; {}; {}",
                key, player.m_36316_().getName(), now - watch.since(),
                CosmosSurfaceRecovery.describe(data, key),
                buildJobState(key, now));
            // Cancelling also records the body as refused, so staying inside the entry radius does
            // not retry it. Only an explicit enter clears that.
            cancelPendingEntry(player);
            CosmosNavigationService.cancel(player);
            player.m_5661_(Component.m_237115_("dragonminez.cosmos.surface_unavailable"), true);
            return true;
        }
        return false;
    }

    private static int loadedLandingChunks(ServerLevel level, ChampionsCosmosSavedData.CellRecord cell) {
        int loaded = 0;
        for (int[] chunk : CosmosSurfaceRecovery.landingChunks(cell)) {
            // Only chunks already loaded count, and counting never loads one.
            if (level.m_7726_().m_7131_(chunk[0], chunk[1]) != null) {
                loaded++;
            }
        }
        return loaded;
    }

    /**
     * Looks for a safe landing over the wider area around the arrival, only in
     * chunks that are already loaded, inside the world border and built or
     * showing surface.
     */
    private static Vec3 wideLanding(ServerLevel level, ServerPlayer player, ChampionsCosmosSavedData.CellRecord cell,
                                    ChampionsCosmosSavedData data, String key) {
        if (cell == null) {
            return null;
        }
        for (int[] column : CosmosSurfaceRecovery.wideLandingColumns(cell)) {
            // floorDiv keeps negative columns in the right chunk. For example, x = -1 maps to
            // chunk -1, not 0.
            int chunkX = Math.floorDiv(column[0], 16);
            int chunkZ = Math.floorDiv(column[1], 16);
            // Only chunks already loaded are searched, and the lookup does not load them.
            if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
                continue;
            }
            var base = new BlockPos(column[0], 0, column[1]);
            if (!level.m_6857_().m_61937_(base)) {
                continue;
            }
            // A column qualifies if the whole cell is ready, its chunk is recorded complete, or
            // surface is already present in that chunk.
            if (!cell.ready() && !data.chunkComplete(key, cell.chunkIndex(chunkX, chunkZ))
                && !surfacePresent(level, chunkX, chunkZ)) {
                continue;
            }
            int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column[0], column[1]);
            Vec3 found = landingAt(level, player, base.m_175288_(top));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Landing chunks recorded as complete but found without terrain get their
     * complete flag cleared, so they are built again. {@code load} forces the
     * chunks to load while probing. Returns how many were cleared.
     */
    static int repairVoidLanding(ServerLevel level, ChampionsCosmosSavedData data,
                                 String key, boolean load) {
        int cleared = 0;
        for (int index : CosmosSurfaceRecovery.voidLandingChunks(data, key,
            (x, z) -> probeChunk(level, x, z, load))) {
            if (data.clearChunkComplete(key, index)) {
                cleared++;
            }
        }
        if (cleared > 0) {
            LogUtil.warn(Env.SERVER,
                "Cosmos cell '{}': {} landing chunk(s) recorded as built had no terrain; "
                    + "queued to be built again",
                key, cleared);
        }
        return cleared;
    }

    private static CosmosSurfaceRecovery.ChunkState probeChunk(ServerLevel level, int chunkX, int chunkZ,
                                                               boolean load) {
        // With load set, the chunk is forced to load. Otherwise an unloaded chunk is reported as
        // NOT_LOADED.
        ChunkAccess chunk = load ? level.m_6325_(chunkX, chunkZ) : level.m_7726_().m_7131_(chunkX, chunkZ);
        if (chunk == null) {
            return CosmosSurfaceRecovery.ChunkState.NOT_LOADED;
        }
        return CosmosChunkWriter.allAir(chunk)
            ? CosmosSurfaceRecovery.ChunkState.VOID
            : CosmosSurfaceRecovery.ChunkState.GROUND;
    }

    private static String buildJobState(String key, long now) {
        var job = BUILD_JOBS.get(key);
        if (job == null) return "trabalho=nenhum";
        // The stall time is clamped at zero, so a commit tick ahead of now never shows as
        // negative.
        return "trabalho=" + job.cursor() + "/" + job.total()
            + " planos=" + job.plans.size()
            + " carregando=" + job.loading.size()
            + " luz=" + job.commits.size()
            + " parado-ha=" + Math.max(0L, now - job.lastCommitTick) + "t";
    }

    /** The actor's cell key, or the definition id when there is no player. */
    private static String surfaceKey(CosmosBodyDefinition definition, ServerPlayer actor) {
        return actor != null ? cellKey(definition, actor) : definition.id();
    }

    private static CosmosBodyDefinition staffDefinition(String id) {
        var body = definition(id);
        // A bare name without a namespace is looked up in the mod's namespace.
        if (body == null && id != null && !id.isBlank() && !id.contains(":")) {
            body = definition("dragonminez:" + id.trim());
        }
        return body;
    }

    /**
     * Everything an operator needs to see before touching the surface: how much
     * is really built, whether the landing column can hold a body, who is
     * waiting, and which archived surfaces this cell already keeps.
     */
    public static List<String> cellStatus(MinecraftServer current, ServerPlayer actor, String id) {
        List<String> lines = new ArrayList<>();
        var definition = staffDefinition(id);
        if (current == null || definition == null) {
            lines.add("Planeta desconhecido: " + id);
            return lines;
        }
        if (definition.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) {
            lines.add(definition.id() + ": dimensão própria (" + definition.dimension()
                + "), sem célula gerada.");
            return lines;
        }
        var level = level(current, definition.dimension());
        if (level == null) {
            lines.add(definition.id() + ": mundo " + definition.dimension() + " não carregado.");
            return lines;
        }
        String key = surfaceKey(definition, actor);
        var data = ChampionsCosmosSavedData.get(level);
        var cell = data.cell(key);
        long now = current.m_129921_();
        lines.add(definition.id() + " (chave " + key + "): "
            + CosmosSurfaceRecovery.describe(data, key));
        if (cell == null) {
            lines.add("Ninguém entrou ainda: a superfície nasce pronta na primeira entrada.");
            return lines;
        }
        lines.add("Montagem: " + buildJobState(key, now));
        // The landing chunks as the world holds them right now, loading them.
        int voidChunks = 0;
        int ground = 0;
        for (int[] chunk : CosmosSurfaceRecovery.landingChunks(cell)) {
            // Probing with load set makes this status query load every landing chunk.
            var probe = probeChunk(level, chunk[0], chunk[1], true);
            if (probe == CosmosSurfaceRecovery.ChunkState.VOID) voidChunks++;
            else if (probe == CosmosSurfaceRecovery.ChunkState.GROUND) ground++;
        }
        var arrival = new BlockPos(cell.x(), 0, cell.z());
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cell.x(), cell.z());
        // The heightmap gives the first free y, so the block below it is the column's top block.
        // For example, top 70 means the block at y = 69.
        var surface = arrival.m_175288_(top - 1);
        String floor = BuiltInRegistries.f_256975_.m_7981_(
            level.m_8055_(surface).m_60734_()).toString();
        String fluid = level.m_6425_(surface).m_76178_() ? "" : " (líquido)";
        lines.add("Chegada " + cell.x() + "," + cell.z() + ": chunks de pouso com terreno "
            + ground + "/9, vazios " + voidChunks
            + "; topo da coluna y=" + surface.m_123342_() + " bloco " + floor + fluid);
        if (actor != null) {
            // A hypothetical drop above this exact column.
            var requested = new Vec3(cell.x() + 0.5,
                level.m_141937_() + (cell.terrainVersion() == 0 ? 2.0
                    : cell.periodic() ? 48.0 : 22.0), cell.z() + 0.5);
            var landing = safeLanding(level, actor, requested);
            String where = landing != null ? "na chegada" : null;
            // The wider search runs only when the arrival column itself has no safe landing.
            if (landing == null && (landing = wideLanding(level, actor, cell, data, key)) != null) {
                where = "fora do quadrado da chegada";
            }
            lines.add(landing == null
                ? "Pouso seguro: NÃO há (é isso que segura a entrada)"
                : "Pouso seguro: sim, " + where + " (" + (int) Math.floor(landing.f_82479_) + " "
                + (int) Math.floor(landing.f_82480_) + " " + (int) Math.floor(landing.f_82481_) + ")");
        }
        int waiting = 0;
        for (var entry : PENDING_ENTRIES.entrySet()) {
            if (entry.getValue().key().equals(key)) waiting++;
        }
        lines.add("Jogadores: na superfície " + surfaceOccupants(level, cell)
            + ", esperando para entrar " + waiting);
        List<String> archives = new ArrayList<>();
        for (var entry : data.cellSnapshot().entrySet()) {
            if (entry.getKey().startsWith(key + "@archive-")
                || entry.getKey().startsWith(key + "@stale-")
                || entry.getKey().startsWith(key + "@legacy-")) {
                // The key and its '@' are cut off. For example, "k@archive-3" lists as
                // "archive-3".
                archives.add(entry.getKey().substring(key.length() + 1)
                    + " em " + entry.getValue().x() + "," + entry.getValue().z());
            }
        }
        lines.add("Superfícies antigas guardadas: " + (archives.isEmpty()
            ? "nenhuma" : String.join("; ", archives)));
        return lines;
    }

    /**
     * Describes what an unstick would do and records the previewed cell, which
     * applyUnstick accepts for 1200 ticks.
     */
    public static String previewUnstick(MinecraftServer current, ServerPlayer actor,
                                        String actorKey, String id) {
        var definition = staffDefinition(id);
        if (current == null || definition == null) return "Planeta desconhecido: " + id;
        if (definition.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) {
            return "Dimensão própria: nada a destravar.";
        }
        var level = level(current, definition.dimension());
        if (level == null) return "Mundo " + definition.dimension() + " não carregado.";
        String key = surfaceKey(definition, actor);
        var data = ChampionsCosmosSavedData.get(level);
        var cell = data.cell(key);
        if (cell == null) return "Sem superfície ainda: nada a destravar.";
        // A ready surface is never unstuck. Only unready cells get a preview.
        if (cell.ready()) {
            return "A superfície está pronta: nada a destravar. Se o pouso está bloqueado "
                + "(veja a chegada no status), limpe a chegada ou use 'terreno' para uma "
                + "superfície nova.";
        }
        // The preview only counts void landing chunks. It loads them to probe but clears nothing.
        int voidChunks = CosmosSurfaceRecovery.voidLandingChunks(data, key,
            (x, z) -> probeChunk(level, x, z, true)).size();
        boolean job = BUILD_JOBS.containsKey(key);
        // There is one preview per actor key, and a newer preview replaces the older one. 1200
        // ticks is the 60 s quoted to the operator, at 20 ticks per second.
        UNSTICK_PREVIEWS.put(actorKey, new UnstickPreview(key, cell,
            current.m_129921_() + 1200L));
        return "PRÉVIA destravar " + definition.id() + ": "
            + (job ? "parar o trabalho de montagem atual; " : "")
            + (voidChunks > 0 ? "remontar " + voidChunks + " chunk(s) de pouso que estão vazios no mundo; " : "")
            + "reagendar a montagem e dar prazo novo a quem espera. Nada é apagado, "
            + "nenhuma construção muda de lugar. Confirme em 60 s.";
    }

    /**
     * Stops the current build and schedules it again. Guarded by the exact
     * geometry shown in the preview, so a surface changed in between
     * invalidates the confirmation.
     */
    public static String applyUnstick(MinecraftServer current, ServerPlayer actor,
                                      String actorKey, String id) {
        var definition = staffDefinition(id);
        // The preview is removed before any check, so every confirm attempt uses it up, whether it
        // succeeds or fails. It is still valid on its expiry tick itself.
        var preview = UNSTICK_PREVIEWS.remove(actorKey);
        if (current == null || definition == null || preview == null
            || preview.expires() < current.m_129921_()) {
            return "Sem prévia válida (60 s). Faça a prévia de novo.";
        }
        var level = level(current, definition.dimension());
        String key = surfaceKey(definition, actor);
        var data = level == null ? null : ChampionsCosmosSavedData.get(level);
        var cell = data == null ? null : data.cell(key);
        // The preview must name the same key and the same cell geometry, and the cell must still
        // be unready. Any change since the preview forces a new one.
        if (cell == null || !preview.key().equals(key)
            || !ChampionsCosmosSavedData.sameCellGeometry(cell, preview.cell()) || cell.ready()) {
            return "A superfície mudou desde a prévia: faça a prévia de novo.";
        }
        boolean hadJob = BUILD_JOBS.containsKey(key);
        // The old job is stopped before void chunks are cleared and the cell is scheduled again.
        cancelBuildJob(key);
        int rebuilt = repairVoidLanding(level, data, key, true);
        // Waiting players lose their stall watch, so they are not released right
        // after the rebuild; they stay waiting.
        for (var entry : PENDING_ENTRIES.entrySet()) {
            if (entry.getValue().key().equals(key)) {
                ENTRY_WATCHES.remove(entry.getKey());
            }
        }
        // The cell is read again after the repair instead of reusing the reference taken before
        // it.
        scheduleCell(level, definition, key, data.cell(key), actor == null ? null : actor.m_20148_());
        LogUtil.info(Env.SERVER,
            "Cosmos cell '{}' unstuck by {}: job stopped={} landing chunks rebuilt={}; {}",
            key, actor == null ? "console" : actor.m_36316_().getName(), hadJob, rebuilt,
            CosmosSurfaceRecovery.describe(data, key));
        // This reports building only when a job exists and the cell is not dormant. A rescheduled
        // cell can still have nothing to build.
        boolean building = BUILD_JOBS.containsKey(key) && !CosmosSurfaceRecovery.dormant(data, key);
        return "Destravado " + definition.id() + ": "
            + (hadJob ? "trabalho anterior parado; " : "")
            + "chunks de pouso a remontar: " + rebuilt + "; montagem "
            + (building ? "reagendada" : "sem nada a montar agora (núcleo pronto, ninguém lá)")
            + ". Veja o status de novo em alguns segundos.";
    }

	private static boolean enter(ServerPlayer player, String id, boolean sameFlight) {
		CosmosBodyDefinition body = definition(id);
		if (!validPlayerAndDefinition(player, body) || !body.landable() || !discovered(player, body.id())) {
			return false;
		}
		if (!definitionStateEnterable(body, player)) {
			return false;
		}
		if (!inSpace(player) || (!sameFlight && !withinEntryRadius(player, body))) {
			return false;
		}
		var pending = PENDING_ENTRIES.get(player.m_20148_());
		if (pending != null && pending.expired(player.f_8924_.m_129921_())) {
			cancelPendingEntry(player);
			player.m_5661_(Component.m_237115_("gui.dragonminez.radar.timeout"), true);
			return false;
		}

		TravessiaService.iniciarEntrada(player, body);
		ServerLevel destination = level(player.m_20194_(), body.dimension());
		if (destination == null) {
			return false;
		}

		Vec3 safe;
		if (body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) {
			safe = new Vec3(body.surfaceX(), body.surfaceY(), body.surfaceZ());
		} else {
			// Instance cells can only be entered from inside an instance.
			if ((body.surfaceMode() == CosmosSurfaceMode.INSTANCE_CELL
					|| body.surfaceMode() == CosmosSurfaceMode.DEDICATED_INSTANCE_CELL)
					&& !ChampionsInstanceService.membership(player).isInstance()) {
				return false;
			}
			String surfaceKey = cellKey(body, player);
			ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(destination);
			ChampionsCosmosSavedData.BodyRecord record = data.body(bodyKey(body.id(), player, true));
			VisualIdentity visual = visualIdentity(body, surfaceKey, data, record);
			// A null cell means no terrain cell could be allocated, and the entry fails.
			var cell = data.allocateTerrainCell(
					surfaceKey,
					ChampionsCosmosConfig.get().surfaceCellSpacing,
					player.f_8924_.m_129921_(),
					body.kind(),
					visual.seed(),
					climateProfile(body, visual));
			if (cell == null) {
				return false;
			}
			// Upgrade the visual apron only while no build job owns the cell.
			if (!BUILD_JOBS.containsKey(surfaceKey)) {
				cell = data.upgradeVisualApron(surfaceKey);
			}
			if (!cell.ready()) {
				scheduleCell(destination, body, surfaceKey, cell, player.m_20148_());
			}
			// Refresh the surface generation after terrain or config changes.
			if (CosmosSurfaceGeneration.dirty()) {
				refreshSurfaceGeneration(player.f_8924_);
			}
			// Until the landing area is loaded, each try requests it and holds the entry, with the
			// longer wait when the cell is not ready.
			if (!nativeLandingLoaded(destination, cell)) {
				requestNativeLanding(destination, cell);
				if (entryStalled(player, body, surfaceKey, data, destination)) {
					return false;
				}
				// Read before awaitEntry and holdPendingEntry run, so the check sees the state
				// from before this attempt.
				boolean announce = !navigationEntryPending(player, body.id());
				// Cells that are not ready yet get the longer wait.
				awaitEntry(player, body, surfaceKey, cell.ready() ? 1200L : 12_000L);
				holdPendingEntry(player, body);
				if (announce) {
					player.m_5661_(Component.m_237115_("dragonminez.cosmos.surface_landing"), true);
				}
				return false;
			}
			if (!cell.ready() && !data.landingReady(surfaceKey)) {
				if (entryStalled(player, body, surfaceKey, data, destination)) {
					return false;
				}
				boolean announce = !navigationEntryPending(player, body.id());
				awaitEntry(player, body, surfaceKey, 12_000L);
				holdPendingEntry(player, body);
				if (announce) {
					player.m_5661_(Component.m_237115_("dragonminez.cosmos.surface_preparing"), true);
				}
				return false;
			}
			// Landing height above the level floor depends on the cell's terrain layout.
			safe = new Vec3(cell.x() + 0.5, destination.m_141937_()
					+ (cell.terrainVersion() == 0 ? 2.0D : cell.periodic() ? 48.0D : 22.0D),
					cell.z() + 0.5);
			// The exact landing point is tried first; wideLanding is the fallback search over the
			// cell.
			Vec3 nativeLanding = safeLanding(destination, player, safe);
			if (nativeLanding == null) {
				nativeLanding = wideLanding(destination, player, cell, data, surfaceKey);
			}
			// No landing on an unfinished cell: try a repair. When blocks were rebuilt, the cell
			// is read again from the saved data before rescheduling.
			if (nativeLanding == null && !cell.ready()) {
				int rebuilt = repairVoidLanding(destination, data, surfaceKey, false);
				if (rebuilt > 0) {
					var queued = data.cell(surfaceKey);
					scheduleCell(destination, body, surfaceKey, queued, player.m_20148_());
				}
				// A dormant cell with no job in flight has nothing left to build: keep its terrain
				// and block the entry.
				BuildJob inFlight = BUILD_JOBS.get(surfaceKey);
				if (rebuilt == 0
						&& CosmosSurfaceRecovery.dormant(data, surfaceKey)
						&& (inFlight == null || !inFlight.inFlight())) {
					LogUtil.warn(Env.SERVER,
							"Cosmos cell '{}' has no safe landing at {} {} (dormant cell, nothing to build); preserving existing terrain; {}",
							surfaceKey, cell.x(), cell.z(), CosmosSurfaceRecovery.describe(data, surfaceKey));
					cancelPendingEntry(player);
					CANCELLED_ENTRIES.computeIfAbsent(
							player.m_20148_(), ignored -> new HashSet<>()).add(body.id());
					player.m_5661_(Component.m_237115_("dragonminez.cosmos.entry_blocked"), true);
					return false;
				}
				// Still building: hold the entry until a safe landing exists.
				if (entryStalled(player, body, surfaceKey, data, destination)) {
					return false;
				}
				boolean announce = !navigationEntryPending(player, body.id());
				awaitEntry(player, body, surfaceKey, 12_000L);
				holdPendingEntry(player, body);
				if (announce) {
					player.m_5661_(Component.m_237115_("dragonminez.cosmos.surface_preparing"), true);
				}
				return false;
			}
			// A ready cell with no landing cannot improve by waiting, so the entry is cancelled
			// and the body id is recorded for this player.
			if (nativeLanding == null && cell.ready()) {
				LogUtil.warn(Env.SERVER,
						"Cosmos cell '{}' has no safe landing at {} {}; preserving existing terrain",
						surfaceKey, cell.x(), cell.z());
				cancelPendingEntry(player);
				CANCELLED_ENTRIES.computeIfAbsent(
						player.m_20148_(), ignored -> new HashSet<>()).add(body.id());
				player.m_5661_(Component.m_237115_("dragonminez.cosmos.entry_blocked"), true);
				return false;
			}
			safe = nativeLanding;
		}
		// Fixed canonical coordinates still go through safeLanding; a null result aborts the entry
		// below.
		if (body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) {
			safe = safeLanding(destination, player, safe);
		}
		if (safe == null) {
			return false;
		}

		// While the Travessia transit still holds the entry, retry shortly.
		if (TravessiaService.seguraEntrada(player, body.id())) {
			// Retry after 100 ticks; nothing is teleported or saved yet.
			awaitEntry(player, body, cellKey(body, player), 100L);
			return false;
		}

		// Listeners can veto the entry before any return point is written; a veto drops the
		// pending entry.
		if (!postTravel(player, body.id(), CosmosBodyTravelEvent.Action.ENTER)) {
			PENDING_ENTRIES.remove(player.m_20148_());
			return false;
		}
		// Remember whether a return point already existed so a failed teleport can roll back.
		boolean hadReturn = cosmosRoot(player).m_128441_("Return");
		saveReturn(player);
		if (!teleportWithPod(player, destination, safe)) {
			// A return point is cleared only if none existed before this attempt.
			if (!hadReturn) {
				clearReturn(player);
			}
			PENDING_ENTRIES.remove(player.m_20148_());
			return false;
		}
		TravessiaService.viagemConcluida(player, body.id(), false);
		PENDING_ENTRIES.remove(player.m_20148_());
		ENTRY_WATCHES.remove(player.m_20148_());
		// Velocity and fall distance are reset so the arrival carries no momentum or fall damage.
		player.m_20256_(Vec3.f_82478_);
		player.f_19789_ = 0.0F;
		// The cooldown is stored as an absolute server tick, widened to long before the add.
		// Example: tick 1000 with 200 cooldown ticks stores 1200.
		ENTRY_COOLDOWNS.put(player.m_20148_(), (long) player.f_8924_.m_129921_()
				+ ChampionsCosmosConfig.get().entryCooldownTicks);
		setCurrentBody(player, body.id());
		syncSurfaceContext(player);
		return true;
	}
	/**
	 * Leave is vetoable by event. Without a stored return, the player goes to the configured space
	 * dimension.
	 */
	public static boolean leave(ServerPlayer player) {
		if (player == null || currentBody(player).isBlank()) {
			return false;
		}
		String bodyId = currentBody(player);
		if (!postTravel(player, bodyId, CosmosBodyTravelEvent.Action.LEAVE)) {
			return false;
		}
		CompoundReturn pending = readReturn(player);
		ServerLevel destinationLevel = pending == null
				? level(player.m_20194_(), ChampionsCosmosConfig.get().spaceDimension)
				: level(player.m_20194_(), pending.dimension());
		if (destinationLevel == null) {
			return false;
		}
		// Without a stored return point, fall back to a fixed anchor in the space dimension.
		Vec3 destination = pending == null ? new Vec3(0.5D, 128.0D, 0.5D) : pending.position();
		ServerLevel sourceLevel = player.m_284548_();
		Vec3 sourceBefore = player.m_20182_();
		player.m_8999_(destinationLevel, destination.f_82479_, destination.f_82480_, destination.f_82481_,
				pending == null ? player.m_146908_() : pending.yaw(),
				pending == null ? player.m_146909_() : pending.pitch());
		// If the player did not arrive, the return point and current body are left as they were,
		// so leave can be tried again.
		if (!arrived(player, sourceLevel, sourceBefore, destinationLevel, destination)) {
			return false;
		}
		PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
		PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
		PENDING_ENTRIES.remove(player.m_20148_());
		clearReturn(player);
		setCurrentBody(player, "");
		syncSurfaceContext(player);
		return true;
	}
	public static UUID startDestruction(ServerPlayer player, String id, BigDecimal powerLevel) {
		return startDestructionInternal(player, id, powerLevel, true);
	}

	/**
	 * Starts a Hakai destruction: no atmosphere check and no power requirement.
	 */
	public static UUID startDestructionHakai(ServerPlayer player, String id) {
		// Power ONE passes the positive-power check; the requirement is skipped by the exempt
		// flag.
		return startDestructionInternal(player, id, BigDecimal.ONE, false, true);
	}

	private static UUID startDestructionInternal(ServerPlayer player,
	                                             String id,
	                                             BigDecimal powerLevel,
	                                             boolean requireAtmosphere) {
		return startDestructionInternal(player, id, powerLevel, requireAtmosphere, false);
	}

	private static UUID startDestructionInternal(ServerPlayer player,
	                                             String id,
	                                             BigDecimal powerLevel,
	                                             boolean requireAtmosphere,
	                                             boolean exemptRequirement) {
		// Returns the new session id, or null when any check refuses the attempt.
		CosmosBodyDefinition body = definition(id);
		if (player == null || body == null || !ChampionsCosmosConfig.get().enabled
				|| body.protectedByStory()
				|| effectivePolicy(body) == CosmosDestructionPolicy.INDESTRUCTIBLE) {
			return null;
		}
		if (!ChampionsCosmosConfig.get().allowGlobalDestruction && effectivePolicy(body) == CosmosDestructionPolicy.GLOBAL_PERSISTENT) {
			return null;
		}
		powerLevel = safeDecimal(powerLevel);
		if (powerLevel.signum() <= 0 || (requireAtmosphere && !withinAtmosphere(player, body))) {
			return null;
		}
		BigDecimal required = safeDecimal(body.destructionRequirement());
		if (!exemptRequirement && required.signum() > 0 && powerLevel.compareTo(required) < 0) {
			return null;
		}
		if (ChampionsCosmosDominion.protects(player, body)) {
			return null;
		}
		if (effectivePolicy(body) == CosmosDestructionPolicy.INSTANCE_TEMPORARY && !ChampionsInstanceService.membership(player).isInstance()) {
			return null;
		}
		String key = bodyKey(body.id(), player, true);
		ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(player.m_284548_());
		ChampionsCosmosSavedData.BodyRecord record = data.body(key);
		// A body key holds at most one destruction at a time, and a destroyed body stays destroyed.
		if (record != null && (record.state().destructive() || record.state() == CosmosBodyState.DESTROYED)) {
			return null;
		}
		// Global cap across all records in this saved data.
		if (activeDestructions(data) >= ChampionsCosmosConfig.get().maxActiveDestructions) {
			return null;
		}
		// The session id exists before the event is posted, so listeners can see it.
		UUID session = UUID.randomUUID();
		CosmosDestructionAttemptEvent event = new CosmosDestructionAttemptEvent(player, body.id(), session, powerLevel);
		if (MinecraftForge.EVENT_BUS.post(event) || !event.allowed()) {
			return null;
		}
		var visual = visualIdentity(body, key, data, null);
		record = data.bodyOrCreate(key, UUID.randomUUID(), effectivePolicy(body), visual.seed(), visual.profile(), visual.version());
		if (record == null) {
			return null;
		}
		// Procedural definitions are kept in the saved data along with the record.
		if (body.id().startsWith("dragonminez:procedural/")) {
			data.retainDefinition(body);
		}
		// Opening instability is power over requirement, clamped to [0, 2]; exempt attempts and
		// bodies without a requirement start at one.
		BigDecimal initialInstability = exemptRequirement
				? BigDecimal.ONE
				: required.signum() > 0
				? powerLevel.divide(required, MC).max(BigDecimal.ZERO).min(BigDecimal.valueOf(2L))
				: BigDecimal.ONE;
		// Example: power 150 against requirement 100 opens at 1.5; power 500 against 100 is
		// clamped to 2.
		record.setInitiator(player.m_20148_());
		record.setSession(session);
		record.setInstability(initialInstability);
		transition(data, key, record, CosmosBodyState.DESTABILIZING, 0, body);
		logDebug("start body=%s key=%s session=%s power=%s", body.id(), key, session, powerLevel.toPlainString());
		return session;
	}

	public static boolean cancelDestruction(ServerPlayer player, String id, UUID session) {
		ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
		// Only the holder of the current session can cancel, and only while the body is
		// destructive.
		if (record == null || session == null || !session.equals(record.session()) || !record.state().destructive()) {
			return false;
		}
		ChampionsCosmosSavedData data = data(player);
		CosmosBodyDefinition body = definition(id);
		transition(data, bodyKey(id, player, true), record, CosmosBodyState.STABILIZED, 0, body);
		record.clearSession();
		return true;
	}

	public static boolean contribute(ServerPlayer player,
	                                 String id,
	                                 UUID session,
	                                 BigDecimal power,
	                                 CosmosDestructionContributionEvent.Role requestedRole) {
		return contributeInternal(player, id, session, power, requestedRole, true);
	}

	private static boolean contributeInternal(ServerPlayer player,
	                                          String id,
	                                          UUID session,
	                                          BigDecimal power,
	                                          CosmosDestructionContributionEvent.Role requestedRole,
	                                          boolean requireAtmosphere) {
		CosmosBodyDefinition body = definition(id);
		ChampionsCosmosSavedData data = data(player);
		ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
		if (player == null || body == null || data == null || record == null || session == null
				|| !session.equals(record.session()) || !record.state().destructive()
				|| (requireAtmosphere && !withinAtmosphere(player, body))
				|| ChampionsCosmosDominion.protects(player, body)) {
			return false;
		}
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
		if (effectivePolicy(body) == CosmosDestructionPolicy.INSTANCE_TEMPORARY && !membership.isInstance()) {
			return false;
		}
		power = safeDecimal(power);
		if (power.signum() <= 0) {
			return false;
		}
		CosmosDestructionContributionEvent.Role role = requestedRole == null ? defaultRole(player, record) : requestedRole;
		CosmosDestructionContributionEvent event = new CosmosDestructionContributionEvent(player, body.id(), session, power, role);
		if (MinecraftForge.EVENT_BUS.post(event) || event.role() == CosmosDestructionContributionEvent.Role.IGNORE) {
			return false;
		}
		// The per-tick budget is charged only after the event was accepted and not turned into
		// IGNORE, so refused contributions cost nothing.
		int perTick = CONTRIBUTIONS_THIS_TICK.getOrDefault(player.m_20148_(), 0);
		if (perTick >= ChampionsCosmosConfig.get().maxContributionsPerTick) {
			return false;
		}
		CONTRIBUTIONS_THIS_TICK.put(player.m_20148_(), perTick + 1);
		// A requirement of zero or less counts as 1, so the raw power moves instability directly.
		// Example: power 250 against requirement 1000 moves it by 0.25, down for STABILIZE and up
		// for any other role.
		BigDecimal required = safeDecimal(body.destructionRequirement());
		if (required.signum() <= 0) {
			required = BigDecimal.ONE;
		}
		BigDecimal next = event.role() == CosmosDestructionContributionEvent.Role.STABILIZE
				? record.instability().subtract(power.divide(required, MC))
				: record.instability().add(power.divide(required, MC));
		record.setInstability(next);
		broadcastState(bodyKey(body.id(), player, true), record, body, false);
		// Reaching zero or below ends the attempt: the body is stabilized and the session cleared,
		// so later contributions with the same session fail the session check.
		if (next.signum() <= 0) {
			transition(data, bodyKey(body.id(), player, true), record, CosmosBodyState.STABILIZED, 0, body);
			record.clearSession();
		}
		return true;
	}

	public static boolean restore(ServerPlayer actor, String id) {
		CosmosBodyDefinition body = definition(id);
		// Needs permission level 2. Any state other than INTACT can be restored.
		if (actor == null || body == null || !actor.m_20310_(2)) {
			return false;
		}
		String key = bodyKey(body.id(), actor, true);
		ChampionsCosmosSavedData data = data(actor);
		ChampionsCosmosSavedData.BodyRecord record = data.body(key);
		if (record == null || record.state() == CosmosBodyState.INTACT) {
			return false;
		}
		record.session();
		CosmosBodyState old = record.state();
		// The record passes through RESTORING before INTACT, so both transitions run.
		transition(data, key, record, CosmosBodyState.RESTORING, 0, body);
		record.setInstability(BigDecimal.ZERO);
		record.clearSession();
		transition(data, key, record, CosmosBodyState.INTACT, 0, body);
		MinecraftForge.EVENT_BUS.post(new CosmosBodyRestoredEvent(actor, body.id()));
		logDebug("restore body=%s old=%s", id, old);
		return true;
	}

	/**
	 * Restores a destroyed body under its canonical key, using the overworld's saved data.
	 */
	public static boolean restoreHakai(MinecraftServer current,
	                                   ServerPlayer actor,
	                                   String id) {
		CosmosBodyDefinition body = definition(id);
		if (current == null || body == null) {
			return false;
		}
		// Always the overworld's saved data and the canonical key; instance @ records are not
		// touched. Only DESTROYED bodies qualify, and actor may be null.
		ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(current.m_129783_());
		String key = body.id();
		ChampionsCosmosSavedData.BodyRecord record = data.body(key);
		if (record == null || record.state() != CosmosBodyState.DESTROYED) {
			return false;
		}
		transition(data, key, record, CosmosBodyState.RESTORING, 0, body);
		record.setInstability(BigDecimal.ZERO);
		record.clearSession();
		transition(data, key, record, CosmosBodyState.INTACT, 0, body);
		MinecraftForge.EVENT_BUS.post(new CosmosBodyRestoredEvent(actor, body.id()));
		logDebug("restore hakai body=%s actor=%s", id, actor == null ? "-" : actor.m_36316_().getName());
		return true;
	}

	public static boolean setProtection(String id, CosmosDestructionPolicy policy) {
		if (server == null || id == null || policy == null) {
			return false;
		}
		String trimmed = id.trim();
		if (definition(trimmed) == null) {
			return false;
		}
		// Fixed bodies keep their registry policy; the request only succeeds when it asks for
		// INDESTRUCTIBLE.
		if (ChampionsCosmosRegistry.isFixed(trimmed)) {
			return policy == CosmosDestructionPolicy.INDESTRUCTIBLE;
		}
		ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(server.m_129783_());
		// Refuse while any record for this body is mid-destruction, whether the canonical key or a
		// key@suffix variant. The check runs before the override is stored, so a refusal changes
		// nothing.
		for (Map.Entry<String, ChampionsCosmosSavedData.BodyRecord> entry : data.bodySnapshot().entrySet()) {
			if ((entry.getKey().equals(trimmed) || entry.getKey().startsWith(trimmed + "@"))
					&& entry.getValue().state().destructive()) {
				return false;
			}
		}
		POLICY_OVERRIDES.put(trimmed, policy);
		// The new policy is written into every existing record for the body and its @ variants,
		// and the data is marked dirty.
		for (Map.Entry<String, ChampionsCosmosSavedData.BodyRecord> entry : data.bodySnapshot().entrySet()) {
			if (entry.getKey().equals(trimmed) || entry.getKey().startsWith(trimmed + "@")) {
				entry.getValue().setPolicy(policy);
				data.m_77762_();
			}
		}
		CosmosBodyDefinition body = definition(trimmed);
		// Only players in the space dimension or currently on this body get the refreshed
		// snapshot.
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			if (body != null && (player.m_9236_().m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension) || body.id().equals(currentBody(player)))) {
				sendIntactSnapshot(player, body);
			}
		}
		return true;
	}

	public static void reconcile(MinecraftServer current) {
		if (current == null) {
			return;
		}
		// Drop build jobs that belong to another server instance.
		BUILD_JOBS.entrySet().removeIf(entry -> entry.getValue().level().m_7654_() != current);
		ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
		ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(current.m_129783_());
		for (Map.Entry<String, ChampionsCosmosSavedData.BodyRecord> entry : data.bodySnapshot().entrySet()) {
			ChampionsCosmosSavedData.BodyRecord record = entry.getValue();
			CosmosBodyDefinition body = definitionFromKey(entry.getKey());
			if (body == null) {
				continue;
			}
			if (record.state() == CosmosBodyState.DESTABILIZING) {
				// On reconcile a running timer is capped by resumeAtMost at the phase length minus
				// the reaction grace, never below 0. Example: 600 destabilizing ticks with 200
				// grace caps it at 400.
				record.resumeAtMost(Math.max(0, body.destabilizingTicks() - config.reactionGraceTicks));
				data.m_77762_();
			} else if (record.state() == CosmosBodyState.CRITICAL) {
				record.resumeAtMost(Math.max(0, body.criticalTicks() - config.reactionGraceTicks));
				data.m_77762_();
			}
		}
	}

	/**
	 * Where leave sends the player back: dimension id, position and facing.
	 */
	private record CompoundReturn(String dimension, Vec3 position, float yaw, float pitch) {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // start runs only when this server is not already recorded. reconcile and the refresh run
        // either way.
        if (server != event.getServer()) {
            start(event.getServer());
        }
        reconcile(event.getServer());
        refreshSurfaceGeneration(event.getServer());
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level
            && level.m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().surfaceDimension)) {
            refreshSurfaceGeneration(level.m_7654_(), level);
        }
    }

    static void refreshSurfaceGeneration(MinecraftServer current) {
        refreshSurfaceGeneration(current, current == null
            ? null
            : level(current, ChampionsCosmosConfig.get().surfaceDimension));
    }

    private static void refreshSurfaceGeneration(MinecraftServer current, ServerLevel surface) {
        if (current == null || surface == null) {
            return;
        }
        CosmosSurfaceGeneration.bind(surface);
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(surface);
        List<CosmosSurfaceGeneration.Cell> cells = new ArrayList<>();
        for (Map.Entry<String, ChampionsCosmosSavedData.CellRecord> entry
            : data.cellSnapshot().entrySet()) {
            String key = entry.getKey();
            ChampionsCosmosSavedData.CellRecord cell = entry.getValue();
            // Non-periodic cells and archive, legacy or stale keys are left out. A key with no
            // body definition is still included, with richness 50 and no deposits.
            if (!cell.periodic() || key.contains("@archive-") || key.contains("@legacy-")
                || key.contains("@stale-")) {
                continue;
            }
            CosmosBodyDefinition body = definitionFromKey(key);
            if (body != null
                && !body.dimension().equals(surface.m_46472_().m_135782_().toString())) {
                continue;
            }
            int richness = body == null ? 50
                : data.richness(body.id(), surface.m_7328_(), body.richnessDefault());
            cells.add(new CosmosSurfaceGeneration.Cell(cell.x(), cell.z(), cell.radius(),
                cell.buildRadius(),
                cell.seed(), cell.profile(), PlanetVisualGenerator.stableSeed(key, cell.seed()),
                surfaceDeposits(surface, body), cell.terrainVersion(), richness));
        }
        CosmosSurfaceGeneration.update(cells);
    }

    private static List<CosmosChunkPlan.Deposit> surfaceDeposits(ServerLevel level,
        CosmosBodyDefinition body) {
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
            // Attempts scale linearly with richness and are capped at 1800, all in integer math;
            // for example, 6 attempts per chunk at richness 50 gives 6 * 100 * 50 / 100 = 300. The
            // last argument keeps a 25% floor: richness is clamped to 0..100, so 6 * (0.25 + 0.75
            // * 0.5) = 3.75.
            deposits.add(new CosmosChunkPlan.Deposit(deposit.minDepth(), deposit.maxDepth(),
                Math.max(0, Math.min(1800, deposit.attemptsPerChunk() * 100 * richness / 100)),
                block.m_49966_(),
                deposit.veinSize(),
                deposit.attemptsPerChunk()
                    * (0.25 + 0.75 * Math.max(0, Math.min(100, richness)) / 100.0)));
        }
        return List.copyOf(deposits);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        stop();
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        // The server reference is refreshed before the enabled check, so it stays current even
        // while the feature is off.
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
        // Atualiza a geracao da superficie quando marcada como suja ou a cada 1200 ticks.
        if (level.m_46472_().m_135782_().toString().equals(config.surfaceDimension)
            && (CosmosSurfaceGeneration.dirty() || level.m_46467_() % 1200L == 0L)) {
            refreshSurfaceGeneration(current);
        }
        // Agenda em segundo plano, a cada 200 ticks, celulas de terreno ainda incompletas.
        int backgroundLimit = Math.max(1, Math.min(8, config.maxActiveSectors / 2));
        if (level.m_46472_().m_135782_().toString().equals(config.surfaceDimension)
            && level.m_46467_() % 200L == 0L && BUILD_JOBS.size() < backgroundLimit) {
            for (Map.Entry<String, ChampionsCosmosSavedData.CellRecord> entry
                : ChampionsCosmosSavedData.get(level).cellSnapshot().entrySet()) {
                ChampionsCosmosSavedData.CellRecord cell = entry.getValue();
                // Cells below terrain version 3, already ready, archived, legacy, stale or already
                // queued are skipped. The apron upgrade runs before the readiness test below.
                if (cell.terrainVersion() < 3
                    || cell.ready() || entry.getKey().contains("@archive-")
                    || entry.getKey().contains("@legacy-") || entry.getKey().contains("@stale-")
                    || BUILD_JOBS.containsKey(entry.getKey())) {
                    continue;
                }
                CosmosBodyDefinition body = definitionFromKey(entry.getKey());
                if (body == null || !body.dimension().equals(level.m_46472_().m_135782_().toString())) {
                    continue;
                }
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
        tickBuildJobs(level, config);
        tickRegenerationJobs(level, config);
        // Only the level returned by m_129783_() runs shockwaves, body states, cooldown cleanup
        // and the per-tick contribution reset, so these happen once per server tick.
        if (level != current.m_129783_()) {
            return;
        }
        tickShockwaves(current);
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(level);
        long tick = current.m_129921_();
        tickExplosionVisuals(tick);
        for (Map.Entry<String, ChampionsCosmosSavedData.BodyRecord> entry : data.bodySnapshot().entrySet()) {
            ChampionsCosmosSavedData.BodyRecord record = entry.getValue();
            if (!record.state().destructive()) {
                continue;
            }
            CosmosBodyDefinition definition = definitionFromKey(entry.getKey());
            if (definition == null) {
                continue;
            }
            record.tickPhase();
            // The data call runs once per 20 phase ticks rather than every tick.
            if (record.phaseTick() % 20 == 0) {
                data.m_77762_();
            }
            // Dominion stabilization is checked only on 20-tick boundaries and only for the entry
            // whose key equals the body id.
            if (record.phaseTick() % 20 == 0
                && entry.getKey().equals(definition.id())
                && (record.state() == CosmosBodyState.DESTABILIZING
                || record.state() == CosmosBodyState.CRITICAL)
                && ChampionsCosmosDominion.shouldStabilize(definition)) {
                // The initiator is read before the transition and clearSession, so the value
                // handed to onStabilized is the one from the destructive phase.
                UUID initiator = record.initiator();
                transition(data, entry.getKey(), record, CosmosBodyState.STABILIZED, 0,
                    definition);
                record.clearSession();
                record.setInstability(BigDecimal.ZERO);
                ChampionsCosmosDominion.onStabilized(current, definition, initiator);
                logDebug("stabilized by dominion shield body=%s", definition.id());
                continue;
            }
            // Each body advances at most one state per tick: DESTABILIZING, then CRITICAL, then
            // DETONATING or STABILIZED, then destroyed.
            if (record.state() == CosmosBodyState.DESTABILIZING
                && record.phaseTick() >= definition.destabilizingTicks()) {
                transition(data, entry.getKey(), record, CosmosBodyState.CRITICAL, 0,
                    definition);
                continue;
            }
            if (record.state() == CosmosBodyState.CRITICAL
                && record.phaseTick() >= definition.criticalTicks()) {
                // A body whose instability has dropped to zero or below by the end of CRITICAL
                // stabilizes instead of detonating.
                if (record.instability().signum() <= 0) {
                    transition(data, entry.getKey(), record, CosmosBodyState.STABILIZED, 0,
                        definition);
                    continue;
                }
                transition(data, entry.getKey(), record, CosmosBodyState.DETONATING, 0,
                    definition);
                continue;
            }
            if (record.state() == CosmosBodyState.DETONATING
                && record.phaseTick() >= definition.detonationTicks()) {
                commitDestroyed(current, level, entry.getKey(), record, definition);
            }
        }
        cleanupCooldowns(tick);
        CONTRIBUTIONS_THIS_TICK.clear();
    }

    @SubscribeEvent
    public static void onCosmosNaturalMobSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (!(event.getEntity() instanceof Mob)) {
            return;
        }
        MobSpawnType type = event.getSpawnType();
        // Only natural and chunk-generation spawns are cancelled; other spawn types still go
        // through in the space and surface dimensions.
        if (type != MobSpawnType.NATURAL && type != MobSpawnType.CHUNK_GENERATION) {
            return;
        }
        String dimension = event.getEntity().m_9236_().m_46472_().m_135782_().toString();
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        if (dimension.equals(config.spaceDimension) || dimension.equals(config.surfaceDimension)) {
            event.setSpawnCancelled(true);
            event.setResult(Event.Result.DENY);
        }
    }

    private static void requestChunksAhead(ServerPlayer player, Vec3 previous) {
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        // Chunks are requested only every 5 ticks of the player's tick count, and never on the
        // first tick in space, when there is no previous position.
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

    static List<Vec3> lookaheadPoints(Vec3 position, Vec3 velocity, double minSpeed, double seconds) {
        // Only horizontal speed counts. The speed <= 0 check below also guards the division when
        // normalising the direction.
        double speed = Math.hypot(velocity.f_82479_, velocity.f_82481_);
        if (!Double.isFinite(speed) || speed < minSpeed || speed <= 0.0) {
            return List.of();
        }
        // Reach is capped at 416 blocks, so points fall at 96, 160, 224, 288, 352 and 416 at most.
        // For example, a horizontal speed of 2 blocks per tick over 3 seconds gives 120, which
        // yields the single point at 96.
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
        if (event.phase != TickEvent.Phase.END
            || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        CosmosSurfaceTickets.tick(player, ChampionsCosmosConfig.get().enabled);
        // When the feature is off, all per-player travel state is cleared each tick so nothing
        // resumes when it is turned back on.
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
            // Um salto de mais de 512 blocos desde o tick anterior conta como teleporte.
            if (previous != null && current.m_82557_(previous) > 262144.0) {
                surfaceTeleportCompleted(player, player.m_9236_().m_46472_().m_135782_().toString(), previous.f_82480_);
                previous = null;
            }
            if (previous == null) {
                Vec3 push = embeddedPush(player, current);
                // The target is pushed an extra 0.25 blocks along the push direction so the player
                // ends up clear of the surface rather than on its edge.
                if (push != null
                    && settleOutside(player, current.m_82549_(push).m_82549_(push.m_82541_().m_82490_(0.25)))) {
                    current = player.m_20182_();
                }
            }
            // If the player is also embedded at the previous position and can be settled outside,
            // velocity is zeroed. Otherwise the player is placed at previous plus the corrected
            // step, and velocity is reduced to the slide.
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
            // The position is stored after any correction, so next tick's delta is measured from
            // where the player actually is.
            PREVIOUS_PLAYER_POSITIONS.put(player.m_20148_(), player.m_20182_());
            requestChunksAhead(player, previous);
            tickAutomaticEntry(player);
            return;
        }
        PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
        PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
        CosmosEntryAttempt dropped = PENDING_ENTRIES.remove(player.m_20148_());
        if (dropped != null && ChampionsCombatDebug.enabled()) {
            LogUtil.info(Env.SERVER, "Cosmos pending entry '{}' dropped for {}: not in space (dim={})",
                dropped.id(), player.m_36316_().getName(),
                player.m_9236_().m_46472_().m_135782_());
        }
        reconcileSurfaceContext(player,
            Math.floorMod(player.f_19797_ + player.m_19879_(), 20) == 0);
        // guardIncompleteSurface runs only below the exit altitude, because the check
        // short-circuits.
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
        long tick = player.f_8924_.m_129921_();
        if (ENTRY_COOLDOWNS.getOrDefault(player.m_20148_(), 0L) > tick) {
            return;
        }
        String bodyId = currentBody(player);
        CosmosBodyDefinition definition = definition(bodyId);
        if (definition == null
            || !player.m_9236_().m_46472_().m_135782_().toString().equals(definition.dimension())) {
            return;
        }
        SurfaceExitIntent intent = SURFACE_EXIT_INTENTS.get(player.m_20148_());
        // An intent counts only while unexpired and in the same dimension. Any other intent is
        // dropped so it cannot trigger a later exit.
        boolean teleportedUp = intent != null
            && intent.expires() >= tick
            && intent.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString());
        if (intent != null && !teleportedUp) {
            SURFACE_EXIT_INTENTS.remove(player.m_20148_());
        }
        // Sem condicao de saida, o jogador continua na superficie.
        if (!CosmosSurfaceTravel.shouldExit(player.m_20186_(),
            ChampionsCosmosConfig.get().surfaceExitAltitude,
            hasActiveTravelFlight(player), teleportedUp)) {
            wrapSurface(player, definition);
            return;
        }
        // Quem carrega um dragao e segurado na atmosfera.
        if (DragonCarrierGuard.segurarNaAtmosfera(player, ChampionsCosmosConfig.get().surfaceExitAltitude)) {
            SURFACE_EXIT_INTENTS.remove(player.m_20148_());
            return;
        }
        // A travessia pode assumir a saida; caso contrario o jogador vai para a orbita.
        if (TravessiaService.interceptarSaida(player, definition, teleportedUp)) {
            return;
        }
        orbit(player, definition.id());
    }

    /**
     * Returns true when normal surface handling should continue. Returns false when this call has
     * already moved the player, either to orbit or by pod, and the tick should stop.
     */
    private static boolean guardIncompleteSurface(ServerPlayer player) {
        CosmosBodyDefinition body = definition(currentBody(player));
        if (body == null) {
            LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
            return true;
        }
        if (body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION
            || !player.m_9236_().m_46472_().m_135782_().toString().equals(body.dimension())) {
            LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
            return true;
        }
        String key = cellKey(body, player);
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(player.m_284548_());
        ChampionsCosmosSavedData.CellRecord cell = data.cell(key);
        // So celulas da versao 4 em diante, ainda nao prontas, sao vigiadas.
        if (cell == null || cell.terrainVersion() < 4 || cell.ready()) {
            LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
            return true;
        }
        scheduleCell(player.m_284548_(), body, key, cell, player.m_20148_());
        int index = cell.chunkIndex(player.m_146902_().f_45578_,
            player.m_146902_().f_45579_);
        if (data.chunkComplete(key, index)
            || surfacePresent(player.m_284548_(), player.m_146902_().f_45578_,
            player.m_146902_().f_45579_)) {
            // A position is remembered as safe only on a finished or present chunk inside the
            // cell's square of half-width radius; the bounds are per axis, not circular.
            if (Math.abs(player.m_20185_() - cell.x()) <= cell.radius()
                && Math.abs(player.m_20189_() - cell.z()) <= cell.radius()) {
                LAST_SAFE_SURFACE_POSITIONS.put(player.m_20148_(),
                    new SafeSurfacePosition(key, player.m_20182_()));
                return true;
            }
        }
        SafeSurfacePosition previous = LAST_SAFE_SURFACE_POSITIONS.get(player.m_20148_());
        // The last safe position is reused only if it belongs to this same cell. Otherwise the
        // target is the cell centre, 48 blocks above m_141937_().
        Vec3 requested = previous != null && previous.key().equals(key)
            ? previous.position()
            : new Vec3(cell.x() + 0.5, player.m_284548_().m_141937_()
            + 46 + 2.0, cell.z() + 0.5);
        // Until the landing area is ready, the player is sent to orbit instead of a surface
        // position.
        if (!data.landingReady(key)) {
            orbit(player, body.id());
            return false;
        }
        Vec3 safe = safeLanding(player.m_284548_(), player, requested);
        // A landing outside the cell square, or on a chunk not yet complete, is retried once from
        // the cell centre. Chunk indices use floorDiv(floor(x), 16), so x = -1.5 maps to chunk -1.
        if (safe != null
            && (Math.abs(safe.f_82479_ - cell.x()) > cell.radius()
            || Math.abs(safe.f_82481_ - cell.z()) > cell.radius()
            || !data.chunkComplete(key, cell.chunkIndex(
            Math.floorDiv(Mth.m_14107_(safe.f_82479_), 16),
            Math.floorDiv(Mth.m_14107_(safe.f_82481_), 16))))) {
            safe = safeLanding(player.m_284548_(), player, new Vec3(cell.x() + 0.5,
                player.m_284548_().m_141937_() + 46 + 2.0,
                cell.z() + 0.5));
        }
        if (safe == null || !teleportWithPod(player, player.m_284548_(), safe)) {
            orbit(player, body.id());
        }
        // Velocity is zeroed on every path that reaches here, including after orbit.
        player.m_20256_(Vec3.f_82478_);
        return false;
    }

    private static void tickAutomaticEntry(ServerPlayer player) {
        Vec3 end = player.m_20191_().m_82399_();
        // Records this tick's position before any early return, so the swept segment below always
        // spans exactly one tick.
        Vec3 start = PREVIOUS_SPACE_POSITIONS.put(player.m_20148_(), end);
        if (CosmosNavigationService.active(player)) return;
        Set<String> cancelled = CANCELLED_ENTRIES.get(player.m_20148_());
        if (cancelled != null) {
            // A cancelled body becomes enterable again once the player has left its entry radius.
            cancelled.removeIf(id -> {
                CosmosBodyDefinition cancelledBody = definition(id);
                return cancelledBody == null || !withinEntryRadius(player, cancelledBody);
            });
            // An emptied set is dropped so the null check below skips the filter entirely.
            if (cancelled.isEmpty()) CANCELLED_ENTRIES.remove(player.m_20148_());
        }
        CosmosEntryAttempt pending = PENDING_ENTRIES.get(player.m_20148_());
        if (pending != null) {
            CosmosBodyDefinition body = definition(pending.id());
            // A pending entry survives only while every condition still holds: the body exists,
            // the player is alive, the entry has not expired, the cell key and generation are
            // unchanged, the player is in range and the state is enterable.
            if (body != null && player.m_6084_() && !player.m_5833_()
                    && !pending.expired(player.f_8924_.m_129921_())
                    && pending.key().equals(cellKey(body, player))
                    && pending.generation().equals(generation(body.id(), player))
                    && withinEntryRadius(player, body) && definitionStateEnterable(body, player)) {
                holdPendingEntry(player, body);
                // Retry the pending entry every 5 ticks while it stays valid.
                if (player.f_19797_ % 5 == 0) {
                    enter(player, body.id(), false);
                    // Each retry restarts the cooldown, so automatic detection stays suppressed
                    // after the pending entry resolves.
                    ENTRY_COOLDOWNS.put(player.m_20148_(),
                            (long) player.f_8924_.m_129921_() + ChampionsCosmosConfig.get().entryCooldownTicks);
                }
                return;
            }
            if (ChampionsCombatDebug.enabled()) {
                LogUtil.info(Env.SERVER,
                        "Cosmos pending entry '{}' dropped for {}: body={} alive={} expired={} key={} generation={} radius={} state={} pos={}",
                        pending.id(), player.m_36316_().getName(), body != null, player.m_6084_(),
                        pending.expired(player.f_8924_.m_129921_()),
                        body == null || pending.key().equals(cellKey(body, player)),
                        body == null || pending.generation().equals(generation(body.id(), player)),
                        body == null || withinEntryRadius(player, body),
                        body == null || definitionStateEnterable(body, player), player.m_20182_());
            }
            // Any failed condition drops the entry. The timeout message is shown whenever expiry
            // holds, even if another condition also failed.
            cancelPendingEntry(player);
            if (pending.expired(player.f_8924_.m_129921_())) {
                player.m_5661_(Component.m_237115_("gui.dragonminez.radar.timeout"), true);
            }
            return;
        }
        // A missing start means tracking was just reset (for example by a teleport), so no
        // crossing is tested across that jump.
        if (start == null || !player.m_6084_() || player.m_5833_()
                || ENTRY_COOLDOWNS.getOrDefault(player.m_20148_(), 0L) > player.f_8924_.m_129921_()) return;
        if (StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> stats.getMovement().isAirDashing()).orElse(false)) return;
        CosmosBodyDefinition nearest = null;
        double distance = Double.POSITIVE_INFINITY;
        boolean sweptContact = false;
        for (CosmosBodyDefinition candidate : definitions()) {
            if (!candidate.landable() || cancelled != null && cancelled.contains(candidate.id())) continue;
            double entryRadius = candidate.entryRadius();
            Vec3 center = new Vec3(candidate.x(), candidate.y(), candidate.z());
            // Crossing: the movement segment since the last tick entered the entry sphere.
            boolean crossing = start.m_82557_(center) > entryRadius * entryRadius
                    && end.m_82557_(center) <= entryRadius * entryRadius;
            // A player already inside the sphere qualifies only during active travel flight.
            // Otherwise, spawning or hovering inside would trigger entry.
            boolean approach = !crossing && end.m_82557_(center) <= entryRadius * entryRadius
                    && hasActiveTravelFlight(player);
            if (!crossing && !approach) continue;
            // A crossing measures to the sphere intersection. An approach uses the current
            // position. A null intersection skips the candidate.
            Vec3 hit = crossing ? segmentSphere(start, end, center, entryRadius) : end;
            // The nearest hit from the segment start wins. An equal distance keeps the earlier
            // candidate.
            if (hit != null && !(hit.m_82557_(start) >= distance) && definitionStateEnterable(candidate, player)) {
                nearest = candidate;
                distance = hit.m_82557_(start);
                sweptContact = crossing;
            }
        }
        if (nearest == null) return;
        discover(player, nearest.id());
        enter(player, nearest.id(), sweptContact);
        ENTRY_COOLDOWNS.put(player.m_20148_(),
                (long) player.f_8924_.m_129921_() + ChampionsCosmosConfig.get().entryCooldownTicks);
    }

    /**
     * @return canonical surface body for one exact dimension; {@code null} when absent or ambiguous.
     */
    static CosmosBodyDefinition canonicalSurfaceBody(String dimension) {
        // A blank or null dimension never has a canonical body.
        if (dimension == null || dimension.isBlank()) return null;
        // Without a server there is no tick to key a cache on, so every call scans.
        if (server == null) return canonicalSurfaceBodyUncached(dimension);
        long tick = server.m_129921_();
        // This mode rebuilds only when definitions() returns a different list instance, compared
        // by identity rather than by contents.
        if (DEFINITIONS_KEEP) {
            List<CosmosBodyDefinition> catalog = definitions();
            if (catalog != canonicalSurfaceSource) {
                CANONICAL_SURFACES.clear();
                AMBIGUOUS_CANONICAL_SURFACES.clear();
                fillCanonicalSurfaces(catalog);
                canonicalSurfaceSource = catalog;
            }
            canonicalSurfaceTick = tick;
            return CANONICAL_SURFACES.get(dimension);
        }
        // Otherwise the maps are rebuilt at most once per server tick.
        if (canonicalSurfaceTick != tick) {
            CANONICAL_SURFACES.clear();
            AMBIGUOUS_CANONICAL_SURFACES.clear();
            for (CosmosBodyDefinition candidate : definitions()) {
                if (candidate.surfaceMode() != CosmosSurfaceMode.CANONICAL_DIMENSION) continue;
                String key = candidate.dimension();
                if (AMBIGUOUS_CANONICAL_SURFACES.contains(key)) continue;
                // A second body on the same dimension removes the entry and marks it ambiguous, so
                // a third cannot re-add it. For bodies A, B and C all on dimension d, the lookup
                // returns null.
                if (CANONICAL_SURFACES.putIfAbsent(key, candidate) != null) {
                    CANONICAL_SURFACES.remove(key);
                    AMBIGUOUS_CANONICAL_SURFACES.add(key);
                }
            }
            canonicalSurfaceTick = tick;
        }
        return CANONICAL_SURFACES.get(dimension);
    }

    private static void fillCanonicalSurfaces(
            List<CosmosBodyDefinition> catalog) {
        for (CosmosBodyDefinition candidate : catalog) {
            if (candidate.surfaceMode() != CosmosSurfaceMode.CANONICAL_DIMENSION) continue;
            String key = candidate.dimension();
            if (AMBIGUOUS_CANONICAL_SURFACES.contains(key)) continue;
            if (CANONICAL_SURFACES.putIfAbsent(key, candidate) != null) {
                CANONICAL_SURFACES.remove(key);
                AMBIGUOUS_CANONICAL_SURFACES.add(key);
            }
        }
    }

    /**
     * Produces the same result as the cached maps: null as soon as a second match appears.
     */
    private static CosmosBodyDefinition canonicalSurfaceBodyUncached(String dimension) {
        CosmosBodyDefinition match = null;
        for (CosmosBodyDefinition candidate : definitions()) {
            if (candidate.surfaceMode() != CosmosSurfaceMode.CANONICAL_DIMENSION
                    || !dimension.equals(candidate.dimension())) continue;
            if (match != null) return null;
            match = candidate;
        }
        return match;
    }

    static Object geometryCatalogEpoch() {
        return geometryCatalogEpoch;
    }

    private static void invalidateCanonicalSurfaces() {
        // A fresh epoch object lets holders compare by identity. MIN_VALUE ticks and a null source
        // force both cache modes to rebuild on the next call.
        geometryCatalogEpoch = new Object();
        definitionsTick = Long.MIN_VALUE;
        definitionsSnapshot = List.of();
        canonicalSurfaceTick = Long.MIN_VALUE;
        canonicalSurfaceSource = null;
        CANONICAL_SURFACES.clear();
        AMBIGUOUS_CANONICAL_SURFACES.clear();
        if (GEOMETRY_DEBUG) CosmosGeometryDebug.epochChanged();
    }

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
        if (player.m_150110_().f_35935_ || player.m_21255_()
                || player.m_20202_() instanceof SpacePodEntity) return true;
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> stats.getCooldowns().isHasSaiyanFlight()
                        || stats.getSkills().isSkillActive("androidflight")).orElse(false);
    }

    /**
     * Resets cosmos tracking for a player after a teleport and re-resolves the surface they landed on.
     */
    public static void surfaceTeleportCompleted(
            ServerPlayer player, String fromDimension, double fromY) {
        if (player == null || !player.f_8924_.m_18695_()) return;
        // Only teleports not started by this system or the traversal service cancel pending entry
        // and navigation.
        if (!internalTeleport(player) && !TravessiaService.teleportando(player)) {
            TravessiaService.teleporteExterno(player);
            cancelPendingEntry(player);
            CosmosNavigationService.cancel(player);
        }
        // Clearing the previous positions stops the next tick from treating the teleport jump as a
        // swept crossing.
        PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
        PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
        LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
        SURFACE_EXIT_INTENTS.remove(player.m_20148_());
        if (!ChampionsCosmosConfig.get().enabled) return;
        if (!Objects.equals(fromDimension, player.m_9236_().m_46472_().m_135782_().toString())) {
            // Merging with max never shortens a longer cooldown already in place.
            ENTRY_COOLDOWNS.merge(player.m_20148_(),
                    (long) player.f_8924_.m_129921_() + ChampionsCosmosConfig.get().entryCooldownTicks,
                    Math::max);
        }
        if (inSpace(player)) return;
        reconcileSurfaceContext(player);
        // An exit intent is recorded only for same-dimension teleports that crossed the exit
        // altitude.
        if (!Objects.equals(fromDimension, player.m_9236_().m_46472_().m_135782_().toString())) {
            return;
        }
        if (CosmosSurfaceTravel.crossedByTeleport(
                fromY, player.m_20186_(), ChampionsCosmosConfig.get().surfaceExitAltitude)) {
            // The intent outlives the cooldown by 40 ticks. With a cooldown of 100, it expires at
            // the current tick plus 140.
            SURFACE_EXIT_INTENTS.put(player.m_20148_(), new SurfaceExitIntent(fromDimension,
                    player.f_8924_.m_129921_() + ChampionsCosmosConfig.get().entryCooldownTicks + 40L));
        }
    }

    /**
     * Re-resolves which body's surface the player currently occupies and syncs it when it changed.
     */
    public static String reconcileSurfaceContext(ServerPlayer player) {
        return reconcileSurfaceContext(player, true);
    }

    /**
     * Returns an empty string when inactive. In space the current body is kept unchanged.
     */
    private static String reconcileSurfaceContext(ServerPlayer player, boolean searchCells) {
        if (player == null || !player.f_8924_.m_18695_()
                || !ChampionsCosmosConfig.get().enabled) return "";
        if (inSpace(player)) return currentBody(player);
        String previous = currentBody(player);
        CosmosBodyDefinition resolved = definition(previous);
        // Resolution order is the previous body, then the dimension's canonical body, then a scan
        // of cell bodies.
        if (!occupiesSurface(player, resolved)) {
            resolved = canonicalSurfaceBody(player.m_9236_().m_46472_().m_135782_().toString());
            if (!occupiesSurface(player, resolved)) {
                resolved = null;
            }
            if (searchCells && resolved == null) {
                String dimension = player.m_9236_().m_46472_().m_135782_().toString();
                for (CosmosBodyDefinition candidate : definitions()) {
                    if (candidate.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION
                            || !dimension.equals(candidate.dimension())
                            || !occupiesSurface(player, candidate)) continue;
                    // Two overlapping cell bodies resolve to none, never to the first one found.
                    if (resolved != null) {
                        resolved = null; // ambiguous: several cell bodies match this position.
                        break;
                    }
                    resolved = candidate;
                }
            }
        }
        String next = resolved == null ? "" : resolved.id();
        // An unchanged body skips the resets and the sync.
        if (previous.equals(next)) return next;
        setCurrentBody(player, next);
        // A body change invalidates the safe position and exit intent tied to the old body.
        LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
        SURFACE_EXIT_INTENTS.remove(player.m_20148_());
        ENTRY_COOLDOWNS.merge(player.m_20148_(),
                (long) player.f_8924_.m_129921_() + ChampionsCosmosConfig.get().entryCooldownTicks,
                Math::max);
        syncSurfaceContext(player);
        return next;
    }

    private static boolean occupiesSurface(ServerPlayer player, CosmosBodyDefinition body) {
        if (body == null || !body.landable() || !sameDefinitionScope(body, player)
                || !body.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString()))
            return false;
        boolean instanceCell = body.surfaceMode() == CosmosSurfaceMode.INSTANCE_CELL
                || body.surfaceMode() == CosmosSurfaceMode.DEDICATED_INSTANCE_CELL;
        // Instance cells and temporary-policy bodies count only while the player is in an
        // instance.
        if (instanceCell || effectivePolicy(body) == CosmosDestructionPolicy.INSTANCE_TEMPORARY) {
            if (!ChampionsInstanceService.membership(player).isInstance()) return false;
        }
        // A canonical body occupies its whole dimension, so no cell bounds are checked.
        if (body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) return true;
        ChampionsCosmosSavedData.CellRecord cell =
                ChampionsCosmosSavedData.get(player.m_284548_()).cell(cellKey(body, player));
        return cell != null && CosmosSurfaceTravel.containsCell(player.m_20185_(), player.m_20189_(),
                cell.x(), cell.z(), surfaceFootprint(cell));
    }

    static int surfaceFootprint(ChampionsCosmosSavedData.CellRecord cell) {
        return CosmosSurfaceTravel.footprint(cell.periodic(), cell.terrainVersion(),
                cell.radius(), cell.buildRadius());
    }

    private static boolean surfaceCellOccupied(ServerLevel level, ChampionsCosmosSavedData.CellRecord cell) {
        for (ServerPlayer player : level.m_6907_()) {
            // A square with an 8-block margin: a cell of radius 100 counts players within 108 on
            // both axes.
            if (Math.abs(player.m_20185_() - cell.x()) <= cell.radius() + 8
                    && Math.abs(player.m_20189_() - cell.z()) <= cell.radius() + 8) return true;
        }
        return false;
    }

    private static void wrapSurface(ServerPlayer player, CosmosBodyDefinition body) {
        if (body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) return;
        String key = cellKey(body, player);
        ChampionsCosmosSavedData.CellRecord cell = surfaceCell(player, body.id());
        // Only periodic cells wrap.
        if (cell == null || !cell.periodic()) return;
        // Cells below terrain version 5 or not ready are upgraded and scheduled once. An existing
        // build job for the key blocks rescheduling.
        if (!BUILD_JOBS.containsKey(key)
                && (cell.terrainVersion() < 5 || !cell.ready())) {
            cell = ChampionsCosmosSavedData.get(player.m_284548_()).upgradeVisualApron(key);
            scheduleCell(player.m_284548_(), body, key, cell, player.m_20148_());
        }

        double x = player.m_20185_() - cell.x();
        double z = player.m_20189_() - cell.z();
        int footprint = surfaceFootprint(cell);
        // Players beyond the footprint are not wrapped.
        if (Math.abs(x) > footprint || Math.abs(z) > footprint) return;
        int period = CosmosPlanetTerrain.period(cell.radius());
        ServerLevel level = player.m_284548_();
        double wx = CosmosPlanetTerrain.wrap(x, period), wz = CosmosPlanetTerrain.wrap(z, period);
        // A position already inside the period clears any pending destination ticket.
        if (Math.abs(wx - x) < 0.001D && Math.abs(wz - z) < 0.001D) {
            CosmosSurfaceTickets.clearDestination(player);
            return;
        }
        Vec3 target = new Vec3(cell.x() + wx, player.m_20186_(), cell.z() + wz);
        BlockPos pos = BlockPos.m_274446_(target);
        var data = ChampionsCosmosSavedData.get(level);
        // An unbuilt destination chunk without surface blocks would leave the player over a hole.
        boolean legacyHole = !cell.ready()
                && (cell.terrainVersion() < 4 || !data.chunkComplete(key,
                        cell.chunkIndex(Math.floorDiv(pos.m_123341_(), 16),
                                Math.floorDiv(pos.m_123343_(), 16))))
                && !surfacePresent(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // The destination and the ring of chunks around it must be loaded before moving.
        if (legacyHole || !chunksLoaded(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4, 1)) {
            CosmosSurfaceTickets.destination(player, target);
            // Hold the player in place while the destination chunks are not ready.
            if (Math.abs(x) > cell.radius() + 16 || Math.abs(z) > cell.radius() + 16) {
                player.m_20334_(0.0D, Math.max(0.0D, player.m_20184_().f_82480_), 0.0D);
                player.f_19864_ = true;
            }
            return;
        }
        CosmosSurfaceTickets.clearDestination(player);
        if (!level.m_6857_().m_61937_(pos)) return;
        int lift = 0;
        var wrap = CosmosPlayerWrap.prepare(player, target);
        // Tries the target and then up to 16 blocks above it until a wrap can be prepared.
        while (lift < 16 && wrap == null) {
            lift++;
            wrap = CosmosPlayerWrap.prepare(player, target.m_82520_(0, lift, 0));
        }
        if (wrap == null) return;
        // After a failed wrap, attempts pause until the retry tick passes.
        if (WRAP_RETRY.getOrDefault(player.m_20148_(), 0L) > player.f_8924_.m_129921_()) return;
        Vec3 velocity = player.m_20184_();
        int shiftX = (int) Math.round(target.f_82479_ - player.m_20185_());
        int shiftZ = (int) Math.round(target.f_82481_ - player.m_20189_());
        // The client is told to shift only for whole-chunk offsets with no lift. Shifts of 320 and
        // -160 qualify; 330 does not.
        boolean shifted = shiftX % 16 == 0 && shiftZ % 16 == 0 && lift == 0;
        if (shifted) {
            // The shift is sent before the move. On failure it is reversed with negated offsets.
            NetworkHandler.sendToPlayer(new CosmosSurfaceWrapS2C(shiftX, shiftZ, velocity, false), player);
        }
        boolean arrived = CombatTeleport.moveRelative(
                player, target.f_82479_, target.f_82480_ + lift, target.f_82481_);
        if (arrived && wrap.commit()) {
            // When the client was not shifted, a player in a vehicle is sent the vehicle's
            // position.
            if (shifted) NetworkHandler.sendToPlayer(CosmosSurfaceWrapS2C.confirmed(velocity), player);
            else if (player.m_20159_()) {
                player.f_8906_.m_9829_(
                        (Packet<?>) new ClientboundMoveVehiclePacket(player.m_20201_()));
            }
            player.f_8906_.m_9953_();
            // Velocity captured before the move is reapplied, so momentum carries across the wrap.
            player.m_20256_(velocity);
            player.f_19789_ = 0.0F;
            LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
        } else {
            if (shifted) {
                NetworkHandler.sendToPlayer(new CosmosSurfaceWrapS2C(-shiftX, -shiftZ, velocity, true), player);
            }
            // A failure blocks further attempts for 40 ticks.
            WRAP_RETRY.put(player.m_20148_(), player.f_8924_.m_129921_() + 40L);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops every per-player entry. UNSTICK_PREVIEWS is keyed by the UUID string rather
        // than the UUID.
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
            ENTRY_WATCHES.remove(player.m_20148_());
            UNSTICK_PREVIEWS.remove(player.m_20148_().toString());
            PROCEDURAL_DELIVERED.remove(player.m_20148_());
            SOLAR_EXPOSURE_TICKS.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Death clears only travel and position state. Entry cooldowns, impact feedback, wrap
        // retries, migrations, unstick previews and procedural deliveries survive a respawn.
        if (event.getEntity() instanceof ServerPlayer player) {
            SURFACE_EXIT_INTENTS.remove(player.m_20148_());
            PENDING_ENTRIES.remove(player.m_20148_());
            CANCELLED_ENTRIES.remove(player.m_20148_());
            ENTRY_WATCHES.remove(player.m_20148_());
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
        if (event.getEntity() instanceof ServerPlayer player) {
            PENDING_ENTRIES.remove(player.m_20148_());
            PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
            SOLAR_EXPOSURE_TICKS.remove(player.m_20148_());
            PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
            LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
            SURFACE_EXIT_INTENTS.remove(player.m_20148_());
            // merge with max keeps a longer cooldown that is already running. A dimension change
            // can extend the cooldown but never shorten it.
            ENTRY_COOLDOWNS.merge(player.m_20148_(), (long) player.f_8924_.m_129921_() + ChampionsCosmosConfig.get().entryCooldownTicks, Math::max);
            reconcileSurfaceContext(player);
            String configuredSpace = ChampionsCosmosConfig.get().spaceDimension;
            String configuredSurface = ChampionsCosmosConfig.get().surfaceDimension;
            String dimension = player.m_9236_().m_46472_().m_135782_().toString();
            CosmosBodyDefinition body = definition(currentBody(player));
            boolean currentSurface = occupiesSurface(player, body);
            // The current body is dropped only when the player is in neither configured dimension
            // and is not standing on that body's own surface.
            if (!dimension.equals(configuredSpace) && !dimension.equals(configuredSurface) && !currentSurface) {
                clearReturn(player);
                setCurrentBody(player, "");
            }
            // Procedural delivery tracking is reset whenever the player ends up outside the space
            // dimension.
            if (!dimension.equals(configuredSpace)) {
                PROCEDURAL_DELIVERED.remove(player.m_20148_());
            }
            syncForPlayer(player);
        }
    }

    private static void commitDestroyed(MinecraftServer server, ServerLevel level, String key,
                                        ChampionsCosmosSavedData.BodyRecord record, CosmosBodyDefinition definition) {
        // The session is read before clearSession, because the event, shockwave and debris seed
        // all need it afterwards.
        UUID session = record.session();
        record.transition(CosmosBodyState.DESTROYED, 0);
        record.clearSession();
        level.m_8895_();
        ChampionsCosmosSavedData.get(level).m_77762_();
        ServerPlayer initiator = record.initiator() == null ? null : server.m_6846_().m_11259_(record.initiator());
        MinecraftForge.EVENT_BUS.post(new CosmosBodyDestroyedEvent(initiator, definition.id(), session));
        // API notification and dominion handling run only for the unscoped key. Instance copies,
        // whose key carries an '@' suffix, only post the bus event.
        if (key.equals(definition.id())) {
            ChampionsCosmosApi.notifyDestroyed(record.initiator(), definition.id(), session);
            ChampionsCosmosDominion.onDestroyed(server, record.initiator(), definition);
        }
        broadcastState(key, record, definition, true);
        // Duration is half the detonation time, kept between 20 and 60 ticks. For example, 200
        // gives 60, 50 gives 25 and 10 gives 20. The inner radius is at least 1.
        SHOCKWAVES.put(session, new Shockwave(session, key, definition.id(), new Vec3(definition.x(), definition.y(), definition.z()),
                Math.max(1.0, definition.collisionRadius()), server.m_129921_(),
                Math.max(20, Math.min(60, definition.detonationTicks() / 2))));
        createPersistentDebris(server, level, key, record, definition, session);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!definition.id().equals(currentBody(player)) || !sameInstanceKey(key, player)) {
                continue;
            }
            boolean surfaceResident = !inSpace(player)
                    && player.m_9236_().m_46472_().m_135782_().toString().equals(definition.dimension());
            // Only players whose current body is this one, in the same instance and in the body's
            // surface dimension, are affected. Players in space are left to the shockwave.
            if (surfaceResident) {
                // Creative and spectator players, or bodies flagged for evacuation, are moved to orbit instead of killed
                if (player.m_7500_() || player.m_5833_() || EVACUAR_SEM_MORTE.test(definition.id(), session)) {
                    evacuateDestroyedResident(player, definition);
                } else {
                    // Float.MAX_VALUE makes the hit lethal at any health.
                    player.m_6469_(player.m_269291_().m_269341_(), Float.MAX_VALUE);
                    clearReturn(player);
                    setCurrentBody(player, "");
                }
            }
        }
    }

    private static void evacuateDestroyedResident(ServerPlayer player, CosmosBodyDefinition definition) {
        Vec3 orbit = orbitPosition(definition);
        ServerLevel space = level(player.m_20194_(), ChampionsCosmosConfig.get().spaceDimension);
        // Without a space level the player stays where they are, and the current body is left
        // unchanged.
        if (space == null) {
            return;
        }
        player.m_8999_(space, orbit.f_82479_, orbit.f_82480_, orbit.f_82481_, player.m_146908_(), player.m_146909_());
        setCurrentBody(player, definition.id());
        // The pre-teleport position is dropped so it is never paired with the new orbit position.
        PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
        syncForPlayer(player);
    }

    private static void createPersistentDebris(MinecraftServer current, ServerLevel level, String parentKey,
                                               ChampionsCosmosSavedData.BodyRecord parentRecord,
                                               CosmosBodyDefinition parent, UUID session) {
        if (current == null || level == null || parentRecord == null || parent == null
                || parent.kind() == CosmosBodyKind.ASTEROID || parentRecord.debrisResolved()) {
            return;
        }
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        // The resolved flag is set before the cap and policy checks, so each record gets at most
        // one debris attempt. A zero cap or an INDESTRUCTIBLE policy still uses it up.
        if (!parentRecord.markDebrisResolved()) {
            return;
        }
        ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(current.m_129783_());
        saved.m_77762_();
        // Requested count is clamped to 0..32 and the per-scope cap to 0..128.
        int requested = Math.max(0, Math.min(32, config.explosionMinerableDebris));
        int cap = Math.max(0, Math.min(128, config.maxMinerableDebrisPerScope));
        if (requested == 0 || cap == 0) {
            return;
        }
        String scope = instanceScope(parentKey);
        int existing = activeDebrisCount(saved, scope);
        if (existing >= cap) {
            return;
        }
        // For example, cap 10 with 7 active and 5 requested spawns at most 3.
        int remaining = Math.min(requested, cap - existing);
        // Seeding from the session, or from the record generation when there is none, gives the
        // same positions and ids for the same destruction.
        long baseSeed = mix64(
                (session == null ? parentRecord.generation().getMostSignificantBits() : session.getMostSignificantBits())
                        ^ (session == null ? parentRecord.generation().getLeastSignificantBits() : session.getLeastSignificantBits())
                        ^ parent.id().hashCode());
        CosmosDestructionPolicy policy = effectivePolicy(parent);
        if (policy == CosmosDestructionPolicy.INDESTRUCTIBLE) {
            return;
        }
        for (int index = 0; index < remaining; index++) {
            Vec3 position = null;
            long seed = mix64(baseSeed + -7046029254386353131L * (index + 1L));
            // Try a limited number of deterministic positions on a shell around the parent body
            for (int attempt = 0; attempt < 12 && position == null; attempt++) {
                long value = mix64(seed + attempt * -3335678366873096957L);
                double azimuth = unsignedUnit(value) * Math.PI * 2.0;
                double elevation = Math.asin(sampleUnit(value, -3335678366873096957L) * 2.0 - 1.0);
                // The shell lies 1.15 to 1.6 collision radii out, but at least 12 blocks past the
                // surface. Radius 100 gives 115..160, and radius 20 always gives 32.
                double radial = Math.max(parent.collisionRadius() + 12.0,
                        parent.collisionRadius() * (1.15 + 0.45 * sampleUnit(value, -7723592293110705685L)));
                Vec3 candidate = new Vec3(
                        parent.x() + Math.cos(elevation) * Math.cos(azimuth) * radial,
                        parent.y() + Math.sin(elevation) * radial * 0.72,
                        parent.z() + Math.cos(elevation) * Math.sin(azimuth) * radial);
                if (validDebrisPosition(saved, parent, candidate, scope)) {
                    position = candidate;
                }
            }
            // If all 12 candidates collide, this debris index is skipped and the remaining count
            // is not refilled.
            if (position == null) {
                continue;
            }
            String token = Long.toUnsignedString(mix64(baseSeed ^ (index * 7146057691288625177L)), 36);
            String id = "dragonminez:debris/" + token + "/" + index;
            // The index stays in the id, so skipped slots leave gaps in the numbering. Ids that
            // are too long or already defined are skipped rather than replaced.
            if (id.length() > 128 || definition(id) != null) {
                continue;
            }
            try {
                JsonObject json = new JsonObject();
                json.addProperty("id", id);
                json.addProperty("name", parent.name() + " debris " + (index + 1));
                json.addProperty("kind", CosmosBodyKind.ASTEROID.name());
                json.addProperty("system", parent.system());
                json.addProperty("parent_id", parent.id());
                json.addProperty("landable", false);
                json.addProperty("x", position.f_82479_); json.addProperty("y", position.f_82480_); json.addProperty("z", position.f_82481_);
                json.addProperty("visual_radius", 3.0 + 2.0 * sampleUnit(seed, 7146057691288625177L));
                json.addProperty("collision_radius", 3.0); json.addProperty("atmosphere_radius", 3.0);
                json.addProperty("entry_radius", 3.0); json.addProperty("gravity", 0.0);
                json.addProperty("dimension", ChampionsCosmosConfig.get().spaceDimension);
                json.addProperty("surface_mode", CosmosSurfaceMode.CANONICAL_DIMENSION.name());
                json.addProperty("destruction_policy", policy.name());
                json.addProperty("destruction_requirement", "0"); json.addProperty("celestial_multiplier", "1");
                json.addProperty("detonation_ticks", 20); json.addProperty("destabilizing_ticks", 20); json.addProperty("critical_ticks", 20);
                json.addProperty("discovered_by_default", true); json.addProperty("protected_by_story", false);
                json.addProperty("visual_profile", PlanetVisualArchetype.ROCKY.name());
                json.addProperty("resource_profile", "dragonminez:asteroid");
                json.addProperty("richness", parent.richnessDefault());
                json.addProperty("visual_seed", seed);
                json.addProperty("visual_generation_version", 1);
                if (!scope.isBlank()) {
                    json.addProperty("scope_key", scope);
                }
                CosmosBodyDefinition debris = CosmosBodyDefinition.fromJson(ResourceLocation.parse(id), json);
                // Temporary debris lives only in memory and forces a rebuild of canonical
                // surfaces. Other policies persist the definition in saved data.
                if (policy == CosmosDestructionPolicy.INSTANCE_TEMPORARY) {
                    TEMPORARY_DEFINITIONS.put(id, debris);
                    invalidateCanonicalSurfaces();
                } else {
                    saved.retainDefinition(debris);
                }
                // Temporary records carry the instance suffix so each instance mines its own copy.
                String bodyKey = policy == CosmosDestructionPolicy.INSTANCE_TEMPORARY ? id + scopeSuffix(scope) : id;
                ChampionsCosmosSavedData.BodyRecord record = saved.bodyOrCreate(bodyKey,
                        stableGeneration(bodyKey), policy, seed, debris.visualProfile(), 1);
                CosmosAsteroidMiningProfile mining = ChampionsCosmosMiningRegistry.get(debris.resourceProfile());
                if (record != null && record.initializeMining(mining)) {
                    saved.m_77762_();
                }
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
        // Expects a blank scope or one containing '@', which is what instanceScope returns. The
        // suffix keeps the '@', so "@gen" is appended unchanged.
        return scope == null || scope.isBlank() ? "" : scope.substring(scope.indexOf('@'));
    }

    private static String instanceScope(String key) {
        if (key == null) {
            return "";
        }
        // "body@gen" yields "@gen". A key without '@', or one ending in '@', yields the unscoped
        // "".
        int separator = key.indexOf('@');
        return separator < 0 || separator + 1 >= key.length() ? "" : "@" + key.substring(separator + 1);
    }

    private static boolean sameDebrisScope(String left, String right) {
        String leftScope = instanceScope(left);
        String rightScope = instanceScope(right);
        return leftScope.equals(rightScope);
    }

    private static int activeDebrisCount(ChampionsCosmosSavedData saved, String scope) {
        if (saved == null) {
            return 0;
        }
        int count = 0;
        for (CosmosBodyDefinition value : definitions()) {
            if (value == null || value.kind() != CosmosBodyKind.ASTEROID
                    || !value.id().startsWith("dragonminez:debris/")
                    || !sameDebrisScope(value.scopeKey(), scope)) {
                continue;
            }
            String key = value.id() + scopeSuffix(scope);
            ChampionsCosmosSavedData.BodyRecord record = saved.body(key);
            // Debris with no record yet, or not yet mined out, counts toward the cap.
            if (record == null || !record.miningBroken()) {
                count++;
            }
        }
        return count;
    }

    private static boolean validDebrisPosition(ChampionsCosmosSavedData saved, CosmosBodyDefinition parent, Vec3 candidate, String scope) {
        if (candidate == null || !Double.isFinite(candidate.m_7096_())
                || !Double.isFinite(candidate.m_7098_()) || !Double.isFinite(candidate.m_7094_())) {
            return false;
        }
        for (CosmosBodyDefinition other : definitions()) {
            if (other == null || other.id().equals(parent.id()) || other.collisionRadius() <= 0.0
                    || !sameDebrisScope(other.scopeKey(), scope)) {
                continue;
            }
            // The clearance is the other body's collision radius plus the debris radius of 3 plus
            // a 6-block gap. A body of radius 50 keeps debris 59 blocks away.
            double clearance = other.collisionRadius() + 3.0 + 6.0;
            if (candidate.m_82557_(new Vec3(other.x(), other.y(), other.z())) < clearance * clearance) {
                return false;
            }
            // Debris is also kept out of the entry radius of landable bodies.
            if (other.landable() && candidate.m_82557_(new Vec3(other.x(), other.y(), other.z()))
                    < other.entryRadius() * other.entryRadius()) {
                return false;
            }
        }
        return true;
    }

    private static void tickShockwaves(MinecraftServer current) {
        if (current == null || SHOCKWAVES.isEmpty()) {
            return;
        }
        ServerLevel space = level(current, ChampionsCosmosConfig.get().spaceDimension);
        if (space == null) {
            // With no space level the waves cannot be applied, so all of them are dropped.
            SHOCKWAVES.clear();
            return;
        }
        long tick = current.m_129921_();
        Iterator<Map.Entry<UUID, Shockwave>> iterator = SHOCKWAVES.entrySet().iterator();
        while (iterator.hasNext()) {
            Shockwave wave = iterator.next().getValue();
            long age = tick - wave.createdTick;
            // Waves are removed only once age exceeds duration, so the tick where age equals
            // duration still hits at full progress.
            if (age > wave.duration) {
                iterator.remove();
                continue;
            }
            double progress = Math.max(0.0, Math.min(1.0, age / (double) wave.duration));
            // The front grows linearly from inner to outer. With inner 10, outer 30 and duration
            // 40, age 20 puts it at 20.
            double front = wave.inner + (wave.outer() - wave.inner) * progress;
            // The box is padded by 8 blocks for the pod query. Players are all scanned, and the
            // exact distance check happens in applyShockwaveHit.
            AABB area = new AABB(wave.center, wave.center).m_82400_(front + 8.0);
            for (ServerPlayer player : current.m_6846_().m_11314_()) {
                if (player.m_9236_() == space && player.m_6084_() && sameShockwaveScope(wave.scopeKey, player)) {
                    applyShockwaveHit(wave, player, tick, front);
                }
            }
            for (SpacePodEntity pod : space.m_6443_(SpacePodEntity.class, area, entity -> entity.m_6084_() && sameShockwaveScope(wave.scopeKey, entity))) {
                applyShockwaveHit(wave, pod, tick, front);
            }
        }
    }

    private static void applyShockwaveHit(Shockwave wave, Entity entity, long tick, double front) {
        // Each entity is hit at most once per wave, even as the front keeps growing.
        if (wave == null || entity == null || !entity.m_6084_() || wave.hitAt.containsKey(entity.m_20148_())) {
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
        // Strength falls from 1 at the inner radius to 0 at the outer one and is 1 inside the
        // inner radius. With inner 10, outer 30 and distance 20 the fraction is 0.5, giving 5
        // damage and a 0.6 impulse.
        double fraction = Math.max(0.0, Math.min(1.0, (wave.outer() - distance) / Math.max(1.0, wave.outer() - wave.inner)));
        if (entity instanceof ServerPlayer player) {
            float damage = (float) (20.0 * fraction * fraction);
            if (damage > 0.0F) {
                player.m_6469_(player.m_269291_().m_269264_(), damage);
            }
        }
        // Entities almost exactly at the center get damage but no push, which avoids dividing by a
        // near-zero distance.
        if (distance > 1.0E-6) {
            Vec3 impulse = new Vec3(dx / distance, dy / distance, dz / distance).m_82490_(1.2 * fraction);
            entity.m_20256_(entity.m_20184_().m_82549_(impulse));
            entity.f_19864_ = true;
        }
    }

    private static boolean sameShockwaveScope(String scopeKey, Entity entity) {
        if (scopeKey == null || entity == null) {
            return false;
        }
        int separator = scopeKey.indexOf('@');
        ChampionsInstanceMembership membership = ChampionsInstanceService.membership(entity);
        // An unscoped wave reaches only entities outside instances. A scoped wave needs a matching
        // instance generation.
        if (separator < 0) {
            return !membership.isInstance();
        }
        String generation = scopeKey.substring(separator + 1);
        return membership.isInstance() && membership.generation() != null
                && generation.equals(membership.generation().toString());
    }

    private static boolean sameDefinitionScope(CosmosBodyDefinition definition, Entity entity) {
        // Definitions without a scope key are visible to everyone. A malformed key with nothing
        // after '@' is visible to no one.
        if (definition == null || entity == null || !definition.hasScopeKey()) {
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

	private static void transition(ChampionsCosmosSavedData data, String key,
		ChampionsCosmosSavedData.BodyRecord record, CosmosBodyState next, int nextTick,
		CosmosBodyDefinition definition) {
		// Re-entering the current state is a no-op, so no event or broadcast is repeated.
		if (record == null || definition == null || record.state() == next) return;
		CosmosBodyState previous = record.state();
		// The record is updated before the event, so listeners see the new state.
		record.transition(next, nextTick);
		data.m_77762_();
		UUID session = record.session();
		// The initiator is null when offline or before the server is known. The event is still
		// posted.
		ServerPlayer initiator = server != null && record.initiator() != null
			? server.m_6846_().m_11259_(record.initiator()) : null;
		MinecraftForge.EVENT_BUS.post(new CosmosDestructionPhaseEvent(
			initiator, definition.id(), session, previous, next));
		// The explosion is broadcast only when entering DETONATING with a session. The state
		// broadcast always follows.
		if (next == CosmosBodyState.DETONATING && session != null) {
			broadcastExplosion(key, record, definition);
		}
		broadcastState(key, record, definition, false);
	}

	private static int activeDestructions(ChampionsCosmosSavedData data) {
		int active = 0;
		// Counts every stored record, across all instance-scoped keys.
		for (ChampionsCosmosSavedData.BodyRecord record : data.bodySnapshot().values()) {
			if (record.state().destructive()) active++;
		}
		return active;
	}

	private static CosmosDestructionContributionEvent.Role defaultRole(ServerPlayer player,
		ChampionsCosmosSavedData.BodyRecord record) {
		// A record with no initiator gives everyone STABILIZE.
		return record.initiator() != null && record.initiator().equals(player.m_20148_())
			? CosmosDestructionContributionEvent.Role.AMPLIFY
			: CosmosDestructionContributionEvent.Role.STABILIZE;
	}

	private static boolean definitionStateEnterable(CosmosBodyDefinition definition, ServerPlayer player) {
		CosmosBodyState state = state(definition.id(), player);
		// A body with no recorded state counts as enterable.
		return state == null || state.enterable();
	}

	private static boolean validPlayerAndDefinition(ServerPlayer player, CosmosBodyDefinition definition) {
		return player != null && definition != null && player.f_8924_ != null && ChampionsCosmosConfig.get().enabled;
	}

	private static boolean inSpace(ServerPlayer player) {
		return player != null && player.m_9236_().m_46472_().m_135782_()
			.toString().equals(ChampionsCosmosConfig.get().spaceDimension);
	}

	private static boolean withinAtmosphere(ServerPlayer player, CosmosBodyDefinition definition) {
		if (player == null || definition == null) return false;
		String current = currentBody(player);
		// Outside the space dimension, only the player's current body counts.
		if (!inSpace(player)) return current.equals(definition.id());
		Vec3 center = player.m_20191_().m_82399_();
		double dx = center.f_82479_ - definition.x();
		double dy = center.f_82480_ - definition.y();
		double dz = center.f_82481_ - definition.z();
		double reach = definition.atmosphereRadius() + ChampionsCosmosConfig.get().entryDistancePadding;
		// Squared distances avoid a square root.
		return dx * dx + dy * dy + dz * dz <= reach * reach;
	}

	private static boolean withinEntryRadius(ServerPlayer player, CosmosBodyDefinition definition) {
		if (player == null || definition == null) return false;
		String current = currentBody(player);
		if (!inSpace(player)) return current.equals(definition.id());
		Vec3 center = player.m_20191_().m_82399_();
		double dx = center.f_82479_ - definition.x();
		double dy = center.f_82480_ - definition.y();
		double dz = center.f_82481_ - definition.z();
		double reach = definition.entryRadius() + ChampionsCosmosConfig.get().entryDistancePadding;
		return dx * dx + dy * dy + dz * dz <= reach * reach;
	}

	private static void holdPendingEntry(ServerPlayer player, CosmosBodyDefinition definition) {
		if (player == null || definition == null || !inSpace(player)) return;
		// A traversal that already holds the player in place takes precedence.
		if (TravessiaService.seguraNoLugar(player)) return;
		Vec3 planet = new Vec3(definition.x(), definition.y(), definition.z());
		Vec3 offset = player.m_20182_().m_82546_(planet);
		double currentDistance = offset.m_82553_();
		// A player exactly at the center has no direction, so +X is used instead of dividing by
		// zero.
		Vec3 direction = currentDistance < 1.0e-6 ? new Vec3(1, 0, 0) : offset.m_82490_(1.0 / currentDistance);
		// The hold sits halfway between the collision and entry radii, clamped to 1..16 blocks
		// past the surface and kept below the entry radius. Example: entry 100, collision 40 gives
		// min(99, 40 + 16) = 56.
		double holdingRadius = Math.min(definition.entryRadius() - 1.0,
			definition.collisionRadius() + Math.max(1.0, Math.min(16.0,
				(definition.entryRadius() - definition.collisionRadius()) * 0.5)));
		double safeDistance = Math.max(player.m_20205_(), player.m_20206_()) + 1.0;
		// Nothing happens when the entry band is too thin to hold in, or when the player is
		// already clear of the surface.
		if (holdingRadius <= definition.collisionRadius() || currentDistance >= definition.collisionRadius() + safeDistance) return;
		Vec3 held = planet.m_82549_(direction.m_82490_(Math.max(definition.collisionRadius() + 0.5, holdingRadius)));
		teleportWithPod(player, player.m_284548_(), held);
	}

	public static Vec3 pontoDeOrbita(String id) {
		return orbitPosition(definition(id));
	}

	private static Vec3 orbitPosition(CosmosBodyDefinition definition) {
		if (definition == null) return Vec3.f_82478_;
		// Example: an entry radius of 100 tries distances 148, 212, and so on up to 596.
		double radius = definition.entryRadius() + 48.0;
		long seed = PlanetVisualGenerator.stableSeed(definition.id(), 0L);
		Vec3[] directions = orbitDirections();
		// The cast keeps the low 32 bits of the seed. floorMod keeps a negative seed in range.
		int offset = Math.floorMod((int) seed, directions.length);
		for (int ring = 0; ring < 8; ring++) {
			double distance = radius + ring * 64.0;
			for (int index = 0; index < directions.length; index++) {
				// Adding ring * 7 shifts the starting direction on each ring, so the rings do not
				// test the same bearings first.
				Vec3 direction = directions[(offset + index + ring * 7) % directions.length];
				Vec3 candidate = new Vec3(definition.x(), definition.y(), definition.z())
					.m_82549_(direction.m_82490_(distance));
				if (safeOrbitCandidate(candidate, definition)) return candidate;
			}
		}
		// If all 8 rings of 26 directions are blocked, this falls back to +X at the base radius
		// without checking it.
		return new Vec3(definition.x() + radius, definition.y(), definition.z());
	}

	private static boolean safeOrbitCandidate(Vec3 candidate, CosmosBodyDefinition origin) {
		if (candidate == null || origin == null) return false;
		// Rejects points near the horizontal world border limit. Y is not checked.
		if (Math.abs(candidate.f_82479_) > 2.9999E07
			|| Math.abs(candidate.f_82481_) > 2.9999E07) {
			return false;
		}
		for (CosmosBodyDefinition definition : definitions()) {
			if (definition == null || definition.id().equals(origin.id())) continue;
			// Asteroids only need room around their solid hull. Other bodies keep the orbit
			// outside their entry zone plus margin.
			double keepOut = definition.kind() == CosmosBodyKind.ASTEROID
				? definition.collisionRadius() + 24.0
				: definition.entryRadius() + 48.0;
			if (candidate.m_82557_(new Vec3(definition.x(), definition.y(), definition.z()))
				< keepOut * keepOut) {
				return false;
			}
		}
		return true;
	}

	private static Vec3[] orbitDirections() {
		List<Vec3> directions = new ArrayList<>(26);
		for (int x = -1; x <= 1; x++) {
			for (int y = -1; y <= 1; y++) {
				for (int z = -1; z <= 1; z++) {
					if (x == 0 && y == 0 && z == 0) continue;
					directions.add(new Vec3(x, y, z).m_82541_());
				}
			}
		}
		return directions.toArray(Vec3[]::new);
	}

	private static Vec3 legacyOrbitPosition(CosmosBodyDefinition definition) {
		// Example: atmosphere 100, visual 50, gravity 1 gives +164 on X and +16 on Y.
		double horizontal = Math.max(definition.atmosphereRadius() + 64.0, definition.visualRadius() * 3.0);
		return new Vec3(definition.x() + horizontal, definition.y() + Math.max(16.0, definition.gravity() * 8.0), definition.z());
	}

	private static void migrateLegacyOrbit(ServerPlayer player) {
		if (player == null || !inSpace(player)) return;
		CompoundTag root = cosmosRoot(player);
		int layout = root.m_128451_("OrbitLayoutVersion");
		if (layout >= 4) return;
		ServerLevel space = level(player.m_20194_(), ChampionsCosmosConfig.get().spaceDimension);
		// While an entry or traversal is in progress, the player is marked migrated without being
		// moved, so this migration never runs for them later.
		if (PENDING_ENTRIES.containsKey(player.m_20148_()) || TravessiaService.busy(player)) {
			root.m_128405_("OrbitLayoutVersion", 4);
			return;
		}
		CosmosBodyDefinition engulfing = engulfingBody(player.m_20182_());
		if (engulfing != null) {
			if (space != null) teleportWithPod(player, space, orbitPosition(engulfing));
		} else if (layout < 2) {
			CosmosBodyDefinition current = definition(currentBody(player));
			if (current != null && player.m_20182_().m_82557_(legacyOrbitPosition(current)) <= 128.0 * 128.0 && space != null) {
				teleportWithPod(player, space, orbitPosition(current));
			}
		}
		root.m_128405_("OrbitLayoutVersion", 4);
		// Positions recorded before the move are dropped so they are not compared with the new
		// location.
		PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
		PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
	}

	private static Vec3 embeddedPush(ServerPlayer player, Vec3 requested) {
		if (!embedFixEnabled() || player.m_20202_() != null) return null;
		Vec3 push = resolveSolidAsteroidMovement(player, requested, Vec3.f_82478_);
		// Pushes of half a block or less (squared length 0.25) are ignored.
		return push.m_82556_() > 0.25 ? push : null;
	}

	/** Runtime kill switch for the asteroid de-embed guard; any doubt keeps it enabled. */
	static boolean embedFixEnabled() {
		String flag = System.getProperty("dragonminez.champions.cosmosEmbedFix");
		// Only the text "false", in any case and ignoring surrounding spaces, turns the guard off.
		return flag == null || flag.isBlank() || !"false".equalsIgnoreCase(flag.trim());
	}

	private static boolean settleOutside(ServerPlayer player, Vec3 destination) {
		if (player.f_8906_ == null || player.f_8906_.f_9742_ == null || player.f_8906_.f_9742_.channel() == null) return false;
		// The marker is removed only if this call added it, so a nested call does not clear an
		// outer caller's marker.
		boolean marker = INTERNAL_TELEPORTS.add(player.m_20148_());
		try {
			boolean moved = CombatTeleport.move(player, destination.f_82479_, destination.f_82480_,
				destination.f_82481_, player.m_146908_());
			if (moved && ChampionsCombatDebug.enabled()) {
				LogUtil.info(Env.SERVER, "Cosmos: {} was inside a solid body; moved out to {}",
					player.m_36316_().getName(), destination);
			}
			return moved;
		} finally {
			if (marker) INTERNAL_TELEPORTS.remove(player.m_20148_());
		}
	}

	private static CosmosBodyDefinition engulfingBody(Vec3 position) {
		for (CosmosBodyDefinition definition : definitions()) {
			if (definition.kind() == CosmosBodyKind.ASTEROID) continue;
			// The first match in definition order wins. The 8-block margin catches players just
			// outside the zone.
			double radius = Math.max(definition.entryRadius(), definition.collisionRadius()) + 8.0;
			if (position.m_82531_(definition.x(), definition.y(), definition.z()) < radius * radius) {
				return definition;
			}
		}
		return null;
	}

	private static void saveReturn(ServerPlayer player) {
		CompoundTag root = cosmosRoot(player);
		// The first saved return point is kept. clearReturn must run before a new one can be
		// recorded.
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

	private static CompoundReturn readReturn(ServerPlayer player) {
		CompoundTag root = cosmosRoot(player);
		// Tag type 10 is a compound. A blank dimension counts as no return point.
		if (!root.m_128425_("Return", 10)) return null;
		CompoundTag value = root.m_128469_("Return");
		String dimension = value.m_128461_("Dimension");
		if (dimension.isBlank()) return null;
		return new CompoundReturn(dimension,
			new Vec3(value.m_128459_("X"), value.m_128459_("Y"), value.m_128459_("Z")),
			value.m_128457_("Yaw"), value.m_128457_("Pitch"));
	}

	private static void clearReturn(ServerPlayer player) {
		cosmosRoot(player).m_128473_("Return");
	}

	private static void setCurrentBody(ServerPlayer player, String id) {
		CompoundTag root = cosmosRoot(player);
		if (id == null || id.isBlank()) {
			root.m_128473_("Body");
			root.m_128473_("BodyGeneration");
			// Clearing the layout version makes legacy orbit migration run again on the next
			// check.
			root.m_128473_("OrbitLayoutVersion");
			return;
		}
		root.m_128359_("Body", id);
		CosmosBodyDefinition definition = definition(id);
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
		// A generation is stored only for instance-temporary bodies while the player is in an
		// instance that has one.
		if (definition != null && effectivePolicy(definition) == CosmosDestructionPolicy.INSTANCE_TEMPORARY
			&& membership.isInstance() && membership.generation() != null) {
			root.m_128362_("BodyGeneration", membership.generation());
		} else {
			root.m_128473_("BodyGeneration");
		}
	}

	private static CompoundTag cosmosRoot(ServerPlayer player) {
		CompoundTag persisted = player.getPersistentData();
		// This creates the root on first access, so even readers add it to persistent data.
		if (!persisted.m_128425_("DragonMineZChampionsCosmos", 10)) {
			persisted.m_128365_("DragonMineZChampionsCosmos", new CompoundTag());
		}
		return persisted.m_128469_("DragonMineZChampionsCosmos");
	}

	private static String bodyKey(String bodyId, ServerPlayer player, boolean scopedAsteroid) {
		CosmosBodyDefinition definition = definition(bodyId);
		if (!scopedAsteroid || definition == null
			|| effectivePolicy(definition) != CosmosDestructionPolicy.INSTANCE_TEMPORARY) {
			return bodyId;
		}
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
		return membership.isInstance() && membership.generation() != null
			? bodyId + "@" + membership.generation()
			: bodyId;
	}

	/** Package bridge to the instance-scoped body key. */
	static String miningBodyKey(String bodyId, ServerPlayer player) {
		return bodyKey(bodyId, player, true);
	}

	static CosmosDestructionPolicy effectivePolicyForMining(CosmosBodyDefinition definition) {
		return effectivePolicy(definition);
	}

	static boolean sameMiningScope(CosmosBodyDefinition definition, ServerPlayer player) {
		return sameDefinitionScope(definition, player);
	}

	static void broadcastAsteroidBroken(ServerPlayer player, CosmosBodyDefinition definition) {
		if (player == null || definition == null) return;
		String scopedKey = miningBodyKey(definition.id(), player);
		var data = data(player);
		var record = data == null ? null : data.body(scopedKey);
		// Falls back to the unscoped key when no scoped record exists.
		if (record == null) {
			scopedKey = bodyKey(definition.id(), player, false);
			record = data == null ? null : data.body(scopedKey);
		}
		if (record != null) broadcastState(scopedKey, record, definition, true);
	}

	private static String cellKey(CosmosBodyDefinition definition, ServerPlayer player) {
		if (definition == null) return "";
		CosmosSurfaceMode mode = definition.surfaceMode();
		if (mode != CosmosSurfaceMode.INSTANCE_CELL && mode != CosmosSurfaceMode.DEDICATED_INSTANCE_CELL) {
			return definition.id();
		}
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
		// Unlike body keys, an instance cell with no generation gets "@unassigned" rather than the
		// plain id.
		return membership.isInstance() && membership.generation() != null
			? definition.id() + "@" + membership.generation()
			: definition.id() + "@unassigned";
	}

	private static boolean sameInstanceKey(String key, ServerPlayer player) {
		if (key == null || player == null) return false;
		int separator = key.indexOf('@');
		// Unscoped keys match every player. Scoped keys match only the same generation.
		if (separator < 0) return true;
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
		return membership.isInstance() && membership.generation() != null
			&& key.substring(separator + 1).equals(membership.generation().toString());
	}

	private static ChampionsCosmosSavedData.BodyRecord recordFor(String bodyId, ServerPlayer player, boolean scopedAsteroid) {
		if (player == null) return null;
		CosmosBodyDefinition definition = definition(bodyId);
		if (definition == null) return null;
		return record(data(player), bodyKey(definition.id(), player, scopedAsteroid));
	}

	/**
	 * Resolves a definition to the currently known body with the same id
	 * (temporary, procedural, registered or retained), or returns it unchanged.
	 */
	private static CosmosBodyDefinition knownDefinition(CosmosBodyDefinition candidate) {
		String id = candidate.id();
		CosmosBodyDefinition known = TEMPORARY_DEFINITIONS.get(id);
		// Order of precedence: temporary, then procedural, then registry, then retained saved
		// data.
		if (known == null) known = PROCEDURAL_DEFINITIONS.get(id);
		if (known == null) known = ChampionsCosmosRegistry.get(id);
		if (known == null && server != null) {
			known = ChampionsCosmosSavedData.get(server.m_129783_()).retainedDefinition(id);
		}
		return known == null ? candidate : known;
	}

	private static ChampionsCosmosSavedData.BodyRecord recordFor(CosmosBodyDefinition definition,
		ServerPlayer player, boolean scopedAsteroid) {
		return player == null || definition == null ? null
			: record(data(player), bodyKey(knownDefinition(definition), player, scopedAsteroid));
	}

	private static String bodyKey(CosmosBodyDefinition definition, ServerPlayer player, boolean scopedAsteroid) {
		String bodyId = definition.id();
		if (!scopedAsteroid || effectivePolicy(definition) != CosmosDestructionPolicy.INSTANCE_TEMPORARY) {
			return bodyId;
		}
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
		return membership.isInstance() && membership.generation() != null
			? bodyId + "@" + membership.generation()
			: bodyId;
	}

	private static ChampionsCosmosSavedData.BodyRecord record(ChampionsCosmosSavedData data, String key) {
		return data == null ? null : data.body(key);
	}

	private static ChampionsCosmosSavedData data(ServerPlayer player) {
		return player == null ? null : ChampionsCosmosSavedData.get(player.m_284548_());
	}

	/**
	 * @param bodyKey static id, or an instance id followed by "@" and
	 *        the instance generation.
	 */
	private static CosmosBodyDefinition definitionFromKey(String bodyKey) {
		if (bodyKey == null) return null;
		int separator = bodyKey.indexOf('@');
		// Strips an "@generation" suffix, so scoped keys resolve to their base body.
		String bodyId = separator < 0 ? bodyKey : bodyKey.substring(0, separator);
		return definition(bodyId);
	}

	private static UUID stableGeneration(String value) {
		// Name-based UUID: the same value always yields the same generation.
		return UUID.nameUUIDFromBytes(("dragonminez:cosmos:"
			+ value).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Avalanche mixer: each input bit flips about half the output bits, so neighbouring seeds and
	 * salts give unrelated samples.
	 */
	private static long mix64(long value) {
		value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
		value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
		return value ^ (value >>> 31);
	}

	private static double unsignedUnit(long value) {
		// Keeps the top 53 bits and scales them into [0, 1). An all-ones input gives 1 - 2^-53,
		// never 1.0.
		return (value >>> 11) * (1.0 / (1L << 53));
	}

	private static double sampleUnit(long seed, long salt) {
		return unsignedUnit(mix64(seed ^ salt));
	}

	private static ChampionsCosmosSavedData.BodyRecord recordForProjectile(
		CosmosBodyDefinition definition, AbstractKiProjectile projectile) {
		if (!(projectile.m_19749_() instanceof ServerPlayer owner)) return null;
		ChampionsCosmosSavedData data = data(owner);
		// The instance-scoped record is tried first, then the shared one. Projectiles not owned by
		// a player find nothing.
		ChampionsCosmosSavedData.BodyRecord record = record(data, bodyKey(definition.id(), owner, true));
		if (record != null) return record;
		return record(data, bodyKey(definition.id(), owner, false));
	}

	private static boolean sameCosmosScope(AbstractKiProjectile projectile, CosmosBodyDefinition definition) {
		if (!(projectile.m_19749_() instanceof ServerPlayer owner)) return false;
		if (!sameDefinitionScope(definition, owner)) return false;
		// Instance-temporary bodies only react to projectiles whose owner is in an instance.
		if (effectivePolicy(definition) != CosmosDestructionPolicy.INSTANCE_TEMPORARY) return true;
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(owner);
		return membership.isInstance();
	}

	/**
	 * Contact point of a segment with the asteroid surface seen in the player's scope,
	 * or null when there is none.
	 */
	static Vec3 asteroidContact(ServerPlayer owner, CosmosBodyDefinition definition, Vec3 start, Vec3 end) {
		if (owner == null || definition == null || start == null || end == null
			|| definition.kind() != CosmosBodyKind.ASTEROID
			|| !sameDefinitionScope(definition, owner)) {
			return null;
		}
		long seed = geometrySeed(owner, definition, owner.m_284548_().m_7328_());
		return segmentAsteroid(start, end, new Vec3(definition.x(), definition.y(), definition.z()),
			definition.collisionRadius(), seed);
	}

	/**
	 * Intersects a segment with an asteroid hull; returns null for missing
	 * arguments or a non-finite or non-positive radius.
	 */
	public static Vec3 intersectAsteroidSegment(Vec3 start, Vec3 end, Vec3 center, double baseRadius, long seed) {
		// Rejects NaN, infinite and non-positive radii before the shared intersection.
		if (start == null || end == null || center == null || !Double.isFinite(baseRadius)
			|| baseRadius <= 0.0) {
			return null;
		}
		return segmentAsteroid(start, end, center, baseRadius, seed);
	}

	/**
	 * Returns the first point where the segment enters the sphere. Example: start (0,0,-10), end
	 * (0,0,10), radius 2 gives a=400, b=-400, c=96, discriminant 6400, fraction 0.4, so the point
	 * is (0,0,-2).
	 */
	private static Vec3 segmentSphere(Vec3 start, Vec3 end, Vec3 center, double radius) {
		Vec3 delta = end.m_82546_(start);
		Vec3 fromCenter = start.m_82546_(center);
		double a = delta.m_82556_();
		double c = fromCenter.m_82556_() - radius * radius;
		// A start already inside or on the sphere counts as the contact point.
		if (c <= 0.0) return start;
		// A zero-length segment that starts outside never touches the sphere.
		if (a < 1.0e-12) return null;
		double b = 2.0 * fromCenter.m_82526_(delta);
		double discriminant = b * b - 4.0 * a * c;
		if (discriminant < 0.0) return null;
		// The smaller root is the entry point. Roots outside [0, 1] lie beyond the segment's ends.
		double fraction = (-b - Math.sqrt(discriminant)) / (2.0 * a);
		return fraction < 0.0 || fraction > 1.0 ? null : start.m_82549_(delta.m_82490_(fraction));
	}
    private record CollisionShape(String bodyId, CosmosBodyKind kind, double x, double y, double z,
                                  double collisionRadius, long visualSeed, boolean destroyed) {
    }

    /**
     * Returns the displacement after clipping it against solid bodies, treating the entity as a
     * sphere. It returns the request unchanged when the entity is outside the configured space
     * dimension or no solid is found, and returns Vec3.f_82478_ when requested is null.
     */
    public static Vec3 resolveSolidAsteroidMovement(Entity entity, Vec3 start, Vec3 requested) {
        if (entity == null || start == null || requested == null
                || !entity.m_9236_().m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension)) {
            return requested == null ? Vec3.f_82478_ : requested;
        }
        AABB clientBox = entity.m_20191_();
        // Entity radius is half the largest box extent, at least 0.2. A 0.6 x 1.8 x 0.6 box gives
        // 0.9.
        double entityRadius = Math.max(0.2, Math.max(clientBox.m_82362_(), Math.max(clientBox.m_82376_(), clientBox.m_82385_())) * 0.5);
        Vec3 centerOffset = clientBox.m_82399_().m_82546_(entity.m_20182_());
        List<CollisionShape> solids = collisionShapes(entity, start, requested, start.m_82549_(centerOffset), entityRadius);
        if (solids.isEmpty()) {
            return requested;
        }
        Vec3 result = requested;
        Vec3 origin = start.m_82549_(centerOffset);
        // Each of the at most 8 passes either pushes the centre out of the deepest overlapping
        // body or sweeps the rest of the motion to the nearest contact and slides. The cap ends
        // alternating pushes between touching bodies; after it, result is returned as it stands.
        for (int pass = 0; pass < 8; pass++) {
            CollisionShape containing = null;
            Vec3 containingNormal = null;
            double containingPush = 0;
            for (CollisionShape definition : solids) {
                Vec3 center = new Vec3(definition.x(), definition.y(), definition.z());
                Vec3 offset = origin.m_82546_(center);
                double baseRadius = definition.collisionRadius() + entityRadius;
                long seed = definition.visualSeed();
                double support = definition.kind() == CosmosBodyKind.ASTEROID
                        ? CosmosAsteroidGeometry.supportRadius(seed, baseRadius, offset.f_82479_, offset.f_82480_, offset.f_82481_)
                        : baseRadius;
                double distance = offset.m_82553_();
                // The push is the overlap depth plus 0.02, so after the correction the sphere sits
                // just outside the surface and the next pass does not find the same overlap.
                // Because containingPush starts at 0, only real overlaps count and the deepest one
                // wins.
                double push = (support - distance) + 0.02;
                if (push <= containingPush) {
                    continue;
                }
                containing = definition;
                // At the exact centre there is no direction to push along, so the push goes along
                // +Y.
                containingNormal = distance < 1e-9 ? new Vec3(0, 1, 0) : offset.m_82490_(1.0 / distance);
                containingPush = push;
            }
            if (containing != null) {
                Vec3 correction = containingNormal.m_82490_(containingPush);
                origin = origin.m_82549_(correction);
                result = result.m_82549_(correction);
                continue;
            }
            // Subtracts the distance the centre has already moved from the start centre, leaving
            // the part of the requested motion not yet swept.
            Vec3 remaining = result.m_82546_(origin.m_82546_(start.m_82549_(centerOffset)));
            if (remaining.m_82556_() < 1e-12) {
                return result;
            }
            CollisionShape nearest = null;
            Vec3 hit = null, hitNormal = null;
            double nearestDistance = Double.POSITIVE_INFINITY;
            Vec3 end = origin.m_82549_(remaining);
            for (CollisionShape definition : solids) {
                Vec3 center = new Vec3(definition.x(), definition.y(), definition.z());
                // Broad phase: bodies farther than radius + entityRadius + 32 from the swept
                // segment are skipped before the exact test.
                double broadRadius = definition.collisionRadius() + entityRadius + 32.0;
                if (distanceToSegmentSqr(center, origin, end) > broadRadius * broadRadius) {
                    continue;
                }
                long seed = definition.visualSeed();
                Vec3 contact = definition.kind() == CosmosBodyKind.ASTEROID
                        ? segmentAsteroid(origin, end, center, definition.collisionRadius() + entityRadius, seed)
                        : segmentSphere(origin, end, center, definition.collisionRadius() + entityRadius);
                if (contact == null) {
                    continue;
                }
                Vec3 normal = contact.m_82546_(center);
                if (normal.m_82556_() < 1e-9) {
                    // A contact at the centre gives no normal, so the reverse of the motion
                    // direction is used, or +Y when there is no motion.
                    normal = remaining.m_82556_() < 1e-9 ? new Vec3(0, 1, 0) : remaining.m_82541_().m_82490_(-1);
                } else {
                    normal = normal.m_82541_();
                }
                // A contact at the origin is ignored when the motion is not heading into the
                // surface (dot product at or above -1e-7), so a body that is being left cannot pin
                // the entity in place.
                if (contact.m_82557_(origin) < 1e-10 && remaining.m_82526_(normal) >= -1e-7) {
                    continue;
                }
                double distance = origin.m_82557_(contact);
                if (distance < nearestDistance) {
                    nearest = definition;
                    hit = contact;
                    hitNormal = normal;
                    nearestDistance = distance;
                }
            }
            if (nearest == null || hit == null || hitNormal == null) {
                return result;
            }
            Vec3 travelled = hit.m_82546_(origin);
            Vec3 leftover = remaining.m_82546_(travelled);
            // Only the part of the leftover motion pointing into the surface is removed. The
            // tangential part stays, so the entity slides along the body.
            double inward = leftover.m_82526_(hitNormal);
            if (inward < 0) {
                leftover = leftover.m_82546_(hitNormal.m_82490_(inward));
            }
            origin = hit;
            // Result becomes the distance travelled from the start centre up to the hit, plus the
            // slide. The next pass sweeps the slide from the hit point.
            result = origin.m_82546_(start.m_82549_(centerOffset)).m_82549_(leftover);
        }
        return result;
    }

    /**
     * The first branch merges registry bodies with bodies received through acceptClientCollision.
     * Received bodies replace registry entries that share an id.
     */
    private static List<CollisionShape> collisionShapes(Entity entity, Vec3 start, Vec3 requested, Vec3 origin, double entityRadius) {
        Map<String, CollisionShape> values = new LinkedHashMap<>();
        if (entity != null && entity.m_9236_().f_46443_) {
            for (CosmosBodyDefinition definition : ChampionsCosmosRegistry.all()) {
                if (definition == null || definition.collisionRadius() <= 0) {
                    continue;
                }
                values.put(definition.id(), new CollisionShape(definition.id(), definition.kind(), definition.x(),
                        definition.y(), definition.z(), definition.collisionRadius(),
                        definition.visualSeedOverride() == null
                                ? PlanetVisualGenerator.stableSeed(definition.id(), 0L)
                                : definition.visualSeedOverride().longValue(),
                        false));
            }
            synchronized (CLIENT_COLLISION_BODIES) {
                for (ClientCollisionBody value : CLIENT_COLLISION_BODIES.values()) {
                    if (value == null || value.destroyed() || value.collisionRadius() <= 0) {
                        continue;
                    }
                    values.put(value.bodyId(), new CollisionShape(value.bodyId(), value.kind(), value.x(),
                            value.y(), value.z(), value.collisionRadius(), value.visualSeed(), value.destroyed()));
                }
            }
            return List.copyOf(values.values());
        }
        List<CosmosBodyDefinition> catalog = definitions();
        List<CosmosBodyDefinition> procedural = new ArrayList<>();
        // Universe seed is 0 unless the entity is in a ServerLevel.
        long universeSeed = entity != null && entity.m_9236_() instanceof ServerLevel seeded ? seeded.m_7328_() : 0L;
        if (entity != null && entity.m_9236_() instanceof ServerLevel serverLevel && start != null && requested != null) {
            int sectorSize = proceduralSectorSize();
            Vec3 end = start.m_82549_(requested);
            double margin = 64.0;
            // Sector range covers the X/Z box of start..end widened by 64. floorDiv rounds
            // negative coordinates down. With sectorSize 512, x running from -10 to 5 widens to
            // -74..69 and gives sectors -1..0.
            int minX = Math.floorDiv((int) Math.floor(Math.min(start.f_82479_, end.f_82479_) - margin), sectorSize);
            int maxX = Math.floorDiv((int) Math.floor(Math.max(start.f_82479_, end.f_82479_) + margin), sectorSize);
            int minZ = Math.floorDiv((int) Math.floor(Math.min(start.f_82481_, end.f_82481_) - margin), sectorSize);
            int maxZ = Math.floorDiv((int) Math.floor(Math.max(start.f_82481_, end.f_82481_) + margin), sectorSize);
            // Sector span is capped at 8, so at most 9 x 9 = 81 sectors are scanned per call.
            // Longer moves only see the sectors nearest the minimum corner.
            int span = Math.max(0, Math.min(8, Math.max(maxX - minX, maxZ - minZ)));
            maxX = Math.min(maxX, minX + span);
            maxZ = Math.min(maxZ, minZ + span);
            Set<String> retained = ChampionsCosmosSavedData.get(serverLevel.m_7654_().m_129783_()).persistentIds();
            if (COLLISION_LAZY) {
                // An identity check first skips equals() when the same set object comes back. A
                // set with different contents drops every cached sector, because procedural
                // placement depends on the retained ids.
                if (collisionSectorRetained != retained) {
                    if (!collisionSectorRetained.equals(retained)) {
                        COLLISION_SECTORS.clear();
                    } // an equal retained set keeps the cached sectors
                    collisionSectorRetained = retained;
                }
            } else if (!collisionSectorRetained.equals(retained)) {
                COLLISION_SECTORS.clear();
                collisionSectorRetained = retained;
            }
            for (int sx = minX; sx <= maxX; sx++) {
                for (int sz = minZ; sz <= maxZ; sz++) {
                    // The key holds the seed and the sector size, so a change to either one never
                    // reuses a cached sector.
                    CollisionSectorKey key = new CollisionSectorKey(serverLevel.m_7328_(), sx, sz, sectorSize);
                    List<CosmosBodyDefinition> sector = COLLISION_SECTORS.get(key);
                    if (sector == null) {
                        sector = ChampionsCosmosRegistry.spacedProcedural(serverLevel.m_7328_(), sx, sz,
                                retained);
                        COLLISION_SECTORS.put(key, sector);
                    }
                    procedural.addAll(sector);
                }
            }
        }
        // A null reach turns off the reach filter, so every body is tested.
        CosmosCollisionReach reach = origin == null || requested == null ? null
                : CosmosCollisionReach.of(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                requested.f_82479_, requested.f_82480_, requested.f_82481_, entityRadius);
        // Reach filtering is turned off when the start already lies inside a body, so every body
        // is kept and the push-out pass can see the overlap.
        if (reach != null && (startsInside(reach, catalog) || startsInside(reach, procedural))) {
            reach = null;
        }
        if (COLLISION_LAZY) {
            return collisionShapesLazy(entity, catalog, procedural, reach, universeSeed);
        }
        Map<String, CollisionShape> result = new LinkedHashMap<>();
        Set<String> outOfReach = new HashSet<>();
        // Catalog entries take precedence by id. A procedural entry whose id matches a catalog
        // entry that is out of reach is skipped as well, through outOfReach.
        for (CosmosBodyDefinition definition : catalog) {
            if (definition == null || definition.collisionRadius() <= 0) {
                continue;
            }
            if (reach != null && !reach.mayTouch(definition.x(), definition.y(), definition.z(), definition.collisionRadius())) {
                outOfReach.add(definition.id());
                continue;
            }
            if (bodyDestroyed(entity, definition)) {
                continue;
            }
            result.put(definition.id(), new CollisionShape(definition.id(), definition.kind(), definition.x(),
                    definition.y(), definition.z(), definition.collisionRadius(),
                    geometrySeed(entity, definition, universeSeed), false));
        }
        for (CosmosBodyDefinition definition : procedural) {
            if (definition == null || definition.collisionRadius() <= 0
                    || result.containsKey(definition.id()) || outOfReach.contains(definition.id())) {
                continue;
            }
            if (reach != null && !reach.mayTouch(definition.x(), definition.y(), definition.z(), definition.collisionRadius())) {
                outOfReach.add(definition.id());
                continue;
            }
            if (bodyDestroyed(entity, definition)) {
                continue;
            }
            result.putIfAbsent(definition.id(), new CollisionShape(definition.id(), definition.kind(), definition.x(),
                    definition.y(), definition.z(), definition.collisionRadius(),
                    geometrySeed(entity, definition, universeSeed), false));
        }
        return List.copyOf(result.values());
    }

    private static List<CollisionShape> collisionShapesLazy(Entity entity, List<CosmosBodyDefinition> catalog,
                                                            List<CosmosBodyDefinition> procedural,
                                                            CosmosCollisionReach reach, long universeSeed) {
        return collisionPick(catalog, procedural, reach, definition -> bodyDestroyed(entity, definition),
                definition -> new CollisionShape(definition.id(), definition.kind(), definition.x(),
                        definition.y(), definition.z(), definition.collisionRadius(),
                        geometrySeed(entity, definition, universeSeed), false));
    }

    /**
     * Picks the same bodies as the eager branch of collisionShapes: catalog entries win by id, and
     * out-of-reach catalog twins hide procedural entries with the same id. A destroyed catalog
     * entry does not hide a procedural twin.
     */
    static <T> List<T> collisionPick(List<CosmosBodyDefinition> catalog, List<CosmosBodyDefinition> procedural,
                                     CosmosCollisionReach reach,
                                     Predicate<CosmosBodyDefinition> destroyed,
                                     Function<CosmosBodyDefinition, T> shape) {
        Map<String, T> result = new LinkedHashMap<>();
        for (CosmosBodyDefinition definition : catalog) {
            if (definition == null || definition.collisionRadius() <= 0
                    || (reach != null && !reach.mayTouch(definition.x(), definition.y(), definition.z(), definition.collisionRadius()))
                    || destroyed.test(definition)) {
                continue;
            }
            result.put(definition.id(), shape.apply(definition));
        }
        // Returning early here skips building the id index when there is nothing procedural to
        // merge.
        if (procedural.isEmpty()) {
            return List.copyOf(result.values());
        }
        Map<String, List<CosmosBodyDefinition>> catalogById = collisionCatalogById(catalog);
        // Allocated only when the first procedural entry falls out of reach.
        Set<String> proceduralOutOfReach = null;
        for (CosmosBodyDefinition definition : procedural) {
            if (definition == null || definition.collisionRadius() <= 0
                    || result.containsKey(definition.id())
                    || shadowedOutOfReach(catalogById.get(definition.id()), reach)
                    || (proceduralOutOfReach != null && proceduralOutOfReach.contains(definition.id()))) {
                continue;
            }
            if (reach != null && !reach.mayTouch(definition.x(), definition.y(), definition.z(), definition.collisionRadius())) {
                if (proceduralOutOfReach == null) {
                    proceduralOutOfReach = new HashSet<>();
                }
                proceduralOutOfReach.add(definition.id());
                continue;
            }
            if (destroyed.test(definition)) {
                continue;
            }
            result.putIfAbsent(definition.id(), shape.apply(definition));
        }
        return List.copyOf(result.values());
    }

    /**
     * The index is cached by list reference. A catalog changed in place under the same reference
     * keeps the old index, so callers pass a new list when the contents change.
     */
    private static Map<String, List<CosmosBodyDefinition>> collisionCatalogById(List<CosmosBodyDefinition> catalog) {
        // Rebuilt only when the catalog list identity changes.
        if (catalog != collisionCatalogSource) {
            Map<String, List<CosmosBodyDefinition>> byId = new HashMap<>();
            for (CosmosBodyDefinition definition : catalog) {
                if (definition != null) {
                    byId.computeIfAbsent(definition.id(), ignored -> new ArrayList<>(1)).add(definition);
                }
            }
            collisionCatalogById = byId;
            collisionCatalogSource = catalog;
        }
        return collisionCatalogById;
    }

    /**
     * Twins is null when no catalog entry has this id. Twins with a radius of 0 or less never hide
     * anything.
     */
    private static boolean shadowedOutOfReach(List<CosmosBodyDefinition> twins, CosmosCollisionReach reach) {
        if (twins == null || reach == null) {
            return false;
        }
        for (CosmosBodyDefinition twin : twins) {
            if (twin.collisionRadius() > 0
                    && !reach.mayTouch(twin.x(), twin.y(), twin.z(), twin.collisionRadius())) {
                return true;
            }
        }
        return false;
    }

    private static boolean startsInside(CosmosCollisionReach reach, List<CosmosBodyDefinition> definitions) {
        for (CosmosBodyDefinition definition : definitions) {
            if (definition != null && definition.collisionRadius() > 0
                    && reach.inside(definition.x(), definition.y(), definition.z(), definition.collisionRadius())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entries are keyed by generation, and a repeat generation replaces its entry. A removal or a
     * DESTROYED state drops that generation and also every entry with the same bodyId, whatever
     * its generation.
     */
    public static void acceptClientCollision(CosmosBodyStateS2C packet) {
        if (packet == null || packet.generation() == null || packet.bodyId().isBlank()) {
            return;
        }
        synchronized (CLIENT_COLLISION_BODIES) {
            if (packet.remove() || packet.state() == CosmosBodyState.DESTROYED) {
                CLIENT_COLLISION_BODIES.remove(packet.generation());
                CLIENT_COLLISION_BODIES.values().removeIf(value ->
                        value != null && packet.bodyId().equals(value.bodyId()));
                return;
            }
            CLIENT_COLLISION_BODIES.put(packet.generation(), new ClientCollisionBody(packet.bodyId(),
                    packet.kind(), packet.x(), packet.y(), packet.z(), packet.collisionRadius(),
                    packet.visualSeed(), false));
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
     * Squared distance from the point to the segment. The projection is clamped to 0..1 and a
     * zero-length segment falls back to the start. Point (5,3,0) against (0,0,0)-(10,0,0) gives
     * fraction 0.5 and 9.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 direction = end.m_82546_(start);
        double lengthSquared = direction.m_82556_();
        if (lengthSquared < 1e-12) {
            return point.m_82557_(start);
        }
        double fraction = point.m_82546_(start).m_82526_(direction) / lengthSquared;
        fraction = Math.max(0, Math.min(1, fraction));
        return point.m_82557_(start.m_82549_(direction.m_82490_(fraction)));
    }

    private static Vec3 resolveSlide(Vec3 velocity, Vec3 corrected, Vec3 requested) {
        if (velocity == null || requested == null || corrected == null || requested.m_82556_() < 1e-9) {
            return velocity;
        }
        Vec3 blocked = requested.m_82546_(corrected);
        if (blocked.m_82556_() < 1e-9) {
            return velocity;
        }
        Vec3 normal = blocked.m_82541_();
        double inward = velocity.m_82526_(normal);
        return inward > 0 ? velocity.m_82546_(normal.m_82490_(inward)) : velocity;
    }

    /**
     * Looks up records for the player, or for a pod whose m_6688_ is a ServerPlayer, trying
     * recordFor with true and then false. Without a player it reads the shared saved data. With no
     * server, bodies count as intact.
     */
    private static boolean bodyDestroyed(Entity entity, CosmosBodyDefinition definition) {
        ServerPlayer player = null;
        if (entity instanceof ServerPlayer serverPlayer) {
            player = serverPlayer;
        } else if (entity instanceof SpacePodEntity pod && pod.m_6688_() instanceof ServerPlayer passenger) {
            player = passenger;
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
        ChampionsCosmosSavedData.BodyRecord record = ChampionsCosmosSavedData.get(server.m_129783_())
                .body(definition.id());
        return record != null && (record.state() == CosmosBodyState.DESTROYED || record.miningBroken());
    }

    /**
     * Seed precedence is the definition override, then the player record's visual identity, then
     * stableSeed of the id and the universe seed.
     */
    private static long geometrySeed(Entity entity, CosmosBodyDefinition definition, long universeSeed) {
        if (definition == null) {
            return 0L;
        }
        if (definition.hasVisualSeedOverride()) {
            return definition.visualSeedOverride();
        }
        ServerPlayer player = null;
        if (entity instanceof ServerPlayer serverPlayer) {
            player = serverPlayer;
        } else if (entity instanceof SpacePodEntity pod && pod.m_6688_() instanceof ServerPlayer passenger) {
            player = passenger;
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
     * Returns start when it is already inside. Otherwise it samples the segment and bisects the
     * first crossing 8 times, which narrows the hit to 1/256 of a sample step. It returns the
     * inside point, or null when there is no hit.
     */
    private static Vec3 segmentAsteroid(Vec3 start, Vec3 end, Vec3 center, double baseRadius, long seed) {
        Vec3 direction = end.m_82546_(start);
        if (containsAsteroid(start, center, baseRadius, seed)) {
            return start;
        }
        // Sample step is 22% of the radius, at least 0.25, with 16 to 4096 samples. A length of 10
        // with radius 5 gives a step of 1.1, so 10 samples, raised to 16.
        int samples = (int) Math.max(16, Math.ceil(direction.m_82553_() / Math.max(0.25, baseRadius * 0.22)));
        samples = Math.min(4096, samples);
        Vec3 previous = start;
        for (int i = 1; i <= samples; i++) {
            double t = (double) i / samples;
            Vec3 candidate = start.m_82549_(direction.m_82490_(t));
            if (!containsAsteroid(candidate, center, baseRadius, seed)) {
                previous = candidate;
                continue;
            }
            Vec3 outside = previous, inside = candidate;
            for (int iteration = 0; iteration < 8; iteration++) {
                Vec3 middle = outside.m_82549_(inside.m_82546_(outside).m_82490_(0.5));
                if (containsAsteroid(middle, center, baseRadius, seed)) {
                    inside = middle;
                } else {
                    outside = middle;
                }
            }
            return inside;
        }
        return null;
    }

    private static boolean containsAsteroid(Vec3 point, Vec3 center, double baseRadius, long seed) {
        Vec3 offset = point.m_82546_(center);
        double distance = offset.m_82553_();
        // The centre counts as inside, which avoids a support lookup along a zero direction.
        if (distance <= 1e-9) {
            return true;
        }
        return distance <= CosmosAsteroidGeometry.supportRadius(seed, baseRadius, offset.f_82479_, offset.f_82480_, offset.f_82481_);
    }

    private static CosmosDestructionPolicy effectivePolicy(CosmosBodyDefinition definition) {
        return definition == null || ChampionsCosmosRegistry.isFixed(definition.id())
                ? CosmosDestructionPolicy.INDESTRUCTIBLE
                : POLICY_OVERRIDES.getOrDefault(definition.id(), definition.destructionPolicy());
    }

    /**
     * State is checked before policy, so a destroyed or destroying body reports that whatever its
     * policy. A null definition or player yields UNKNOWN.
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
                    ? CosmosDestructionDisplay.SHIELDED : CosmosDestructionDisplay.DESTRUCTIBLE;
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
        // A malformed id parses to null and yields no level.
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null) {
            return null;
        }
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, location));
    }

    private static boolean postTravel(ServerPlayer player, String id, CosmosBodyTravelEvent.Action action) {
        CosmosBodyTravelEvent event = new CosmosBodyTravelEvent(player, id, action);
        // The event bus returns true when the event is cancelled, so true here means travel may go
        // ahead.
        return !MinecraftForge.EVENT_BUS.post(event);
    }

    /**
     * Searches square rings up to 4 blocks out from the requested column: 1 column, then 8, 16,
     * 24, 32, for 81 in all. Each column tries the requested height, one block lower, then the
     * heightmap top. Returns null if none fits.
     */
    private static Vec3 safeLanding(ServerLevel level, ServerPlayer player, Vec3 requested) {
        BlockPos origin = BlockPos.m_274446_(requested);
        for (int ring = 0; ring <= 4; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only the outer edge of each ring is visited; the inner columns were tried in
                    // earlier rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    BlockPos column = origin.m_7918_(dx, 0, dz);
                    if (!level.m_6857_().m_61937_(column)) {
                        continue;
                    }
                    int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            column.m_123341_(), column.m_123343_());
                    for (int candidate : new int[] {origin.m_123342_(), origin.m_123342_() - 1, y}) {
                        Vec3 target = landingAt(level, player, new BlockPos(
                                column.m_123341_(), candidate, column.m_123343_()));
                        if (target != null) {
                            return target;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static Vec3 landingAt(ServerLevel level, ServerPlayer player, BlockPos feet) {
        int y = feet.m_123342_();
        // The feet must be above the minimum build height and leave two blocks of headroom below
        // the maximum.
        if (y <= level.m_141937_() || y + 2 >= level.m_151558_()) {
            return null;
        }
        BlockState floor = level.m_8055_(feet.m_7495_());
        // The floor needs a sturdy top face and must not be one of the listed blocks. The feet and
        // head spaces must hold no fluid.
        if (!floor.m_60783_(level, feet.m_7495_(), Direction.UP)
                || floor.m_60713_(Blocks.f_50450_)
                || floor.m_60713_(Blocks.f_50128_)
                || floor.m_60713_(Blocks.f_50683_)
                || floor.m_60713_(Blocks.f_50684_)
                || !level.m_6425_(feet).m_76178_()
                || !level.m_6425_(feet.m_7494_()).m_76178_()) {
            return null;
        }
        Vec3 target = Vec3.m_82539_(feet);
        // The player's bounding box, moved to the target, must not collide. A ridden pod is
        // checked the same way.
        if (!level.m_45756_(player, player.m_20191_()
                .m_82383_(target.m_82546_(player.m_20182_())))) {
            return null;
        }
        Entity vehicle = player.m_20202_();
        if (vehicle instanceof SpacePodEntity && !level.m_45756_(vehicle, vehicle.m_20191_()
                .m_82383_(target.m_82546_(vehicle.m_20182_())))) {
            return null;
        }
        return target;
    }

    public static boolean internalTeleport(ServerPlayer player) {
        return player != null && INTERNAL_TELEPORTS.contains(player.m_20148_());
    }

    private static boolean teleportWithPod(ServerPlayer player, ServerLevel destination, Vec3 target) {
        // Only the outermost call clears the marker, so nested teleports stay flagged.
        boolean owner = INTERNAL_TELEPORTS.add(player.m_20148_());
        try {
            return teleportWithPodInternal(player, destination, target);
        } finally {
            if (owner) {
                INTERNAL_TELEPORTS.remove(player.m_20148_());
            }
        }
    }

    private static boolean teleportWithPodInternal(ServerPlayer player, ServerLevel destination, Vec3 target) {
        Entity vehicle = player.m_20202_();
        boolean hasPod = vehicle instanceof SpacePodEntity;
        // Only players with a live network connection go through the normal teleport. Without one
        // the player is moved directly, and the pod cannot follow.
        if (player.f_8906_ != null
                && player.f_8906_.f_9742_ != null
                && player.f_8906_.f_9742_.channel() != null) {
            ServerLevel fromLevel = player.m_284548_();
            Vec3 from = player.m_20182_();
            // Dismount first so the teleport moves the player alone. The pod is moved separately
            // and the player is remounted afterwards.
            player.m_8127_();
            player.m_8999_(destination, target.f_82479_, target.f_82480_, target.f_82481_,
                    player.m_146908_(), player.m_146909_());
            if (!arrived(player, fromLevel, from, destination, target)) {
                // If the player did not arrive, put them back on the pod only if it still exists
                // in their level.
                if (hasPod && vehicle.m_6084_() && vehicle.m_9236_() == player.m_9236_()) {
                    player.m_7998_(vehicle, true);
                }
                return false;
            }
            player.m_20256_(Vec3.f_82478_);
            // Clearing velocity and fall distance keeps the jump from carrying momentum or fall
            // damage.
            player.f_19789_ = 0f;
            if (hasPod) {
                if (vehicle.m_9236_() == destination) {
                    vehicle.m_6021_(target.f_82479_, target.f_82480_, target.f_82481_);
                } else {
                    Entity original = vehicle;
                    // Changing dimension yields a different entity instance, or null if it did not
                    // move, so vehicle is reassigned.
                    vehicle = vehicle.changeDimension(destination, new ITeleporter() {
                        @Override
                        public Entity placeEntity(Entity entity, ServerLevel currentWorld,
                                ServerLevel destWorld, float yaw, Function<Boolean, Entity> repositionEntity) {
                            // False asks for no portal to be placed. The pod is then placed
                            // exactly at the target with pitch zero.
                            Entity moved = repositionEntity.apply(false);
                            if (moved != null) {
                                moved.m_7678_(target.f_82479_, target.f_82480_, target.f_82481_, yaw, 0f);
                            }
                            return moved;
                        }
                    });
                    if (vehicle == null) {
                        LogUtil.warn(Env.SERVER, "Space Pod {} did not follow {} to {}",
                                original.m_20148_(), player.m_36316_().getName(),
                                destination.m_46472_().m_135782_());
                    }
                }
                if (vehicle != null) {
                    vehicle.m_20256_(Vec3.f_82478_);
                    player.m_7998_(vehicle, true);
                }
            }
            PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
            PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
            return true;
        }
        // Pod riders without a connection are refused rather than separated from their pod.
        if (hasPod) {
            return false;
        }
        player.m_284127_(destination);
        player.m_6034_(target.f_82479_, target.f_82480_, target.f_82481_);
        player.m_146922_(player.m_146908_());
        player.m_146926_(player.m_146909_());
        PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
        PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
        return true;
    }

    private static boolean nativeLandingLoaded(ServerLevel level, ChampionsCosmosSavedData.CellRecord cell) {
        // floorDiv keeps negative coordinates in the right chunk: x = -1 is chunk -1, where plain
        // division would give 0. A radius of 1 means the 3x3 chunks around the cell.
        return chunksLoaded(level, Math.floorDiv(cell.x(), 16), Math.floorDiv(cell.z(), 16), 1);
    }

    private static void requestNativeLanding(ServerLevel level, ChampionsCosmosSavedData.CellRecord cell) {
        ChunkPos center = new ChunkPos(Math.floorDiv(cell.x(), 16), Math.floorDiv(cell.z(), 16));
        level.m_7726_().m_8387_(SURFACE_LANDING_TICKET, center, 3, center);
    }

    private static boolean surfacePresent(ServerLevel level, int chunkX, int chunkZ) {
        LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
        // A loaded chunk counts as having a surface when its height at local column (8, 8) is at
        // or above the minimum build height.
        return chunk != null && chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, 8, 8) >= level.m_141937_();
    }

    private static boolean chunksLoaded(ServerLevel level, int chunkX, int chunkZ, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Checks only chunks already loaded; this does not load them.
                if (level.m_7726_().m_7131_(chunkX + dx, chunkZ + dz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Futures are cancelled without interrupting them. Tickets are released only on the server
     * thread.
     */
    private static void cancelBuildJob(String key) {
        BuildJob removed = BUILD_JOBS.remove(key);
        if (removed == null) {
            return;
        }
        removed.plans.values().forEach(future -> future.cancel(false));
        if (!removed.level.m_7654_().m_18695_()) {
            return;
        }
        // Union of both sets, so a chunk that is both loading and committing is released once.
        Set<Integer> releases = new HashSet<>(removed.loading.keySet());
        releases.addAll(removed.commits.keySet());
        for (int index : releases) {
            // For example, with width 5, index 7 maps to chunk offset (+2, +1) from the cell's
            // minimum chunk.
            ChunkPos pos = new ChunkPos(removed.cell.minChunkX() + index % removed.cell.chunkWidth(),
                    removed.cell.minChunkZ() + index / removed.cell.chunkWidth());
            removed.level.m_7726_().m_8438_(SURFACE_BUILD_TICKET, pos, 0, pos);
        }
    }

    /**
     * A job from a stale level is discarded without releasing its tickets. A key that is already
     * running is never replaced, and no new job starts once maxActiveSectors are active.
     */
    static void scheduleCell(ServerLevel level, CosmosBodyDefinition definition, String key,
            ChampionsCosmosSavedData.CellRecord cell, UUID owner) {
        BuildJob existing = BUILD_JOBS.get(key);
        if (existing != null && existing.level() != level) {
            for (CompletableFuture<CosmosChunkPlan> future : existing.plans.values()) {
                future.cancel(false);
            }
            BUILD_JOBS.remove(key);
            LogUtil.warn(Env.SERVER,
                    "Cosmos build job '{}' belonged to a stale level; restarting it", key);
        }
        if (BUILD_JOBS.size() >= ChampionsCosmosConfig.get().maxActiveSectors
                || BUILD_JOBS.containsKey(key)) {
            return;
        }
        // The cell is re-read after the apron upgrade. Ready cells get no job, and a null owner
        // gets a random UUID.
        cell = ChampionsCosmosSavedData.get(level).upgradeVisualApron(key);
        if (cell != null && !cell.ready()) {
            BuildJob job = new BuildJob(level, definition, key, cell, cell.cursor(), owner == null
                    ? UUID.randomUUID() : owner);
            BUILD_JOBS.put(key, job);
        }
    }

    private static void clearBuildJobs() {
        for (BuildJob job : BUILD_JOBS.values()) {
            job.plans.values().forEach(future -> future.cancel(false));
            if (!job.level.m_7654_().m_18695_()) {
                continue;
            }
            Set<Integer> releases = new HashSet<>(job.loading.keySet());
            releases.addAll(job.commits.keySet());
            for (int index : releases) {
                ChunkPos pos = new ChunkPos(
                        job.cell.minChunkX() + index % job.cell.chunkWidth(),
                        job.cell.minChunkZ() + index / job.cell.chunkWidth());
                job.level.m_7726_().m_8438_(SURFACE_BUILD_TICKET, pos, 0, pos);
            }
        }
        BUILD_JOBS.clear();
    }

    /**
     * Drops orphaned or stuck jobs, then shares this tick's block, chunk and time budget across
     * the jobs that belong to this level.
     */
    private static void tickBuildJobs(ServerLevel current, ChampionsCosmosConfig.Values config) {
        if (BUILD_JOBS.isEmpty()) {
            return;
        }
        long now = current.m_7654_().m_129921_();
        // Iterate over a copy, because jobs are removed inside the loop.
        for (String key : List.copyOf(BUILD_JOBS.keySet())) {
            BuildJob build = BUILD_JOBS.get(key);
            // Orphan means the job's level is no longer the server's level for that dimension. Its
            // futures are cancelled but its tickets are not released, since that level object is
            // gone.
            boolean orphan = build.level() != current
                    && current.m_7654_().m_129880_(build.level().m_46472_()) != build.level();
            // Stuck means work is in flight but nothing committed for 1200 ticks, which is one
            // minute at 20 ticks per second.
            boolean stuck = build.level() == current && build.inFlight()
                    && now - build.lastCommitTick > 1200L;
            if (!orphan && !stuck) {
                continue;
            }
            String why = orphan ? "its world instance is gone"
                    : "nothing committed for " + (now - build.lastCommitTick) + " ticks";
            LogUtil.warn(Env.SERVER, "Cosmos build job '{}' dropped ({}); {}",
                    key, why, buildJobState(key, now));
            if (orphan) {
                build.plans.values().forEach(future -> future.cancel(false));
                BUILD_JOBS.remove(key);
            } else {
                cancelBuildJob(key);
            }
        }
        if (BUILD_JOBS.isEmpty()) {
            return;
        }
        List<String> sectors = new ArrayList<>();
        for (Map.Entry<String, BuildJob> entry : BUILD_JOBS.entrySet()) {
            if (entry.getValue().level() == current) {
                sectors.add(entry.getKey());
            }
        }
        if (sectors.isEmpty()) {
            return;
        }
        // Resume from the job after the one served first on the previous tick.
        int start = 0;
        if (!BUILD_ROUND_ROBIN_KEY.isBlank()) {
            int found = sectors.indexOf(BUILD_ROUND_ROBIN_KEY);
            if (found >= 0) {
                start = found;
            }
        }
        int remainingBudget = Math.max(128, config.surfaceBlocksPerTick);
        long deadline = System.nanoTime() + Math.max(500, config.surfaceBuildTimeBudgetMicros) * 1000L;
        Map<Long, ChunkAccess> cache = new HashMap<>();
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(current);
        int remainingSectors = sectors.size();
        // The first sector always runs, even if the deadline has already passed, so each tick
        // makes some progress.
        for (int offset = 0; offset < sectors.size() && remainingBudget > 0
                && (offset <= 0 || System.nanoTime() < deadline); offset++) {
            String sectorKey = sectors.get((start + offset) % sectors.size());
            BuildJob build = BUILD_JOBS.get(sectorKey);
            if (build != null && build.level() == current) {
                // Split what is left evenly over the sectors still to be served. For example, 1000
                // blocks left and 3 sectors give 333 each.
                int sectorBudget = Math.max(1, remainingBudget / Math.max(1, remainingSectors));
                // Chunks already cached this tick count against the per-tick chunk limit. The
                // result can go negative, hence the floor of 1.
                int chunkBudget = Math.max(1,
                        (config.surfaceMaxChunksPerTick - cache.size()) / Math.max(1, remainingSectors));
                // Terrain version 4 and above builds chunk by chunk. Older cells use a block
                // cursor, which is saved after every pass so the job can resume.
                int workBudget = build.cell.terrainVersion() >= 4
                        ? processChunkBuildJob(current, build, sectorBudget, deadline, cache,
                        chunkBudget, config.surfaceMaxChunksPerTick)
                        : processBuildJob(current, build, sectorBudget, deadline, cache,
                        chunkBudget, config.surfaceMaxChunksPerTick);
                remainingBudget -= workBudget;
                if (workBudget > 0) {
                    build.lastCommitTick = now;
                }
                if (build.cell.terrainVersion() < 4) {
                    data.setCellCursor(build.key(), build.cursor());
                }
                if (workBudget > 0 && current.m_46467_() % 100L == 0L) {
                    logDebug("surface key=%s progress=%d/%d ops=%d chunks=%d",
                            build.key(), build.cursor(), build.total(), build.operations(), cache.size());
                }
                if (build.cursor() >= build.total()) {
                    data.setCellReady(build.key(), true, current.m_7654_().m_129921_());
                    announceSurfaceProgress(current, build, current.m_7654_().m_129921_(), true);
                    BUILD_JOBS.remove(build.key());
                } else if (build.cell.terrainVersion() >= 5 && data.coreReady(build.key())
                        && !surfaceCellOccupied(current, build.cell)
                        && build.plans.isEmpty() && build.loading.isEmpty() && build.commits.isEmpty()) {
                    BUILD_JOBS.remove(build.key());
                } else if (workBudget > 0) {
                    announceSurfaceProgress(current, build, current.m_7654_().m_129921_(), false);
                }
                // Never below 1, so the budget divisions above cannot divide by zero.
                remainingSectors = Math.max(1, remainingSectors - 1);
            } else {
                remainingSectors = Math.max(1, remainingSectors - 1);
            }
        }
        // Store the first job still present after this tick's starting job. An empty key makes the
        // next tick start at the first sector.
        BUILD_ROUND_ROBIN_KEY = "";
        for (int i = 1; i <= sectors.size(); i++) {
            String next = sectors.get((start + i) % sectors.size());
            if (BUILD_JOBS.containsKey(next)) {
                BUILD_ROUND_ROBIN_KEY = next;
                break;
            }
        }
    }

    /**
     * Regeneration gets half the surface budget, clamped to 128 through 4096 blocks, and half the
     * time budget with a floor of 500 microseconds.
     */
    private static void tickRegenerationJobs(ServerLevel current, ChampionsCosmosConfig.Values config) {
        if (REGENERATION_JOBS.isEmpty()) {
            return;
        }
        long now = current.m_7654_().m_129921_();
        int budget = Math.max(128, Math.min(4096, config.surfaceBlocksPerTick / 2));
        long deadline = System.nanoTime() + Math.max(500, config.surfaceBuildTimeBudgetMicros / 2) * 1000L;
        for (RegenerationJob job : new ArrayList<>(REGENERATION_JOBS.values())) {
            if (job.level() != current || job.terminal()) {
                continue;
            }
            // Jobs older than 12000 ticks, ten minutes at 20 ticks per second, fail.
            if (now - job.createdTick() > 12000L) {
                job.fail("TIMEOUT");
                continue;
            }
            // Full-surface jobs only report on the matching build job. Progress is capped at 99
            // until the job completes.
            if (job.mode() == CosmosRegenerationMode.FULL_SURFACE) {
                BuildJob build = BUILD_JOBS.get(job.key());
                ChampionsCosmosSavedData.CellRecord cell = ChampionsCosmosSavedData.get(current).cell(job.key());
                if (cell == null) {
                    job.fail("CELL_UNAVAILABLE");
                } else if (build == null && cell.ready()) {
                    job.complete();
                } else if (build == null) {
                    job.fail(CosmosSurfaceRecovery.dormant(ChampionsCosmosSavedData.get(current), job.key())
                            ? "NOT_READY_DORMANT" : "NOT_BUILDING");
                } else {
                    job.running();
                    int total = build == null ? Math.max(1, cell.cursor()) : Math.max(1, build.total());
                    int cursor = build == null ? cell.cursor() : build.cursor();
                    job.progress((float) Math.min(99.0D, cursor * 100.0D / total));
                }
            } else {
                ChampionsCosmosSavedData.CellRecord cell = job.cell();
                // Ore regeneration needs a ready cell with terrain version 1 or higher.
                if (cell == null || !cell.ready() || cell.terrainVersion() < 1) {
                    job.fail("REQUIRES_FULL_REGEN");
                    continue;
                }
                job.running();
                int operations = processOreRegeneration(current, job, budget, deadline);
                budget -= operations;
                if (job.cursor() >= job.total()) {
                    job.complete();
                }
                // The budget and deadline are shared by all ore jobs this tick.
                if (budget <= 0 || System.nanoTime() >= deadline) {
                    break;
                }
            }
        }
    }

    /**
     * Cursor slots are laid out column by column, with depth slots per column, and columns row by
     * row over a square of width radius*2+1. For example, radius 2 gives width 5; with depth 64,
     * index 400 is column 6, layer 16, so relativeX = 6 % 5 - 2 = -1 and relativeZ = 6 / 5 - 2 =
     * -1.
     */
    private static int processOreRegeneration(ServerLevel level, RegenerationJob job,
            int workBudget, long deadline) {
        ChampionsCosmosSavedData.CellRecord cell = job.cell();
        int width = cell.radius() * 2 + 1;
        int operations = 0;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        CosmosResourceProfile profile = ChampionsCosmosResourceRegistry.get(job.definition().resourceProfile());
        int richness = ChampionsCosmosSavedData.get(level).richness(job.definition().id(),
                level.m_7328_(), job.definition().richnessDefault());
        // The deadline is only checked every 32 operations.
        while (job.cursor() < job.total() && operations < workBudget
                && (operations <= 0 || (operations & 31) != 0 || System.nanoTime() < deadline)) {
            int index = job.cursor();
            int columnIndex = index / cell.depth();
            int layer = index % cell.depth();
            int relativeX = columnIndex % width - cell.radius();
            int relativeZ = columnIndex / width - cell.radius();
            int height = cell.terrainHeight(relativeX, relativeZ);
            // A negative height marks a column with no terrain. Layers are counted upward from the
            // world's minimum build height.
            if (height >= 0 && layer <= height) {
                mutable.m_122178_(cell.x() + relativeX, level.m_141937_() + layer,
                        cell.z() + relativeZ);
                BlockState current = level.m_8055_(mutable);
                // Only blocks in this tag are replaced; all others stay as they are.
                if (current.m_204336_(BlockTags.f_144266_)) {
                    BlockState target = selectResourceState(profile, richness, job.key(),
                            cell.seed(), index, layer, height);
                    if (target != null) {
                        // Flag 2 sends the change to clients without notifying neighbouring
                        // blocks.
                        level.m_7731_(mutable, target, 2);
                    }
                }
            }
            // The cursor advances for skipped slots too, so it always ends at total even where a
            // column is short or missing.
            job.advance();
            operations++;
        }
        return operations;
    }
    /// Una ficha de commit guarda el chunk y su lighting ya disparado.
	private record ChunkCommit(LevelChunk chunk, CompletableFuture<?> lighting) {}

	private static BlockState selectResourceState(CosmosResourceProfile profile, int richness,
			String key, long seed, int index, int layer, int height) {
		if (profile == null || profile.deposits().isEmpty()) return null;
		int effectiveDepth = Math.max(0, height - layer);
		// One noise value per key, seed, index and layer is shared by every deposit. The first
		// deposit that qualifies wins.
		long noise = PlanetVisualGenerator.stableSeed(key, seed)
				^ (long) index * -7046029254386353131L ^ (long) layer * -2960836687051489901L;
		for (CosmosResourceProfile.Deposit deposit : profile.deposits()) {
			if (richness < deposit.minRichness() || effectiveDepth < deposit.minDepth()
					|| effectiveDepth > deposit.maxDepth()) continue;
			// The chance is out of 10,000 and capped at 1,800 (18%). For example, 4 attempts at
			// richness 50 gives 4 * 100 * 50 / 100 = 200, a 2% chance.
			int chance = Math.max(0, Math.min(1800, deposit.attemptsPerChunk() * 100 * richness / 100));
			// floorMod keeps negative noise in 0..9999.
			if (Math.floorMod(noise, 10_000L) >= chance) continue;
			// An unparsable or unknown block id is skipped and the next deposit is tried. Air
			// never counts as a hit.
			try {
				Block block = BuiltInRegistries.f_256975_.m_7745_(
						ResourceLocation.parse(deposit.block()));
				if (block != Blocks.f_50016_) return block.m_49966_();
			} catch (RuntimeException ignored) {}
		}
		return null;
	}

	private static int processChunkBuildJob(ServerLevel current, BuildJob job, int columns, long deadline,
			Map<Long, ChunkAccess> chunks, int maxChunks, int maxChunksPerTick) {
		ChampionsCosmosSavedData.CellRecord cell = job.cell;
		ChampionsCosmosSavedData book = ChampionsCosmosSavedData.get(current);
		int width = cell.chunkWidth();
		ChampionsCosmosConfig.Values values = ChampionsCosmosConfig.get();
		int done = 0;
		// A commit stays queued until its lighting finishes. Its ticket is renewed each pass so
		// the 200-tick ticket does not expire meanwhile.
		Iterator<Map.Entry<Integer, ChunkCommit>> committed = job.commits.entrySet().iterator();
		while (committed.hasNext()) {
			Map.Entry<Integer, ChunkCommit> entry = committed.next();
			ChunkCommit pending = entry.getValue();
			ChunkPos pos = pending.chunk().m_7697_();
			current.m_7726_().m_8387_(SURFACE_BUILD_TICKET, pos, 0, pos);
			if (!pending.lighting().isDone()) continue;
			try {
				pending.lighting().join();
				ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
						pending.chunk(), current.m_7726_().m_7827_(), null, null);
				for (ServerPlayer watcher : current.m_7726_().f_8325_.m_183262_(pos, false)) {
					if (watcher.f_8906_ != null) watcher.f_8906_.m_9829_((Packet) packet);
				}
				boolean wasReady = book.landingReady(job.key());
				book.markChunkComplete(job.key(), entry.getKey());
				job.cursor = book.completedChunkCount(job.key());
				done++;
				if (!wasReady && book.landingReady(job.key())) {
					logSurfaceMilestone(current, job, "landing-ready");
				}
				if (job.cursor() >= job.total()) {
					logSurfaceMilestone(current, job, "complete");
				}
			} catch (RuntimeException error) {
				System.err.println("[DMZ Champions] Planet lighting failed for " + job.key()
						+ ": " + error);
				// A 100-tick pause is about five seconds at 20 TPS. It stops new planning, loading
				// and commits, but queued commits are still drained first.
				job.planningRetryTick = current.m_46467_() + 100L;
			} finally {
				current.m_7726_().m_8438_(SURFACE_BUILD_TICKET, pos, 0, pos);
				job.plans.remove(entry.getKey());
				committed.remove();
			}
		}
		if (current.m_46467_() < job.planningRetryTick) return done;
		// This counts prepared plans across all jobs, so surfacePreparedChunks is a server-wide
		// limit. Each job holds at most surfaceMaxLightingChunks + 1 plans.
		int preparedGlobally = BUILD_JOBS.values().stream()
				.mapToInt(candidate -> candidate.plans.size()).sum();
		while (job.plans.size() < values.surfaceMaxLightingChunks + 1
				&& preparedGlobally < values.surfacePreparedChunks) {
			int preparedChunk = job.nextChunk(current, book);
			if (preparedChunk < 0) break;
			// The chunk index is row-major. With width 4, index 6 is chunk offset (2, 1).
			int preparedChunkX = cell.minChunkX() + preparedChunk % width;
			int preparedChunkZ = cell.minChunkZ() + preparedChunk / width;
			try {
				// The deposits and resource seed are copied now, so the worker thread uses the
				// values from submit time.
				List<CosmosChunkPlan.Deposit> preparedDeposits = job.preparedDeposits.stream()
						.map(deposit -> new CosmosChunkPlan.Deposit(deposit.minDepth(),
								deposit.maxDepth(), deposit.chance(), deposit.state()))
						.toList();
				long preparedSeed = job.resourceSeed;
				job.plans.put(preparedChunk, CompletableFuture.supplyAsync(() -> CosmosChunkPlan.prepare(
						preparedChunkX, preparedChunkZ, cell.x(), cell.z(), cell.radius(),
						cell.buildRadius(), cell.seed(), cell.profile(), preparedSeed,
						preparedDeposits), CHUNK_PLANNERS));
				preparedGlobally++;
			} catch (RejectedExecutionException saturated) {
				break;
			}
		}
		for (int commitKey : job.loading.keySet()) {
			ChunkPos pos = new ChunkPos(cell.minChunkX() + commitKey % width,
					cell.minChunkZ() + commitKey / width);
			current.m_7726_().m_8387_(SURFACE_BUILD_TICKET, pos, 0, pos);
		}
		// Chunks waiting on lighting also count as loading, so surfaceMaxLightingChunks bounds
		// both stages across all jobs.
		int loadingGlobally = BUILD_JOBS.values().stream()
				.mapToInt(candidate -> candidate.commits.size() + candidate.loading.size()).sum();
		for (int preloadKey : job.plans.keySet()) {
			if (loadingGlobally >= values.surfaceMaxLightingChunks || System.nanoTime() >= deadline) {
				break;
			}
			if (job.commits.containsKey(preloadKey) || job.loading.containsKey(preloadKey)) continue;
			ChunkPos pos = new ChunkPos(cell.minChunkX() + preloadKey % width,
					cell.minChunkZ() + preloadKey / width);
			current.m_7726_().m_8387_(SURFACE_BUILD_TICKET, pos, 0, pos);
			job.loading.put(preloadKey,
					current.m_7726_().m_8431_(pos.f_45578_, pos.f_45579_, ChunkStatus.f_62326_, true)
							.thenApply(result -> {
								// A chunk that resolves to a wrapped proto chunk is unwrapped to
								// its live chunk. Any other non-FULL result fails the load future.
								ChunkAccess loaded = result.left()
										.orElseThrow(() -> new IllegalStateException(
												"Planet chunk unavailable: " + pos));
								if (loaded instanceof LevelChunk live) return live;
								if (loaded instanceof ImposterProtoChunk wrapped) {
									return wrapped.m_62768_();
								}
								throw new IllegalStateException(
										"Planet chunk is not FULL: " + pos);
							}));
			loadingGlobally++;
		}
		int startedChunks = 0;
		for (Map.Entry<Integer, CompletableFuture<CosmosChunkPlan>> ready
				: List.copyOf(job.plans.entrySet())) {
			if (chunks.size() >= Math.min(maxChunksPerTick, values.surfaceBatchChunksPerTick)
					|| startedChunks >= maxChunks || System.nanoTime() >= deadline) {
				break;
			}
			// A chunk is committed only once both its plan and its load have finished.
			if (job.commits.containsKey(ready.getKey()) || !ready.getValue().isDone()) continue;
			CompletableFuture<LevelChunk> loadedFuture = job.loading.get(ready.getKey());
			if (loadedFuture == null || !loadedFuture.isDone()) continue;
			CosmosChunkPlan plan;
			try {
				plan = ready.getValue().join();
			} catch (RuntimeException error) {
				job.plans.remove(ready.getKey());
				job.planningRetryTick = current.m_46467_() + 100L;
				job.loading.remove(ready.getKey());
				ChunkPos failedChunk = new ChunkPos(cell.minChunkX() + ready.getKey() % width,
						cell.minChunkZ() + ready.getKey() / width);
				current.m_7726_().m_8438_(SURFACE_BUILD_TICKET, failedChunk, 0, failedChunk);
				System.err.println("[DMZ Champions] Planet planning failed for " + job.key()
						+ ": " + error);
				break;
			}
			ChunkPos pos = new ChunkPos(plan.chunkX(), plan.chunkZ());
			current.m_7726_().m_8387_(SURFACE_BUILD_TICKET, pos, 0, pos);
			try {
				LevelChunk chunk = loadedFuture.join();
				chunks.put(pos.m_45588_(), chunk);
				Registry<Biome> biomes = current.m_9598_().m_175515_(Registries.f_256952_);
				// Biome coordinates are quarter resolution, so x * 4 mod 16 is the block offset
				// inside the chunk and indexes a 16x16 row-major region table. For example, biome
				// x 5 gives 20 mod 16 = 4. A null region falls back to LOWLAND.
				chunk.m_183442_((x, y, z, sampler) -> {
					CosmosPlanetTerrain.Region region = plan.regions()[
							Math.floorMod(z * 4, 16) * 16 + Math.floorMod(x * 4, 16)];
					return biomes.m_246971_(CosmosPlanetPalette.biome(cell.profile(),
							region == null ? CosmosPlanetTerrain.Region.LOWLAND : region));
				}, current.m_7726_().m_214994_().m_224579_());
				CompletableFuture<?> light = CosmosChunkWriter.apply(current, chunk, plan, cell,
						book.legacyBuildCursor(job.key()));
				// Completion is recorded only in a later pass, once the lighting future is done.
				job.commits.put(ready.getKey(), new ChunkCommit(chunk, light));
				job.loading.remove(ready.getKey());
				job.operations += plan.blocks().length;
				done++;
				startedChunks++;
			} catch (RuntimeException error) {
				// Here the plan is kept and only the load is dropped. After the retry tick, the
				// preload loop can load the chunk again.
				current.m_7726_().m_8438_(SURFACE_BUILD_TICKET, pos, 0, pos);
				job.loading.remove(ready.getKey());
				job.planningRetryTick = current.m_46467_() + 100L;
				System.err.println("[DMZ Champions] Planet commit failed for " + job.key()
						+ ": " + error);
				break;
			}
		}
		Runtime runtime = Runtime.getRuntime();
		job.peakHeapUsedMiB = Math.max(job.peakHeapUsedMiB,
				(runtime.totalMemory() - runtime.freeMemory()) / 1_048_576L);
		return done;
	}

	private static void logSurfaceMilestone(ServerLevel level, BuildJob job, String phase) {
		long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(
				System.nanoTime() - job.startedNanos);
		Runtime runtime = Runtime.getRuntime();
		long heapUsedMiB = (runtime.totalMemory() - runtime.freeMemory()) / 1_048_576L;
		job.peakHeapUsedMiB = Math.max(job.peakHeapUsedMiB, heapUsedMiB);
		float tickMillis = level.m_7654_().m_129903_();
		// The TPS estimate is capped at 20. A 100 ms tick gives 10.
		double tps = tickMillis <= 0.0F ? 20.0D : Math.min(20.0D, 1_000.0D / tickMillis);
		System.out.println("[DMZ Champions] surface " + phase
				+ " key=" + job.key()
				+ " elapsedMs=" + elapsedMillis
				+ " chunks=" + job.cursor() + "/" + job.total()
				+ " heapUsedMiB=" + heapUsedMiB
				+ " peakHeapUsedMiB=" + job.peakHeapUsedMiB
				+ " estimatedTps=" + String.format(Locale.ROOT, "%.2f", tps)
				+ " resumed=" + job.resumed
				+ " tick=" + level.m_7654_().m_129921_());
	}

	private static int processBuildJob(ServerLevel current, BuildJob job, int workBudget, long deadline,
			Map<Long, ChunkAccess> chunks, int maxChunks, int maxChunksPerTick) {
		ChampionsCosmosSavedData.CellRecord cell = job.cell;
		int width = cell.radius() * 2 + 1;
		int done = 0;
		Set<Long> touched = new HashSet<>();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// The deadline is only checked every 32 steps.
		while (job.cursor() < job.total() && done < workBudget
				&& (done <= 0 || (done & 31) != 0 || System.nanoTime() < deadline)) {
			int index = job.cursor();
			boolean legacy = cell.terrainVersion() == 0;
			// Legacy cells advance one cursor step per column at depth 0. Otherwise index = column
			// * depth + layer, so with depth 64, index 130 is column 2, layer 2.
			int column = legacy ? index : index / cell.depth();
			// Columns are row-major over a (2r+1)-wide square centred on the cell. With r = 2,
			// column 7 gives x = 0, z = -1.
			int x = column % width - cell.radius();
			int z = column / width - cell.radius();
			int depth = legacy ? 0 : index % cell.depth();
			int height = legacy ? 0 : job.height(column, x, z);
			// A negative height means the column has no blocks, and the whole column is skipped.
			if (!legacy && height < 0) {
				job.completeColumn(column, cell.depth());
				done++;
				continue;
			}
			// Layers above the surface height are skipped by finishing the column.
			if (!legacy && depth > height) {
				job.completeColumn(column, cell.depth());
				done++;
				continue;
			}
			// floorDiv maps negative block coordinates to the right chunk, so -1 is in chunk -1.
			int chunkX = Math.floorDiv(cell.x() + x, 16);
			int chunkZ = Math.floorDiv(cell.z() + z, 16);
			long key = ChunkPos.m_45589_(chunkX, chunkZ);
			ChunkAccess chunk = chunks.get(key);
			if (chunk == null) {
				// Breaking leaves the cursor unchanged, so the next call resumes at the same
				// index.
				if (chunks.size() >= maxChunksPerTick || touched.size() >= maxChunks) break;
				chunk = current.m_6522_(chunkX, chunkZ, ChunkStatus.f_62326_, true);
				if (chunk == null) break;
				chunks.put(key, chunk);
			}
			touched.add(key);
			// Biomes are filled once per chunk per job. The map caches one holder per biome
			// column, so every y in that column shares one terrain sample.
			if (cell.periodic() && job.biomeChunks.add(key)) {
				Registry<Biome> biomes = current.m_9598_().m_175515_(Registries.f_256952_);
				Map<Long, Holder<Biome>> columns = new HashMap<>();
				chunk.m_183442_((biomeX, y, biomeZ, sampler) -> columns.computeIfAbsent(
						ChunkPos.m_45589_(biomeX, biomeZ), ignored -> biomes.m_246971_(
								CosmosPlanetPalette.biome(cell.profile(),
										CosmosPlanetTerrain.sample(cell.seed(),
												biomeX * 4 - cell.x(), biomeZ * 4 - cell.z(),
												cell.radius()).region()))),
						current.m_7726_().m_214994_().m_224579_());
				chunk.m_8092_(true);
			}
			pos.m_122178_(cell.x() + x, current.m_141937_() + depth,
					cell.z() + z);
			// Only air positions are written, so existing blocks are never replaced. Flag 18 sends
			// the change to clients without neighbour shape updates.
			if (chunk.m_8055_(pos).m_60795_()) {
				BlockState state = job.state(index, depth, height);
				if (!state.m_60795_()) {
					current.m_7731_(pos, state, 18);
				}
			}
			done++;
			if (!legacy && depth >= height) job.completeColumn(column, cell.depth());
			else job.advance();
		}
		return done;
	}

	private static void announceSurfaceProgress(ServerLevel level, BuildJob job, long tick,
			boolean complete) {
		int percent = complete ? 100
				: Math.max(0, Math.min(99, (int) (job.cursor() * 100L / job.total())));
		if (!complete && !job.shouldAnnounce(tick, percent)) return;
		boolean delivered = false;
		for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
			CosmosEntryAttempt pending = PENDING_ENTRIES.get(player.m_20148_());
			if (pending == null || !pending.key().equals(job.key())) continue;
			player.m_5661_(Component.m_237110_(
					"dragonminez.cosmos.surface_preparing_progress", percent), true);
			delivered = true;
		}
		// The throttle advances only when someone received the message, or on completion.
		if (delivered || complete) job.markAnnounced(tick, percent);
	}

	private static void cleanupCooldowns(long tick) {
		// Cooldowns end on their expiry tick, while exit intents still hold on theirs.
		ENTRY_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() <= tick);
		SURFACE_EXIT_INTENTS.entrySet().removeIf(entry -> entry.getValue().expires() < tick);
	}

	private static void tickSolarExposure(ServerLevel level) {
		CosmosBodyDefinition sun = definition("dragonminez:sun");
		if (sun == null) return;
		Set<UUID> viewers = new HashSet<>();
		Vec3 center = new Vec3(sun.x(), sun.y(), sun.z());
		for (ServerPlayer player : level.m_6907_()) {
			viewers.add(player.m_20148_());
			if (!player.m_6084_() || player.m_7500_()
					|| player.m_5833_()) {
				SOLAR_EXPOSURE_TICKS.remove(player.m_20148_());
				continue;
			}
			double distance = player.m_20191_().m_82399_().m_82554_(center);
			double intensity = SolarExposure.intensity(distance, sun.collisionRadius());
			if (!Double.isFinite(intensity) || intensity <= 0.0D) {
				SOLAR_EXPOSURE_TICKS.remove(player.m_20148_());
				continue;
			}
			intensity = Math.max(0.0D, Math.min(1.0D, intensity));
			int exposed = SOLAR_EXPOSURE_TICKS.merge(player.m_20148_(), 1, Integer::sum);
			// Damage lands once every 20 consecutive exposed ticks. Leaving exposure resets the
			// count.
			if (exposed % 20 != 0) continue;
			BigDecimal maximum = safeDecimal(ChampionsExactHealthService.maximum(player));
			if (maximum.signum() <= 0) {
				maximum = BigDecimal.valueOf(Math.max(1.0F, player.m_21233_()));
			}
			// The damage fraction is (1 + 9 * intensity) / 100, which runs from 1% to 10% of
			// maximum health. Intensity 0.5 gives 5.5%.
			BigDecimal percentage = BigDecimal.ONE.add(BigDecimal.valueOf(9.0D)
					.multiply(BigDecimal.valueOf(intensity), MC)).movePointLeft(2);
			BigDecimal damage = maximum.multiply(percentage, MC);
			if (damage.signum() <= 0) continue;
			DamageSource source;
			try {
				source = MainDamageTypes.solarHeat(level);
			} catch (RuntimeException ignored) {
				source = level.m_269111_().m_269264_();
			}
			if (ChampionsExactHealthService.isExact(player)) {
				ChampionsExactHealthService.damage(null, player, damage, source, true,
						UUID.randomUUID(), "dragonminez:solar_heat");
			} else if (player.m_6084_()) {
				// The value is clamped to the smallest normal positive float, so a tiny damage
				// never becomes zero.
				float fallback = Math.max(1.1754944E-38F, Math.min(Float.MAX_VALUE, damage.floatValue()));
				player.m_6469_(source, fallback);
			}
			// The heat level is that percentage rounded half-up and clamped to 1..10, so 5.5%
			// shows as 6.
			int heatLevel = Math.max(1, Math.min(10, percentage.movePointRight(2)
					.setScale(0, RoundingMode.HALF_UP).intValue()));
			player.m_5661_(Component.m_237110_("dragonminez.cosmos.solar_heat", heatLevel), true);
		}
		// Counters are dropped for players no longer in this level.
		SOLAR_EXPOSURE_TICKS.keySet().removeIf(id -> !viewers.contains(id));
	}

	private static void sendIntactSnapshot(ServerPlayer player, CosmosBodyDefinition definition) {
		sendSnapshot(player, definition, false);
	}

	private static void sendSnapshot(ServerPlayer player, CosmosBodyDefinition definition, boolean removed) {
		if (player == null || definition == null || NetworkHandler.INSTANCE == null) return;
		if (!sameDefinitionScope(definition, player)) return;
		ChampionsCosmosSavedData book = data(player);
		String instanceKey = bodyKey(definition.id(), player, true);
		// The key built with the flag set is tried first. The key built without it is the
		// fallback.
		ChampionsCosmosSavedData.BodyRecord record = book.body(instanceKey);
		if (record == null) {
			instanceKey = bodyKey(definition.id(), player, false);
			record = book.body(instanceKey);
		}
		// A body whose record shows mining breakage is always sent as removed.
		boolean effectiveRemoved = removed || (record != null && record.miningBroken());
		NetworkHandler.sendToPlayer(snapshot(player, instanceKey, definition, book, record,
				effectiveRemoved, discovered(player, definition.id())), player);
	}

	private static void sendRemoveSnapshot(ServerPlayer player, CosmosBodyDefinition definition) {
		sendSnapshot(player, definition, true);
	}

    /**
     * Generates bodies for newly active sectors, sends each player the nearest valid procedural
     * bodies within capacity, then drops bodies from sectors no longer observed.
     */
    private static void updateObservedSectors(ServerLevel level) {
        if (OBSERVED_SECTORS_LAZY) {
            updateObservedSectorsLazy(level);
            return;
        }
        String space = ChampionsCosmosConfig.get().spaceDimension;
        if (!level.m_46472_().m_135782_().toString().equals(space)) {
            return;
        }
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        List<CosmosSector> players = new ArrayList<>();
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_9236_() == level) {
                // floor before floorDiv keeps negative coordinates in the lower sector: x = -0.5
                // becomes -1 and lands in sector -1, not 0.
                players.add(new CosmosSector(Math.floorDiv((int) Math.floor(player.m_20185_()), proceduralSectorSize()),
                        Math.floorDiv((int) Math.floor(player.m_20189_()), proceduralSectorSize())));
            }
        }
        Set<CosmosSector> previous = new HashSet<>();
        for (String value : OBSERVED_SECTORS) {
            String[] coordinates = value.split(":");
            previous.add(new CosmosSector(Integer.parseInt(coordinates[0]), Integer.parseInt(coordinates[1])));
        }
        Set<CosmosSector> active = CosmosSector.select(players, previous, config.sectorActivationRadius, config.maxActiveSectors);
        Set<String> values = new HashSet<>();
        ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(level);
        Set<String> persistent = saved.persistentIds();
        List<CosmosBodyDefinition> anchors = ChampionsCosmosRegistry.all();
        List<CosmosBodyDefinition> retainedAnchors = new ArrayList<>();
        // Envelopes hold registry anchors, then retained and live non-asteroid bodies, then
        // asteroids; relocateAsteroid checks new asteroids against all of them.
        saved.retainedDefinitionSnapshot().values().stream()
                .filter(definition -> definition.kind() != CosmosBodyKind.ASTEROID)
                .forEach(retainedAnchors::add);
        PROCEDURAL_DEFINITIONS.values().stream()
                .filter(definition -> definition.kind() != CosmosBodyKind.ASTEROID)
                .forEach(retainedAnchors::add);
        List<CosmosBodyDefinition> envelopes = new ArrayList<>(anchors);
        envelopes.addAll(retainedAnchors);
        saved.retainedDefinitionSnapshot().values().stream()
                .filter(definition -> definition.kind() == CosmosBodyKind.ASTEROID)
                .forEach(envelopes::add);
        PROCEDURAL_DEFINITIONS.values().stream()
                .filter(definition -> definition.kind() == CosmosBodyKind.ASTEROID)
                .forEach(envelopes::add);
        for (CosmosSector sector : active) {
            values.add(sector.key());
            // Only sectors that were not observed last update generate bodies, so a sector is
            // generated once while it stays active.
            if (OBSERVED_SECTORS.contains(sector.key())) continue;
            int added = 0;
            for (CosmosBodyDefinition generated : ChampionsCosmosRegistry.spacedProcedural(
                    level.m_7328_(), sector.x(), sector.z(), persistent)) {
                CosmosBodyDefinition retained = saved.retainedDefinition(generated.id());
                CosmosBodyDefinition resolved = retained == null
                        ? generated
                        : ChampionsCosmosRegistry.migrateLegacyRetained(retained);
                // migrateLegacyRetained returning a different instance marks a migrated
                // definition, which is written back so the migration is not repeated.
                if (retained != null && resolved != retained) {
                    saved.replaceRetainedDefinition(resolved);
                }
                if (resolved.kind() == CosmosBodyKind.ASTEROID) {
                    CosmosBodyDefinition accepted = ChampionsCosmosRegistry.relocateAsteroid(
                            resolved, envelopes, 8.0);
                    // A null result means no spot outside the envelopes was found; the body is
                    // skipped for this pass and does not use a slot of the sector cap.
                    if (accepted == null) {
                        logDebug("retired asteroid inside celestial envelope body=%s",
                                resolved.id());
                        continue;
                    }
                    if (accepted != resolved) {
                        resolved = accepted;
                        saved.replaceRetainedDefinition(resolved);
                        logDebug("relocated retained asteroid body=%s x=%.1f y=%.1f z=%.1f",
                                resolved.id(), resolved.x(), resolved.y(), resolved.z());
                    }
                    // Each accepted asteroid joins the envelopes, so later asteroids in this pass
                    // are kept clear of it as well.
                    envelopes.add(resolved);
                }
                // Only persistent ids are written to saved data; the rest are regenerated from the
                // seed.
                if (persistent.contains(resolved.id())) {
                    saved.retainDefinition(resolved);
                }
                // The cap is checked only after relocation, the envelope add and retention, so the
                // body that reaches it is already in envelopes and may already be retained; it is
                // only kept out of PROCEDURAL_DEFINITIONS. With maxBodiesPerSector 3, counts 0, 1
                // and 2 pass and the fourth body breaks. Asteroids retired above never reach this
                // count.
                if (added++ >= config.maxBodiesPerSector) break;
                // putIfAbsent keeps a definition already loaded; surfaces are invalidated only
                // when a new id is added.
                if (PROCEDURAL_DEFINITIONS.putIfAbsent(resolved.id(), resolved) == null) {
                    invalidateCanonicalSurfaces();
                }
            }
        }
        // The observed set is replaced, not merged, so a sector that drops out is generated again
        // when it comes back.
        OBSERVED_SECTORS.clear();
        OBSERVED_SECTORS.addAll(values);
        Set<String> validProcedural = new HashSet<>();
        PROCEDURAL_DEFINITIONS.forEach((id, definition) -> {
            String[] parts = id.split("/");
            // Procedural ids carry the sector in parts 1 and 2, so "a/3/-2/b" belongs to sector
            // key "3:-2". Ids with fewer than four parts are never pruned by sector.
            if (parts.length < 4 || OBSERVED_SECTORS.contains(parts[1] + ":" + parts[2])) {
                validProcedural.add(id);
            }
        });
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_9236_() != level) continue;
            Set<String> delivered = PROCEDURAL_DELIVERED.computeIfAbsent(
                    player.m_20148_(), ignored -> new HashSet<>());
            // Procedural bodies get what is left of 512 slots after registry and temporary bodies.
            // For example 40 registry and 12 temporary leave 460; the result is never below 0.
            int capacity = Math.max(0, 512
                - ChampionsCosmosRegistry.all().size()
                - TEMPORARY_DEFINITIONS.size());
            List<String> closest = PROCEDURAL_DEFINITIONS.values().stream()
                    .filter(definition -> validProcedural.contains(definition.id()))
                    .filter(definition -> bodyVisibleInSector(definition, player, config))
                    .sorted(Comparator.comparingDouble((CosmosBodyDefinition definition) ->
                                    player.m_20182_().m_82557_(new Vec3(
                                            definition.x(), definition.y(), definition.z())))
                            .thenComparing(CosmosBodyDefinition::id))
                    .limit(capacity)
                    .map(CosmosBodyDefinition::id)
                    .toList();
            // Iterates a copy because entries are removed from delivered inside the loop. A body
            // stays delivered only while it is still valid and still among the closest.
            for (String staleId : new HashSet<>(delivered)) {
                if (validProcedural.contains(staleId) && closest.contains(staleId)) continue;
                CosmosBodyDefinition definition = PROCEDURAL_DEFINITIONS.get(staleId);
                if (definition != null) sendRemoveSnapshot(player, definition);
                delivered.remove(staleId);
            }
            for (String id : closest) {
                // add returns false for an id already sent, so each body is sent once until it is
                // removed.
                if (!delivered.add(id)) continue;
                sendIntactSnapshot(player, PROCEDURAL_DEFINITIONS.get(id));
            }
        }
        // Pruning runs after every player was sent removals, because sendRemoveSnapshot needs the
        // definition still in the map; retainAll is true only when something was dropped.
        if (PROCEDURAL_DEFINITIONS.keySet().retainAll(validProcedural)) {
            invalidateCanonicalSurfaces();
        }
    }

    private static void updateObservedSectorsLazy(ServerLevel level) {
        String space = ChampionsCosmosConfig.get().spaceDimension;
        if (!level.m_46472_().m_135782_().toString().equals(space)) {
            return;
        }
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        List<CosmosSector> players = new ArrayList<>();
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_9236_() == level) {
                players.add(new CosmosSector(Math.floorDiv((int) Math.floor(player.m_20185_()), proceduralSectorSize()),
                        Math.floorDiv((int) Math.floor(player.m_20189_()), proceduralSectorSize())));
            }
        }
        Set<CosmosSector> previous = new HashSet<>();
        for (String value : OBSERVED_SECTORS) {
            String[] coordinates = value.split(":");
            previous.add(new CosmosSector(Integer.parseInt(coordinates[0]), Integer.parseInt(coordinates[1])));
        }
        Set<CosmosSector> active = CosmosSector.select(players, previous, config.sectorActivationRadius, config.maxActiveSectors);
        Set<String> values = new HashSet<>();
        ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(level);
        // persistent and envelopes are filled in the same block, so persistent is set whenever a
        // sector reaches the generation loop.
        Set<String> persistent = null;
        List<CosmosBodyDefinition> envelopes = null;
        for (CosmosSector sector : active) {
            values.add(sector.key());
            if (OBSERVED_SECTORS.contains(sector.key())) continue;
            // Anchors are only gathered once a newly observed sector needs them.
            if (envelopes == null) {
                persistent = saved.persistentIds();
                List<CosmosBodyDefinition> anchors = ChampionsCosmosRegistry.all();
                List<CosmosBodyDefinition> retainedAnchors = new ArrayList<>();
                saved.retainedDefinitionSnapshot().values().stream()
                        .filter(definition -> definition.kind() != CosmosBodyKind.ASTEROID)
                        .forEach(retainedAnchors::add);
                PROCEDURAL_DEFINITIONS.values().stream()
                        .filter(definition -> definition.kind() != CosmosBodyKind.ASTEROID)
                        .forEach(retainedAnchors::add);
                envelopes = new ArrayList<>(anchors);
                envelopes.addAll(retainedAnchors);
                saved.retainedDefinitionSnapshot().values().stream()
                        .filter(definition -> definition.kind() == CosmosBodyKind.ASTEROID)
                        .forEach(envelopes::add);
                PROCEDURAL_DEFINITIONS.values().stream()
                        .filter(definition -> definition.kind() == CosmosBodyKind.ASTEROID)
                        .forEach(envelopes::add);
            }
            int added = 0;
            for (CosmosBodyDefinition generated : ChampionsCosmosRegistry.spacedProcedural(
                    level.m_7328_(), sector.x(), sector.z(), persistent)) {
                CosmosBodyDefinition retained = saved.retainedDefinition(generated.id());
                CosmosBodyDefinition resolved = retained == null
                        ? generated
                        : ChampionsCosmosRegistry.migrateLegacyRetained(retained);
                if (retained != null && resolved != retained) {
                    saved.replaceRetainedDefinition(resolved);
                }
                if (resolved.kind() == CosmosBodyKind.ASTEROID) {
                    CosmosBodyDefinition accepted = ChampionsCosmosRegistry.relocateAsteroid(
                            resolved, envelopes, 8.0);
                    if (accepted == null) {
                        logDebug("retired asteroid inside celestial envelope body=%s",
                                resolved.id());
                        continue;
                    }
                    if (accepted != resolved) {
                        resolved = accepted;
                        saved.replaceRetainedDefinition(resolved);
                        logDebug("relocated retained asteroid body=%s x=%.1f y=%.1f z=%.1f",
                                resolved.id(), resolved.x(), resolved.y(), resolved.z());
                    }
                    envelopes.add(resolved);
                }
                if (persistent.contains(resolved.id())) {
                    saved.retainDefinition(resolved);
                }
                if (added++ >= config.maxBodiesPerSector) break;
                if (PROCEDURAL_DEFINITIONS.putIfAbsent(resolved.id(), resolved) == null) {
                    invalidateCanonicalSurfaces();
                }
            }
        }
        OBSERVED_SECTORS.clear();
        OBSERVED_SECTORS.addAll(values);
        Set<String> validProcedural = new HashSet<>();
        // Sector coordinates are parsed once per update and shared by all players; a null entry
        // makes the body invisible to everyone.
        Map<String, int[]> sectors = new HashMap<>();
        PROCEDURAL_DEFINITIONS.forEach((id, definition) -> {
            String[] parts = id.split("/");
            if (parts.length >= 4 && !OBSERVED_SECTORS.contains(parts[1] + ":" + parts[2])) {
                return;
            }
            validProcedural.add(id);
            int[] bodySector = null;
            if (parts.length >= 4) {
                try {
                    bodySector = new int[]{Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
                } catch (NumberFormatException ignored) {
                    // malformed sector coordinates leave the body without a sector
                }
            }
            sectors.put(id, bodySector);
        });
        // Computed on the first player in the level and reused for the rest.
        int capacity = -1;
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_9236_() != level) continue;
            Set<String> delivered = PROCEDURAL_DELIVERED.computeIfAbsent(
                    player.m_20148_(), ignored -> new HashSet<>());
            if (capacity < 0) {
                capacity = Math.max(0, 512
                    - ChampionsCosmosRegistry.all().size()
                    - TEMPORARY_DEFINITIONS.size());
            }
            int playerSectorX = Math.floorDiv(
                    (int) Math.floor(player.m_20185_()), proceduralSectorSize());
            int playerSectorZ = Math.floorDiv(
                    (int) Math.floor(player.m_20189_()), proceduralSectorSize());
            List<String> closest = PROCEDURAL_DEFINITIONS.values().stream()
                    .filter(definition -> validProcedural.contains(definition.id()))
                    .filter(definition -> sectorVisible(sectors.get(definition.id()), definition.id(),
                            playerSectorX, playerSectorZ, delivered, config))
                    .sorted(Comparator.comparingDouble((CosmosBodyDefinition definition) ->
                                    player.m_20182_().m_82557_(new Vec3(
                                            definition.x(), definition.y(), definition.z())))
                            .thenComparing(CosmosBodyDefinition::id))
                    .limit(capacity)
                    .map(CosmosBodyDefinition::id)
                    .toList();
            for (String staleId : new HashSet<>(delivered)) {
                if (validProcedural.contains(staleId) && closest.contains(staleId)) continue;
                CosmosBodyDefinition definition = PROCEDURAL_DEFINITIONS.get(staleId);
                if (definition != null) sendRemoveSnapshot(player, definition);
                delivered.remove(staleId);
            }
            for (String id : closest) {
                if (!delivered.add(id)) continue;
                sendIntactSnapshot(player, PROCEDURAL_DEFINITIONS.get(id));
            }
        }
        if (PROCEDURAL_DEFINITIONS.keySet().retainAll(validProcedural)) {
            invalidateCanonicalSurfaces();
        }
    }

    /**
     * Visibility is a square of sectors around the player, not a circle.
     */
    private static boolean sectorVisible(
            int[] body,
            String id,
            int playerSectorX,
            int playerSectorZ,
            Set<String> delivered,
            ChampionsCosmosConfig.Values config) {
        // Bodies without a parsed sector are never shown through this path.
        if (body == null) return false;
        // Already delivered bodies stay visible one sector further out.
        int radius = config.sectorActivationRadius
                + (delivered != null && delivered.contains(id) ? 1 : 0);
        return Math.abs(body[0] - playerSectorX) <= radius
                && Math.abs(body[1] - playerSectorZ) <= radius;
    }

    /**
     * Same square test as sectorVisible, but it parses the id and reads the delivered set per
     * call; ids with fewer than four parts or non-numeric sectors are never visible.
     */
    private static boolean bodyVisibleInSector(
            CosmosBodyDefinition definition,
            ServerPlayer player,
            ChampionsCosmosConfig.Values config) {
        if (definition == null || player == null) return false;
        String[] parts = definition.id().split("/");
        if (parts.length < 4) return false;
        int bodySectorX;
        int bodySectorZ;
        try {
            bodySectorX = Integer.parseInt(parts[1]);
            bodySectorZ = Integer.parseInt(parts[2]);
        } catch (NumberFormatException ignored) {
            return false;
        }
        int playerSectorX = Math.floorDiv(
                (int) Math.floor(player.m_20185_()), proceduralSectorSize());
        int playerSectorZ = Math.floorDiv(
                (int) Math.floor(player.m_20189_()), proceduralSectorSize());
        Set<String> delivered = PROCEDURAL_DELIVERED.get(player.m_20148_());
        int radius = config.sectorActivationRadius
                + (delivered != null && delivered.contains(definition.id()) ? 1 : 0);
        return Math.abs(bodySectorX - playerSectorX) <= radius
                && Math.abs(bodySectorZ - playerSectorZ) <= radius;
    }

    private static BigDecimal safeDecimal(BigDecimal value) {
        // Null, and any value requireDecimal rejects, become zero; stripTrailingZeros makes 1.50
        // and 1.5 equal under equals.
        if (value == null) return BigDecimal.ZERO;
        try {
            return ExactNumericPolicy.requireDecimal(value).stripTrailingZeros();
        } catch (RuntimeException ignored) {
            return BigDecimal.ZERO;
        }
    }

    private static void impactFeedback(ServerPlayer player, String messageKey, String bodyId) {
        // A null key sends nothing and does not start the cooldown.
        if (messageKey == null) return;
        impactFeedback(player, Component.m_237115_(messageKey));
    }

    private static void impactFeedback(ServerPlayer player, Component component) {
        if (player == null || component == null) return;
        long now = player.f_8924_.m_129921_();
        // Feedback is dropped, not queued, while now is before readyAt; a shown message pushes
        // readyAt 20 ahead of now.
        long readyAt = IMPACT_FEEDBACK_COOLDOWNS.getOrDefault(player.m_20148_(), 0L);
        if (now < readyAt) return;
        IMPACT_FEEDBACK_COOLDOWNS.put(player.m_20148_(), now + 20L);
        player.m_5661_(component, true);
    }

    static void resendBody(String bodyId) {
        resendBody(bodyId, null);
    }

    /**
     * A null recipients set means every online player is considered.
     */
    static void resendBody(String bodyId, Set<UUID> recipients) {
        MinecraftServer server = ChampionsCosmosService.server;
        CosmosBodyDefinition definition = definition(bodyId);
        if (server == null || definition == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (recipients != null && !recipients.contains(player.m_20148_())) continue;
            boolean currentBody = definition.id().equals(currentBody(player));
            // Procedural bodies are recognised by this id prefix.
            boolean undeliveredProcedural = definition.id().startsWith("dragonminez:procedural/")
                    && !PROCEDURAL_DELIVERED.getOrDefault(player.m_20148_(), Set.of())
                    .contains(definition.id());
            // A player's current body is always sent; otherwise procedural bodies not yet
            // delivered to that player and players outside the space dimension are skipped.
            if (!currentBody && (undeliveredProcedural
                    || !player.m_9236_().m_46472_().m_135782_().toString()
                    .equals(ChampionsCosmosConfig.get().spaceDimension))) continue;
            sendIntactSnapshot(player, definition);
        }
    }

    private static void impactEffects(ServerPlayer player, Vec3 position) {
        // Effects are only played when the player's level is a ServerLevel.
        if (player == null || position == null || !(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_8767_(ParticleTypes.f_123810_, position.f_82479_, position.f_82480_, position.f_82481_,
                18, 0.8, 0.8, 0.8, 0.04);
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                SoundEvents.f_144243_, SoundSource.PLAYERS, 0.55f, 1.35f);
    }

    private static void logDebug(String message, Object... args) {
        if (ChampionsCosmosConfig.get().debug) {
            LogUtil.debug(Env.SERVER, "[COSMOS] " + message, args);
        }
    }

    private static void broadcastState(
            String recipient,
            ChampionsCosmosSavedData.BodyRecord record,
            CosmosBodyDefinition definition,
            boolean retiredSnapshot) {
        MinecraftServer server = ChampionsCosmosService.server;
        if (server == null || record == null || definition == null) return;
        if (NetworkHandler.INSTANCE == null) return;
        ChampionsCosmosSavedData saved = dataForDefinition(definition);
        String targetDimension = recipient;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!sameDefinitionScope(definition, player)) continue;
            // Non-procedural bodies count as observed by everyone; procedural ones only by their
            // current-body player or players they were delivered to.
            boolean observed = !definition.id().startsWith("dragonminez:procedural/")
                    || definition.id().equals(currentBody(player))
                    || PROCEDURAL_DELIVERED.getOrDefault(player.m_20148_(), Set.of())
                    .contains(definition.id());
            if (!observed) continue;
            // A recipient with "@" targets an instance: "x@3" reaches only players whose
            // membership generation is 3. Other recipients reach players in the space dimension or
            // standing on this body.
            if (targetDimension.contains("@")) {
                ChampionsInstanceMembership membership =
                        ChampionsInstanceService.membership(player);
                if (!targetDimension.endsWith("@" + membership.generation())) continue;
            } else if (!player.m_9236_().m_46472_().m_135782_().toString()
                    .equals(ChampionsCosmosConfig.get().spaceDimension)
                    && !definition.id().equals(currentBody(player))) {
                continue;
            }
            NetworkHandler.sendToPlayer(snapshot(
                            player,
                            targetDimension,
                            definition,
                            saved,
                            record,
                            retiredSnapshot,
                            discovered(player, definition.id())),
                    player);
        }
    }

    public static PlanetVisualDefinition visualDefinition(String id, ServerPlayer player) {
        CosmosBodyDefinition definition = definition(id);
        if (definition == null) {
            return null;
        }
        // Without a player the unscoped record from the server's saved data is used. That is null
        // when the server is not yet known.
        ChampionsCosmosSavedData saved = player == null
                ? server == null ? null : ChampionsCosmosSavedData.get(server.m_129783_())
                : data(player);
        // With a player, the lookup tries the true variant of bodyKey first and falls back to the
        // false variant when no record exists there.
        String key = player == null ? definition.id() : bodyKey(definition.id(), player, true);
        ChampionsCosmosSavedData.BodyRecord record = saved == null ? null : saved.body(key);
        if (record == null && player != null) {
            key = bodyKey(definition.id(), player, false);
            record = saved.body(key);
        }
        // The record may still be null here. The identity is then derived from the definition
        // alone.
        return visualIdentity(definition, key, saved, record).resolve();
    }

    public static int universeVisualGenerationVersion(ServerPlayer player) {
        if (player == null) {
            return 1;
        }
        // Returns the per-player universe visual version, or 1 when no player is given.
        return data(player).universeVisualGenerationVersion();
    }

    public static int universeVisualGenerationVersion() {
        // Falls back to version 1 when the server is not yet known.
        return server == null ? 1 : ChampionsCosmosSavedData.get(server.m_129783_()).universeVisualGenerationVersion();
    }

    private static ChampionsCosmosSavedData dataForDefinition(CosmosBodyDefinition definition) {
        MinecraftServer current = server;
        return current == null ? null : ChampionsCosmosSavedData.get(current.m_129783_());
    }

    private static VisualIdentity visualIdentity(CosmosBodyDefinition definition, String key,
                                                 ChampionsCosmosSavedData saved,
                                                 ChampionsCosmosSavedData.BodyRecord record) {
        // A null definition yields a fixed identity of seed 0, "ROCKY" and version 1.
        if (definition == null) {
            return new VisualIdentity(0L, "ROCKY", 1);
        }
        // A stored identity always wins over a freshly derived one, so a body keeps its look once
        // persisted.
        if (record != null && record.hasVisualIdentity()) {
            // Procedural bodies stored with the first visual generation are upgraded to version 2.
            if (definition.id().startsWith("dragonminez:procedural/")
                    && !definition.hasVisualGenerationVersionOverride()
                    && record.visualGenerationVersion() == 1
                    && saved != null
                    && record.setVisualIdentity(record.visualSeed(), record.visualProfile(), 2)) {
                saved.m_77762_();
            }
            return new VisualIdentity(record.visualSeed(), record.visualProfile(), record.visualGenerationVersion());
        }
        // Version precedence: the definition override first, then the universe version from saved
        // data, then 1 when there is no saved data. Procedural bodies without an override are then
        // forced to 2.
        int version = definition.hasVisualGenerationVersionOverride()
                ? definition.visualGenerationVersionOverride()
                : saved == null ? 1 : saved.universeVisualGenerationVersion();
        if (!definition.hasVisualGenerationVersionOverride()
                && definition.id().startsWith("dragonminez:procedural/")) {
            version = 2;
        }
        // Without a server the universe seed is 0, so stableSeed still gives a repeatable value
        // for the id.
        long universeSeed = server == null || server.m_129783_() == null ? 0L : server.m_129783_().m_7328_();
        long seed = definition.hasVisualSeedOverride() ? definition.visualSeedOverride()
                : PlanetVisualGenerator.stableSeed(definition.id(), universeSeed);
        String profile = definition.visualProfile();
        // A null or blank profile falls back to the archetype derived from the body kind.
        if (profile == null || profile.isBlank()) {
            profile = PlanetVisualArchetype.fromBodyKind(definition.kind()).name();
        }
        return new VisualIdentity(seed, profile, version);
    }

    private static String climateProfile(CosmosBodyDefinition body, VisualIdentity visual) {
        return CosmosPlanetClimate.choose(body.surfaceProfile(), visual.resolve(), visual.seed()).name();
    }

    private static Boolean activeFlySkillCheck(StatsData data) {
        // A missing fly skill counts as inactive.
        Skill fly = data.getSkills().getSkill("fly");
        return fly != null && fly.isActive();
    }

    private static Boolean notAliveCheck(StatsData stats) {
        return !stats.getStatus().isAlive();
    }

    /**
     * Death, stun, charging and an active CombatTimer cooldown block travel even for pods.
     */
    private static Boolean clientTravelAllowedCheck(boolean pod, ServerPlayer player, StatsData data) {
        if (!data.getStatus().isAlive()
                || data.getStatus().isStunned()
                || data.getStatus().isActionCharging()
                || data.getCooldowns().hasCooldown("CombatTimer")) {
            return false;
        }
        if (pod) {
            return true;
        }
        // Without a pod, travel requires an active fly skill above level 0, energy above zero and
        // flight not hard-stopped by gravity.
        Skill fly = data.getSkills().getSkill("fly");
        return fly != null
                && fly.isActive()
                && fly.getLevel() > 0
                && data.getResources().getCurrentEnergy() > 0.0F
                && !GravityLogic.isFlightHardStopped(player);
    }
    private enum RegenerationState {QUEUED, RUNNING, COMPLETED, FAILED, CANCELLED}

    private static final class RegenerationJob {
        private final UUID id;
        private final String bodyId;
        private final CosmosRegenerationMode mode;
        private RegenerationState state;
        private float progress;
        private String reason;
        private final UUID owner;
        private final long createdTick;
        private final CosmosBodyDefinition definition;
        private final String key;
        private final ServerLevel level;
        private final ChampionsCosmosSavedData.CellRecord cell;
        private int cursor;
        private RegenerationJob(UUID id, String bodyId, CosmosRegenerationMode mode, RegenerationState state,
                                float progress, String reason, UUID owner, long createdTick,
                                CosmosBodyDefinition definition, String key, ServerLevel level,
                                ChampionsCosmosSavedData.CellRecord cell) {
            this.id = id; this.bodyId = bodyId; this.mode = mode; this.state = state;
            // Progress is clamped to 0..100. A null reason or key is stored as an empty string.
            this.progress = Math.max(0.0F, Math.min(100.0F, progress));
            this.reason = reason == null ? "" : reason; this.owner = owner;
            this.createdTick = createdTick; this.definition = definition;
            this.key = key == null ? "" : key; this.level = level; this.cell = cell;
        }
        static RegenerationJob failed(UUID id, String bodyId, CosmosRegenerationMode mode, UUID owner,
                                      long createdTick, String reason) {
            return new RegenerationJob(id, bodyId, mode, RegenerationState.FAILED, 0.0F, reason, owner,
                    createdTick, null, "", null, null);
        }
        static RegenerationJob oreScan(UUID id, CosmosBodyDefinition definition, String key, ServerLevel level,
                                       ChampionsCosmosSavedData.CellRecord cell, UUID owner, long createdTick) {
            return new RegenerationJob(id, definition.id(), CosmosRegenerationMode.ORES_ONLY,
                    RegenerationState.QUEUED, 0.0F, "queued", owner, createdTick, definition, key, level, cell);
        }
        static RegenerationJob surface(UUID id, CosmosBodyDefinition definition, String key, ServerLevel level,
                                       ChampionsCosmosSavedData.CellRecord cell, UUID owner, long createdTick) {
            return new RegenerationJob(id, definition.id(), CosmosRegenerationMode.FULL_SURFACE,
                    RegenerationState.QUEUED, 0.0F, "queued", owner, createdTick, definition, key, level, cell);
        }
        UUID id() { return this.id; }
        String bodyId() { return this.bodyId; }
        CosmosRegenerationMode mode() { return this.mode; }
        RegenerationState state() { return this.state; }
        float progress() { return this.progress; }
        String reason() { return this.reason; }
        UUID owner() { return this.owner; }
        long createdTick() { return this.createdTick; }
        CosmosBodyDefinition definition() { return this.definition; }
        String key() { return this.key; }
        ServerLevel level() { return this.level; }
        ChampionsCosmosSavedData.CellRecord cell() { return this.cell; }
        int cursor() { return this.cursor; }
        /**
         * The job spans a square of side radius * 2 + 1 times the depth. For example, radius 2 and
         * depth 3 give 5 * 5 * 3 = 75. A job without a cell, or with a zero product, counts as 1
         * step.
         */
        int total() {
            if (this.cell == null) {
                return 1;
            }
            int side = this.cell.radius() * 2 + 1;
            return Math.max(1, side * side * this.cell.depth());
        }
        /**
         * The cursor never passes total().
         */
        void advance() { this.cursor = Math.min(this.total(), this.cursor + 1); }
        /**
         * Only a queued job moves to RUNNING. Terminal states are left unchanged.
         */
        void running() { if (this.state == RegenerationState.QUEUED) { this.state = RegenerationState.RUNNING; } }
        void progress(float newProgress) { this.progress = Math.max(0.0F, Math.min(100.0F, newProgress)); }
        void complete() { this.state = RegenerationState.COMPLETED; this.progress = 100.0F; this.reason = "completed"; }
        /**
         * Failure keeps the last progress value. A null reason becomes "failed".
         */
        void fail(String newReason) { this.state = RegenerationState.FAILED; this.reason = newReason == null ? "failed" : newReason; }
        /**
         * CANCELLED counts as terminal, as do COMPLETED and FAILED.
         */
        boolean terminal() {
            return this.state == RegenerationState.COMPLETED || this.state == RegenerationState.FAILED
                    || this.state == RegenerationState.CANCELLED;
        }
    }

    private static void broadcastExplosion(String key, ChampionsCosmosSavedData.BodyRecord record,
                                           CosmosBodyDefinition definition) {
        MinecraftServer current = server;
        if (current == null || record == null || definition == null || record.session() == null
                || NetworkHandler.INSTANCE == null) {
            return;
        }
        // Keyed by session, so repeated broadcasts for one detonation reuse the first visual and
        // its creation tick. If the factory returns null, nothing is stored and the next call
        // tries again.
        ExplosionVisual visual = EXPLOSION_VISUALS.computeIfAbsent(record.session(),
                ignored -> createExplosionVisual(key, record, definition, current.m_129921_()));
        if (visual == null) return;
        CosmosExplosionS2C packet = new CosmosExplosionS2C(definition.id(), visual.generation, visual.session,
                definition.kind(), definition.x(), definition.y(), definition.z(), definition.visualRadius(),
                visual.duration, visual.createdTick, visual.visualSeed, visual.visualVersion, visual.visualProfile,
                visual.fragmentCount, visual.scopeKey.contains("@") ? visual.scopeKey : "", 0);
        for (ServerPlayer player : current.m_6846_().m_11314_()) {
            if (!sameDefinitionScope(definition, player) || !player.m_9236_().m_46472_().m_135782_().toString()
                    .equals(ChampionsCosmosConfig.get().spaceDimension)) continue;
            // Procedural bodies reach only players already sent that body's definition. Players
            // without an entry count as having received none.
            if (definition.id().startsWith("dragonminez:procedural/") &&
                !PROCEDURAL_DELIVERED.getOrDefault(player.m_20148_(), Set.of()).contains(definition.id())) continue;
            // Instance-scoped keys carry "@" and a generation suffix. They go only to players
            // whose current membership generation matches that suffix.
            if (key.contains("@")) {
                ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
                if (!key.endsWith("@" + membership.generation())) continue;
            }
            NetworkHandler.sendToPlayer(packet, player);
        }
    }

    private static ExplosionVisual createExplosionVisual(String key, ChampionsCosmosSavedData.BodyRecord record,
                                                         CosmosBodyDefinition definition, long createdTick) {
        if (record == null || definition == null || record.session() == null) {
            return null;
        }
        VisualIdentity identity = visualIdentity(definition, key, dataForDefinition(definition), record);
        // The default branch clamps detonationTicks + 24 into 32..120. For example, 60 gives 84,
        // 200 gives 120 and 0 gives 32.
        int duration = switch (definition.kind()) {
            case STAR -> 280;
            case GAS_GIANT, RINGED_PLANET, PLANET, MOON -> 240;
            case ASTEROID -> 72;
            default -> Math.max(32, Math.min(120, definition.detonationTicks() + 24));
        };
        int fragments = switch (definition.kind()) {
            case STAR -> 96;
            case GAS_GIANT, RINGED_PLANET, PLANET -> 96;
            case ASTEROID -> 48;
            default -> 64;
        };
        // A null or blank key falls back to the definition id as the scope key.
        return new ExplosionVisual(record.session(), record.generation(), definition.id(),
                key == null || key.isBlank() ? definition.id() : key, createdTick, duration,
                identity.seed(), identity.profile(), identity.version(), fragments);
    }

    private static void tickExplosionVisuals(long now) {
        EXPLOSION_VISUALS.entrySet().removeIf(entry -> {
            ExplosionVisual visual = entry.getValue();
            // Entries are dropped once their age exceeds the duration. An entry whose age equals
            // the duration survives one more tick.
            return visual == null || now - visual.createdTick > visual.duration;
        });
    }

    private static CosmosBodyStateS2C snapshot(ServerPlayer viewer, String key, CosmosBodyDefinition definition,
                                               ChampionsCosmosSavedData saved,
                                               ChampionsCosmosSavedData.BodyRecord record, boolean remove,
                                               boolean discovered) {
        // The identity is persisted on the first snapshot of a record that lacks one. Later
        // snapshots and explosion visuals then reuse the same seed, profile and version.
        VisualIdentity visual = visualIdentity(definition, key, saved, record);
        // Persist the resolved visual identity the first time a body is sent.
        if (record != null && !record.hasVisualIdentity()
                && record.setVisualIdentity(visual.seed(), visual.profile(), visual.version()) && saved != null) {
            saved.m_77762_();
        }
        CosmosBodyState state = record == null ? CosmosBodyState.INTACT : record.state();
        int richness = saved != null && server != null
                ? saved.richness(definition.id(), server.m_129783_().m_7328_(), definition.richnessDefault())
                : definition.richnessDefault();
        // Only the three timed states have a phase limit. Every other state reports 0.
        int phaseLimit;
        switch (state) {
            case DESTABILIZING:
                phaseLimit = definition.destabilizingTicks();
                break;
            case CRITICAL:
                phaseLimit = definition.criticalTicks();
                break;
            case DETONATING:
                phaseLimit = definition.detonationTicks();
                break;
            default:
                phaseLimit = 0;
                break;
        }
        // Undiscovered bodies hide their destruction display and requirement. The requirement is
        // sent as "0" whenever it is unknown or the body is indestructible.
        CosmosDestructionDisplay display = discovered ? destructionDisplay(definition, state, viewer)
                : CosmosDestructionDisplay.UNKNOWN;
        boolean requirementKnown = discovered && display != CosmosDestructionDisplay.INDESTRUCTIBLE
                && display != CosmosDestructionDisplay.UNKNOWN;
        String requirement = requirementKnown ? safeDecimal(definition.destructionRequirement()).toPlainString() : "0";
        // Mining figures are shown only for discovered asteroids whose record has mining
        // initialized. Otherwise they are sent as "0".
        boolean miningKnown = discovered && definition.kind() == CosmosBodyKind.ASTEROID && record != null
                && record.miningInitialized();
        boolean miningEnabled = discovered && ChampionsCosmosMiningService.presentationEnabled(definition, record);
        boolean miningBroken = miningKnown && record.miningBroken();
        String miningHealth = miningKnown ? record.miningHealth().toPlainString() : "0";
        String miningMaxHealth = miningKnown ? record.miningMaxHealth().toPlainString() : "0";
        // Dominion data is attached only for the unscoped key, where the key equals the definition
        // id.
        ChampionsCosmosDominion.View dominion = discovered && key.equals(definition.id())
                ? ChampionsCosmosDominion.view(viewer, definition) : ChampionsCosmosDominion.View.NONE;
        // Bodies without a record get a generation from stableGeneration(key), revision 0 and
        // instability "0".
        return new CosmosBodyStateS2C(definition.id(), record == null ? stableGeneration(key) : record.generation(),
                record == null ? 0L : record.revision(), state, definition.kind(), remove, discovered,
                record == null ? "0" : record.instability().toPlainString(), record == null ? 0 : record.phaseTick(),
                phaseLimit, definition.x(), definition.y(), definition.z(), definition.visualRadius(),
                definition.entryRadius(), visual.seed(), visual.profile(), visual.version(),
                definition.collisionRadius(), definition.landable(), definition.parentId(), richness,
                definition.resourceProfile(), requirementKnown, requirement, display, miningKnown, miningEnabled,
                miningBroken, miningHealth, miningMaxHealth, dominion.relation(), dominion.tag(), dominion.name());
    }

    private static final class BuildJob {
        private final ServerLevel level;
        private final CosmosBodyDefinition definition;
        private final String key;
        private final ChampionsCosmosSavedData.CellRecord cell;
        private int cursor;
        private final UUID owner;
        private final int[] heightCache;
        private final long startedNanos = System.nanoTime();
        private final boolean resumed;
        private long peakHeapUsedMiB;
        private final Map<Integer, CompletableFuture<CosmosChunkPlan>> plans = new LinkedHashMap<>();
        private final Map<Integer, ChunkCommit> commits = new LinkedHashMap<>();
        private final Map<Integer, CompletableFuture<LevelChunk>> loading = new LinkedHashMap<>();
        private long planningRetryTick;
        private CosmosPlanetPalette.Column planetColumn;
        private int planetColumnIndex = -1;
        private final Set<Long> biomeChunks = new HashSet<>();
        private final BlockState stoneState = Blocks.f_50069_.m_49966_();
        private final BlockState bedrockState = Blocks.f_50752_.m_49966_();
        private final BlockState legacyGlowstoneState = Blocks.f_50141_.m_49966_();
        private final BlockState surfaceState;
        private int lastProgressPercent = -1;
        private long lastCommitTick;

        /// Índices de chunk de la celda ordenados del centro al borde; solo se
        /// puebla cuando cell.terrainVersion() >= 4.
        private final List<Integer> chunkOrder = new ArrayList<>();

        private BuildJob(ServerLevel level, CosmosBodyDefinition definition, String key,
                ChampionsCosmosSavedData.CellRecord cell, int cursor, UUID owner) {
            this.level = level;
            this.definition = definition;
            this.key = key;
            this.cell = cell;
            this.lastCommitTick = level.m_7654_().m_129921_();
            ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(level);
            /// En terrainVersion 4 el avance se reanuda desde los chunks ya completados.
            this.cursor = cell.terrainVersion() >= 4 ? data.completedChunkCount(key) : cursor;
            this.resumed = this.cursor > 0;
            this.owner = owner;

            if (cell.terrainVersion() >= 4) {
                for (int i = 0; i < cell.chunkCount(); i++) {
                    chunkOrder.add(i);
                }
                final int centerChunkX = Math.floorDiv(cell.x(), 16);
                final int centerChunkZ = Math.floorDiv(cell.z(), 16);
                // Chunks sort by square ring (Chebyshev distance) from the centre chunk, and
                // within a ring by squared distance. With the centre at (0,0), chunk (2,1) gives
                // ring 2, distance 5, so it comes before (2,2) with ring 2, distance 8.
                chunkOrder.sort(Comparator
                        .comparingInt((Integer i) -> Math.max(
                                Math.abs(cell.minChunkX() + i % cell.chunkWidth() - centerChunkX),
                                Math.abs(cell.minChunkZ() + i / cell.chunkWidth() - centerChunkZ)))
                        .thenComparingInt(i -> {
                            int dx = cell.minChunkX() + i % cell.chunkWidth() - centerChunkX;
                            int dz = cell.minChunkZ() + i / cell.chunkWidth() - centerChunkZ;
                            return dx * dx + dz * dz;
                        }));
            }
            int side = cell.radius() * 2 + 1;
            // Periodic cells get their heights from planetColumn, so the cache is empty. Otherwise
            // there is one entry per column: radius 8 gives 17*17 = 289 entries. MIN_VALUE marks
            // an entry as not yet computed.
            heightCache = new int[cell.periodic() ? 0 : side * side];
            Arrays.fill(heightCache, Integer.MIN_VALUE);
            resourceProfile = ChampionsCosmosResourceRegistry.get(definition.resourceProfile());
            richness = data.richness(definition.id(), level.m_7328_(), definition.richnessDefault());
            resourceSeed = PlanetVisualGenerator.stableSeed(key, cell.seed());
            /// Los depósitos se preparan una sola vez aquí; state() solo los recorre.
            preparedDeposits = new ArrayList<>();
            if (resourceProfile != null) {
                for (CosmosResourceProfile.Deposit deposit : resourceProfile.deposits()) {
                    // Deposits needing more richness than this world has are dropped up front.
                    if (richness < deposit.minRichness()) {
                        continue;
                    }
                    ResourceLocation id = ResourceLocation.m_135820_(deposit.block());
                    if (id == null) {
                        continue;
                    }
                    Block block = BuiltInRegistries.f_256975_.m_7745_(id);
                    if (block == Blocks.f_50016_) {
                        continue; // bloque ausente: omitido, nunca aire
                    }
                    preparedDeposits.add(new PreparedDeposit(
                            deposit.minDepth(),
                            deposit.maxDepth(),
                            Math.max(0, Math.min(1_800, deposit.attemptsPerChunk() * 100 * richness / 100)),
                            block.m_49966_()));
                }
            }
            /// Superficie temática según el perfil de la celda.
            surfaceState = switch (cell.profile().toUpperCase(Locale.ROOT)) {
                case "VOLCANIC" -> Blocks.f_50137_.m_49966_();
                case "DESERT" -> Blocks.f_50062_.m_49966_();
                case "ICE", "FROZEN" -> Blocks.f_50127_.m_49966_();
                case "BARREN" -> Blocks.f_50334_.m_49966_();
                case "CRYSTALLINE" -> Blocks.f_152490_.m_49966_();
                case "OCEAN", "ALIEN" -> Blocks.f_50440_.m_49966_();
                default -> stoneState;
            };
        }
        private final CosmosResourceProfile resourceProfile;
        private final int richness;
        private final long resourceSeed;
        private final List<PreparedDeposit> preparedDeposits;

        /**
         * A job with plans, chunk loads or commits pending is still busy even if nextChunk has
         * nothing new.
         */
        boolean inFlight() {
            return !plans.isEmpty() || !loading.isEmpty() || !commits.isEmpty();
        }

        ServerLevel level() { return level; }

        CosmosBodyDefinition definition() { return definition; }
        String key() { return key; }
        int x() { return cell.x(); }
        int z() { return cell.z(); }
        int total() {
            if (cell.terrainVersion() >= 4) return cell.chunkCount();
            int side = cell.radius() * 2 + 1;
            // Version 0 builds a single layer. Versions 1–3 build depth layers of side*side
            // columns.
            return side * side * (cell.terrainVersion() == 0 ? 1 : cell.depth());
        }
        int cursor() { return cursor; }

        UUID owner() {
            return owner;
        }

        private long operations;
        private long lastProgressTick = Long.MIN_VALUE;

        int nextChunk(ServerLevel level, ChampionsCosmosSavedData data) {
            /// Con el aterrizaje listo, los chunks cercanos a los jugadores dentro de la
            /// celda van primero.
            if (data.landingReady(key)) for (ServerPlayer player : level.m_6907_()) {
                    // Only players inside the square of half-width radius around the cell centre
                    // steer the order.
                    if (Math.abs(player.m_20185_() - cell.x()) > cell.radius()
                            || Math.abs(player.m_20189_() - cell.z()) > cell.radius()) {
                        continue;
                    }
                    int period = CosmosPlanetTerrain.period(cell.radius());
                    // Adding 12 ticks of velocity aims the scan ahead of a moving player. Wrapping
                    // keeps the offset inside the periodic tile.
                    double px = CosmosPlanetTerrain.wrap(player.m_20185_() - cell.x() + player.m_20184_().f_82479_ * 12.0, period);
                    double pz = CosmosPlanetTerrain.wrap(player.m_20189_() - cell.z() + player.m_20184_().f_82481_ * 12.0, period);
                    /// Destino previsto del jugador (posición envuelta más 12 ticks de velocidad).
                    int playerCX = Math.floorDiv(Mth.m_14107_(cell.x() + px), 16);
                    int playerCZ = Math.floorDiv(Mth.m_14107_(cell.z() + pz), 16);
                    for (int ring = 0; ring <= 2; ring++) for (int dx = -ring; dx <= ring; dx++) for (int dz = -ring; dz <= ring; dz++) {
                                int idx = cell.chunkIndex(playerCX + dx, playerCZ + dz);
                                // Chunks near the player's predicted position (up to 2 rings) are
                                // served before the wider view-distance rings. Inner chunks are
                                // rechecked on every ring, but the first free one in the smallest
                                // ring wins.
                                if (idx >= 0 && !data.chunkComplete(key, idx) && !plans.containsKey(idx)) {
                                    return idx;
                                }
                            }
                    int chunkX = player.m_146902_().f_45578_;
                    int chunkZ = player.m_146902_().f_45579_;
                    /// Anillos visibles alrededor del chunk actual del jugador (distancia de vista + 2, máx. 16).
                    int horizonRings = Math.min(16, level.m_7654_().m_6846_().m_11312_() + 2);
                    for (int ring = 0; ring <= horizonRings; ring++) for (int dx = -ring; dx <= ring; dx++) for (int dz = -ring; dz <= ring; dz++) {
                                int idx = cell.chunkIndex(chunkX + dx, chunkZ + dz);
                                if (idx >= 0 && idx < cell.chunkCount() && !data.chunkComplete(key, idx) && !plans.containsKey(idx)) {
                                    return idx;
                                }
                            }
                }
            /// Después, los chunks del núcleo (dentro del radio) en orden radial.
            int corelessMinChunkX = Math.floorDiv(cell.x() - cell.radius(), 16);
            int corelessMaxChunkX = Math.floorDiv(cell.x() + cell.radius(), 16);
            int corelessMinChunkZ = Math.floorDiv(cell.z() - cell.radius(), 16);
            int corelessMaxChunkZ = Math.floorDiv(cell.z() + cell.radius(), 16);
            for (int index : chunkOrder) {
                int chunkX = cell.minChunkX() + index % cell.chunkWidth();
                int chunkZ = cell.minChunkZ() + index / cell.chunkWidth();
                // Chunks outside the radius square are skipped here and only reached by the final
                // pass.
                if (chunkX < corelessMinChunkX || chunkX > corelessMaxChunkX || chunkZ < corelessMinChunkZ || chunkZ > corelessMaxChunkZ) continue;
                if (!data.chunkComplete(key, index) && !plans.containsKey(index)) return index;
            }
            /// El resto de la celda solo se construye mientras su superficie esté ocupada.
            if (!ChampionsCosmosService.surfaceCellOccupied(level, cell)) {
                // -1 means nothing is schedulable right now, not that the cell is finished.
                return -1;
            }
            for (int index : chunkOrder) {
                if (!data.chunkComplete(key, index) && !plans.containsKey(index)) return index;
            }
            return -1;
        }


        void advance() {
            cursor++;
            operations++;
        }

        void completeColumn(int x, int height) {
            // The cursor jumps to the end of column x, capped at total(). With x=3 and height 64
            // it becomes 256.
            cursor = Math.min(total(), (x + 1) * height);
            operations++;
        }
        private record PreparedDeposit(int minDepth, int maxDepth, int chance, BlockState state) {
        }

        BlockState state(int index, int y, int height) {
            // Version 0 cells use only two states, with every 17th index taking the alternate one.
            if (cell.terrainVersion() == 0) return index % 17 == 0 ? legacyGlowstoneState : stoneState;
            // y 0 is always the bottom state, periodic cells included.
            if (y == 0) return bedrockState;
            /// En celdas periódicas manda la columna planetaria calculada por height().
            if (cell.periodic()) {
                CosmosPlanetPalette.Column planet;
                {
                    planet = planetColumn;
                    BlockState planetState = planet.state(y);
                    if (planetState != null) {
                        return planetState;
                    }
                    // When the planet column has no block for this y, its ground level replaces
                    // the caller's height for the surface and depth checks below.
                    height = planet.ground();
                }
            }
            if (y == height) {
                return surfaceState;
            }
            // Deposits are rolled only strictly below the surface, and only while stoneState
            // carries that tag.
            if (height <= 0 || y >= height || y <= 0 || !stoneState.m_204336_(BlockTags.f_144266_)) {
                return stoneState;
            }

            // The roll depends only on the seed, column index and y, so rebuilding a chunk places
            // the same ores. floorMod keeps it non-negative even when the XOR is negative.
            long roll = Math.floorMod(resourceSeed
                    ^ (long) index * -7046029254386353131L
                    ^ (long) y * -2960836687051489901L, 10_000L);
            int depth = Math.max(0, height - y);
            // Deposits are checked in profile order, and the first one whose depth band and chance
            // match wins.
            for (PreparedDeposit deposit : preparedDeposits) {
                if (depth >= deposit.minDepth() && depth <= deposit.maxDepth() && roll < deposit.chance()) {
                    return deposit.state();
                }
            }
            return stoneState;
        }

        int height(int column, int x, int z) {
            if (cell.periodic()) {
                // state() reads planetColumn in periodic cells, and only this method sets it.
                // height() must run for a column before state() is asked about that column.
                if (planetColumnIndex != column) {
                    planetColumn = CosmosPlanetPalette.column(cell.seed(), x, z, cell.radius(), cell.profile());
                    planetColumnIndex = column;
                }
                return planetColumn.top();
            }
            // Out-of-range columns report -1 instead of throwing.
            if (column < 0 || column >= heightCache.length) return -1;
            int cached = heightCache[column];
            if (cached != Integer.MIN_VALUE) return cached;
            int terrainHeight = cell.terrainHeight(x, z);
            heightCache[column] = terrainHeight;
            return terrainHeight;
        }

        boolean shouldAnnounce(long tick, int percent) {
            // An update is sent the first time, then after at least 10 ticks or a 5-point gain.
            // Because lastProgressPercent starts at -1, 4% already qualifies.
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
