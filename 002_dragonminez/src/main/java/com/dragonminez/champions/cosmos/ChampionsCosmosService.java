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

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
    private static final String ROOT = "DragonMineZChampionsCosmos";
    private static final String BODY = "Body", BODY_GENERATION = "BodyGeneration",
            ORBIT_LAYOUT_VERSION = "OrbitLayoutVersion";
    private static final int CURRENT_ORBIT_LAYOUT_VERSION = 4;
    public static final double TELEPORT_JUMP = 512.0D;
    private static final String RETURN = "Return";
    private static final int MAX_KEY_LENGTH = 320;
    /**
     * Arithmetic context with 64 significant digits that truncates toward zero rather than
     * rounding.
     */
    private static final MathContext MC = new MathContext(64, RoundingMode.DOWN);
    private static volatile MinecraftServer server;
    private static final Map<String, CosmosBodyDefinition> TEMPORARY_DEFINITIONS = new HashMap<>();
    private static final Map<String, CosmosBodyDefinition> PROCEDURAL_DEFINITIONS = new HashMap<>();
    /**
     * Long.MIN_VALUE means no snapshot has been cached yet, so the first call with a server always
     * rebuilds.
     */
    private static long definitionsTick = Long.MIN_VALUE;
    private static List<CosmosBodyDefinition> definitionsSnapshot = List.of();
    private static long canonicalSurfaceTick = Long.MIN_VALUE;
    private static final Map<String, CosmosBodyDefinition> CANONICAL_SURFACES = new HashMap<>();
    private static final Set<String> AMBIGUOUS_CANONICAL_SURFACES = new HashSet<>();
    private static Set<String> collisionSectorRetained = Set.of();
    // Access-ordered cache that keeps at most 128 sectors, evicting the least recently used.
    private static final Map<CollisionSectorKey, List<CosmosBodyDefinition>> COLLISION_SECTORS =
            new LinkedHashMap<CollisionSectorKey, List<CosmosBodyDefinition>>(128, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<CollisionSectorKey, List<CosmosBodyDefinition>> eldest) {
                    return size() > 128;
                }
            };
    private static final Map<String, CosmosDestructionPolicy> POLICY_OVERRIDES = new HashMap<>();
    private static final Map<String, BuildJob> BUILD_JOBS = new LinkedHashMap<>();
    private static final TicketType<ChunkPos> SURFACE_BUILD_TICKET = TicketType.m_9465_("champions_surface_build",
            Comparator.comparingLong(ChunkPos::m_45588_), 200);
    // Two daemon planner threads; new work is rejected once eight tasks are queued.
    private static final ThreadPoolExecutor CHUNK_PLANNERS = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(8), task -> {
                Thread thread = new Thread(task, "champions-planet-plan");
                // Daemon threads, so a planner still running does not keep the JVM alive at
                // shutdown. AbortPolicy makes a rejected submit throw RejectedExecutionException,
                // which callers have to handle.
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
    private static final Set<UUID> INTERNAL_TELEPORTS = new HashSet<>();
    private static final Map<UUID, Integer> CONTRIBUTIONS_THIS_TICK = new HashMap<>();
    private static final Map<UUID, Integer> SOLAR_EXPOSURE_TICKS = new HashMap<>();
    private static final Map<UUID, ClientCollisionBody> CLIENT_COLLISION_BODIES = new LinkedHashMap<>();
    private static final Map<UUID, Set<String>> PROCEDURAL_DELIVERED = new HashMap<>();
    private static final Set<String> OBSERVED_SECTORS = new HashSet<>();
    private static final String IMPACT_TAG = "ChampionsCosmosBodyImpact";
    private static volatile MethodHandle combatTag;
    private static volatile boolean combatTagResolved;
    private static final TicketType<ChunkPos> COSMOS_LOOKAHEAD = TicketType.m_9465_("dragonminez:cosmos_lookahead",
            Comparator.comparingLong(ChunkPos::m_45588_), 60);
    /**
     * Lookahead reach is bounded by these values: the first point sits at 96 and the six points
     * step by 64, so the last is at 96 + 5 × 64 = 416, which equals LOOKAHEAD_MAX_REACH.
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

    public static void start(MinecraftServer value) {
        if (value == null) return;
        // Calling again with the same server instance is a no-op, so a repeated start never wipes
        // live state.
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
        CLIENT_COLLISION_BODIES.clear();
        PROCEDURAL_DELIVERED.clear();
        OBSERVED_SECTORS.clear();
        invalidateCanonicalSurfaces();
        invalidateCollisionSectors();
        ChampionsCosmosMiningService.reset();
        server = null;
    }

    public static void onInstanceDestroyed(UUID instanceGeneration) {
        if (instanceGeneration == null) return;
        // Scoped keys end with "@" plus the instance generation, for example "body@<uuid>".
        // Anything with that suffix belongs to the destroyed instance.
        String suffix = "@" + instanceGeneration;
        // Null values are skipped so the scope key is only read on real definitions.
        TEMPORARY_DEFINITIONS.entrySet().removeIf(entry -> entry.getValue() != null
                && entry.getValue().scopeKey().endsWith(suffix));
        invalidateCanonicalSurfaces();
        if (server != null) {
            ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(server.m_129783_());
            // Keys are copied into a new list first, so removal never runs against the collection
            // being iterated.
            for (String key : new ArrayList<>(saved.bodySnapshot().keySet())) if (key.endsWith(suffix)) saved.removeBody(key);
            for (String key : new ArrayList<>(saved.cellSnapshot().keySet())) if (key.endsWith(suffix)) saved.removeCell(key);
        }
        // A Shockwave's scopeKey falls back to its bodyId, so this only fails when both are null.
        SHOCKWAVES.entrySet().removeIf(entry -> entry.getValue().scopeKey.endsWith(suffix));
        EXPLOSION_VISUALS.entrySet().removeIf(entry -> entry.getValue().scopeKey.endsWith(suffix));
    }

    public static MinecraftServer server() {
        return server;
    }

    public static int proceduralSectorSize() {
        return server == null ? ChampionsCosmosConfig.get().sectorSize
                : ChampionsCosmosSavedData.get(server.m_129783_()).universeSectorSize();
    }

    public static void onResourceReload() {
        if (server != null) {
            // Removal snapshots must be sent before PROCEDURAL_DEFINITIONS is cleared below,
            // because afterwards the delivered ids can no longer be resolved to definitions.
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

    public static CosmosBodyDefinition definition(String id) {
        if (id == null || id.isBlank()) return null;
        // Ids are trimmed, so " a " and "a" resolve to the same body. Null or blank ids always
        // return null.
        String normalized = id.trim();
        // Lookup order is temporary, then procedural, then registry, then retained saved data,
        // then procedural resolution. The first hit wins.
        CosmosBodyDefinition definition = TEMPORARY_DEFINITIONS.get(normalized);
        if (definition == null) definition = PROCEDURAL_DEFINITIONS.get(normalized);
        if (definition == null) definition = ChampionsCosmosRegistry.get(normalized);
        if (definition == null && server != null) {
            ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(server.m_129783_());
            definition = saved.retainedDefinition(normalized);
            CosmosBodyDefinition migrated = ChampionsCosmosRegistry.migrateLegacyRetained(definition);
            // This is a reference comparison. The saved data is rewritten only when migration
            // returns a different instance.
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
                // A resolved procedural body is written into saved data only when its id is
                // already in the persistent set.
                if (retained.contains(normalized)) saved.retainDefinition(definition);
            }
        }
        // Every source passes through withConfiguredDimension, so dimension overrides apply no
        // matter where the definition came from.
        return definition == null ? null : ChampionsCosmosRegistry.withConfiguredDimension(definition);
    }

    public static List<CosmosBodyDefinition> definitions() {
        // The list is cached once per server tick. Without a server nothing is cached and every
        // call rebuilds.
        long tick = server == null ? Long.MIN_VALUE : server.m_129921_();
        if (server != null && definitionsTick == tick) return definitionsSnapshot;
        Map<String, CosmosBodyDefinition> all = new LinkedHashMap<>();
        // Later puts replace earlier ones with the same id, so precedence here is registry <
        // temporary < procedural < retained.
        ChampionsCosmosRegistry.all().forEach(value -> all.put(value.id(), value));
        TEMPORARY_DEFINITIONS.forEach((id, value) -> all.put(id, ChampionsCosmosRegistry.withConfiguredDimension(value)));
        PROCEDURAL_DEFINITIONS.forEach((id, value) -> all.put(id, ChampionsCosmosRegistry.withConfiguredDimension(value)));
        if (server != null) {
            ChampionsCosmosSavedData.get(server.m_129783_()).retainedDefinitionSnapshot()
                    .forEach((id, value) -> all.put(id, ChampionsCosmosRegistry.withConfiguredDimension(value)));
        }
        // The snapshot is immutable because the same list is handed to every caller during the
        // tick.
        List<CosmosBodyDefinition> snapshot = List.copyOf(all.values());
        if (server != null) {
            definitionsSnapshot = snapshot;
            definitionsTick = tick;
        }
        return snapshot;
    }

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

    public static boolean setDimension(String id, String dimension) {
        if (server == null || id == null || id.isBlank()) return false;
        CosmosBodyDefinition body = definition(id);
        // Unnamespaced ids fall back to the dragonminez namespace, for example "namek" becomes
        // "dragonminez:namek".
        if (body == null && !id.contains(":")) body = definition("dragonminez:" + id.trim());
        return body != null && ChampionsCosmosConfig.setPlanetDimension(body.id(), dimension);
    }

    public static boolean clearDimension(String id) {
        if (server == null || id == null || id.isBlank()) return false;
        CosmosBodyDefinition body = definition(id);
        if (body == null && !id.contains(":")) body = definition("dragonminez:" + id.trim());
        return body != null && ChampionsCosmosConfig.clearPlanetDimension(body.id());
    }

    public static String previewRegeneration(String id, ServerPlayer actor, CosmosRegenerationMode mode) {
        CosmosBodyDefinition body = definition(id);
        if (body == null || actor == null || !actor.m_20310_(2)) return "Permission denied";
        if (body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION)
            return "REJECTED: canonical dimension";
        // A null mode is treated as ORES_ONLY.
        CosmosRegenerationMode safe = mode == null ? CosmosRegenerationMode.ORES_ONLY : mode;
        ChampionsCosmosSavedData.CellRecord cell = surfaceCell(actor, body.id());
        // This check runs before the null-cell check, so an ores-only request for a missing cell
        // reports REQUIRES_FULL_REGEN rather than QUEUED.
        if (safe == CosmosRegenerationMode.ORES_ONLY && (cell == null || cell.terrainVersion() < 1))
            return "REQUIRES_FULL_REGEN: ore deposit tracking is not available for this cell";
        if (cell == null) return "QUEUED: a new controlled surface cell will be allocated";
        return "READY: " + safe.name() + " at cell " + cell.x() + "," + cell.z()
                + " (richness " + richness(body.id(), actor) + "/100); existing terrain is "
                + "preserved until an explicit job is applied";
    }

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
        // Terminal jobs are pruned before the cap check, so finished jobs never count against the
        // 256-job limit.
        REGENERATION_JOBS.entrySet().removeIf(entry -> entry.getValue().terminal());
        if (REGENERATION_JOBS.size() >= 256) return null;
        UUID jobId = UUID.randomUUID();
        if (safe == CosmosRegenerationMode.ORES_ONLY) {
            if (cell == null || !cell.ready() || cell.terrainVersion() < 1) {
                // A failed job is still recorded and its id returned, so the caller can look up
                // why it failed.
                REGENERATION_JOBS.put(jobId, RegenerationJob.failed(jobId, body.id(), safe,
                        actor.m_20148_(), actor.f_8924_.m_129921_(), "REQUIRES_FULL_REGEN"));
            } else {
                REGENERATION_JOBS.put(jobId, RegenerationJob.oreScan(jobId, body, key,
                        destination, cell, actor.m_20148_(), actor.f_8924_.m_129921_()));
            }
        } else {
            // A cell is regenerated only when it is absent or already ready. A cell that is still
            // building is reused and scheduled again.
            if (cell == null || cell.ready()) {
                VisualIdentity visual = visualIdentity(body, key, data, data.body(
                        bodyKey(body.id(), actor, true)));
                cell = data.regenerateTerrainCell(key,
                        ChampionsCosmosConfig.get().surfaceCellSpacing,
                        actor.f_8924_.m_129921_(), body.kind(),
                        visual.seed(), climateProfile(body, visual));
            }
            // A null cell returns null without registering a job.
            if (cell == null) return null;
            scheduleCell(destination, body, key, cell, actor.m_20148_());
            REGENERATION_JOBS.put(jobId, RegenerationJob.surface(jobId, body, key,
                    destination, cell, actor.m_20148_(), actor.f_8924_.m_129921_()));
        }
        return jobId;
    }

    /**
     * The key includes the seed and sector size, so changing either one never reuses sectors
     * cached under the old values.
     */
    private record CollisionSectorKey(long seed, int x, int z, int sectorSize) {}
    private record SafeSurfacePosition(String key, Vec3 position) {}
    private record SurfaceExitIntent(String dimension, long expires) {}
    private record VisualIdentity(long seed, String profile, int version) {
        private PlanetVisualDefinition resolve() {
            return PlanetVisualGenerator.generate(seed, profile, version);
        }
    }
    private record SurfaceMigrationPreview(String key, ChampionsCosmosSavedData.CellRecord cell,
                                           long expires) {}
    private record ClientCollisionBody(String bodyId, CosmosBodyKind kind, double x, double y, double z,
                                       double collisionRadius, long visualSeed, boolean destroyed) {}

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
            // scopeKey defaults to bodyId, so instance cleanup can match on it without a null
            // check.
            this.scopeKey = scopeKey == null ? bodyId : scopeKey;
            this.createdTick = createdTick;
            // Duration is at least one tick and never zero or negative.
            this.duration = Math.max(1, duration);
            this.visualSeed = visualSeed;
            // A missing profile falls back to "ROCKY".
            this.visualProfile = visualProfile == null ? "ROCKY" : visualProfile;
            this.visualVersion = visualVersion;
            // The fragment count is clamped to 0..128, for example 300 becomes 128 and -5 becomes
            // 0.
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
            // scopeKey defaults to bodyId, the same as in ExplosionVisual.
            this.scopeKey = scopeKey == null ? bodyId : scopeKey;
            this.bodyId = bodyId;
            this.center = center;
            this.inner = inner;
            // The outer radius is always at least inner + 1. For example, inner 10 gives 30, inner
            // 0.2 gives 1.2, and inner 0 gives 1.
            outer = Math.max(inner + 1.0, inner * 3.0);
            this.createdTick = createdTick;
            // Duration is at least one tick.
            this.duration = Math.max(1L, duration);
        }

        private double outer() {
            return outer;
        }
    }

}
