package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.util.PerfR2;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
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
    /**
     * Chooses between the eager update and the lazy one, which builds envelopes only when a new
     * sector is observed.
     */
    private static final boolean OBSERVED_SECTORS_LAZY = PerfR2.on("cosmosObservedSectors");
    /**
     * Per player, the procedural ids that were sent and not yet removed.
     */
    private static final Map<UUID, Set<String>> PROCEDURAL_DELIVERED = new HashMap<>();
    /**
     * Sector keys in "x:z" form, as parsed back when the next update runs.
     */
    private static final Set<String> OBSERVED_SECTORS = new HashSet<>();

    /**
     * Generates bodies for newly active sectors, sends each player the nearest valid procedural
     * bodies within capacity, then drops bodies from sectors no longer observed.
     */
    private static void updateObservedSectors(ServerLevel level) {
        if (OBSERVED_SECTORS_LAZY) {
            updateObservedSectorsLazy(level);
            return;
        }
        String space = ChampionsCosmosConfig.get().spaceDimension;
        if (!level.m_46472_().m_135782_().toString().equals(space)) {
            return;
        }
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        List<CosmosSector> players = new ArrayList<>();
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_9236_() == level) {
                // floor before floorDiv keeps negative coordinates in the lower sector: x = -0.5
                // becomes -1 and lands in sector -1, not 0.
                players.add(new CosmosSector(Math.floorDiv((int) Math.floor(player.m_20185_()), proceduralSectorSize()),
                        Math.floorDiv((int) Math.floor(player.m_20189_()), proceduralSectorSize())));
            }
        }
        Set<CosmosSector> previous = new HashSet<>();
        for (String value : OBSERVED_SECTORS) {
            String[] coordinates = value.split(":");
            previous.add(new CosmosSector(Integer.parseInt(coordinates[0]), Integer.parseInt(coordinates[1])));
        }
        Set<CosmosSector> active = CosmosSector.select(players, previous, config.sectorActivationRadius, config.maxActiveSectors);
        Set<String> values = new HashSet<>();
        ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(level);
        Set<String> persistent = saved.persistentIds();
        List<CosmosBodyDefinition> anchors = ChampionsCosmosRegistry.all();
        List<CosmosBodyDefinition> retainedAnchors = new ArrayList<>();
        // Envelopes hold registry anchors, then retained and live non-asteroid bodies, then
        // asteroids; relocateAsteroid checks new asteroids against all of them.
        saved.retainedDefinitionSnapshot().values().stream()
                .filter(definition -> definition.kind() != CosmosBodyKind.ASTEROID)
                .forEach(retainedAnchors::add);
        PROCEDURAL_DEFINITIONS.values().stream()
                .filter(definition -> definition.kind() != CosmosBodyKind.ASTEROID)
                .forEach(retainedAnchors::add);
        List<CosmosBodyDefinition> envelopes = new ArrayList<>(anchors);
        envelopes.addAll(retainedAnchors);
        saved.retainedDefinitionSnapshot().values().stream()
                .filter(definition -> definition.kind() == CosmosBodyKind.ASTEROID)
                .forEach(envelopes::add);
        PROCEDURAL_DEFINITIONS.values().stream()
                .filter(definition -> definition.kind() == CosmosBodyKind.ASTEROID)
                .forEach(envelopes::add);
        for (CosmosSector sector : active) {
            values.add(sector.key());
            // Only sectors that were not observed last update generate bodies, so a sector is
            // generated once while it stays active.
            if (OBSERVED_SECTORS.contains(sector.key())) continue;
            int added = 0;
            for (CosmosBodyDefinition generated : ChampionsCosmosRegistry.spacedProcedural(
                    level.m_7328_(), sector.x(), sector.z(), persistent)) {
                CosmosBodyDefinition retained = saved.retainedDefinition(generated.id());
                CosmosBodyDefinition resolved = retained == null
                        ? generated
                        : ChampionsCosmosRegistry.migrateLegacyRetained(retained);
                // migrateLegacyRetained returning a different instance marks a migrated
                // definition, which is written back so the migration is not repeated.
                if (retained != null && resolved != retained) {
                    saved.replaceRetainedDefinition(resolved);
                }
                if (resolved.kind() == CosmosBodyKind.ASTEROID) {
                    CosmosBodyDefinition accepted = ChampionsCosmosRegistry.relocateAsteroid(
                            resolved, envelopes, 8.0);
                    // A null result means no spot outside the envelopes was found; the body is
                    // skipped for this pass and does not use a slot of the sector cap.
                    if (accepted == null) {
                        logDebug("retired asteroid inside celestial envelope body=%s",
                                resolved.id());
                        continue;
                    }
                    if (accepted != resolved) {
                        resolved = accepted;
                        saved.replaceRetainedDefinition(resolved);
                        logDebug("relocated retained asteroid body=%s x=%.1f y=%.1f z=%.1f",
                                resolved.id(), resolved.x(), resolved.y(), resolved.z());
                    }
                    // Each accepted asteroid joins the envelopes, so later asteroids in this pass
                    // are kept clear of it as well.
                    envelopes.add(resolved);
                }
                // Only persistent ids are written to saved data; the rest are regenerated from the
                // seed.
                if (persistent.contains(resolved.id())) {
                    saved.retainDefinition(resolved);
                }
                // The cap is checked only after relocation, the envelope add and retention, so the
                // body that reaches it is already in envelopes and may already be retained; it is
                // only kept out of PROCEDURAL_DEFINITIONS. With maxBodiesPerSector 3, counts 0, 1
                // and 2 pass and the fourth body breaks. Asteroids retired above never reach this
                // count.
                if (added++ >= config.maxBodiesPerSector) break;
                // putIfAbsent keeps a definition already loaded; surfaces are invalidated only
                // when a new id is added.
                if (PROCEDURAL_DEFINITIONS.putIfAbsent(resolved.id(), resolved) == null) {
                    invalidateCanonicalSurfaces();
                }
            }
        }
        // The observed set is replaced, not merged, so a sector that drops out is generated again
        // when it comes back.
        OBSERVED_SECTORS.clear();
        OBSERVED_SECTORS.addAll(values);
        Set<String> validProcedural = new HashSet<>();
        PROCEDURAL_DEFINITIONS.forEach((id, definition) -> {
            String[] parts = id.split("/");
            // Procedural ids carry the sector in parts 1 and 2, so "a/3/-2/b" belongs to sector
            // key "3:-2". Ids with fewer than four parts are never pruned by sector.
            if (parts.length < 4 || OBSERVED_SECTORS.contains(parts[1] + ":" + parts[2])) {
                validProcedural.add(id);
            }
        });
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_9236_() != level) continue;
            Set<String> delivered = PROCEDURAL_DELIVERED.computeIfAbsent(
                    player.m_20148_(), ignored -> new HashSet<>());
            // Procedural bodies get what is left of 512 slots after registry and temporary bodies.
            // For example 40 registry and 12 temporary leave 460; the result is never below 0.
            int capacity = Math.max(0, 512
                - ChampionsCosmosRegistry.all().size()
                - TEMPORARY_DEFINITIONS.size());
            List<String> closest = PROCEDURAL_DEFINITIONS.values().stream()
                    .filter(definition -> validProcedural.contains(definition.id()))
                    .filter(definition -> bodyVisibleInSector(definition, player, config))
                    .sorted(Comparator.comparingDouble((CosmosBodyDefinition definition) ->
                                    player.m_20182_().m_82557_(new Vec3(
                                            definition.x(), definition.y(), definition.z())))
                            .thenComparing(CosmosBodyDefinition::id))
                    .limit(capacity)
                    .map(CosmosBodyDefinition::id)
                    .toList();
            // Iterates a copy because entries are removed from delivered inside the loop. A body
            // stays delivered only while it is still valid and still among the closest.
            for (String staleId : new HashSet<>(delivered)) {
                if (validProcedural.contains(staleId) && closest.contains(staleId)) continue;
                CosmosBodyDefinition definition = PROCEDURAL_DEFINITIONS.get(staleId);
                if (definition != null) sendRemoveSnapshot(player, definition);
                delivered.remove(staleId);
            }
            for (String id : closest) {
                // add returns false for an id already sent, so each body is sent once until it is
                // removed.
                if (!delivered.add(id)) continue;
                sendIntactSnapshot(player, PROCEDURAL_DEFINITIONS.get(id));
            }
        }
        // Pruning runs after every player was sent removals, because sendRemoveSnapshot needs the
        // definition still in the map; retainAll is true only when something was dropped.
        if (PROCEDURAL_DEFINITIONS.keySet().retainAll(validProcedural)) {
            invalidateCanonicalSurfaces();
        }
    }

    private static void updateObservedSectorsLazy(ServerLevel level) {
        String space = ChampionsCosmosConfig.get().spaceDimension;
        if (!level.m_46472_().m_135782_().toString().equals(space)) {
            return;
        }
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        List<CosmosSector> players = new ArrayList<>();
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_9236_() == level) {
                players.add(new CosmosSector(Math.floorDiv((int) Math.floor(player.m_20185_()), proceduralSectorSize()),
                        Math.floorDiv((int) Math.floor(player.m_20189_()), proceduralSectorSize())));
            }
        }
        Set<CosmosSector> previous = new HashSet<>();
        for (String value : OBSERVED_SECTORS) {
            String[] coordinates = value.split(":");
            previous.add(new CosmosSector(Integer.parseInt(coordinates[0]), Integer.parseInt(coordinates[1])));
        }
        Set<CosmosSector> active = CosmosSector.select(players, previous, config.sectorActivationRadius, config.maxActiveSectors);
        Set<String> values = new HashSet<>();
        ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(level);
        // persistent and envelopes are filled in the same block, so persistent is set whenever a
        // sector reaches the generation loop.
        Set<String> persistent = null;
        List<CosmosBodyDefinition> envelopes = null;
        for (CosmosSector sector : active) {
            values.add(sector.key());
            if (OBSERVED_SECTORS.contains(sector.key())) continue;
            // Anchors are only gathered once a newly observed sector needs them.
            if (envelopes == null) {
                persistent = saved.persistentIds();
                List<CosmosBodyDefinition> anchors = ChampionsCosmosRegistry.all();
                List<CosmosBodyDefinition> retainedAnchors = new ArrayList<>();
                saved.retainedDefinitionSnapshot().values().stream()
                        .filter(definition -> definition.kind() != CosmosBodyKind.ASTEROID)
                        .forEach(retainedAnchors::add);
                PROCEDURAL_DEFINITIONS.values().stream()
                        .filter(definition -> definition.kind() != CosmosBodyKind.ASTEROID)
                        .forEach(retainedAnchors::add);
                envelopes = new ArrayList<>(anchors);
                envelopes.addAll(retainedAnchors);
                saved.retainedDefinitionSnapshot().values().stream()
                        .filter(definition -> definition.kind() == CosmosBodyKind.ASTEROID)
                        .forEach(envelopes::add);
                PROCEDURAL_DEFINITIONS.values().stream()
                        .filter(definition -> definition.kind() == CosmosBodyKind.ASTEROID)
                        .forEach(envelopes::add);
            }
            int added = 0;
            for (CosmosBodyDefinition generated : ChampionsCosmosRegistry.spacedProcedural(
                    level.m_7328_(), sector.x(), sector.z(), persistent)) {
                CosmosBodyDefinition retained = saved.retainedDefinition(generated.id());
                CosmosBodyDefinition resolved = retained == null
                        ? generated
                        : ChampionsCosmosRegistry.migrateLegacyRetained(retained);
                if (retained != null && resolved != retained) {
                    saved.replaceRetainedDefinition(resolved);
                }
                if (resolved.kind() == CosmosBodyKind.ASTEROID) {
                    CosmosBodyDefinition accepted = ChampionsCosmosRegistry.relocateAsteroid(
                            resolved, envelopes, 8.0);
                    if (accepted == null) {
                        logDebug("retired asteroid inside celestial envelope body=%s",
                                resolved.id());
                        continue;
                    }
                    if (accepted != resolved) {
                        resolved = accepted;
                        saved.replaceRetainedDefinition(resolved);
                        logDebug("relocated retained asteroid body=%s x=%.1f y=%.1f z=%.1f",
                                resolved.id(), resolved.x(), resolved.y(), resolved.z());
                    }
                    envelopes.add(resolved);
                }
                if (persistent.contains(resolved.id())) {
                    saved.retainDefinition(resolved);
                }
                if (added++ >= config.maxBodiesPerSector) break;
                if (PROCEDURAL_DEFINITIONS.putIfAbsent(resolved.id(), resolved) == null) {
                    invalidateCanonicalSurfaces();
                }
            }
        }
        OBSERVED_SECTORS.clear();
        OBSERVED_SECTORS.addAll(values);
        Set<String> validProcedural = new HashSet<>();
        // Sector coordinates are parsed once per update and shared by all players; a null entry
        // makes the body invisible to everyone.
        Map<String, int[]> sectors = new HashMap<>();
        PROCEDURAL_DEFINITIONS.forEach((id, definition) -> {
            String[] parts = id.split("/");
            if (parts.length >= 4 && !OBSERVED_SECTORS.contains(parts[1] + ":" + parts[2])) {
                return;
            }
            validProcedural.add(id);
            int[] bodySector = null;
            if (parts.length >= 4) {
                try {
                    bodySector = new int[]{Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
                } catch (NumberFormatException ignored) {
                    // malformed sector coordinates leave the body without a sector
                }
            }
            sectors.put(id, bodySector);
        });
        // Computed on the first player in the level and reused for the rest.
        int capacity = -1;
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_9236_() != level) continue;
            Set<String> delivered = PROCEDURAL_DELIVERED.computeIfAbsent(
                    player.m_20148_(), ignored -> new HashSet<>());
            if (capacity < 0) {
                capacity = Math.max(0, 512
                    - ChampionsCosmosRegistry.all().size()
                    - TEMPORARY_DEFINITIONS.size());
            }
            int playerSectorX = Math.floorDiv(
                    (int) Math.floor(player.m_20185_()), proceduralSectorSize());
            int playerSectorZ = Math.floorDiv(
                    (int) Math.floor(player.m_20189_()), proceduralSectorSize());
            List<String> closest = PROCEDURAL_DEFINITIONS.values().stream()
                    .filter(definition -> validProcedural.contains(definition.id()))
                    .filter(definition -> sectorVisible(sectors.get(definition.id()), definition.id(),
                            playerSectorX, playerSectorZ, delivered, config))
                    .sorted(Comparator.comparingDouble((CosmosBodyDefinition definition) ->
                                    player.m_20182_().m_82557_(new Vec3(
                                            definition.x(), definition.y(), definition.z())))
                            .thenComparing(CosmosBodyDefinition::id))
                    .limit(capacity)
                    .map(CosmosBodyDefinition::id)
                    .toList();
            for (String staleId : new HashSet<>(delivered)) {
                if (validProcedural.contains(staleId) && closest.contains(staleId)) continue;
                CosmosBodyDefinition definition = PROCEDURAL_DEFINITIONS.get(staleId);
                if (definition != null) sendRemoveSnapshot(player, definition);
                delivered.remove(staleId);
            }
            for (String id : closest) {
                if (!delivered.add(id)) continue;
                sendIntactSnapshot(player, PROCEDURAL_DEFINITIONS.get(id));
            }
        }
        if (PROCEDURAL_DEFINITIONS.keySet().retainAll(validProcedural)) {
            invalidateCanonicalSurfaces();
        }
    }

    /**
     * Visibility is a square of sectors around the player, not a circle.
     */
    private static boolean sectorVisible(
            int[] body,
            String id,
            int playerSectorX,
            int playerSectorZ,
            Set<String> delivered,
            ChampionsCosmosConfig.Values config) {
        // Bodies without a parsed sector are never shown through this path.
        if (body == null) return false;
        // Already delivered bodies stay visible one sector further out.
        int radius = config.sectorActivationRadius
                + (delivered != null && delivered.contains(id) ? 1 : 0);
        return Math.abs(body[0] - playerSectorX) <= radius
                && Math.abs(body[1] - playerSectorZ) <= radius;
    }

    /**
     * Same square test as sectorVisible, but it parses the id and reads the delivered set per
     * call; ids with fewer than four parts or non-numeric sectors are never visible.
     */
    private static boolean bodyVisibleInSector(
            CosmosBodyDefinition definition,
            ServerPlayer player,
            ChampionsCosmosConfig.Values config) {
        if (definition == null || player == null) return false;
        String[] parts = definition.id().split("/");
        if (parts.length < 4) return false;
        int bodySectorX;
        int bodySectorZ;
        try {
            bodySectorX = Integer.parseInt(parts[1]);
            bodySectorZ = Integer.parseInt(parts[2]);
        } catch (NumberFormatException ignored) {
            return false;
        }
        int playerSectorX = Math.floorDiv(
                (int) Math.floor(player.m_20185_()), proceduralSectorSize());
        int playerSectorZ = Math.floorDiv(
                (int) Math.floor(player.m_20189_()), proceduralSectorSize());
        Set<String> delivered = PROCEDURAL_DELIVERED.get(player.m_20148_());
        int radius = config.sectorActivationRadius
                + (delivered != null && delivered.contains(definition.id()) ? 1 : 0);
        return Math.abs(bodySectorX - playerSectorX) <= radius
                && Math.abs(bodySectorZ - playerSectorZ) <= radius;
    }

    private static BigDecimal safeDecimal(BigDecimal value) {
        // Null, and any value requireDecimal rejects, become zero; stripTrailingZeros makes 1.50
        // and 1.5 equal under equals.
        if (value == null) return BigDecimal.ZERO;
        try {
            return ExactNumericPolicy.requireDecimal(value).stripTrailingZeros();
        } catch (RuntimeException ignored) {
            return BigDecimal.ZERO;
        }
    }

    private static final Map<UUID, Long> IMPACT_FEEDBACK_COOLDOWNS = new HashMap<>();

    private static void impactFeedback(ServerPlayer player, String messageKey, String bodyId) {
        // A null key sends nothing and does not start the cooldown.
        if (messageKey == null) return;
        impactFeedback(player, Component.m_237115_(messageKey));
    }

    private static void impactFeedback(ServerPlayer player, Component component) {
        if (player == null || component == null) return;
        long now = player.f_8924_.m_129921_();
        // Feedback is dropped, not queued, while now is before readyAt; a shown message pushes
        // readyAt 20 ahead of now.
        long readyAt = IMPACT_FEEDBACK_COOLDOWNS.getOrDefault(player.m_20148_(), 0L);
        if (now < readyAt) return;
        IMPACT_FEEDBACK_COOLDOWNS.put(player.m_20148_(), now + 20L);
        player.m_5661_(component, true);
    }

    static void resendBody(String bodyId) {
        resendBody(bodyId, null);
    }

    /**
     * A null recipients set means every online player is considered.
     */
    static void resendBody(String bodyId, Set<UUID> recipients) {
        MinecraftServer server = ChampionsCosmosService.server;
        CosmosBodyDefinition definition = definition(bodyId);
        if (server == null || definition == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (recipients != null && !recipients.contains(player.m_20148_())) continue;
            boolean currentBody = definition.id().equals(currentBody(player));
            // Procedural bodies are recognised by this id prefix.
            boolean undeliveredProcedural = definition.id().startsWith("dragonminez:procedural/")
                    && !PROCEDURAL_DELIVERED.getOrDefault(player.m_20148_(), Set.of())
                    .contains(definition.id());
            // A player's current body is always sent; otherwise procedural bodies not yet
            // delivered to that player and players outside the space dimension are skipped.
            if (!currentBody && (undeliveredProcedural
                    || !player.m_9236_().m_46472_().m_135782_().toString()
                    .equals(ChampionsCosmosConfig.get().spaceDimension))) continue;
            sendIntactSnapshot(player, definition);
        }
    }

    private static void impactEffects(ServerPlayer player, Vec3 position) {
        // Effects are only played when the player's level is a ServerLevel.
        if (player == null || position == null || !(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_8767_(ParticleTypes.f_123810_, position.f_82479_, position.f_82480_, position.f_82481_,
                18, 0.8, 0.8, 0.8, 0.04);
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                SoundEvents.f_144243_, SoundSource.PLAYERS, 0.55f, 1.35f);
    }

    private static void logDebug(String message, Object... args) {
        if (ChampionsCosmosConfig.get().debug) {
            LogUtil.debug(Env.SERVER, "[COSMOS] " + message, args);
        }
    }

    private static void broadcastState(
            String recipient,
            ChampionsCosmosSavedData.BodyRecord record,
            CosmosBodyDefinition definition,
            boolean retiredSnapshot) {
        MinecraftServer server = ChampionsCosmosService.server;
        if (server == null || record == null || definition == null) return;
        if (NetworkHandler.INSTANCE == null) return;
        ChampionsCosmosSavedData saved = dataForDefinition(definition);
        String targetDimension = recipient;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!sameDefinitionScope(definition, player)) continue;
            // Non-procedural bodies count as observed by everyone; procedural ones only by their
            // current-body player or players they were delivered to.
            boolean observed = !definition.id().startsWith("dragonminez:procedural/")
                    || definition.id().equals(currentBody(player))
                    || PROCEDURAL_DELIVERED.getOrDefault(player.m_20148_(), Set.of())
                    .contains(definition.id());
            if (!observed) continue;
            // A recipient with "@" targets an instance: "x@3" reaches only players whose
            // membership generation is 3. Other recipients reach players in the space dimension or
            // standing on this body.
            if (targetDimension.contains("@")) {
                ChampionsInstanceMembership membership =
                        ChampionsInstanceService.membership(player);
                if (!targetDimension.endsWith("@" + membership.generation())) continue;
            } else if (!player.m_9236_().m_46472_().m_135782_().toString()
                    .equals(ChampionsCosmosConfig.get().spaceDimension)
                    && !definition.id().equals(currentBody(player))) {
                continue;
            }
            NetworkHandler.sendToPlayer(snapshot(
                            player,
                            targetDimension,
                            definition,
                            saved,
                            record,
                            retiredSnapshot,
                            discovered(player, definition.id())),
                    player);
        }
    }

}
