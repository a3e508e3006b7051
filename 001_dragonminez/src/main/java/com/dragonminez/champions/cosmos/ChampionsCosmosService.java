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
        private final Map<UUID, Long> hitAt = new HashMap<>();

        private Shockwave(UUID session, String scopeKey, String bodyId, Vec3 center, double inner,
                long createdTick, long duration) {
            this.session = session;
            // A null scope key falls back to the body id, so the suffix match in
            // onInstanceDestroyed always has a string to test.
            this.scopeKey = scopeKey == null ? bodyId : scopeKey;
            this.bodyId = bodyId;
            this.center = center;
            this.inner = inner;
            // The outer radius is at least one block beyond the inner one and otherwise three
            // times it. For example, inner 0.4 gives outer 1.4, and inner 10 gives outer 30.
            this.outer = Math.max(inner + 1.0, inner * 3.0);
            this.createdTick = createdTick;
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
     * This context uses 64 significant digits and truncates toward zero instead of rounding.
     */
    private static final MathContext MC = new MathContext(64, RoundingMode.DOWN);
    private static volatile MinecraftServer server;
    private static volatile Object geometryCatalogEpoch = new Object();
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
    private static final boolean COLLISION_LAZY = PerfR2.on("cosmosCollisionLazy");
    private static List<CosmosBodyDefinition> collisionCatalogSource;
    private static Map<String, List<CosmosBodyDefinition>> collisionCatalogById = Map.of();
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
    private static final Map<String, CosmosDestructionPolicy> POLICY_OVERRIDES = new HashMap<>();
    private static final Map<String, BuildJob> BUILD_JOBS = new LinkedHashMap<>();
    private static final TicketType<ChunkPos> SURFACE_BUILD_TICKET = TicketType.m_9465_("champions_surface_build",
            Comparator.comparingLong(ChunkPos::m_45588_), 200);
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
    private static final Map<UUID, RegenerationJob> REGENERATION_JOBS = new LinkedHashMap<>();
    private static final Map<UUID, Shockwave> SHOCKWAVES = new LinkedHashMap<>();
    private static final Map<UUID, ExplosionVisual> EXPLOSION_VISUALS = new LinkedHashMap<>();
    private static String BUILD_ROUND_ROBIN_KEY = "";
    private static final Map<UUID, Long> ENTRY_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, SurfaceExitIntent> SURFACE_EXIT_INTENTS = new HashMap<>();
    private static final Map<UUID, Long> IMPACT_FEEDBACK_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_SPACE_POSITIONS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_PLAYER_POSITIONS = new HashMap<>();
    private static final Map<UUID, SurfaceMigrationPreview> SURFACE_MIGRATIONS = new HashMap<>();
    private static final Map<UUID, CosmosEntryAttempt> PENDING_ENTRIES = new HashMap<>();
    private static final Map<UUID, Set<String>> CANCELLED_ENTRIES = new HashMap<>();
    private static final Map<UUID, CosmosSurfaceRecovery.Watch> ENTRY_WATCHES = new HashMap<>();
    private static final Map<String, UnstickPreview> UNSTICK_PREVIEWS = new HashMap<>();
    private static final Set<UUID> INTERNAL_TELEPORTS = new HashSet<>();
    private static final Map<UUID, Integer> CONTRIBUTIONS_THIS_TICK = new HashMap<>();
    private static final Map<UUID, Integer> SOLAR_EXPOSURE_TICKS = new HashMap<>();
    private static final Map<UUID, ClientCollisionBody> CLIENT_COLLISION_BODIES = new LinkedHashMap<>();
    private static final Map<UUID, Set<String>> PROCEDURAL_DELIVERED = new HashMap<>();
    private static final Set<String> OBSERVED_SECTORS = new HashSet<>();
    private static final String IMPACT_TAG = "ChampionsCosmosBodyImpact";
    private static volatile MethodHandle combatTag;
    private static volatile boolean combatTagResolved;
    /**
     * By default this predicate rejects every body and session pair.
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
        CLIENT_COLLISION_BODIES.clear();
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
        CLIENT_COLLISION_BODIES.clear();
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

}
