package com.dragonminez.champions.cosmos;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.network.CosmosExplosionS2C;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
    /**
     * Products are truncated toward zero at 64 significant digits, so rounding can never lift a
     * power value over a destruction requirement.
     */
    private static final MathContext MC = new MathContext(64, RoundingMode.DOWN);
    private static volatile MinecraftServer server;
    private static final Map<String, CosmosBodyDefinition> TEMPORARY_DEFINITIONS = new HashMap<>();
    private static final Map<String, CosmosBodyDefinition> PROCEDURAL_DEFINITIONS = new HashMap<>();
    /**
     * Linked maps keep insertion order, so jobs and visuals are iterated in the order they were
     * created.
     */
    private static final Map<UUID, RegenerationJob> REGENERATION_JOBS = new LinkedHashMap<>();
    private static final Map<UUID, ExplosionVisual> EXPLOSION_VISUALS = new LinkedHashMap<>();
    private static final Map<UUID, Set<String>> PROCEDURAL_DELIVERED = new HashMap<>();

    /**
     * Every result except CONTEXT_INVALID uses up the projectile. CONTEXT_INVALID lets it fly on.
     */
    public enum ProjectileImpactResult {
        ACCEPTED(true),
        RESISTANCE_INSUFFICIENT(true),
        PROTECTED(true),
        NOT_DISCOVERED(true),
        DUPLICATE(true),
        CONTEXT_INVALID(false);

        private final boolean consumesProjectile;

        ProjectileImpactResult(boolean consumesProjectile) {
            this.consumesProjectile = consumesProjectile;
        }

        public boolean consumesProjectile() {
            return consumesProjectile;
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
                                int duration, long visualSeed, String visualProfile, int visualVersion, int fragmentCount) {
            this.session = session;
            this.generation = generation;
            this.bodyId = bodyId;
            // A null scope falls back to the plain body id, so scopeKey is never null after
            // construction.
            this.scopeKey = scopeKey == null ? bodyId : scopeKey;
            this.createdTick = createdTick;
            // Duration is at least one tick, which keeps the elapsed clamp in syncActiveShockwaves
            // within a non-empty range.
            this.duration = Math.max(1, duration);
            this.visualSeed = visualSeed;
            this.visualProfile = visualProfile == null ? "ROCKY" : visualProfile;
            this.visualVersion = visualVersion;
            // Clamped to 0..128, so 200 becomes 128 and -5 becomes 0.
            this.fragmentCount = Math.max(0, Math.min(128, fragmentCount));
        }
    }

    public record CosmosBodyHit(CosmosBodyDefinition definition, Vec3 contact, double distanceSquared) {}

    /**
     * Format is "STATE;progress;reason" with progress rounded, so 42.6 gives 43. An unknown or
     * null job gives an empty string.
     */
    public static String regenerationStatus(UUID jobId) {
        RegenerationJob job = jobId == null ? null : REGENERATION_JOBS.get(jobId);
        if (job == null) return "";
        return job.state().name() + ';' + Math.round(job.progress()) + ';' + job.reason();
    }

    public static CosmosBodyDefinition createTemporary(String id, String name, CosmosBodyKind kind, String dimension, BigDecimal x, BigDecimal y, BigDecimal z, BigDecimal requirement) {
        return createTemporary(id, name, kind, dimension, x, y, z, requirement, null, null, null);
    }

    public static CosmosBodyDefinition createTemporary(String id, String name, CosmosBodyKind kind, String dimension, BigDecimal x, BigDecimal y, BigDecimal z, BigDecimal requirement,
                                                       Long visualSeed, String visualProfile, Integer visualGenerationVersion) {
        // The id must be "namespace:path" in lowercase, with a 1-32 char namespace and a 1-96 char
        // path. It must not already name a definition, and the server must be running.
        if (server == null || id == null || !id.matches("[a-z0-9][a-z0-9_.-]{0,31}:[a-z0-9][a-z0-9_./-]{0,95}")
                || definition(id) != null || kind == null || dimension == null) return null;
        try {
            ResourceLocation key = ResourceLocation.m_135820_(id);
            // The dimension has to parse as a key and resolve to a level on this server.
            if (key == null || ResourceLocation.m_135820_(dimension) == null || level(server, dimension) == null) return null;
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            // A null or blank display name falls back to the id.
            json.addProperty("name", name == null || name.isBlank() ? id : name);
            json.addProperty("kind", kind.name());
            json.addProperty("dimension", dimension);
            // Plain strings avoid exponent notation, so 1E+3 is written as "1000".
            json.addProperty("x", safeDecimal(x).toPlainString());
            json.addProperty("y", safeDecimal(y).toPlainString());
            json.addProperty("z", safeDecimal(z).toPlainString());
            json.addProperty("destruction_requirement", safeDecimal(requirement).toPlainString());
            // Optional visual fields are left out entirely when null or blank.
            if (visualSeed != null) json.addProperty("visual_seed", visualSeed);
            if (visualProfile != null && !visualProfile.isBlank()) json.addProperty("visual_profile", visualProfile);
            if (visualGenerationVersion != null) json.addProperty("visual_generation_version", visualGenerationVersion);
            // The definition is stored only after parsing succeeds, so a parse failure leaves
            // nothing registered.
            CosmosBodyDefinition value = CosmosBodyDefinition.fromJson(key, json);
            TEMPORARY_DEFINITIONS.put(id, value);
            // Cached surfaces depend on the definition set and must be rebuilt after it changes.
            invalidateCanonicalSurfaces();
            return value;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Also drops saved body and cell records for the id itself and for every scoped variant keyed
     * "id@...".
     */
    public static boolean removeTemporary(String id) {
        if (server == null || id == null) return false;
        String normalized = id.trim();
        if (TEMPORARY_DEFINITIONS.remove(normalized) == null) return false;
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(server.m_129783_());
        for (String key : data.bodySnapshot().keySet()) {
            if (key.equals(normalized) || key.startsWith(normalized + '@')) data.removeBody(key);
        }
        for (String key : data.cellSnapshot().keySet()) {
            if (key.equals(normalized) || key.startsWith(normalized + '@')) data.removeCell(key);
        }
        PROCEDURAL_DEFINITIONS.remove(normalized);
        invalidateCanonicalSurfaces();
        return true;
    }

    /**
     * Casts from the bounding-box centre along this tick's movement. Only the server side in the
     * configured space dimension takes part.
     */
    public static CosmosBodyHit findBodyHit(AbstractKiProjectile projectile, Vec3 movement) {
        if (projectile == null || movement == null || projectile.m_9236_().f_46443_
                || !projectile.m_9236_().m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension)) return null;
        Vec3 start = projectile.m_20191_().m_82399_(); return findBodyHit(projectile, start, start.m_82549_(movement));
    }

    /**
     * Returns the contact closest to start. Bodies are skipped if they have no collision radius,
     * are out of the projectile's scope, are destroyed, or are mining-broken.
     */
    public static CosmosBodyHit findBodyHit(AbstractKiProjectile projectile, Vec3 start, Vec3 end) {
        if (projectile == null || start == null || end == null || projectile.m_9236_().f_46443_
                || !projectile.m_9236_().m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension)) return null;
        CosmosBodyHit nearest = null;
        for (CosmosBodyDefinition definition : definitions()) {
            if (definition == null || definition.collisionRadius() <= 0D || !sameCosmosScope(projectile, definition)) continue;
            ChampionsCosmosSavedData.BodyRecord record = recordForProjectile(definition, projectile);
            if (record != null && (record.state() == CosmosBodyState.DESTROYED || record.miningBroken())) continue;
            Vec3 center = new Vec3(definition.x(), definition.y(), definition.z());
            // A level that is not a ServerLevel contributes seed 0.
            long universeSeed = projectile.m_9236_() instanceof ServerLevel serverLevel ? serverLevel.m_7328_() : 0L;
            // Asteroids are tested against a seeded shape; every other kind is tested against a
            // plain sphere of the collision radius.
            Vec3 contact = definition.kind() == CosmosBodyKind.ASTEROID
                    ? segmentAsteroid(start, end, center, definition.collisionRadius(), geometrySeed(projectile, definition, universeSeed))
                    : segmentSphere(start, end, center, definition.collisionRadius());
            if (contact == null) continue;
            // Squared distances keep the nearest-hit ordering without a square root.
            double distance = start.m_82557_(contact);
            if (nearest == null || distance < nearest.distanceSquared()) nearest = new CosmosBodyHit(definition, contact, distance);
        }
        return nearest;
    }

    public static boolean handleProjectileImpact(AbstractKiProjectile projectile, CosmosBodyHit hit) {
        return handleProjectileImpactResult(projectile, hit).consumesProjectile();
    }

    /**
     * Every consuming exit sets the impact marker, so the same projectile cannot hit this body
     * generation again. CONTEXT_INVALID exits leave the marker unset.
     */
    public static ProjectileImpactResult handleProjectileImpactResult(AbstractKiProjectile projectile, CosmosBodyHit hit) {
        if (projectile == null || hit == null || projectile.m_9236_().f_46443_) return ProjectileImpactResult.CONTEXT_INVALID;
        Entity owner = projectile.m_19749_();
        if (!(owner instanceof ServerPlayer player) || owner.m_9236_() != projectile.m_9236_()) return ProjectileImpactResult.CONTEXT_INVALID;
        CosmosBodyDefinition definition = hit.definition();
        // Marks the projectile per body generation so one projectile only hits a body once.
        String marker = definition.id() + ':' + generation(definition.id(), player);
        if (projectile.getPersistentData().m_128471_("ChampionsCosmosBodyImpact:" + marker)) return ProjectileImpactResult.DUPLICATE;
        if (definition.kind() == CosmosBodyKind.ASTEROID) {
            ProjectileImpactResult mining = ChampionsCosmosMiningService.mineKi(player, hit, projectile);
            // Mining results mark the projectile only when it is consumed.
            if (mining != ProjectileImpactResult.CONTEXT_INVALID) projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true);
            return mining;
        }
        // Undiscovered bodies absorb the projectile without any damage.
        if (!discovered(player, definition.id())) {
            impactFeedback(player, "dragonminez.cosmos.impact_not_discovered", definition.id());
            projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true);
            return ProjectileImpactResult.NOT_DISCOVERED;
        }
        CosmosDestructionPolicy policy = effectivePolicy(definition);
        // A live dominion shield is checked before the other protections. Non-owners see no owner
        // label unless public mode is on. A missing or contested dominion shows "?".
        if (ChampionsCosmosDominion.eligible(definition) && ChampionsCosmosDominion.shieldLive(definition)) {
            ChampionsCosmosDominion.Dominion dominion = ChampionsCosmosDominion.dominion(definition.id());
            impactFeedback(player, !ChampionsCosmosDominion.publicMode() && !ChampionsCosmosDominion.ownedBy(player, dominion)
                    ? Component.m_237115_("dragonminez.cosmos.impact_shielded_hidden")
                    : Component.m_237110_("dragonminez.cosmos.impact_shielded", new Object[]{dominion == null || dominion.contested() ? "?" : dominion.label()}));
            projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true);
            return ProjectileImpactResult.PROTECTED;
        }
        // && binds tighter than ||, so the global-destruction switch applies only to non-asteroid
        // bodies whose policy is GLOBAL_PERSISTENT.
        if (definition.protectedByStory() || policy == CosmosDestructionPolicy.INDESTRUCTIBLE
                || ChampionsCosmosDominion.protects(player, definition)
                || definition.kind() != CosmosBodyKind.ASTEROID && !ChampionsCosmosConfig.get().allowGlobalDestruction && policy == CosmosDestructionPolicy.GLOBAL_PERSISTENT) {
            impactFeedback(player, "dragonminez.cosmos.impact_protected", definition.id());
            projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true);
            return ProjectileImpactResult.PROTECTED;
        }
        // Instance-only bodies can be damaged only from inside an instance. Outside one, the
        // projectile is neither marked nor consumed.
        if (policy == CosmosDestructionPolicy.INSTANCE_TEMPORARY
                && !ChampionsInstanceService.membership(player).isInstance()) return ProjectileImpactResult.CONTEXT_INVALID;
        BigDecimal typeCoefficient; try {
            // The multiplier is clamped to 0..1000. If reading it throws, 1 is used.
            typeCoefficient = BigDecimal.valueOf(Math.max(0D, Math.min(1000D, projectile.getDestructionMultiplier())));
        } catch (RuntimeException ignored) {
            typeCoefficient = BigDecimal.ONE;
        }
        // A zero multiplier, including a negative one clamped to zero, counts as 1, so it never
        // cancels the hit.
        if (typeCoefficient.signum() == 0) typeCoefficient = BigDecimal.ONE;
        // Size is clamped to 0.25..16.
        BigDecimal sizeCoefficient = BigDecimal.valueOf(Math.max(0.25D, Math.min(16D, projectile.getSize())));
        // Power = ki damage x celestial x type x size. For example, 1000 x 2 x 1.5 x 0.5 = 1500.
        BigDecimal power = safeDecimal(projectile.getKiDamageExact())
                .multiply(definition.celestialMultiplier(), MC).multiply(typeCoefficient, MC).multiply(sizeCoefficient, MC);
        ChampionsCosmosSavedData.BodyRecord active = recordFor(definition.id(), player, true);
        UUID session;
        // An ongoing destructive session takes any contribution. The requirement gate applies only
        // when starting a new session.
        if (active != null && active.state().destructive() && active.session() != null) {
            session = active.session();
            if (!contributeInternal(player, definition.id(), session, power, null, false)) {
                impactFeedback(player, "dragonminez.cosmos.impact_rejected", definition.id());
                projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true); return ProjectileImpactResult.PROTECTED;
            }
        } else {
            CosmosBodyDefinition body = definition(definition.id());
            // If the body is gone or its requirement is zero, any power may start a session.
            BigDecimal requirement = body == null ? BigDecimal.ZERO : safeDecimal(body.destructionRequirement());
            // With a requirement of 2000, power 1500 is rejected as insufficient.
            if (requirement.signum() > 0 && power.compareTo(requirement) < 0) {
                impactFeedback(player, "dragonminez.cosmos.impact_resistance", definition.id());
                projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true);
                return ProjectileImpactResult.RESISTANCE_INSUFFICIENT;
            }
            session = startDestructionInternal(player, definition.id(), power, false);
            if (session == null) {
                impactFeedback(player, "dragonminez.cosmos.impact_rejected", definition.id());
                projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true); return ProjectileImpactResult.PROTECTED;
            }
        }
        projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true);
        impactFeedback(player, "dragonminez.cosmos.impact_contact", definition.id());
        impactEffects(player, hit.contact());
        return ProjectileImpactResult.ACCEPTED;
    }

    /**
     * The scoped record is checked before the unscoped one. With neither, the body counts as
     * INTACT.
     */
    public static CosmosBodyState state(String id, ServerPlayer player) {
        CosmosBodyDefinition definition = definition(id);
        if (definition == null) return null;
        ChampionsCosmosSavedData.BodyRecord record = record(data(player), bodyKey(definition.id(), player, true));
        if (record == null) record = record(data(player), bodyKey(definition.id(), player, false));
        return record == null ? CosmosBodyState.INTACT : record.state();
    }

    public static CosmosBodyState state(String id) {
        CosmosBodyDefinition definition = definition(id);
        // An unknown id gives null. A known id with no server gives INTACT.
        if (server == null || definition == null) return definition == null ? null : CosmosBodyState.INTACT;
        // Instance-only state lives per instance, so the global view always reports these bodies
        // as intact.
        if (effectivePolicy(definition) == CosmosDestructionPolicy.INSTANCE_TEMPORARY) return CosmosBodyState.INTACT;
        ChampionsCosmosSavedData.BodyRecord record = ChampionsCosmosSavedData.get(server.m_129783_()).body(definition.id());
        return record == null ? CosmosBodyState.INTACT : record.state();
    }

    public static long revision(String id, ServerPlayer player) {
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (record == null) record = recordFor(id, player, false);
        return record == null ? 0L : record.revision();
    }

    public static BigDecimal miningHealth(String id, ServerPlayer player) {
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (record == null) record = recordFor(id, player, false);
        return record == null ? BigDecimal.ZERO : record.miningHealth();
    }

    public static BigDecimal miningMaxHealth(String id, ServerPlayer player) {
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (record == null) record = recordFor(id, player, false);
        return record == null ? BigDecimal.ZERO : record.miningMaxHealth();
    }

    public static boolean miningBroken(String id, ServerPlayer player) {
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (record == null) record = recordFor(id, player, false);
        return record != null && record.miningBroken();
    }

    public static String miningProfile(String id, ServerPlayer player) {
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (record == null) record = recordFor(id, player, false);
        return record == null ? "" : record.miningProfile();
    }

    /**
     * Without a record, the id is derived from the unscoped key. This keeps impact markers stable
     * before any record exists.
     */
    public static UUID generation(String id, ServerPlayer player) {
        CosmosBodyDefinition definition = definition(id);
        if (definition == null) return null;
        String key = bodyKey(definition.id(), player, true);
        ChampionsCosmosSavedData.BodyRecord record = record(data(player), key);
        if (record == null) { key = bodyKey(definition.id(), player, false); record = record(data(player), key); }
        return record == null ? stableGeneration(key) : record.generation();
    }

    public static BigDecimal instability(String id, ServerPlayer player) {
        ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
        if (record == null) record = recordFor(id, player, false);
        return record == null ? BigDecimal.ZERO : record.instability();
    }

    public static String currentBody(ServerPlayer player) {
        if (player == null) return "";
        String id = cosmosRoot(player).m_128461_("Body");
        if (id.isBlank()) return "";
        CosmosBodyDefinition definition = definition(id);
        // For an instance-only body, a stored body is cleared and reported empty in two cases: the
        // player is outside an instance, or the stored generation differs from the membership's
        // generation.
        if (definition != null && effectivePolicy(definition) == CosmosDestructionPolicy.INSTANCE_TEMPORARY) {
            ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
            if (!membership.isInstance() || !cosmosRoot(player).m_128403_("BodyGeneration")
                    || !membership.generation().equals(cosmosRoot(player).m_128342_("BodyGeneration"))) {
                setCurrentBody(player, "");
                return "";
            }
        }
        return id;
    }

    public static void syncForPlayer(ServerPlayer player) {
        if (player == null || NetworkHandler.INSTANCE == null) return;
        syncSurfaceContext(player);
        String space = ChampionsCosmosConfig.get().spaceDimension;
        // Outside space with no current body, only the surface context is synced.
        if (!player.m_9236_().m_46472_().m_135782_().toString().equals(space) && currentBody(player).isBlank()) return;
        data(player);
        for (CosmosBodyDefinition definition : definitions()) {
            if (!sameDefinitionScope(definition, player)) continue;
            if (effectivePolicy(definition) == CosmosDestructionPolicy.INSTANCE_TEMPORARY
                    && !ChampionsInstanceService.membership(player).isInstance()) continue;
            // Outside space, only the player's current body is sent.
            if (!definition.id().equals(currentBody(player))
                    && !player.m_9236_().m_46472_().m_135782_().toString().equals(space)) continue;
            // A procedural body is sent only once it has been delivered to this player or is their
            // current body.
            if (definition.id().startsWith("dragonminez:procedural/")
                    && !PROCEDURAL_DELIVERED.getOrDefault(player.m_20148_(), Set.of()).contains(definition.id())
                    && !definition.id().equals(currentBody(player))) continue;
            sendIntactSnapshot(player, definition);
        }
        syncActiveShockwaves(player);
    }

    private static void syncActiveShockwaves(ServerPlayer player) {
        if (player == null || server == null || !(player.m_9236_() instanceof ServerLevel)
                || !player.m_9236_().m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension)) return;
        long now = server.m_129921_();
        for (ExplosionVisual visual : EXPLOSION_VISUALS.values()) {
            // A visual is dropped once its age exceeds its duration or its scope does not match
            // the player.
            if (visual == null || now - visual.createdTick > visual.duration
                    || !sameShockwaveScope(visual.scopeKey, player)) continue;
            CosmosBodyDefinition definition = definition(visual.bodyId);
            if (definition == null) continue;
            var data = dataForDefinition(definition);
            if (data == null) continue;
            String bodyKey = visual.scopeKey == null || visual.scopeKey.isBlank() ? visual.bodyId : visual.scopeKey;
            var record = data.body(bodyKey);
            // The saved record's generation takes precedence over the one captured when the
            // explosion began.
            UUID generation = record == null ? visual.generation : record.generation();
            // Elapsed time is clamped to 0..duration. For creation at tick 100, duration 40 and
            // now 130, it sends 30. A scope key is passed on only when it contains '@'.
            NetworkHandler.sendToPlayer(new CosmosExplosionS2C(definition.id(), generation, visual.session,
                    definition.kind(), definition.x(), definition.y(), definition.z(), definition.visualRadius(),
                    visual.duration, visual.createdTick, visual.visualSeed, visual.visualVersion,
                    visual.visualProfile, visual.fragmentCount, visual.scopeKey.contains("@") ? visual.scopeKey : "",
                    (int) Math.max(0L, Math.min(visual.duration, now - visual.createdTick))), player);
        }
    }

}
