package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.champions.network.CosmosExplosionS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
    private static volatile MinecraftServer server;
    private static final Map<String, CosmosBodyDefinition> TEMPORARY_DEFINITIONS = new HashMap<>();
    private static final Map<String, CosmosBodyDefinition> PROCEDURAL_DEFINITIONS = new HashMap<>();
    private static final Map<UUID, ExplosionVisual> EXPLOSION_VISUALS = new LinkedHashMap<>();
    /**
     * Holds the next server tick at which each player may receive impact feedback.
     */
    private static final Map<UUID, Long> IMPACT_FEEDBACK_COOLDOWNS = new HashMap<>();
    /**
     * Procedural body ids already sent to each player, used to limit later state and explosion
     * packets to those players.
     */
    private static final Map<UUID, Set<String>> PROCEDURAL_DELIVERED = new HashMap<>();
    /**
     * Sector keys in "x:z" form from the latest selection.
     */
    private static final Set<String> OBSERVED_SECTORS = new HashSet<>();

    private static void updateObservedSectors(ServerLevel level) {
        // Sector tracking runs only in the configured space dimension.
        if (!level.m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension)) {
            return;
        }
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        List<CosmosSector> centers = new ArrayList<>();
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_9236_() == level) {
                centers.add(new CosmosSector(
                        Math.floorDiv((int) Math.floor(player.m_20185_()), proceduralSectorSize()),
                        Math.floorDiv((int) Math.floor(player.m_20189_()), proceduralSectorSize())));
            }
        }
        Set<CosmosSector> previous = new HashSet<>();
        for (String key : OBSERVED_SECTORS) {
            // Keys are stored as "x:z" and parsed back to feed select as the previous selection.
            String[] parts = key.split(":");
            previous.add(new CosmosSector(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
        }
        Set<CosmosSector> selected = CosmosSector.select(
                centers, previous, config.sectorActivationRadius, config.maxActiveSectors);
        Set<String> active = new HashSet<>();
        ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(level);
        Set<String> retained = saved.persistentIds();
        List<CosmosBodyDefinition> fixedAnchors = ChampionsCosmosRegistry.all();
        List<CosmosBodyDefinition> retainedAnchors = new ArrayList<>();
        saved.retainedDefinitionSnapshot().values()
                .stream().filter(body -> body.kind() != CosmosBodyKind.ASTEROID).forEach(retainedAnchors::add);
        PROCEDURAL_DEFINITIONS.values().stream()
                .filter(body -> body.kind() != CosmosBodyKind.ASTEROID).forEach(retainedAnchors::add);
        // Asteroids are checked against fixed bodies, retained non-asteroids and all known
        // asteroids, whether retained or procedural.
        List<CosmosBodyDefinition> asteroidAnchors = new ArrayList<>(fixedAnchors);
        asteroidAnchors.addAll(retainedAnchors);
        saved.retainedDefinitionSnapshot().values()
                .stream().filter(body -> body.kind() == CosmosBodyKind.ASTEROID).forEach(asteroidAnchors::add);
        PROCEDURAL_DEFINITIONS.values().stream()
                .filter(body -> body.kind() == CosmosBodyKind.ASTEROID).forEach(asteroidAnchors::add);
        for (CosmosSector sector : selected) {
            active.add(sector.key());
            // Bodies of a sector already observed are already in PROCEDURAL_DEFINITIONS, so the
            // sector is not regenerated.
            if (OBSERVED_SECTORS.contains(sector.key())) {
                continue;
            }
            int sectorBodies = 0;
            for (CosmosBodyDefinition generated : ChampionsCosmosRegistry.spacedProcedural(
                    level.m_7328_(), sector.x(), sector.z(), retained)) {
                CosmosBodyDefinition retainedValue = saved.retainedDefinition(generated.id());
                CosmosBodyDefinition value = retainedValue == null
                        ? generated : ChampionsCosmosRegistry.migrateLegacyRetained(retainedValue);
                // Reference comparison: migration that returns a new instance is written back, and
                // an unchanged record is left alone.
                if (retainedValue != null && value != retainedValue) {
                    saved.replaceRetainedDefinition(value);
                }
                if (value.kind() == CosmosBodyKind.ASTEROID) {
                    CosmosBodyDefinition repaired = ChampionsCosmosRegistry.relocateAsteroid(
                            value, asteroidAnchors, 8.0D);
                    if (repaired == null) {
                        logDebug("retired asteroid inside celestial envelope body=%s", value.id());
                        continue;
                    }
                    if (repaired != value) {
                        value = repaired;
                        saved.replaceRetainedDefinition(value);
                        logDebug("relocated retained asteroid body=%s x=%.1f y=%.1f z=%.1f",
                                value.id(), value.x(), value.y(), value.z());
                    }
                    // Each accepted asteroid becomes an anchor, so later asteroids in this pass
                    // are checked against it too.
                    asteroidAnchors.add(value);
                }
                if (retained.contains(value.id())) {
                    saved.retainDefinition(value);
                }
                // The post-increment lets the first maxBodiesPerSector bodies through. With a
                // limit of 3, the fourth body breaks the loop, but its retained definition and
                // asteroid anchor are already recorded. A limit of 0 publishes nothing.
                if (sectorBodies++ >= config.maxBodiesPerSector) {
                    break;
                }
                // putIfAbsent returns null only for a newly added id, so surfaces are invalidated
                // only when the set actually grows.
                if (PROCEDURAL_DEFINITIONS.putIfAbsent(value.id(), value) == null) {
                    invalidateCanonicalSurfaces();
                }
            }
        }
        // Observed sectors are replaced wholesale, so a sector absent from this selection drops
        // out and its bodies become stale below.
        OBSERVED_SECTORS.clear();
        OBSERVED_SECTORS.addAll(active);
        // Procedural ids carry their sector coordinates in the second and third path segments.
        Set<String> stale = new HashSet<>();
        PROCEDURAL_DEFINITIONS.forEach((bodyId, body) -> {
            String[] idParts = bodyId.split("/");
            // Ids with fewer than four segments never count as stale.
            if (idParts.length >= 4 && !OBSERVED_SECTORS.contains(idParts[1] + ":" + idParts[2])) {
                stale.add(bodyId);
            }
        });
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_9236_() != level) {
                continue;
            }
            Set<String> delivered = PROCEDURAL_DELIVERED.computeIfAbsent(player.m_20148_(), ignored -> new HashSet<>());
            Set<String> visible = new HashSet<>();
            // Total budget of 512 bodies per player, shared with fixed and temporary ones. With
            // 400 fixed and 50 temporary, at most 62 procedural bodies are sent. Clamped at zero
            // if the others exceed the budget.
            int limit = Math.max(0, 512 - ChampionsCosmosRegistry.all().size() - TEMPORARY_DEFINITIONS.size());
            List<CosmosBodyDefinition> nearest = PROCEDURAL_DEFINITIONS.values().stream()
                    .filter(body -> !stale.contains(body.id()) && bodyVisibleInSector(body, player, config))
                    .sorted(Comparator.comparingDouble((CosmosBodyDefinition body) -> player.m_20182_()
                            .m_82557_(new Vec3(body.x(), body.y(), body.z()))).thenComparing(CosmosBodyDefinition::id))
                    .limit(limit)
                    .toList();
            for (CosmosBodyDefinition value : nearest) {
                visible.add(value.id());
            }
            // Iterates a copy because ids are removed from delivered inside the loop.
            for (String id : new HashSet<>(delivered)) {
                if (stale.contains(id) || !visible.contains(id)) {
                    CosmosBodyDefinition value = PROCEDURAL_DEFINITIONS.get(id);
                    if (value != null) {
                        sendRemoveSnapshot(player, value);
                    }
                    delivered.remove(id);
                }
            }
            for (CosmosBodyDefinition value : nearest) {
                // add returns true only for ids not already delivered, so each body is sent once
                // until it is removed again.
                if (delivered.add(value.id())) {
                    sendIntactSnapshot(player, value);
                }
            }
        }
        // Stale ids leave the map only after every player has been sent removals, because the
        // removal loop above still needs to look them up here to build the packet.
        PROCEDURAL_DEFINITIONS.keySet().removeAll(stale);
        if (!stale.isEmpty()) {
            invalidateCanonicalSurfaces();
        }
    }

    private record VisualIdentity(long seed, String profile, int version) {
        private PlanetVisualDefinition resolve() {
            // Regenerated on every call; the record stores only seed, profile and version.
            return PlanetVisualGenerator.generate(seed, profile, version);
        }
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
                                int duration, long visualSeed, String visualProfile, int visualVersion,
                                int fragmentCount) {
            this.session = session;
            this.generation = generation;
            this.bodyId = bodyId;
            this.scopeKey = scopeKey == null ? bodyId : scopeKey;
            this.createdTick = createdTick;
            // Duration is at least 1 and fragments stay within 0..128. Missing scope and profile
            // fall back to the body id and "ROCKY".
            this.duration = Math.max(1, duration);
            this.visualSeed = visualSeed;
            this.visualProfile = visualProfile == null ? "ROCKY" : visualProfile;
            this.visualVersion = visualVersion;
            this.fragmentCount = Math.max(0, Math.min(128, fragmentCount));
        }
    }

    private static boolean bodyVisibleInSector(CosmosBodyDefinition definition, ServerPlayer player,
                                               ChampionsCosmosConfig.Values config) {
        if (definition == null || player == null) {
            return false;
        }
        String[] parts = definition.id().split("/");
        // Ids with fewer than four segments or non-numeric sector parts are never visible through
        // this check.
        if (parts.length < 4) {
            return false;
        }
        int bodyX;
        int bodyZ;
        try {
            bodyX = Integer.parseInt(parts[1]);
            bodyZ = Integer.parseInt(parts[2]);
        } catch (NumberFormatException ignored) {
            return false;
        }
        int playerX = Math.floorDiv((int) Math.floor(player.m_20185_()), proceduralSectorSize());
        int playerZ = Math.floorDiv((int) Math.floor(player.m_20189_()), proceduralSectorSize());
        // Slack depends on PROCEDURAL_DELIVERED, so the answer changes once a body has been sent
        // to this player.
        Set<String> delivered = PROCEDURAL_DELIVERED.get(player.m_20148_());
        // Already delivered bodies get one extra sector of slack so they don't flicker at the border.
        int radius = config.sectorActivationRadius
                + (delivered != null && delivered.contains(definition.id()) ? 1 : 0);
        return Math.abs(bodyX - playerX) <= radius && Math.abs(bodyZ - playerZ) <= radius;
    }

    private static BigDecimal safeDecimal(BigDecimal value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        try {
            // Values rejected by the policy become zero like null does. Stripping zeros turns
            // 1500.00 into 1.5E+3, which toPlainString later prints as "1500".
            return ExactNumericPolicy.requireDecimal(value).stripTrailingZeros();
        } catch (RuntimeException ignored) {
            return BigDecimal.ZERO;
        }
    }

    private static void impactFeedback(ServerPlayer player, String key, String bodyId) {
        // A null key sends nothing.
        if (key != null) {
            impactFeedback(player, Component.m_237115_(key));
        }
    }

    private static void impactFeedback(ServerPlayer player, Component message) {
        if (player == null || message == null) {
            return;
        }
        long now = player.f_8924_.m_129921_();
        long next = IMPACT_FEEDBACK_COOLDOWNS.getOrDefault(player.m_20148_(), 0L);
        if (now < next) {
            return;
        }
        // Per-player cooldown of 20 server ticks. A message at tick 100 blocks further messages
        // until tick 120.
        IMPACT_FEEDBACK_COOLDOWNS.put(player.m_20148_(), now + 20L);
        player.m_5661_(message, true);
    }

    static void resendBody(String id) {
        resendBody(id, null);
    }

    static void resendBody(String id, Set<UUID> recipients) {
        // The volatile field is read once, so the null check and the later use see the same
        // server.
        MinecraftServer current = server;
        CosmosBodyDefinition changed = definition(id);
        if (current == null || changed == null) {
            return;
        }
        for (ServerPlayer player : current.m_6846_().m_11314_()) {
            // A null recipients set means every online player.
            if (recipients != null && !recipients.contains(player.m_20148_())) {
                continue;
            }
            boolean here = changed.id().equals(currentBody(player));
            // A player standing on the body always gets it. Otherwise, procedural bodies go only
            // to players they were delivered to, and only inside the space dimension.
            if (!here
                    && changed.id().startsWith("dragonminez:procedural/")
                    && !PROCEDURAL_DELIVERED.getOrDefault(player.m_20148_(), Set.of()).contains(changed.id())) {
                continue;
            }
            if (!here && !player.m_9236_().m_46472_().m_135782_().toString()
                    .equals(ChampionsCosmosConfig.get().spaceDimension)) {
                continue;
            }
            sendIntactSnapshot(player, changed);
        }
    }

    private static void impactEffects(ServerPlayer player, Vec3 contact) {
        if (player == null || contact == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        level.m_8767_(ParticleTypes.f_123810_,
                contact.f_82479_, contact.f_82480_, contact.f_82481_, 18, 0.8D, 0.8D, 0.8D, 0.04D);
        level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                SoundEvents.f_144243_, SoundSource.PLAYERS, 0.55F, 1.35F);
    }

    private static void logDebug(String format, Object... args) {
        if (ChampionsCosmosConfig.get().debug) {
            LogUtil.debug(Env.SERVER, "[COSMOS] " + format, args);
        }
    }

    private static void broadcastState(String key, ChampionsCosmosSavedData.BodyRecord record,
                                       CosmosBodyDefinition definition, boolean remove) {
        MinecraftServer current = server;
        if (current == null || record == null || definition == null || NetworkHandler.INSTANCE == null) {
            return;
        }
        ChampionsCosmosSavedData saved = dataForDefinition(definition);
        String bodyKey = key;
        for (ServerPlayer player : current.m_6846_().m_11314_()) {
            if (!sameDefinitionScope(definition, player)) {
                continue;
            }
            if (definition.id().startsWith("dragonminez:procedural/")
                    && !definition.id().equals(currentBody(player))
                    && !PROCEDURAL_DELIVERED.getOrDefault(player.m_20148_(), Set.of()).contains(definition.id())) {
                continue;
            }
            // A key containing "@" is instance-scoped and reaches only players whose membership
            // generation matches the suffix. Other keys reach players in space or on the body.
            if (bodyKey.contains("@")) {
                ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
                if (!bodyKey.endsWith("@" + membership.generation())) {
                    continue;
                }
            } else if (!player.m_9236_().m_46472_().m_135782_().toString()
                    .equals(ChampionsCosmosConfig.get().spaceDimension)
                    && !definition.id().equals(currentBody(player))) {
                continue;
            }
            NetworkHandler.sendToPlayer(snapshot(player, bodyKey, definition, saved, record, remove,
                    discovered(player, definition.id())), player);
        }
    }

    private static void broadcastExplosion(String key, ChampionsCosmosSavedData.BodyRecord record,
                                           CosmosBodyDefinition definition) {
        MinecraftServer current = server;
        if (current == null || record == null || definition == null
                || record.session() == null || NetworkHandler.INSTANCE == null) {
            return;
        }
        // Keyed by session, so repeated broadcasts for one detonation reuse the first visual and
        // its createdTick. Late sends stay in step with earlier ones. A null result is not stored,
        // so the next call retries.
        ExplosionVisual visual = EXPLOSION_VISUALS.computeIfAbsent(
                record.session(), ignored -> createExplosionVisual(key, record, definition, current.m_129921_()));
        if (visual == null) {
            return;
        }
        CosmosExplosionS2C packet = new CosmosExplosionS2C(
                definition.id(), visual.generation, visual.session, definition.kind(),
                definition.x(), definition.y(), definition.z(), definition.visualRadius(),
                visual.duration, visual.createdTick, visual.visualSeed,
                visual.visualVersion, visual.visualProfile, visual.fragmentCount,
                visual.scopeKey.contains("@") ? visual.scopeKey : "", 0);
        for (ServerPlayer player : current.m_6846_().m_11314_()) {
            // && binds tighter than ||, so the procedural clause skips only procedural bodies not
            // yet delivered to this player. Unlike broadcastState, explosions also require the
            // space dimension even for a player standing on the body.
            if (!sameDefinitionScope(definition, player)
                    || !player.m_9236_().m_46472_().m_135782_().toString()
                    .equals(ChampionsCosmosConfig.get().spaceDimension)
                    || definition.id().startsWith("dragonminez:procedural/")
                    && !PROCEDURAL_DELIVERED.getOrDefault(player.m_20148_(), Set.of()).contains(definition.id())) {
                continue;
            }
            if (key.contains("@")) {
                ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
                if (!key.endsWith("@" + membership.generation())) {
                    continue;
                }
            }
            NetworkHandler.sendToPlayer(packet, player);
        }
    }

    private static ExplosionVisual createExplosionVisual(String key, ChampionsCosmosSavedData.BodyRecord record,
                                                         CosmosBodyDefinition definition, long createdTick) {
        if (record == null || definition == null || record.session() == null) {
            return null;
        }
        VisualIdentity identity = visualIdentity(
                definition, key, dataForDefinition(definition), record);
        int duration = switch (definition.kind()) {
            case STAR -> 280;
            case GAS_GIANT, RINGED_PLANET -> 240;
            case PLANET, MOON -> 240;
            case ASTEROID -> 72;
            // Other kinds scale with detonationTicks plus 24, clamped to 32..120. For example, 40
            // gives 64, 0 gives 32 and 200 gives 120.
            default -> Math.max(32, Math.min(120, definition.detonationTicks() + 24));
        };
        int fragments = switch (definition.kind()) {
            case STAR, GAS_GIANT, RINGED_PLANET, PLANET -> 96;
            case ASTEROID -> 48;
            default -> 64;
        };
        return new ExplosionVisual(
                record.session(), record.generation(), definition.id(),
                key == null || key.isBlank() ? definition.id() : key,
                createdTick, duration, identity.seed(), identity.profile(),
                identity.version(), fragments);
    }

    private static void tickExplosionVisuals(long now) {
        EXPLOSION_VISUALS.entrySet().removeIf(entry -> {
            ExplosionVisual visual = entry.getValue();
            // Strictly greater, so a visual created at tick 100 with duration 72 survives through
            // tick 172 and is dropped at 173.
            return visual == null || now - visual.createdTick > visual.duration;
        });
    }

    private static CosmosBodyStateS2C snapshot(ServerPlayer viewer, String key, CosmosBodyDefinition definition,
                                               ChampionsCosmosSavedData saved,
                                               ChampionsCosmosSavedData.BodyRecord record, boolean remove,
                                               boolean discovered) {
        VisualIdentity visual = visualIdentity(definition, key, saved, record);
        // The identity is stored on the record the first time it is sent. saved is flagged only
        // when the record lacked one, the setter reported a change and saved exists.
        if (record != null && !record.hasVisualIdentity()
                && record.setVisualIdentity(visual.seed(), visual.profile(), visual.version())
                && saved != null) {
            saved.m_77762_();
        }
        CosmosBodyState state = record == null ? CosmosBodyState.INTACT : record.state();
        int richness = saved == null || server == null ? definition.richnessDefault()
                : saved.richness(definition.id(), server.m_129783_().m_7328_(), definition.richnessDefault());
        // Only timed phases carry a limit; every other state reports 0.
        int phaseLimit = switch (state) {
            case DESTABILIZING -> definition.destabilizingTicks();
            case CRITICAL -> definition.criticalTicks();
            case DETONATING -> definition.detonationTicks();
            default -> 0;
        };
        // Undiscovered viewers get UNKNOWN display, requirement "0", no mining data and no
        // dominion view.
        CosmosDestructionDisplay display = discovered
                ? destructionDisplay(definition, state, viewer)
                : CosmosDestructionDisplay.UNKNOWN;
        boolean requirementKnown = discovered
                && display != CosmosDestructionDisplay.INDESTRUCTIBLE
                && display != CosmosDestructionDisplay.UNKNOWN;
        String requirement = requirementKnown
                ? safeDecimal(definition.destructionRequirement()).toPlainString() : "0";
        boolean miningKnown = discovered
                && definition.kind() == CosmosBodyKind.ASTEROID && record != null && record.miningInitialized();
        boolean miningEnabled = discovered
                && ChampionsCosmosMiningService.presentationEnabled(definition, record);
        boolean miningBroken = miningKnown && record.miningBroken();
        String miningHealth = miningKnown ? record.miningHealth().toPlainString() : "0";
        String miningMaxHealth = miningKnown ? record.miningMaxHealth().toPlainString() : "0";
        // Dominion is shown only for the base key; instanced keys containing "@" get NONE.
        ChampionsCosmosDominion.View dominion = discovered && key.equals(definition.id())
                ? ChampionsCosmosDominion.view(viewer, definition)
                : ChampionsCosmosDominion.View.NONE;
        return new CosmosBodyStateS2C(
                definition.id(), record == null ? stableGeneration(key) : record.generation(),
                record == null ? 0L : record.revision(),
                state, definition.kind(), remove, discovered,
                record == null ? "0" : record.instability().toPlainString(),
                record == null ? 0 : record.phaseTick(), phaseLimit,
                definition.x(), definition.y(), definition.z(), definition.visualRadius(), definition.entryRadius(),
                visual.seed(), visual.profile(), visual.version(), definition.collisionRadius(),
                definition.landable(), definition.parentId(), richness, definition.resourceProfile(),
                requirementKnown, requirement, display,
                miningKnown, miningEnabled, miningBroken, miningHealth, miningMaxHealth,
                dominion.relation(), dominion.tag(), dominion.name());
    }

    public static PlanetVisualDefinition visualDefinition(String id, ServerPlayer player) {
        CosmosBodyDefinition definition = definition(id);
        if (definition == null) {
            return null;
        }
        ChampionsCosmosSavedData saved = player == null
                ? server == null ? null : ChampionsCosmosSavedData.get(server.m_129783_())
                : data(player);
        // The key from bodyKey(..., true) is tried first, and the one from bodyKey(..., false) is
        // used only when no record exists under it.
        String key = player == null ? definition.id() : bodyKey(definition.id(), player, true);
        ChampionsCosmosSavedData.BodyRecord record = saved == null ? null : saved.body(key);
        if (record == null && player != null) {
            key = bodyKey(definition.id(), player, false);
            record = saved.body(key);
        }
        return visualIdentity(definition, key, saved, record).resolve();
    }

    public static int universeVisualGenerationVersion(ServerPlayer player) {
        if (player == null) {
            // Falls back to version 1 without a player, as does the no-server overload below.
            return 1;
        }
        return data(player).universeVisualGenerationVersion();
    }

    public static int universeVisualGenerationVersion() {
        return server == null
                ? 1
                : ChampionsCosmosSavedData.get(server.m_129783_())
                        .universeVisualGenerationVersion();
    }

    private static ChampionsCosmosSavedData dataForDefinition(CosmosBodyDefinition definition) {
        MinecraftServer current = server;
        return current == null ? null : ChampionsCosmosSavedData.get(current.m_129783_());
    }

}
