package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.api.cosmos.ChampionsCosmosApi;
import com.dragonminez.champions.api.cosmos.CosmosBodyDestroyedEvent;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
    /**
     * Debris definitions for INSTANCE_TEMPORARY parents live only here in memory and are never
     * written to saved data.
     */
    private static final Map<String, CosmosBodyDefinition> TEMPORARY_DEFINITIONS = new HashMap<>();
    private static final Map<UUID, SafeSurfacePosition> LAST_SAFE_SURFACE_POSITIONS = new HashMap<>();
    /**
     * Keyed by the destroying session and kept in insertion order, so waves are ticked oldest
     * first.
     */
    private static final Map<UUID, Shockwave> SHOCKWAVES = new LinkedHashMap<>();
    private static final Map<UUID, Long> ENTRY_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, SurfaceExitIntent> SURFACE_EXIT_INTENTS = new HashMap<>();
    private static final Map<UUID, Long> IMPACT_FEEDBACK_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_SPACE_POSITIONS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_PLAYER_POSITIONS = new HashMap<>();
    private static final Map<UUID, SurfaceMigrationPreview> SURFACE_MIGRATIONS = new HashMap<>();
    private static final Map<UUID, CosmosEntryAttempt> PENDING_ENTRIES = new HashMap<>();
    private static final Map<UUID, Set<String>> CANCELLED_ENTRIES = new HashMap<>();
    private static final Map<UUID, CosmosSurfaceRecovery.Watch> ENTRY_WATCHES = new HashMap<>();
    private static final Map<String, UnstickPreview> UNSTICK_PREVIEWS = new HashMap<>();
    private static final Map<UUID, Integer> SOLAR_EXPOSURE_TICKS = new HashMap<>();
    private static final Map<UUID, Set<String>> PROCEDURAL_DELIVERED = new HashMap<>();

    /**
     * Checked with a body id and session when a body is destroyed. Returning true moves
     * survival-mode surface residents to orbit instead of killing them. The default never
     * evacuates.
     */
    public static volatile BiPredicate<String, UUID> EVACUAR_SEM_MORTE = (body, session) -> false;

    private static final Map<UUID, Long> WRAP_RETRY = new HashMap<>();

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

        private Shockwave(UUID session, String scopeKey, String bodyId, Vec3 center, double inner, long createdTick, long duration) {
            this.session = session;
            // Without a scope key the wave falls back to the body id, which normally has no '@'
            // and so reaches only players outside instances.
            this.scopeKey = scopeKey == null ? bodyId : scopeKey;
            this.bodyId = bodyId;
            this.center = center;
            this.inner = inner;
            // The outer radius is three times the inner radius but at least one block larger. For
            // example, inner 10 gives outer 30, and inner 0.4 would give 1.4.
            this.outer = Math.max(inner + 1.0, inner * 3.0);
            this.createdTick = createdTick;
            // Duration is at least 1 so the progress division in tickShockwaves never divides by
            // zero.
            this.duration = Math.max(1L, duration);
        }

        private double outer() {
            return outer;
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops every per-player entry. UNSTICK_PREVIEWS is keyed by the UUID string rather
        // than the UUID.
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
            ENTRY_WATCHES.remove(player.m_20148_());
            UNSTICK_PREVIEWS.remove(player.m_20148_().toString());
            PROCEDURAL_DELIVERED.remove(player.m_20148_());
            SOLAR_EXPOSURE_TICKS.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Death clears only travel and position state. Entry cooldowns, impact feedback, wrap
        // retries, migrations, unstick previews and procedural deliveries survive a respawn.
        if (event.getEntity() instanceof ServerPlayer player) {
            SURFACE_EXIT_INTENTS.remove(player.m_20148_());
            PENDING_ENTRIES.remove(player.m_20148_());
            CANCELLED_ENTRIES.remove(player.m_20148_());
            ENTRY_WATCHES.remove(player.m_20148_());
            PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
            PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
            LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
            SOLAR_EXPOSURE_TICKS.remove(player.m_20148_());
            clearReturn(player);
            setCurrentBody(player, "");
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PENDING_ENTRIES.remove(player.m_20148_());
            PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
            SOLAR_EXPOSURE_TICKS.remove(player.m_20148_());
            PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
            LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
            SURFACE_EXIT_INTENTS.remove(player.m_20148_());
            // merge with max keeps a longer cooldown that is already running. A dimension change
            // can extend the cooldown but never shorten it.
            ENTRY_COOLDOWNS.merge(player.m_20148_(), (long) player.f_8924_.m_129921_() + ChampionsCosmosConfig.get().entryCooldownTicks, Math::max);
            reconcileSurfaceContext(player);
            String configuredSpace = ChampionsCosmosConfig.get().spaceDimension;
            String configuredSurface = ChampionsCosmosConfig.get().surfaceDimension;
            String dimension = player.m_9236_().m_46472_().m_135782_().toString();
            CosmosBodyDefinition body = definition(currentBody(player));
            boolean currentSurface = occupiesSurface(player, body);
            // The current body is dropped only when the player is in neither configured dimension
            // and is not standing on that body's own surface.
            if (!dimension.equals(configuredSpace) && !dimension.equals(configuredSurface) && !currentSurface) {
                clearReturn(player);
                setCurrentBody(player, "");
            }
            // Procedural delivery tracking is reset whenever the player ends up outside the space
            // dimension.
            if (!dimension.equals(configuredSpace)) {
                PROCEDURAL_DELIVERED.remove(player.m_20148_());
            }
            syncForPlayer(player);
        }
    }

    private static void commitDestroyed(MinecraftServer server, ServerLevel level, String key,
                                        ChampionsCosmosSavedData.BodyRecord record, CosmosBodyDefinition definition) {
        // The session is read before clearSession, because the event, shockwave and debris seed
        // all need it afterwards.
        UUID session = record.session();
        record.transition(CosmosBodyState.DESTROYED, 0);
        record.clearSession();
        level.m_8895_();
        ChampionsCosmosSavedData.get(level).m_77762_();
        ServerPlayer initiator = record.initiator() == null ? null : server.m_6846_().m_11259_(record.initiator());
        MinecraftForge.EVENT_BUS.post(new CosmosBodyDestroyedEvent(initiator, definition.id(), session));
        // API notification and dominion handling run only for the unscoped key. Instance copies,
        // whose key carries an '@' suffix, only post the bus event.
        if (key.equals(definition.id())) {
            ChampionsCosmosApi.notifyDestroyed(record.initiator(), definition.id(), session);
            ChampionsCosmosDominion.onDestroyed(server, record.initiator(), definition);
        }
        broadcastState(key, record, definition, true);
        // Duration is half the detonation time, kept between 20 and 60 ticks. For example, 200
        // gives 60, 50 gives 25 and 10 gives 20. The inner radius is at least 1.
        SHOCKWAVES.put(session, new Shockwave(session, key, definition.id(), new Vec3(definition.x(), definition.y(), definition.z()),
                Math.max(1.0, definition.collisionRadius()), server.m_129921_(),
                Math.max(20, Math.min(60, definition.detonationTicks() / 2))));
        createPersistentDebris(server, level, key, record, definition, session);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!definition.id().equals(currentBody(player)) || !sameInstanceKey(key, player)) {
                continue;
            }
            boolean surfaceResident = !inSpace(player)
                    && player.m_9236_().m_46472_().m_135782_().toString().equals(definition.dimension());
            // Only players whose current body is this one, in the same instance and in the body's
            // surface dimension, are affected. Players in space are left to the shockwave.
            if (surfaceResident) {
                // Creative and spectator players, or bodies flagged for evacuation, are moved to orbit instead of killed
                if (player.m_7500_() || player.m_5833_() || EVACUAR_SEM_MORTE.test(definition.id(), session)) {
                    evacuateDestroyedResident(player, definition);
                } else {
                    // Float.MAX_VALUE makes the hit lethal at any health.
                    player.m_6469_(player.m_269291_().m_269341_(), Float.MAX_VALUE);
                    clearReturn(player);
                    setCurrentBody(player, "");
                }
            }
        }
    }

    private static void evacuateDestroyedResident(ServerPlayer player, CosmosBodyDefinition definition) {
        Vec3 orbit = orbitPosition(definition);
        ServerLevel space = level(player.m_20194_(), ChampionsCosmosConfig.get().spaceDimension);
        // Without a space level the player stays where they are, and the current body is left
        // unchanged.
        if (space == null) {
            return;
        }
        player.m_8999_(space, orbit.f_82479_, orbit.f_82480_, orbit.f_82481_, player.m_146908_(), player.m_146909_());
        setCurrentBody(player, definition.id());
        // The pre-teleport position is dropped so it is never paired with the new orbit position.
        PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
        syncForPlayer(player);
    }

    private static void createPersistentDebris(MinecraftServer current, ServerLevel level, String parentKey,
                                               ChampionsCosmosSavedData.BodyRecord parentRecord,
                                               CosmosBodyDefinition parent, UUID session) {
        if (current == null || level == null || parentRecord == null || parent == null
                || parent.kind() == CosmosBodyKind.ASTEROID || parentRecord.debrisResolved()) {
            return;
        }
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        // The resolved flag is set before the cap and policy checks, so each record gets at most
        // one debris attempt. A zero cap or an INDESTRUCTIBLE policy still uses it up.
        if (!parentRecord.markDebrisResolved()) {
            return;
        }
        ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(current.m_129783_());
        saved.m_77762_();
        // Requested count is clamped to 0..32 and the per-scope cap to 0..128.
        int requested = Math.max(0, Math.min(32, config.explosionMinerableDebris));
        int cap = Math.max(0, Math.min(128, config.maxMinerableDebrisPerScope));
        if (requested == 0 || cap == 0) {
            return;
        }
        String scope = instanceScope(parentKey);
        int existing = activeDebrisCount(saved, scope);
        if (existing >= cap) {
            return;
        }
        // For example, cap 10 with 7 active and 5 requested spawns at most 3.
        int remaining = Math.min(requested, cap - existing);
        // Seeding from the session, or from the record generation when there is none, gives the
        // same positions and ids for the same destruction.
        long baseSeed = mix64(
                (session == null ? parentRecord.generation().getMostSignificantBits() : session.getMostSignificantBits())
                        ^ (session == null ? parentRecord.generation().getLeastSignificantBits() : session.getLeastSignificantBits())
                        ^ parent.id().hashCode());
        CosmosDestructionPolicy policy = effectivePolicy(parent);
        if (policy == CosmosDestructionPolicy.INDESTRUCTIBLE) {
            return;
        }
        for (int index = 0; index < remaining; index++) {
            Vec3 position = null;
            long seed = mix64(baseSeed + -7046029254386353131L * (index + 1L));
            // Try a limited number of deterministic positions on a shell around the parent body
            for (int attempt = 0; attempt < 12 && position == null; attempt++) {
                long value = mix64(seed + attempt * -3335678366873096957L);
                double azimuth = unsignedUnit(value) * Math.PI * 2.0;
                double elevation = Math.asin(sampleUnit(value, -3335678366873096957L) * 2.0 - 1.0);
                // The shell lies 1.15 to 1.6 collision radii out, but at least 12 blocks past the
                // surface. Radius 100 gives 115..160, and radius 20 always gives 32.
                double radial = Math.max(parent.collisionRadius() + 12.0,
                        parent.collisionRadius() * (1.15 + 0.45 * sampleUnit(value, -7723592293110705685L)));
                Vec3 candidate = new Vec3(
                        parent.x() + Math.cos(elevation) * Math.cos(azimuth) * radial,
                        parent.y() + Math.sin(elevation) * radial * 0.72,
                        parent.z() + Math.cos(elevation) * Math.sin(azimuth) * radial);
                if (validDebrisPosition(saved, parent, candidate, scope)) {
                    position = candidate;
                }
            }
            // If all 12 candidates collide, this debris index is skipped and the remaining count
            // is not refilled.
            if (position == null) {
                continue;
            }
            String token = Long.toUnsignedString(mix64(baseSeed ^ (index * 7146057691288625177L)), 36);
            String id = "dragonminez:debris/" + token + "/" + index;
            // The index stays in the id, so skipped slots leave gaps in the numbering. Ids that
            // are too long or already defined are skipped rather than replaced.
            if (id.length() > 128 || definition(id) != null) {
                continue;
            }
            try {
                JsonObject json = new JsonObject();
                json.addProperty("id", id);
                json.addProperty("name", parent.name() + " debris " + (index + 1));
                json.addProperty("kind", CosmosBodyKind.ASTEROID.name());
                json.addProperty("system", parent.system());
                json.addProperty("parent_id", parent.id());
                json.addProperty("landable", false);
                json.addProperty("x", position.f_82479_); json.addProperty("y", position.f_82480_); json.addProperty("z", position.f_82481_);
                json.addProperty("visual_radius", 3.0 + 2.0 * sampleUnit(seed, 7146057691288625177L));
                json.addProperty("collision_radius", 3.0); json.addProperty("atmosphere_radius", 3.0);
                json.addProperty("entry_radius", 3.0); json.addProperty("gravity", 0.0);
                json.addProperty("dimension", ChampionsCosmosConfig.get().spaceDimension);
                json.addProperty("surface_mode", CosmosSurfaceMode.CANONICAL_DIMENSION.name());
                json.addProperty("destruction_policy", policy.name());
                json.addProperty("destruction_requirement", "0"); json.addProperty("celestial_multiplier", "1");
                json.addProperty("detonation_ticks", 20); json.addProperty("destabilizing_ticks", 20); json.addProperty("critical_ticks", 20);
                json.addProperty("discovered_by_default", true); json.addProperty("protected_by_story", false);
                json.addProperty("visual_profile", PlanetVisualArchetype.ROCKY.name());
                json.addProperty("resource_profile", "dragonminez:asteroid");
                json.addProperty("richness", parent.richnessDefault());
                json.addProperty("visual_seed", seed);
                json.addProperty("visual_generation_version", 1);
                if (!scope.isBlank()) {
                    json.addProperty("scope_key", scope);
                }
                CosmosBodyDefinition debris = CosmosBodyDefinition.fromJson(ResourceLocation.parse(id), json);
                // Temporary debris lives only in memory and forces a rebuild of canonical
                // surfaces. Other policies persist the definition in saved data.
                if (policy == CosmosDestructionPolicy.INSTANCE_TEMPORARY) {
                    TEMPORARY_DEFINITIONS.put(id, debris);
                    invalidateCanonicalSurfaces();
                } else {
                    saved.retainDefinition(debris);
                }
                // Temporary records carry the instance suffix so each instance mines its own copy.
                String bodyKey = policy == CosmosDestructionPolicy.INSTANCE_TEMPORARY ? id + scopeSuffix(scope) : id;
                ChampionsCosmosSavedData.BodyRecord record = saved.bodyOrCreate(bodyKey,
                        stableGeneration(bodyKey), policy, seed, debris.visualProfile(), 1);
                CosmosAsteroidMiningProfile mining = ChampionsCosmosMiningRegistry.get(debris.resourceProfile());
                if (record != null && record.initializeMining(mining)) {
                    saved.m_77762_();
                }
                for (ServerPlayer viewer : current.m_6846_().m_11314_()) {
                    if (viewer.m_9236_().m_46472_().m_135782_().toString().equals(config.spaceDimension)
                            && sameDefinitionScope(debris, viewer)) {
                        sendIntactSnapshot(viewer, debris);
                    }
                }
            } catch (RuntimeException exception) {
                LogUtil.warn(Env.SERVER, "Skipping invalid generated cosmos debris {}: {}", id, exception.getMessage());
            }
        }
    }

    private static String scopeSuffix(String scope) {
        // Expects a blank scope or one containing '@', which is what instanceScope returns. The
        // suffix keeps the '@', so "@gen" is appended unchanged.
        return scope == null || scope.isBlank() ? "" : scope.substring(scope.indexOf('@'));
    }

    private static String instanceScope(String key) {
        if (key == null) {
            return "";
        }
        // "body@gen" yields "@gen". A key without '@', or one ending in '@', yields the unscoped
        // "".
        int separator = key.indexOf('@');
        return separator < 0 || separator + 1 >= key.length() ? "" : "@" + key.substring(separator + 1);
    }

    private static boolean sameDebrisScope(String left, String right) {
        String leftScope = instanceScope(left);
        String rightScope = instanceScope(right);
        return leftScope.equals(rightScope);
    }

    private static int activeDebrisCount(ChampionsCosmosSavedData saved, String scope) {
        if (saved == null) {
            return 0;
        }
        int count = 0;
        for (CosmosBodyDefinition value : definitions()) {
            if (value == null || value.kind() != CosmosBodyKind.ASTEROID
                    || !value.id().startsWith("dragonminez:debris/")
                    || !sameDebrisScope(value.scopeKey(), scope)) {
                continue;
            }
            String key = value.id() + scopeSuffix(scope);
            ChampionsCosmosSavedData.BodyRecord record = saved.body(key);
            // Debris with no record yet, or not yet mined out, counts toward the cap.
            if (record == null || !record.miningBroken()) {
                count++;
            }
        }
        return count;
    }

    private static boolean validDebrisPosition(ChampionsCosmosSavedData saved, CosmosBodyDefinition parent, Vec3 candidate, String scope) {
        if (candidate == null || !Double.isFinite(candidate.m_7096_())
                || !Double.isFinite(candidate.m_7098_()) || !Double.isFinite(candidate.m_7094_())) {
            return false;
        }
        for (CosmosBodyDefinition other : definitions()) {
            if (other == null || other.id().equals(parent.id()) || other.collisionRadius() <= 0.0
                    || !sameDebrisScope(other.scopeKey(), scope)) {
                continue;
            }
            // The clearance is the other body's collision radius plus the debris radius of 3 plus
            // a 6-block gap. A body of radius 50 keeps debris 59 blocks away.
            double clearance = other.collisionRadius() + 3.0 + 6.0;
            if (candidate.m_82557_(new Vec3(other.x(), other.y(), other.z())) < clearance * clearance) {
                return false;
            }
            // Debris is also kept out of the entry radius of landable bodies.
            if (other.landable() && candidate.m_82557_(new Vec3(other.x(), other.y(), other.z()))
                    < other.entryRadius() * other.entryRadius()) {
                return false;
            }
        }
        return true;
    }

    private static void tickShockwaves(MinecraftServer current) {
        if (current == null || SHOCKWAVES.isEmpty()) {
            return;
        }
        ServerLevel space = level(current, ChampionsCosmosConfig.get().spaceDimension);
        if (space == null) {
            // With no space level the waves cannot be applied, so all of them are dropped.
            SHOCKWAVES.clear();
            return;
        }
        long tick = current.m_129921_();
        Iterator<Map.Entry<UUID, Shockwave>> iterator = SHOCKWAVES.entrySet().iterator();
        while (iterator.hasNext()) {
            Shockwave wave = iterator.next().getValue();
            long age = tick - wave.createdTick;
            // Waves are removed only once age exceeds duration, so the tick where age equals
            // duration still hits at full progress.
            if (age > wave.duration) {
                iterator.remove();
                continue;
            }
            double progress = Math.max(0.0, Math.min(1.0, age / (double) wave.duration));
            // The front grows linearly from inner to outer. With inner 10, outer 30 and duration
            // 40, age 20 puts it at 20.
            double front = wave.inner + (wave.outer() - wave.inner) * progress;
            // The box is padded by 8 blocks for the pod query. Players are all scanned, and the
            // exact distance check happens in applyShockwaveHit.
            AABB area = new AABB(wave.center, wave.center).m_82400_(front + 8.0);
            for (ServerPlayer player : current.m_6846_().m_11314_()) {
                if (player.m_9236_() == space && player.m_6084_() && sameShockwaveScope(wave.scopeKey, player)) {
                    applyShockwaveHit(wave, player, tick, front);
                }
            }
            for (SpacePodEntity pod : space.m_6443_(SpacePodEntity.class, area, entity -> entity.m_6084_() && sameShockwaveScope(wave.scopeKey, entity))) {
                applyShockwaveHit(wave, pod, tick, front);
            }
        }
    }

    private static void applyShockwaveHit(Shockwave wave, Entity entity, long tick, double front) {
        // Each entity is hit at most once per wave, even as the front keeps growing.
        if (wave == null || entity == null || !entity.m_6084_() || wave.hitAt.containsKey(entity.m_20148_())) {
            return;
        }
        double dx = entity.m_20185_() - wave.center.f_82479_;
        double dy = entity.m_20186_() - wave.center.f_82480_;
        double dz = entity.m_20189_() - wave.center.f_82481_;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance > front) {
            return;
        }
        wave.hitAt.put(entity.m_20148_(), tick);
        // Strength falls from 1 at the inner radius to 0 at the outer one and is 1 inside the
        // inner radius. With inner 10, outer 30 and distance 20 the fraction is 0.5, giving 5
        // damage and a 0.6 impulse.
        double fraction = Math.max(0.0, Math.min(1.0, (wave.outer() - distance) / Math.max(1.0, wave.outer() - wave.inner)));
        if (entity instanceof ServerPlayer player) {
            float damage = (float) (20.0 * fraction * fraction);
            if (damage > 0.0F) {
                player.m_6469_(player.m_269291_().m_269264_(), damage);
            }
        }
        // Entities almost exactly at the center get damage but no push, which avoids dividing by a
        // near-zero distance.
        if (distance > 1.0E-6) {
            Vec3 impulse = new Vec3(dx / distance, dy / distance, dz / distance).m_82490_(1.2 * fraction);
            entity.m_20256_(entity.m_20184_().m_82549_(impulse));
            entity.f_19864_ = true;
        }
    }

    private static boolean sameShockwaveScope(String scopeKey, Entity entity) {
        if (scopeKey == null || entity == null) {
            return false;
        }
        int separator = scopeKey.indexOf('@');
        ChampionsInstanceMembership membership = ChampionsInstanceService.membership(entity);
        // An unscoped wave reaches only entities outside instances. A scoped wave needs a matching
        // instance generation.
        if (separator < 0) {
            return !membership.isInstance();
        }
        String generation = scopeKey.substring(separator + 1);
        return membership.isInstance() && membership.generation() != null
                && generation.equals(membership.generation().toString());
    }

    private static boolean sameDefinitionScope(CosmosBodyDefinition definition, Entity entity) {
        // Definitions without a scope key are visible to everyone. A malformed key with nothing
        // after '@' is visible to no one.
        if (definition == null || entity == null || !definition.hasScopeKey()) {
            return true;
        }
        int separator = definition.scopeKey().indexOf('@');
        if (separator < 0 || separator + 1 >= definition.scopeKey().length()) {
            return false;
        }
        ChampionsInstanceMembership membership = ChampionsInstanceService.membership(entity);
        return membership.isInstance() && membership.generation() != null
                && definition.scopeKey().substring(separator + 1).equals(membership.generation().toString());
    }
}
