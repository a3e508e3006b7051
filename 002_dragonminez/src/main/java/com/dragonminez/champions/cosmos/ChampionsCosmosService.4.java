package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.api.cosmos.CosmosBodyRestoredEvent;
import com.dragonminez.champions.api.cosmos.CosmosBodyTravelEvent;
import com.dragonminez.champions.api.cosmos.CosmosDestructionAttemptEvent;
import com.dragonminez.champions.api.cosmos.CosmosDestructionContributionEvent;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
    // Travel, entry, destruction and physical body state for space and planetary surfaces.

    private static final MathContext MC = new MathContext(64, RoundingMode.DOWN);
    private static volatile MinecraftServer server;
    private static final Map<String, CosmosDestructionPolicy> POLICY_OVERRIDES = new HashMap<>();
    private static final Map<String, BuildJob> BUILD_JOBS = new LinkedHashMap<>();
    private static final Map<UUID, Long> ENTRY_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_SPACE_POSITIONS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_PLAYER_POSITIONS = new HashMap<>();
    /**
     * Each player has at most one pending entry. A later attempt retries the existing record
     * instead of adding another, whatever body it targets.
     */
    private static final Map<UUID, CosmosEntryAttempt> PENDING_ENTRIES = new HashMap<>();
    /**
     * These are sets, so cancelling the same id twice leaves one element.
     */
    private static final Map<UUID, Set<String>> CANCELLED_ENTRIES = new HashMap<>();
    /**
     * This counter is checked against maxContributionsPerTick before each contribution is applied.
     */
    private static final Map<UUID, Integer> CONTRIBUTIONS_THIS_TICK = new HashMap<>();

    private record VisualIdentity(long seed, String profile, int version) {
        private PlanetVisualDefinition resolve() {
            return PlanetVisualGenerator.generate(seed, profile, version);
        }
    }

    private record CompoundReturn(String dimension, Vec3 position, float yaw, float pitch) {
    }

    // -----------------------------------------------------------------
    // Far-space rendering
    // -----------------------------------------------------------------

    static CosmosFarPlanets.Look farLook(ServerPlayer viewer, CosmosBodyDefinition definition) {
        // A null result means the body is not drawn. That happens on bad input, on another
        // definition scope, and for bodies that are destroyed, detonating or mining-broken.
        if (viewer == null || definition == null || !sameDefinitionScope(definition, viewer)) return null;
        ChampionsCosmosSavedData saved = data(viewer);
        String key = bodyKey(definition, viewer, true);
        ChampionsCosmosSavedData.BodyRecord record = record(saved, key);
        // The first key variant wins. The second is tried only when it has no record. `key` keeps
        // whichever variant was looked up last, and that key also seeds a generated identity and
        // the stable generation.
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
            // Stored procedural identities at version 1 are drawn as version 2 unless the
            // definition pins its own version. Only the returned look changes; the record keeps
            // version 1.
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
        // Without a record, the generation is derived from the key alone, so the same key always
        // gives the same value.
        return new CosmosFarPlanets.Look(record == null ? stableGeneration(key) : record.generation(), state,
                seed, profile, version);
    }

    // -----------------------------------------------------------------
    // Entry / return travel
    // -----------------------------------------------------------------

    public static boolean navigationEntryPending(ServerPlayer player, String id) {
        CosmosEntryAttempt pending = PENDING_ENTRIES.get(player.m_20148_());
        return pending != null && pending.id().equals(id);
    }

    static void cancelNavigationEntry(ServerPlayer player, String id) {
        if (navigationEntryPending(player, id)) {
            cancelPendingEntry(player);
        }
        CosmosBodyDefinition body = definition(id);
        // Even with nothing pending, a landable body within entry radius of a player in space is
        // marked cancelled for that player.
        if (body != null && body.landable() && inSpace(player) && withinEntryRadius(player, body)) {
            CANCELLED_ENTRIES.computeIfAbsent(player.m_20148_(), ignored -> new HashSet<>()).add(id);
        }
    }

    public static void cancelPendingEntry(ServerPlayer player) {
        if (player == null) return;
        CosmosEntryAttempt pending = PENDING_ENTRIES.remove(player.m_20148_());
        if (pending == null) return;
        CANCELLED_ENTRIES.computeIfAbsent(player.m_20148_(), ignored -> new HashSet<>()).add(pending.id());
        TravessiaService.cancelarEntrada(player, pending.id());
    }

    private static void awaitEntry(ServerPlayer player, CosmosBodyDefinition body, String key, long timeout) {
        // The deadline is the current server counter plus `timeout`. For example, 5000 + 12000 =
        // 17000. An existing attempt is retried with the new body, key and deadline instead of
        // being replaced.
        UUID version = generation(body.id(), player);
        long deadline = player.f_8924_.m_129921_() + timeout;
        PENDING_ENTRIES.compute(player.m_20148_(),
                (uuid, old) -> old == null ? new CosmosEntryAttempt(body.id(), key, version, deadline)
                        : old.retry(body.id(), key, version, deadline));
    }

    private static boolean enter(ServerPlayer player, String id, boolean sweptContact) {
        CosmosBodyDefinition definition = definition(id);
        if (!validPlayerAndDefinition(player, definition) || !definition.landable()
                || !discovered(player, definition.id())) return false;
        if (!definitionStateEnterable(definition, player)) return false;
        // A swept contact skips the radius check, but the player must still be in space.
        if (!inSpace(player) || !sweptContact && !withinEntryRadius(player, definition)) return false;
        CosmosEntryAttempt attempt = PENDING_ENTRIES.get(player.m_20148_());
        // An expired attempt is cancelled and reported as a timeout. It does not start over on the
        // same call.
        if (attempt != null && attempt.expired(player.f_8924_.m_129921_())) {
            cancelPendingEntry(player);
            player.m_5661_(Component.m_237115_("gui.dragonminez.radar.timeout"), true);
            return false;
        }
        // This runs on every attempt that gets past the checks above, before the destination or
        // landing is known.
        TravessiaService.iniciarEntrada(player, definition);
        ServerLevel destination = level(player.m_20194_(), definition.dimension());
        if (destination == null) return false;
        Vec3 target;
        if (definition.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) {
            target = new Vec3(definition.surfaceX(), definition.surfaceY(), definition.surfaceZ());
        } else {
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
            // The visual apron upgrade runs only while no build job is queued for this key. Its
            // result replaces `cell`.
            if (!BUILD_JOBS.containsKey(key)) {
                cell = data.upgradeVisualApron(key);
            }
            if (!cell.ready()) {
                scheduleCell(destination, definition, key, cell, player.m_20148_());
            }
            if (CosmosSurfaceGeneration.dirty()) {
                refreshSurfaceGeneration(player.f_8924_);
            }
            // If the landing area is not loaded, the player waits: 1200 when the cell is ready,
            // 12000 when it is not. `newEntry` is read before `awaitEntry`, so the message is
            // shown only on the first attempt for this body.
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
            // An unready cell can still be entered once `landingReady` reports true for its key.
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
            Vec3 landing = safeLanding(destination, player, target);
            // With no landing found on an unready cell, the player keeps waiting. On a ready cell
            // the entry is blocked instead, and the terrain is left untouched.
            if (landing == null && !cell.ready()) {
                boolean newEntry = !navigationEntryPending(player, definition.id());
                awaitEntry(player, definition, key, 12000L);
                holdPendingEntry(player, definition);
                if (newEntry) {
                    player.m_5661_(Component.m_237115_("dragonminez.cosmos.surface_preparing"), true);
                }
                return false;
            }
            if (landing == null && cell.ready()) {
                LogUtil.warn(Env.SERVER,
                        "Cosmos cell '{}' has no safe landing at {} {}; preserving existing terrain", key,
                        cell.x(), cell.z());
                cancelPendingEntry(player);
                // This marks the id as cancelled even when `cancelPendingEntry` found nothing
                // pending.
                CANCELLED_ENTRIES.computeIfAbsent(player.m_20148_(), ignored -> new HashSet<>())
                        .add(definition.id());
                player.m_5661_(Component.m_237115_("dragonminez.cosmos.entry_blocked"), true);
                return false;
            }
            target = landing;
        }
        // Canonical targets are made safe here. Cell targets already went through `safeLanding`
        // above.
        if (definition.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) {
            target = safeLanding(destination, player, target);
        }
        if (target == null) return false;
        // A held entry is kept pending with a short timeout of 100 so it can be retried.
        if (TravessiaService.seguraEntrada(player, definition.id())) {
            awaitEntry(player, definition, cellKey(definition, player), 100L);
            return false;
        }
        if (!postTravel(player, definition.id(), CosmosBodyTravelEvent.Action.ENTER)) {
            PENDING_ENTRIES.remove(player.m_20148_());
            return false;
        }
        // If a Return existed before, it stays (as just rewritten) when the teleport fails. A
        // Return created by this call is removed.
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
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        // The cooldown ends at now + entryCooldownTicks. For example, 5000 + 100 = 5100.
        ENTRY_COOLDOWNS.put(player.m_20148_(),
                (long) player.f_8924_.m_129921_() + ChampionsCosmosConfig.get().entryCooldownTicks);
        setCurrentBody(player, definition.id());
        syncSurfaceContext(player);
        return true;
    }

    public static boolean leave(ServerPlayer player) {
        if (player == null || currentBody(player).isBlank()) return false;
        String bodyId = currentBody(player);
        // A listener that vetoes the leave stops it before any state changes.
        if (!postTravel(player, bodyId, CosmosBodyTravelEvent.Action.LEAVE)) return false;
        CompoundReturn value = readReturn(player);
        // With no saved return, the player goes to the space dimension at 0.5, 128, 0.5 and keeps
        // their current facing.
        ServerLevel target = value == null ? level(player.m_20194_(), ChampionsCosmosConfig.get().spaceDimension)
                : level(player.m_20194_(), value.dimension());
        if (target == null) return false;
        Vec3 position = value == null ? new Vec3(0.5, 128.0, 0.5) : value.position();
        ServerLevel fromLevel = player.m_284548_();
        Vec3 from = player.m_20182_();
        player.m_8999_(target, position.f_82479_, position.f_82480_, position.f_82481_,
                value == null ? player.m_146908_() : value.yaw(),
                value == null ? player.m_146909_() : value.pitch());
        // Return data, current body and tracked positions are cleared only after arrival is
        // confirmed. A failed teleport keeps them.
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
        return startDestructionInternal(player, id, power, true);
    }

    private static UUID startDestructionInternal(ServerPlayer player, String id, BigDecimal power,
                                                 boolean requireAtmosphere) {
        CosmosBodyDefinition definition = definition(id);
        // Destruction is refused when the feature is disabled, for story-protected or
        // indestructible bodies, and for global-persistent bodies unless global destruction is
        // allowed.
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
        // A positive requirement must be met in full. A requirement of zero or less imposes no
        // threshold.
        if (requirement.signum() > 0 && power.compareTo(requirement) < 0) return null;
        if (ChampionsCosmosDominion.protects(player, definition)) return null;
        if (effectivePolicy(definition) == CosmosDestructionPolicy.INSTANCE_TEMPORARY
                && !ChampionsInstanceService.membership(player).isInstance()) return null;
        String key = bodyKey(definition.id(), player, true);
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(player.m_284548_());
        ChampionsCosmosSavedData.BodyRecord existing = data.body(key);
        // Only one destructive session may run per body key, and the total number of active
        // sessions is capped.
        if (existing != null && existing.state().destructive()) return null;
        if (activeDestructions(data) >= ChampionsCosmosConfig.get().maxActiveDestructions) return null;
        UUID session = UUID.randomUUID();
        CosmosDestructionAttemptEvent attempt = new CosmosDestructionAttemptEvent(player, definition.id(),
                session, power);
        // The session id is created first so listeners see it. Either a cancelled event or
        // `allowed() == false` rejects the start.
        if (MinecraftForge.EVENT_BUS.post(attempt) || !attempt.allowed()) return null;
        VisualIdentity visual = visualIdentity(definition, key, data, null);
        ChampionsCosmosSavedData.BodyRecord record = data.bodyOrCreate(key, UUID.randomUUID(),
                effectivePolicy(definition), visual.seed(), visual.profile(), visual.version());
        if (record == null) return null;
        if (definition.id().startsWith("dragonminez:procedural/")) data.retainDefinition(definition);
        // Initial instability is power divided by requirement, clamped to 0..2. For example,
        // 150/100 = 1.5, and 500/100 is capped to 2. With no requirement it starts at 1.
        BigDecimal initial = requirement.signum() <= 0 ? BigDecimal.ONE
                : power.divide(requirement, MC).max(BigDecimal.ZERO).min(BigDecimal.valueOf(2L));
        record.setInitiator(player.m_20148_());
        record.setSession(session);
        record.setInstability(initial);
        transition(data, key, record, CosmosBodyState.DESTABILIZING, 0, definition);
        logDebug("start body=%s key=%s session=%s power=%s",
                definition.id(), key, session, power.toPlainString());
        return session;
    }

    public static boolean cancelDestruction(ServerPlayer player, String id, UUID session) {
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        // Only the holder of the current session id can cancel, and only while the state is
        // destructive.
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
        return contributeInternal(player, id, session, value, requestedRole, true);
    }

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
        // A cancelled event or an IGNORE role rejects the contribution before it counts toward the
        // per-tick limit.
        if (MinecraftForge.EVENT_BUS.post(event)
                || event.role() == CosmosDestructionContributionEvent.Role.IGNORE) return false;
        int contributions = CONTRIBUTIONS_THIS_TICK.getOrDefault(player.m_20148_(), 0);
        // Rejected contributions, including ones over the limit, never increase the count.
        if (contributions >= ChampionsCosmosConfig.get().maxContributionsPerTick) return false;
        CONTRIBUTIONS_THIS_TICK.put(player.m_20148_(), contributions + 1);
        BigDecimal requirement = safeDecimal(definition.destructionRequirement());
        // A requirement of zero or less is treated as 1. Each contribution moves instability by
        // value/requirement; with requirement 200 and value 50, that is ±0.25. Contributions are
        // not clamped to 2.
        if (requirement.signum() <= 0) requirement = BigDecimal.ONE;
        BigDecimal next = event.role() == CosmosDestructionContributionEvent.Role.STABILIZE
                ? record.instability().subtract(value.divide(requirement, MC))
                : record.instability().add(value.divide(requirement, MC));
        record.setInstability(next);
        // Clients receive the new instability before the stabilization check, so a value of zero
        // or less is broadcast once before the state changes.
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
        CosmosBodyDefinition definition = definition(id);
        if (actor == null || definition == null || !actor.m_20310_(2)) return false;
        String key = bodyKey(definition.id(), actor, true);
        ChampionsCosmosSavedData data = data(actor);
        ChampionsCosmosSavedData.BodyRecord record = data.body(key);
        // A missing record or an already intact body counts as nothing to restore.
        if (record == null || record.state() == CosmosBodyState.INTACT) return false;
        record.session();
        CosmosBodyState old = record.state();
        // The body passes through RESTORING, with instability zeroed and the session cleared,
        // before it becomes INTACT. Both transitions run in order.
        transition(data, key, record, CosmosBodyState.RESTORING, 0, definition);
        record.setInstability(BigDecimal.ZERO);
        record.clearSession();
        transition(data, key, record, CosmosBodyState.INTACT, 0, definition);
        MinecraftForge.EVENT_BUS.post(new CosmosBodyRestoredEvent(actor, definition.id()));
        logDebug("restore body=%s old=%s", id, old);
        return true;
    }

    public static boolean setProtection(String id, CosmosDestructionPolicy policy) {
        if (server == null || id == null || policy == null) return false;
        String normalized = id.trim();
        if (definition(normalized) == null) return false;
        // Fixed bodies accept only INDESTRUCTIBLE. The call reports success without storing an
        // override.
        if (ChampionsCosmosRegistry.isFixed(normalized)) {
            return policy == CosmosDestructionPolicy.INDESTRUCTIBLE;
        }
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(server.m_129783_());
        // The full scan runs before anything changes, so a destructive record under the id or any
        // "id@" key leaves policies untouched.
        for (Map.Entry<String, ChampionsCosmosSavedData.BodyRecord> entry : data.bodySnapshot().entrySet()) {
            if ((entry.getKey().equals(normalized) || entry.getKey().startsWith(normalized + "@"))
                    && entry.getValue().state().destructive()) return false;
        }
        // The override is stored first, then copied onto every existing record for the id and its
        // "id@" variants.
        POLICY_OVERRIDES.put(normalized, policy);
        for (Map.Entry<String, ChampionsCosmosSavedData.BodyRecord> entry : data.bodySnapshot().entrySet()) {
            if (entry.getKey().equals(normalized) || entry.getKey().startsWith(normalized + "@")) {
                entry.getValue().setPolicy(policy);
                data.m_77762_();
            }
        }
        CosmosBodyDefinition changed = definition(normalized);
        // Only players in the space dimension, or players currently on this body, receive the
        // intact snapshot.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (changed != null && (player.m_9236_().m_46472_().m_135782_().toString()
                    .equals(ChampionsCosmosConfig.get().spaceDimension)
                    || changed.id().equals(currentBody(player)))) sendIntactSnapshot(player, changed);
        }
        return true;
    }

}
