package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
    private static volatile MinecraftServer server;
    private static final Map<String, BuildJob> BUILD_JOBS = new LinkedHashMap<>();
    private static final Map<UUID, SafeSurfacePosition> LAST_SAFE_SURFACE_POSITIONS = new HashMap<>();
    private static final Map<UUID, Long> ENTRY_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, SurfaceExitIntent> SURFACE_EXIT_INTENTS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_SPACE_POSITIONS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_PLAYER_POSITIONS = new HashMap<>();
    private static final Map<UUID, CosmosEntryAttempt> PENDING_ENTRIES = new HashMap<>();
    private static final Map<UUID, Integer> CONTRIBUTIONS_THIS_TICK = new HashMap<>();
    /**
     * Lookahead tickets expire after 60 ticks unless renewed. requestChunksAhead renews them every
     * 5 ticks while the player keeps moving.
     */
    private static final TicketType<ChunkPos> COSMOS_LOOKAHEAD = TicketType.m_9465_("dragonminez:cosmos_lookahead",
            Comparator.comparingLong(ChunkPos::m_45588_), 60);

    private record SafeSurfacePosition(String key, Vec3 position) {
    }

    private record SurfaceExitIntent(String dimension, long expires) {
    }

    public static void reconcile(MinecraftServer current) {
        if (current == null) {
            return;
        }
        // Jobs are keyed to a level, so jobs whose level belongs to a different server instance
        // are dropped rather than ticked against a stale world.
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
                // Clamps a restored phase so at least reactionGraceTicks remain before the next
                // transition, e.g. destabilizingTicks 600 and grace 200 give at most 400. The
                // floor of 0 covers a grace longer than the phase.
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
        // start runs only for a server not already recorded; reconcile and refresh run on every
        // start event.
        if (server != event.getServer()) {
            start(event.getServer());
        }
        reconcile(event.getServer());
        refreshSurfaceGeneration(event.getServer());
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        // Loading the surface dimension rebinds generation to the new level instance.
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
            // Non-periodic cells and archive, legacy or stale keys are never handed to surface
            // generation.
            if (!cell.periodic() || key.contains("@archive-") || key.contains("@legacy-") || key.contains("@stale-")) {
                continue;
            }
            CosmosBodyDefinition body = definitionFromKey(key);
            if (body != null && !body.dimension().equals(surface.m_46472_().m_135782_().toString())) {
                continue;
            }
            // Cells with no known body still generate, using richness 50 and no deposits.
            int richness = body == null ? 50
                    : data.richness(body.id(), surface.m_7328_(), body.richnessDefault());
            cells.add(new CosmosSurfaceGeneration.Cell(cell.x(), cell.z(), cell.radius(), cell.buildRadius(),
                    cell.seed(), cell.profile(), PlanetVisualGenerator.stableSeed(key, cell.seed()),
                    surfaceDeposits(surface, body), cell.terrainVersion(), richness));
        }
        CosmosSurfaceGeneration.update(cells);
    }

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
            // A malformed id parses to null and is skipped.
            ResourceLocation id = ResourceLocation.m_135820_(deposit.block());
            if (id == null) {
                continue;
            }
            Block block = BuiltInRegistries.f_256975_.m_7745_(id);
            // The registry's default block means the id was not registered, so that deposit is
            // skipped.
            if (block == Blocks.f_50016_) {
                continue;
            }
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
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer current = level.m_7654_();
        // The server is captured from level ticks so code running outside start events still has
        // it.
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
        if (level.m_46472_().m_135782_().toString().equals(config.surfaceDimension)
                && (CosmosSurfaceGeneration.dirty() || level.m_46467_() % 1200L == 0L)) {
            refreshSurfaceGeneration(current);
        }
        // Half of maxActiveSectors, kept within 1..8: 10 gives 5, 1 gives 1, 40 gives 8.
        int backgroundLimit = Math.max(1, Math.min(8, config.maxActiveSectors / 2));
        // The background scan runs every 200 ticks and only while fewer jobs than the limit exist.
        if (level.m_46472_().m_135782_().toString().equals(config.surfaceDimension)
                && level.m_46467_() % 200L == 0L && BUILD_JOBS.size() < backgroundLimit) {
            for (Map.Entry<String, ChampionsCosmosSavedData.CellRecord> entry : ChampionsCosmosSavedData
                    .get(level).cellSnapshot().entrySet()) {
                ChampionsCosmosSavedData.CellRecord cell = entry.getValue();
                if (cell.terrainVersion() >= 3 && !cell.ready()
                        && !entry.getKey().contains("@archive-") && !entry.getKey().contains("@legacy-")
                        && !BUILD_JOBS.containsKey(entry.getKey())) {
                    CosmosBodyDefinition body = definitionFromKey(entry.getKey());
                    if (body != null && body.dimension().equals(level.m_46472_().m_135782_().toString())) {
                        cell = ChampionsCosmosSavedData.get(level).upgradeVisualApron(entry.getKey());
                        // upgradeVisualApron may return null. A cell is rebuilt only if it is
                        // older than version 5, its core is not ready, or something occupies it.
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
        // Body phases advance only on this one level, so each body moves once per server tick
        // rather than once for every loaded level.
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
            record.tickPhase();
            // Saved data is marked dirty every 20 phase ticks instead of every tick.
            if (record.phaseTick() % 20 == 0) {
                data.m_77762_();
            }
            // Dominion stabilization applies only to the primary record whose key equals the body
            // id, and is checked every 20 phase ticks.
            if (record.phaseTick() % 20 == 0
                    && entry.getKey().equals(definition.id())
                    && (record.state() == CosmosBodyState.DESTABILIZING
                    || record.state() == CosmosBodyState.CRITICAL)
                    && ChampionsCosmosDominion.shouldStabilize(definition)) {
                // The initiator is read before clearSession so onStabilized still receives it.
                UUID initiator = record.initiator();
                transition(data, entry.getKey(), record, CosmosBodyState.STABILIZED, 0, definition);
                record.clearSession();
                record.setInstability(BigDecimal.ZERO);
                ChampionsCosmosDominion.onStabilized(current, definition, initiator);
                logDebug("stabilized by dominion shield body=%s", definition.id());
                continue;
            }
            if (record.state() == CosmosBodyState.DESTABILIZING
                    && record.phaseTick() >= definition.destabilizingTicks()) {
                transition(data, entry.getKey(), record, CosmosBodyState.CRITICAL, 0, definition);
            } else if (record.state() == CosmosBodyState.CRITICAL
                    && record.phaseTick() >= definition.criticalTicks()) {
                // A critical body whose instability dropped to zero or below stabilizes instead of
                // detonating.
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
        // Per-tick contributions are cleared once per server tick, at the end of this level's
        // tick.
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
        // Only natural and chunk-generation spawns are cancelled; spawners, eggs and commands
        // still work.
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
        // Only horizontal motion counts. Vertical speed never triggers lookahead and points keep
        // the player's Y.
        double speed = Math.hypot(velocity.f_82479_, velocity.f_82481_);
        // The speed <= 0 test keeps the division below from running on a zero vector even when
        // minSpeed is zero or negative. isFinite rejects NaN deltas.
        if (!Double.isFinite(speed) || speed < minSpeed || speed <= 0.0) {
            return List.of();
        }
        // Speed is blocks per tick, so reach is speed × 20 × seconds, capped at 416. Speed 2 for 5
        // s gives 200, so points at 96 and 160. At the cap the points are 96, 160, 224, 288, 352
        // and 416, exactly six.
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
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        CosmosSurfaceTickets.tick(player, ChampionsCosmosConfig.get().enabled);
        // While disabled, all per-player travel state is torn down on every tick.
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
            // Squared distances avoid a square root; a move over 512 blocks in one tick counts as
            // a teleport.
            if (previous != null && current.m_82557_(previous) > 512.0 * 512.0) {
                // A jump this large is treated as a completed teleport.
                surfaceTeleportCompleted(player, player.m_9236_().m_46472_().m_135782_().toString(),
                        previous.f_82480_);
                previous = null;
            }
            if (previous == null) {
                // Without a previous position, push the player out if embedded in a body.
                Vec3 push = embeddedPush(player, current);
                if (push != null && settleOutside(player,
                        current.m_82549_(push).m_82549_(push.m_82541_().m_82490_(0.25)))) {
                    current = player.m_20182_();
                }
            }
            if (previous != null) {
                Vec3 requested = current.m_82546_(previous);
                Vec3 corrected = resolveSolidAsteroidMovement(player, previous, requested);
                // A squared difference above 1.0E-8 means collision actually changed the move, so
                // tiny float noise is ignored.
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
            // The position is stored after any correction, so next tick's delta starts from where
            // the player really is.
            PREVIOUS_PLAYER_POSITIONS.put(player.m_20148_(), player.m_20182_());
            // previous is null after a teleport or on the first tick, so no lookahead is requested
            // then.
            requestChunksAhead(player, previous);
            tickAutomaticEntry(player);
            return;
        }
        // Leaving space clears tracked positions, so re-entry starts with no previous position and
        // no stale delta.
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
        // Cooldowns hold an absolute server tick; a missing entry means none.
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
        SurfaceExitIntent intent = SURFACE_EXIT_INTENTS.get(player.m_20148_());
        // An exit intent counts only before it expires and in the dimension it was made in; any
        // other intent is dropped.
        boolean teleportedUp = intent != null
                && intent.expires() >= player.f_8924_.m_129921_()
                && intent.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString());
        if (intent != null && !teleportedUp) {
            SURFACE_EXIT_INTENTS.remove(player.m_20148_());
        }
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

    private static boolean guardIncompleteSurface(ServerPlayer player) {
        CosmosBodyDefinition body = definition(currentBody(player));
        // True lets the normal surface logic continue. Canonical dimensions and players outside
        // the body's dimension need no guard.
        if (body == null || body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION
                || !player.m_9236_().m_46472_().m_135782_().toString().equals(body.dimension())) {
            LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
            return true;
        }
        String key = cellKey(body, player);
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(player.m_284548_());
        ChampionsCosmosSavedData.CellRecord cell = data.cell(key);
        // Missing cells, cells older than version 4 and finished cells are not guarded.
        if (cell == null || cell.terrainVersion() < 4 || cell.ready()) {
            LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
            return true;
        }
        scheduleCell(player.m_284548_(), body, key, cell, player.m_20148_());
        int index = cell.chunkIndex(player.m_146902_().f_45578_, player.m_146902_().f_45579_);
        // The spot is safe when its chunk is complete or already has surface, and the player is
        // within radius of the centre on both axes. Only safe spots are remembered.
        if (!(!data.chunkComplete(key, index)
                && !surfacePresent(player.m_284548_(), player.m_146902_().f_45578_, player.m_146902_().f_45579_)
                || !(Math.abs(player.m_20185_() - cell.x()) <= cell.radius())
                || !(Math.abs(player.m_20189_() - cell.z()) <= cell.radius()))) {
            LAST_SAFE_SURFACE_POSITIONS.put(player.m_20148_(), new SafeSurfacePosition(key, player.m_20182_()));
            return true;
        }
        SafeSurfacePosition previous = LAST_SAFE_SURFACE_POSITIONS.get(player.m_20148_());
        // Falls back to the cell centre, 48 blocks above the minimum build height, e.g. -16 when
        // the minimum is -64.
        Vec3 requested = previous != null && previous.key().equals(key)
                ? previous.position()
                : new Vec3(cell.x() + 0.5, player.m_284548_().m_141937_() + 46 + 2.0,
                cell.z() + 0.5);
        if (!data.landingReady(key)) {
            orbit(player, body.id());
            return false;
        }
        Vec3 safe = safeLanding(player.m_284548_(), player, requested);
        // If the found spot lies outside the cell or in an incomplete chunk, the search retries
        // from the centre; floorDiv by 16 gives the chunk coordinate.
        if (safe != null && (Math.abs(safe.f_82479_ - cell.x()) > cell.radius()
                || Math.abs(safe.f_82481_ - cell.z()) > cell.radius()
                || !data.chunkComplete(key, cell.chunkIndex(
                Math.floorDiv(Mth.m_14107_(safe.f_82479_), 16), Math.floorDiv(Mth.m_14107_(safe.f_82481_), 16))))) {
            safe = safeLanding(player.m_284548_(), player,
                    new Vec3(cell.x() + 0.5, player.m_284548_().m_141937_() + 46 + 2.0,
                            cell.z() + 0.5));
        }
        // With no safe spot or a failed teleport the player is sent to orbit instead.
        if (safe == null || !teleportWithPod(player, player.m_284548_(), safe)) {
            orbit(player, body.id());
        }
        // Velocity is zeroed on every path that reaches here.
        player.m_20256_(Vec3.f_82478_);
        return false;
    }

}
