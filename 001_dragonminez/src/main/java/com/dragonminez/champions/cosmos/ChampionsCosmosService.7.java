package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.network.CosmosSurfaceWrapS2C;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.PerfR2;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-player state is keyed by UUID. Entries are removed on teleport or surface change, and each
 * map is read and written without locking.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
    private static volatile MinecraftServer server;
    private static volatile Object geometryCatalogEpoch = new Object();
    private static long definitionsTick = Long.MIN_VALUE;
    private static List<CosmosBodyDefinition> definitionsSnapshot = List.of();
    private static final boolean DEFINITIONS_KEEP = PerfR2.on("cosmosDefinitionsKeep");
    private static List<CosmosBodyDefinition> canonicalSurfaceSource;
    private static final boolean GEOMETRY_DEBUG =
            Boolean.getBoolean("dragonminez.champions.cosmosGeometryDebug");
    private static long canonicalSurfaceTick = Long.MIN_VALUE;
    private static final Map<String, CosmosBodyDefinition> CANONICAL_SURFACES = new HashMap<>();
    private static final Set<String> AMBIGUOUS_CANONICAL_SURFACES = new HashSet<>();
    private static Set<String> collisionSectorRetained = Set.of();
    private static final Map<String, BuildJob> BUILD_JOBS = new LinkedHashMap<>();

    private static final Map<UUID, SafeSurfacePosition> LAST_SAFE_SURFACE_POSITIONS = new HashMap<>();
    private static final Map<UUID, Long> ENTRY_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, SurfaceExitIntent> SURFACE_EXIT_INTENTS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_SPACE_POSITIONS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_PLAYER_POSITIONS = new HashMap<>();
    private static final Map<UUID, CosmosEntryAttempt> PENDING_ENTRIES = new HashMap<>();
    private static final Map<UUID, Set<String>> CANCELLED_ENTRIES = new HashMap<>();

    private static final Map<UUID, Long> WRAP_RETRY = new HashMap<>();

    private record SurfaceExitIntent(String dimension, long expires) {}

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
                .map(stats -> _lambda$tickAutomaticEntry$29(stats)).orElse(false)) return;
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
                .map(stats -> _lambda$hasActiveTravelFlight$30(stats)).orElse(false);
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

}
