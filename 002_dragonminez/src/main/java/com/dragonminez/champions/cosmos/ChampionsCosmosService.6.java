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
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side cosmos state is held in static maps keyed by player UUID; every map listed at 46 to
 * 57 is cleared by the logout handler below, so a new per-player map needs a line there too.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
    private static volatile MinecraftServer server;
    /**
     * Long.MIN_VALUE marks a cache as never built, so the first real tick value always differs and
     * forces a rebuild.
     */
    private static long definitionsTick = Long.MIN_VALUE;
    private static List<CosmosBodyDefinition> definitionsSnapshot = List.of();
    private static long canonicalSurfaceTick = Long.MIN_VALUE;
    private static final Map<String, CosmosBodyDefinition> CANONICAL_SURFACES = new HashMap<>();
    private static final Set<String> AMBIGUOUS_CANONICAL_SURFACES = new HashSet<>();
    private static Set<String> collisionSectorRetained = Set.of();
    /**
     * Insertion order is kept, so build jobs come out in the order they were scheduled.
     */
    private static final Map<String, BuildJob> BUILD_JOBS = new LinkedHashMap<>();
    private static final Map<UUID, SafeSurfacePosition> LAST_SAFE_SURFACE_POSITIONS = new HashMap<>();
    private static final Map<UUID, Long> ENTRY_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, SurfaceExitIntent> SURFACE_EXIT_INTENTS = new HashMap<>();
    private static final Map<UUID, Long> IMPACT_FEEDBACK_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_SPACE_POSITIONS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_PLAYER_POSITIONS = new HashMap<>();
    private static final Map<UUID, SurfaceMigrationPreview> SURFACE_MIGRATIONS = new HashMap<>();
    private static final Map<UUID, CosmosEntryAttempt> PENDING_ENTRIES = new HashMap<>();
    private static final Map<UUID, Set<String>> CANCELLED_ENTRIES = new HashMap<>();
    private static final Map<UUID, Integer> SOLAR_EXPOSURE_TICKS = new HashMap<>();
    private static final Map<UUID, Set<String>> PROCEDURAL_DELIVERED = new HashMap<>();
    private static final Map<UUID, Long> WRAP_RETRY = new HashMap<>();

    /**
     * expires is a server tick, compared against the server tick counter.
     */
    private record SurfaceExitIntent(String dimension, long expires) {}

    // A still valid pending entry is retried every five ticks; otherwise the nearest body whose
    // entry sphere was crossed since the last tick (or reached while flying) is entered.
    private static void tickAutomaticEntry(ServerPlayer player) {
        Vec3 current = player.m_20191_().m_82399_();
        // The position is stored before any early return, so the swept test always compares
        // against the previous tick, even on ticks spent navigating or waiting. The first tick
        // after a reset sees null and cannot enter (see 108).
        Vec3 previous = PREVIOUS_SPACE_POSITIONS.put(player.m_20148_(), current);
        if (CosmosNavigationService.active(player)) {
            return;
        }
        Set<String> cancelled = CANCELLED_ENTRIES.get(player.m_20148_());
        if (cancelled != null) {
            // A cancelled body stays suppressed only while the player remains inside its entry
            // sphere; leaving the sphere, or the body's definition vanishing, makes it enterable
            // again.
            cancelled.removeIf(retainedId -> {
                CosmosBodyDefinition body = definition(retainedId);
                return body == null || !withinEntryRadius(player, body);
            });
            if (cancelled.isEmpty()) CANCELLED_ENTRIES.remove(player.m_20148_());
        }
        CosmosEntryAttempt pending = PENDING_ENTRIES.get(player.m_20148_());
        if (pending != null) {
            CosmosBodyDefinition body = definition(pending.id());
            // A pending entry survives only while every condition holds. Any single failure drops
            // it at 102, and the log below records which check failed.
            if (body != null && player.m_6084_() && !player.m_5833_()
                    && !pending.expired(player.f_8924_.m_129921_())
                    && pending.key().equals(cellKey(body, player))
                    && pending.generation().equals(generation(body.id(), player))
                    && withinEntryRadius(player, body) && definitionStateEnterable(body, player)) {
                holdPendingEntry(player, body);
                // Entry is retried every fifth tick, and each attempt pushes the cooldown forward
                // again.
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
            // The timeout message is shown whenever the entry has expired, even if another check
            // also failed.
            if (pending.expired(player.f_8924_.m_129921_()))
                player.m_5661_(Component.m_237115_(
                        "gui.dragonminez.radar.timeout"), true);
            return;
        }
        // The cooldown test is strict, so entry becomes possible on the exact tick the cooldown
        // ends. Air dashing blocks entry for that tick.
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
            // A swept contact means outside the sphere last tick and inside it now. An active
            // contact means already inside while flying. Both tests use squared distances, so no
            // square root is needed.
            boolean swept = previous.m_82557_(center) > radius * radius
                    && current.m_82557_(center) <= radius * radius;
            boolean active = !swept && current.m_82557_(center) <= radius * radius
                    && hasActiveTravelFlight(player);
            if (!swept && !active) continue;
            Vec3 at = swept ? segmentSphere(previous, current, center, radius) : current;
            // Bodies are ranked by the squared distance from the previous position to the contact
            // point. segmentSphere returning null skips the body.
            if (at == null || at.m_82557_(previous) >= nearestDistance
                    || !definitionStateEnterable(body, player)) continue;
            nearest = body;
            nearestDistance = at.m_82557_(previous);
            sweptContact = swept;
        }
        if (nearest != null) {
            // The body is discovered before entry is attempted.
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
                // The ambiguity check must come first. Otherwise a third body claiming an already
                // removed dimension would succeed with putIfAbsent and wrongly become canonical.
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

    private static CosmosBodyDefinition canonicalSurfaceBodyUncached(String dimension) {
        CosmosBodyDefinition match = null;
        for (CosmosBodyDefinition body : definitions()) {
            if (body.surfaceMode() != CosmosSurfaceMode.CANONICAL_DIMENSION
                    || !dimension.equals(body.dimension())) continue;
            // A second match yields no body, the same rule as the cached path.
            if (match != null) return null;
            match = body;
        }
        return match;
    }

    private static void invalidateCanonicalSurfaces() {
        definitionsTick = Long.MIN_VALUE;
        definitionsSnapshot = List.of();
        canonicalSurfaceTick = Long.MIN_VALUE;
        CANONICAL_SURFACES.clear();
        AMBIGUOUS_CANONICAL_SURFACES.clear();
    }

    /**
     * Both hooks drop the same caches; the canonical map is rebuilt on the next lookup.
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

    public static void surfaceTeleportCompleted(ServerPlayer player, String sourceDimension,
                                                double sourceY) {
        if (player == null || !player.f_8924_.m_18695_()) return;
        // Only a teleport that is neither internal nor part of a travessia cancels the pending
        // entry and navigation.
        if (!internalTeleport(player) && !TravessiaService.teleportando(player)) {
            TravessiaService.teleporteExterno(player);
            cancelPendingEntry(player);
            CosmosNavigationService.cancel(player);
        }
        // Clearing the previous position makes the next automatic-entry tick return early, so the
        // teleport jump itself is never read as sweeping into an entry sphere.
        PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
        PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
        LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
        SURFACE_EXIT_INTENTS.remove(player.m_20148_());
        // The per-player state above is cleared even when cosmos is disabled.
        if (!ChampionsCosmosConfig.get().enabled) return;
        if (!Objects.equals(sourceDimension, player.m_9236_().m_46472_().m_135782_().toString())) {
            long atDestination = (long) player.f_8924_.m_129921_()
                    + ChampionsCosmosConfig.get().entryCooldownTicks;
            // merge with max extends the cooldown but never shortens one that is already longer.
            ENTRY_COOLDOWNS.merge(player.m_20148_(), atDestination, Math::max);
        }
        if (inSpace(player)) return;
        reconcileSurfaceContext(player);
        // An exit intent is recorded only for a teleport within the same dimension. With a
        // 100-tick cooldown at tick 1000, it expires at tick 1140.
        if (!Objects.equals(sourceDimension, player.m_9236_().m_46472_().m_135782_().toString())) return;
        if (CosmosSurfaceTravel.crossedByTeleport(sourceY, player.m_20186_(),
                ChampionsCosmosConfig.get().surfaceExitAltitude))
            SURFACE_EXIT_INTENTS.put(player.m_20148_(), new SurfaceExitIntent(sourceDimension,
                    player.f_8924_.m_129921_() + ChampionsCosmosConfig.get().entryCooldownTicks + 40L));
    }

    public static String reconcileSurfaceContext(ServerPlayer player) {
        return reconcileSurfaceContext(player, true);
    }

    private static String reconcileSurfaceContext(ServerPlayer player, boolean discoverDormantCells) {
        if (player == null || !player.f_8924_.m_18695_()
                || !ChampionsCosmosConfig.get().enabled) return "";
        // In space the stored body is kept as it is.
        if (inSpace(player)) return currentBody(player);
        String storedId = currentBody(player);
        CosmosBodyDefinition subject = definition(storedId);
        // Resolution order: the stored body if the player still occupies it, then the dimension's
        // canonical body, then a single non-canonical cell containing the player. Two containing
        // cells resolve to none.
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
        // When the body changes, the safe position and exit intent refer to the old body, so both
        // are dropped before syncing.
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

    private static boolean occupiesSurface(ServerPlayer player, CosmosBodyDefinition body) {
        if (body == null || !body.landable() || !sameDefinitionScope(body, player)
                || !body.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString())) return false;
        boolean isolatedSurface = body.surfaceMode() == CosmosSurfaceMode.INSTANCE_CELL
                || body.surfaceMode() == CosmosSurfaceMode.DEDICATED_INSTANCE_CELL;
        // Instance cells and instance-temporary bodies count only for players inside an instance.
        if ((isolatedSurface || effectivePolicy(body) == CosmosDestructionPolicy.INSTANCE_TEMPORARY)
                && !ChampionsInstanceService.membership(player).isInstance()) return false;
        // A canonical body covers its whole dimension; other modes need a saved cell whose
        // footprint contains the player's x and z.
        if (body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) return true;
        ChampionsCosmosSavedData.CellRecord cell = ChampionsCosmosSavedData.get(player.m_284548_())
                .cell(cellKey(body, player));
        return cell != null && CosmosSurfaceTravel.containsCell(player.m_20185_(),
                player.m_20189_(), cell.x(), cell.z(), surfaceFootprint(cell));
    }

    static int surfaceFootprint(ChampionsCosmosSavedData.CellRecord cell) {
        return CosmosSurfaceTravel.footprint(cell.periodic(), cell.terrainVersion(),
                cell.radius(), cell.buildRadius());
    }

    private static boolean surfaceCellOccupied(ServerLevel level, ChampionsCosmosSavedData.CellRecord cell) {
        // A player within the cell radius plus eight blocks counts as an occupant.
        for (ServerPlayer nearby : level.m_6907_()) {
            // This is a per-axis square test, not a circular distance.
            if (Math.abs(nearby.m_20185_() - cell.x()) <= cell.radius() + 8
                    && Math.abs(nearby.m_20189_() - cell.z()) <= cell.radius() + 8) return true;
        }
        return false;
    }

    private static void wrapSurface(ServerPlayer player, CosmosBodyDefinition body) {
        if (body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) return;
        String key = cellKey(body, player);
        ChampionsCosmosSavedData.CellRecord cell = surfaceCell(player, body.id());
        if (cell == null || !cell.periodic()) return;
        // A rebuild is scheduled only when no job for this key is already queued.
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
        // The position is already inside one period, so nothing is wrapped and any waiting
        // destination ticket is released. The 0.001 tolerance absorbs rounding.
        if (Math.abs(wrappedX - relativeX) < 0.001 && Math.abs(wrappedZ - relativeZ) < 0.001) {
            CosmosSurfaceTickets.clearDestination(player);
            return;
        }
        // The target is the same spot wrapped back into the cell's period.
        Vec3 target = new Vec3(cell.x() + wrappedX, player.m_20186_(), cell.z() + wrappedZ);
        BlockPos landing = BlockPos.m_274446_(target);
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(level);
        // floorDiv and >> 4 agree for negative coordinates. Block -1 is chunk -1 with either,
        // whereas plain division would give 0. The destination is treated as absent only when the
        // cell is unready, the chunk is not known complete (or the terrain version is below 4),
        // and no surface is present.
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
        // Up to 16 raised attempts, one block each; the offset found is added to the move height
        // at 372.
        while (landingOffset < 16 && plan == null) {
            landingOffset++;
            plan = CosmosPlayerWrap.prepare(player, target.m_82520_(0.0, landingOffset, 0.0));
        }
        if (plan == null) return;
        // During the 40-tick retry window after a failed move, the plan is prepared but not used.
        if (WRAP_RETRY.getOrDefault(player.m_20148_(), 0L) > player.f_8924_.m_129921_()) return;
        Vec3 momentum = player.m_20184_();
        // These are block offsets, not chunk counts. A shift of -96, 32 takes the whole-chunk
        // path; -95, 32 does not.
        int chunkX = (int) Math.round(target.f_82479_ - player.m_20185_());
        int chunkZ = (int) Math.round(target.f_82481_ - player.m_20189_());
        boolean renderSubstep = chunkX % 16 == 0 && chunkZ % 16 == 0 && landingOffset == 0;
        if (renderSubstep) {
            // A whole-chunk shift lets the client move its view along with the player;
            // it is confirmed after the move or reverted when the move fails.
            NetworkHandler.sendToPlayer(new CosmosSurfaceWrapS2C(
                    chunkX, chunkZ, momentum, false), player);
        }
        boolean globalUpdateSent = CombatTeleport.moveRelative(player, target.f_82479_,
                target.f_82480_ + landingOffset, target.f_82481_);
        // commit runs only if the relative move was sent.
        boolean executed = globalUpdateSent && plan.commit();
        if (executed) {
            if (renderSubstep) {
                NetworkHandler.sendToPlayer(CosmosSurfaceWrapS2C.confirmed(momentum), player);
            } else if (player.m_20159_()) {
                player.f_8906_.m_9829_(new ClientboundMoveVehiclePacket(player.m_20201_()));
            }
            player.f_8906_.m_9953_();
            // Momentum is restored after the move so speed carries across the wrap. The stored
            // safe position holds pre-wrap coordinates and is therefore dropped.
            player.m_20256_(momentum);
            player.f_19789_ = 0.0F;
            LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
        } else {
            if (renderSubstep) {
                // The negated shift with the revert flag undoes the view shift sent at 368.
                NetworkHandler.sendToPlayer(new CosmosSurfaceWrapS2C(
                        -chunkX, -chunkZ, momentum, true), player);
            }
            WRAP_RETRY.put(player.m_20148_(), player.f_8924_.m_129921_() + 40L);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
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
        if (event.getEntity() instanceof ServerPlayer player) {
            // Death keeps entry cooldowns, wrap retries, impact feedback, surface migrations and
            // delivered sets; only logout clears those. The current body is reset to empty.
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

}
