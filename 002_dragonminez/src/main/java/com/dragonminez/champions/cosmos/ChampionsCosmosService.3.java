package com.dragonminez.champions.cosmos;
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
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
    private static final Map<String, BuildJob> BUILD_JOBS = new LinkedHashMap<>();
    private static final Map<UUID, Long> ENTRY_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, SurfaceExitIntent> SURFACE_EXIT_INTENTS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_SPACE_POSITIONS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_PLAYER_POSITIONS = new HashMap<>();
    private static final Map<UUID, SurfaceMigrationPreview> SURFACE_MIGRATIONS = new HashMap<>();
    private static final Map<UUID, CosmosEntryAttempt> PENDING_ENTRIES = new HashMap<>();
    private static final Map<UUID, Set<String>> CANCELLED_ENTRIES = new HashMap<>();
    private static volatile MethodHandle combatTag;
    private static volatile boolean combatTagResolved;

    public static void syncSurfaceContext(ServerPlayer player) {
        if (player == null || NetworkHandler.INSTANCE == null) return;
        String id = currentBody(player);
        CosmosBodyDefinition body = definition(id);
        // The surface counts as active only when a body is set, the player is not in space, and
        // the player's dimension id equals the body's dimension.
        boolean active = body != null && !inSpace(player)
                && player.m_9236_().m_46472_().m_135782_().toString().equals(body.dimension());
        var topology = active ? CosmosEntityGeometry.activeCell(player) : null;
        // Topology is always sent, and as inactive whenever there is no active cell.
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
        // Without a record, generation falls back to stableGeneration and revision to 0.
        NetworkHandler.sendToPlayer(new CosmosSurfaceContextS2C(true, body.id(),
                record == null ? stableGeneration(body.id()) : record.generation(),
                record == null ? 0L : record.revision(), visual.seed(), visual.profile(), visual.version()), player);
    }

    public static boolean discover(ServerPlayer player, String id) {
        CosmosBodyDefinition definition = definition(id);
        if (player == null || definition == null) return false;
        ChampionsCosmosSavedData data = data(player);
        // The result is true when the body is new for the player or for the player's clan.
        boolean personal = data.discover(player.m_20148_(), definition.id());
        String clan = ChampionsCosmosCoreIntegration.clanId(player);
        boolean shared = !clan.isBlank() && data.discoverClan(clan, definition.id());
        if (!personal && !shared) return false;
        // Procedural definitions are retained only once someone has discovered them.
        if (definition.id().startsWith("dragonminez:procedural/")) {
            data.retainDefinition(definition);
        }
        // The event and the destination resync happen only on a first discovery.
        MinecraftForge.EVENT_BUS.post(new CosmosBodyDiscoveredEvent(player, definition.id()));
        SpacePodDestinationRegistry.syncToPlayer(player);
        if (inSpace(player)) sendIntactSnapshot(player, definition);
        return true;
    }

    public static boolean discovered(ServerPlayer player, String id) {
        CosmosBodyDefinition definition = definition(id);
        if (player == null || definition == null) return false;
        String clan = ChampionsCosmosCoreIntegration.clanId(player);
        // Bodies discovered by default always count. Clan discoveries count only when the player
        // has a clan.
        return definition.discoveredByDefault()
                || data(player).discovered(player.m_20148_(), definition.id())
                || !clan.isBlank() && data(player).clanDiscovered(clan, definition.id());
    }

    public static boolean undiscover(ServerPlayer player, String id) {
        CosmosBodyDefinition definition = definition(id);
        // Bodies discovered by default cannot be undiscovered. The result is false when nothing
        // was removed, and clan discoveries stay.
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

    public static List<String> discoveredIds(ServerPlayer player) {
        if (player == null) return List.of();
        List<String> result = new ArrayList<>();
        // Built-in definitions come first, then personal ids, then clan ids. Duplicates and ids
        // with no definition are skipped.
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
        // The record looked up with the flag set wins. The one without it is the fallback.
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (record == null) record = recordFor(id, player, false);
        return record == null ? 0 : record.phaseTick();
    }

    public static int phaseLimit(String id, ServerPlayer player) {
        CosmosBodyDefinition definition = definition(id);
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (record == null) record = recordFor(id, player, false);
        if (definition == null || record == null) return 0;
        // Only the three timed states have a limit. Every other state reports 0.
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
        for (var entry : data.bodySnapshot().entrySet()) {
            // Only bodies in a destructive state are listed. Instance-temporary ones count only
            // for the player's own instance key.
            if (!entry.getValue().state().destructive()) continue;
            CosmosBodyDefinition definition = definitionFromKey(entry.getKey());
            if (definition != null && (effectivePolicy(definition)
                    != CosmosDestructionPolicy.INSTANCE_TEMPORARY
                    || sameInstanceKey(entry.getKey(), player))) result.add(definition.id());
        }
        return List.copyOf(result);
    }

    public static ChampionsCosmosSavedData.CellRecord surfaceCell(ServerPlayer player, String id) {
        CosmosBodyDefinition definition = definition(id);
        if (player == null || definition == null) return null;
        // Bodies that use a canonical dimension have no generated cell.
        if (definition.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) return null;
        return ChampionsCosmosSavedData.get(player.m_284548_()).cell(cellKey(definition, player));
    }

    public static String previewSurfaceMigration(ServerPlayer player, String id) {
        if (player == null || !player.m_20310_(2)) return "Permission denied";
        CosmosBodyDefinition definition = definition(id);
        if (definition == null || definition.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) {
            return "No generated surface";
        }
        String key = cellKey(definition, player);
        ChampionsCosmosSavedData.CellRecord cell = data(player).cell(key);
        // Only cells with terrain version 0 can be migrated.
        if (cell == null || cell.terrainVersion() != 0) return "No legacy surface to migrate";
        SURFACE_MIGRATIONS.put(player.m_20148_(), new SurfaceMigrationPreview(key, cell,
                player.f_8924_.m_129921_() + 20L * 60L));
        return "Preview: " + id + " legacy cell " + cell.x() + ", " + cell.z()
                + " will be archived unchanged; a NEW terrain cell (radius "
                + CosmosSurfaceTerrain.radius(definition.kind())
                + ") will become the arrival destination. Requires no occupants and apply within 60 seconds.";
    }

    public static boolean applySurfaceMigration(ServerPlayer player, String id) {
        if (player == null || !player.m_20310_(2)) return false;
        CosmosBodyDefinition definition = definition(id);
        // The preview is removed before any check, so each preview can be applied at most once,
        // even when applying fails.
        SurfaceMigrationPreview preview = SURFACE_MIGRATIONS.remove(player.m_20148_());
        // The stored key must still equal the player's current cell key, otherwise a different
        // cell would be migrated.
        if (definition == null || preview == null || preview.expires() < player.f_8924_.m_129921_()
                || !preview.key().equals(cellKey(definition, player))) return false;
        ServerLevel destination = level(player.f_8924_, definition.dimension());
        // Migration is refused while a build job for this cell is queued.
        if (destination == null || BUILD_JOBS.containsKey(preview.key())) return false;
        // Any player within half the cell spacing on both x and z blocks migration. With a spacing
        // of 512, that is within 256 blocks on each axis.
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

    public static boolean clientTravelAllowed(ServerPlayer player, boolean ownedPod) {
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        // Travel is refused while dead, spectating, using an item, hurt, busy in combat, cooling
        // down after entry, or already navigating.
        if (player == null || !config.enabled || !player.m_6084_() || player.m_5833_()
                || player.m_6117_() || player.f_20916_ > 0
                || ChampionsCombatCoordinator.isBusy(player.m_20148_())
                || ENTRY_COOLDOWNS.getOrDefault(player.m_20148_(), 0L) > player.f_8924_.m_129921_()
                || CosmosNavigationService.active(player)) return false;
        // A pod counts only if it is alive, controlled by this player and owned by this player.
        boolean pod = player.m_20202_() instanceof SpacePodEntity ship
                && ship.m_6084_() && ship.m_6688_() == player && ship.isOwnedBy(player);
        // Riding anything other than the player's own pod blocks travel, as does asking for a pod
        // trip without one.
        if ((ownedPod && !pod) || (player.m_20159_() && !pod)
                || inTravelBlockingScene(player) || combatTagged(player)) return false;
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> _lambda$clientTravelAllowed$9(pod, player, (StatsData) stats)).orElse(false);
    }

    public static boolean travelWithPod(ServerPlayer player, ServerLevel destination, Vec3 target) {
        return player != null && destination != null && target != null
                && teleportWithPod(player, destination, target);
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

    private static boolean sceneCheck(BooleanSupplier question) {
        try {
            return question.getAsBoolean();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    // Optional integration: the combat tag API is looked up once by reflection.
    private static boolean combatTagged(ServerPlayer player) {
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
                    // The flag is written after the handle. Both fields are volatile, so a thread
                    // that sees the flag set also sees the handle, or null if the lookup failed.
                    combatTagResolved = true;
                }
            }
        }
        MethodHandle handle = combatTag;
        if (handle == null) return false;
        try {
            // invokeExact needs the call shape to match the looked-up type exactly, UUID in and
            // boolean out, so the argument stays a UUID and the result is cast straight to
            // boolean.
            return (boolean) handle.invokeExact(player.m_20148_());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean arrived(ServerPlayer player, ServerLevel fromLevel, Vec3 from,
                                   ServerLevel destination, Vec3 target) {
        if (player.m_284548_() != destination) return false;
        if (fromLevel != destination) return true;
        // Squared distances are compared, so 0.0001 means 0.01 blocks. Within one level, a target
        // equal to the start counts as arrived. Otherwise the player must have moved away from the
        // start.
        return from.m_82557_(target) < 0.0001D || player.m_20182_().m_82557_(from) > 0.0001D;
    }

    public static boolean orbit(ServerPlayer player, String id) {
        CosmosBodyDefinition definition = definition(id);
        if (!validPlayerAndDefinition(player, definition) || !discovered(player, definition.id())) return false;
        // Listeners can veto the orbit before any return point, position or body state changes.
        if (!postTravel(player, definition.id(), CosmosBodyTravelEvent.Action.ORBIT)) return false;
        ServerLevel space = level(player.m_20194_(), ChampionsCosmosConfig.get().spaceDimension);
        if (space == null) return false;
        // This is read before saveReturn so that a failed teleport removes only a Return this call
        // created.
        boolean hadReturn = cosmosRoot(player).m_128441_("Return");
        saveReturn(player);
        Vec3 position = orbitPosition(definition);
        if (!teleportWithPod(player, space, position)) {
            if (!hadReturn) clearReturn(player);
            return false;
        }
        TravessiaService.viagemConcluida(player, definition.id(), true);
        SURFACE_EXIT_INTENTS.remove(player.m_20148_());
        // This is the server tick before which clientTravelAllowed refuses travel, for example
        // tick 1000 plus a cooldown of 100 gives 1100.
        ENTRY_COOLDOWNS.put(player.m_20148_(), (long) player.f_8924_.m_129921_()
                + ChampionsCosmosConfig.get().entryCooldownTicks);
        setCurrentBody(player, definition.id());
        cosmosRoot(player).m_128405_("OrbitLayoutVersion", 4);
        syncSurfaceContext(player);
        return true;
    }

    public static boolean returnToOrbit(ServerPlayer player) {
        if (player == null || inSpace(player)) return false;
        // Reconciling first makes the current body reflect where the player actually is before it
        // is checked.
        reconcileSurfaceContext(player);
        String id = currentBody(player);
        CosmosBodyDefinition body = definition(id);
        if (body == null || !body.landable() || !discovered(player, body.id())) return false;
        // The player must be in the body's own dimension to return from it.
        if (!player.m_9236_().m_46472_().m_135782_().toString().equals(body.dimension())) return false;
        return orbit(player, body.id());
    }

    public static boolean enter(ServerPlayer player, String id) {
        if (player != null) {
            Set<String> cancelled = CANCELLED_ENTRIES.get(player.m_20148_());
            // An explicit enter clears an earlier cancellation for this body only. Cancellations
            // of other bodies stay.
            if (cancelled != null) cancelled.remove(id);
        }
        return enter(player, id, false);
    }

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
        // This puts the player between the solid body and the entry radius. With entry 200 and
        // collision 128, the gap is 72 and half of it is capped at 16, giving 144. With a gap of
        // 1, the minimum offset of 1 gives 129, which is then limited to entry - 1 = 128.
        double shellGap = definition.entryRadius() - definition.collisionRadius();
        double shellR = Math.min(definition.entryRadius() - 1.0D, definition.collisionRadius()
                + Math.max(1.0D, Math.min(16.0D, shellGap * 0.5D)));
        // The player counts as inside the body when closer than 2.8 blocks beyond the collision
        // radius.
        boolean insideSolid = inSpace(player) && player.m_20182_().m_82554_(new Vec3(definition.x(),
                definition.y(), definition.z())) < definition.collisionRadius() + 2.8D;
        if (!inSpace(player) || !withinEntryRadius(player, definition) || insideSolid) {
            player.m_8999_(space, definition.x() + shellR, definition.y(), definition.z(),
                    player.m_146908_(), player.m_146909_());
            // Stored positions from before the jump are dropped so they are not paired with the
            // new spot.
            PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
            PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
        }
        // Discovery runs before the checks, so "not discovered" means discovery itself did not
        // take.
        discover(player, id);
        // The first failed condition in this order is the one reported.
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

    static CosmosBodyStateS2C radarSnapshot(ServerPlayer player, CosmosBodyDefinition body) {
        ChampionsCosmosSavedData saved = data(player);
        String key = bodyKey(body.id(), player, true);
        ChampionsCosmosSavedData.BodyRecord record = saved.body(key);
        // The lookup falls back to the key without the flag. That fallback key is also the one
        // passed to the snapshot.
        if (record == null) {
            key = bodyKey(body.id(), player, false);
            record = saved.body(key);
        }
        return snapshot(player, key, body, saved, record, false, true);
    }

    private record VisualIdentity(long seed, String profile, int version) {
        private PlanetVisualDefinition resolve() {
            return PlanetVisualGenerator.generate(seed, profile, version);
        }
    }

    private record SurfaceMigrationPreview(String key, ChampionsCosmosSavedData.CellRecord cell, long expires) {
    }
}
