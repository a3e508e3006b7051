package com.dragonminez.champions.cosmos;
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
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.network.CosmosExplosionS2C;
import com.dragonminez.champions.network.CosmosSurfaceContextS2C;
import com.dragonminez.champions.network.CosmosSurfaceTopologyS2C;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side coordinator for cosmic travel, body discovery, surface migration and client sync of
 * body and explosion state.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {

    private record VisualIdentity(long seed, String profile, int version) {
        /**
         * The visual definition is regenerated from seed, profile and version rather than stored.
         */
        private PlanetVisualDefinition resolve() {
            return PlanetVisualGenerator.generate(seed, profile, version);
        }
    }

    /**
     * A pending migration confirmation: the cell key, the cell seen at preview time, and the
     * server tick after which it is void.
     */
    private record SurfaceMigrationPreview(String key, ChampionsCosmosSavedData.CellRecord cell, long expires) {}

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

        private ExplosionVisual(UUID session, UUID generation, String bodyId,
                                String scopeKey, long createdTick, int duration,
                                long visualSeed, String visualProfile, int visualVersion, int fragmentCount) {
            this.session = session; this.generation = generation; this.bodyId = bodyId;
            // A missing scope falls back to the body id, and duration is at least 1 tick.
            this.scopeKey = scopeKey == null ? bodyId : scopeKey; this.createdTick = createdTick;
            this.duration = Math.max(1, duration); this.visualSeed = visualSeed;
            this.visualProfile = visualProfile == null ? PlanetVisualArchetype.ROCKY.name() : visualProfile;
            this.visualVersion = visualVersion;
            // Fragment counts are clamped to 0..128, e.g. 200 becomes 128 and -5 becomes 0.
            this.fragmentCount = Math.max(0, Math.min(128, fragmentCount));
        }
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

    private static volatile MinecraftServer server;
    private static final Map<String, BuildJob> BUILD_JOBS = new LinkedHashMap<>();
    private static final Map<UUID, ExplosionVisual> EXPLOSION_VISUALS = new LinkedHashMap<>();
    private static final Map<UUID, Long> ENTRY_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, SurfaceExitIntent> SURFACE_EXIT_INTENTS = new HashMap<>();
    private static final Map<UUID, SurfaceMigrationPreview> SURFACE_MIGRATIONS = new HashMap<>();
    private static final Map<UUID, Set<String>> PROCEDURAL_DELIVERED = new HashMap<>();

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

    // The combat-tag API is optional: it is looked up reflectively once, and when it is
    // missing nobody counts as tagged.
    private static volatile MethodHandle combatTag;
    private static volatile boolean combatTagResolved;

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

}
