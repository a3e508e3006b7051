package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.dragon.DragonCarrierGuard;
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
    private static final TicketType<ChunkPos> COSMOS_LOOKAHEAD = TicketType.m_9465_(
            "dragonminez:cosmos_lookahead",
            Comparator.comparingLong(ChunkPos::m_45588_),
            60);
    private static final Map<UUID, SafeSurfacePosition> LAST_SAFE_SURFACE_POSITIONS = new HashMap<>();
    private static final Map<UUID, Long> ENTRY_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, SurfaceExitIntent> SURFACE_EXIT_INTENTS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_SPACE_POSITIONS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_PLAYER_POSITIONS = new HashMap<>();
    private static final Map<UUID, CosmosEntryAttempt> PENDING_ENTRIES = new HashMap<>();
    private static final Map<UUID, Integer> CONTRIBUTIONS_THIS_TICK = new HashMap<>();
    /**
     * Insertion order is kept; the map size is used as the cap on concurrent build jobs.
     */
    private static final Map<String, BuildJob> BUILD_JOBS = new LinkedHashMap<>();

    private record SafeSurfacePosition(String key, Vec3 position) {}

    private record SurfaceExitIntent(String dimension, long expires) {}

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
                // Cells below terrain version 3, already ready, archived, legacy or already queued
                // are skipped. The apron upgrade runs before the readiness test below.
                if (cell.terrainVersion() < 3
                    || cell.ready() || entry.getKey().contains("@archive-")
                    || entry.getKey().contains("@legacy-") || BUILD_JOBS.containsKey(entry.getKey())) {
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

}
