package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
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
     * DOWN truncates each product to 64 significant digits, so a computed power is never above its
     * exact value and cannot pass a requirement through rounding.
     */
    private static final MathContext MC = new MathContext(64, RoundingMode.DOWN);
    private static volatile MinecraftServer server;
    private static final Map<String, CosmosBodyDefinition> TEMPORARY_DEFINITIONS = new HashMap<>();
    private static final Map<String, CosmosBodyDefinition> PROCEDURAL_DEFINITIONS = new HashMap<>();
    /**
     * Insertion order is kept, and the map holds at most 256 entries after terminal jobs are
     * pruned.
     */
    private static final Map<UUID, RegenerationJob> REGENERATION_JOBS = new LinkedHashMap<>();

    /**
     * All results except CONTEXT_INVALID consume the projectile. handleProjectileImpact returns
     * only this flag.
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

    private record VisualIdentity(long seed, String profile, int version) {
        private PlanetVisualDefinition resolve() {
            return PlanetVisualGenerator.generate(this.seed, this.profile, this.version);
        }
    }

    public record CosmosBodyHit(CosmosBodyDefinition definition, Vec3 contact, double distanceSquared) {}

    /**
     * An id with no namespace is retried as "dragonminez:" plus the trimmed id, so "namek" becomes
     * "dragonminez:namek".
     */
    public static boolean setDimension(String id, String dimension) {
        if (server == null || id == null || id.isBlank()) return false;
        CosmosBodyDefinition body = definition(id);
        if (body == null && !id.contains(":")) body = definition("dragonminez:" + id.trim());
        return body != null && ChampionsCosmosConfig.setPlanetDimension(body.id(), dimension);
    }

    public static boolean clearDimension(String id) {
        if (server == null || id == null || id.isBlank()) return false;
        CosmosBodyDefinition body = definition(id);
        if (body == null && !id.contains(":")) body = definition("dragonminez:" + id.trim());
        return body != null && ChampionsCosmosConfig.clearPlanetDimension(body.id());
    }

    /**
     * Unknown ids are reported as "Permission denied" too. A null mode means ORES_ONLY, and
     * canonical-dimension bodies are rejected before any cell lookup.
     */
    public static String previewRegeneration(String id, ServerPlayer actor, CosmosRegenerationMode mode) {
        CosmosBodyDefinition body = definition(id);
        if (body == null || actor == null || !actor.m_20310_(2)) return "Permission denied";
        if (body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) return "REJECTED: canonical dimension";
        CosmosRegenerationMode safe = mode == null ? CosmosRegenerationMode.ORES_ONLY : mode;
        ChampionsCosmosSavedData.CellRecord cell = surfaceCell(actor, body.id());
        ServerLevel destination = level(actor.f_8924_, body.dimension());
        return switch (CosmosSurfaceRecovery.regeneration(cell, safe)) {
            case REQUIRES_FULL_REGEN -> "REQUIRES_FULL_REGEN: " + CosmosSurfaceRecovery.requiresFullRegenReason(cell);
            case ORE_SCAN -> "READY: " + safe.name() + " at cell " + cell.x() + "," + cell.z() + " (richness " + richness(body.id(), actor) + "/100); existing terrain is preserved until an explicit job is applied";
            case NEW_CELL -> "QUEUED: a new controlled surface cell will be allocated";
            case ARCHIVE_AND_NEW_CELL -> "READY: FULL_SURFACE: a superfície atual (" + cell.x() + "," + cell.z() + ", pronta=" + (cell.ready() ? "sim" : "não") + ") fica ARQUIVADA como está e uma superfície NOVA vira a chegada; jogadores nela agora: " + (destination == null ? 0 : surfaceOccupants(destination, cell));
        };
    }

    /**
     * This counts players in the destination level whose x/z fall inside the cell footprint.
     */
    private static int surfaceOccupants(ServerLevel level, ChampionsCosmosSavedData.CellRecord cell) {
        int count = 0, footprint = ChampionsCosmosService.surfaceFootprint(cell);
        for (ServerPlayer player : level.m_6907_()) {
            if (CosmosSurfaceTravel.containsCell(player.m_20185_(), player.m_20189_(), cell.x(), cell.z(), footprint)) count++;
        }
        return count;
    }

    /**
     * Null is returned when the id is unknown, actor.m_20310_(2) fails, the body is canonical, the
     * destination level is absent, 256 jobs are live, or no new cell is produced. An ORES_ONLY
     * request that cannot scan still gets an id, stored as a failed job whose reason is
     * REQUIRES_FULL_REGEN.
     */
    public static UUID beginRegeneration(String id, ServerPlayer actor, CosmosRegenerationMode mode) {
        CosmosBodyDefinition body = definition(id);
        if (body == null || actor == null || !actor.m_20310_(2)) return null;
        if (body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) return null;
        CosmosRegenerationMode safe = mode == null ? CosmosRegenerationMode.ORES_ONLY : mode;
        ServerLevel destination = level(actor.f_8924_, body.dimension());
        if (destination == null) return null;
        String key = cellKey(body, actor);
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(destination);
        ChampionsCosmosSavedData.CellRecord cell = data.cell(key);
        // Terminal jobs are pruned first so that finished jobs do not count toward the 256 cap.
        REGENERATION_JOBS.entrySet().removeIf(entry -> entry.getValue().terminal());
        if (REGENERATION_JOBS.size() >= 256) return null;
        UUID jobId = UUID.randomUUID();
        // The plan is judged on the cell as it was before any regeneration replaces it.
        CosmosSurfaceRecovery.Regeneration plan = CosmosSurfaceRecovery.regeneration(cell, safe);
        if (safe == CosmosRegenerationMode.ORES_ONLY) {
            if (plan != CosmosSurfaceRecovery.Regeneration.ORE_SCAN) REGENERATION_JOBS.put(jobId, RegenerationJob.failed(jobId, body.id(), safe, actor.m_20148_(), actor.f_8924_.m_129921_(), "REQUIRES_FULL_REGEN"));
            else REGENERATION_JOBS.put(jobId, RegenerationJob.oreScan(jobId, body, key, destination, cell, actor.m_20148_(), actor.f_8924_.m_129921_()));
        } else {
            cancelBuildJob(key);
            // The visual seed comes from the scoped body record, so the regenerated cell keeps the
            // body's climate identity.
            VisualIdentity visual = visualIdentity(body, key, data, data.body(bodyKey(body.id(), actor, true)));
            cell = data.regenerateTerrainCell(key, ChampionsCosmosConfig.get().surfaceCellSpacing, actor.f_8924_.m_129921_(), body.kind(), visual.seed(), climateProfile(body, visual));
            if (cell == null) return null;
            if (plan == CosmosSurfaceRecovery.Regeneration.ARCHIVE_AND_NEW_CELL) LogUtil.info(Env.SERVER, "Cosmos full-surface regeneration of '{}' by {}: old cell archived, new arrival at {} {}", key, actor.m_36316_().getName(), cell.x(), cell.z());
            scheduleCell(destination, body, key, cell, actor.m_20148_());
            REGENERATION_JOBS.put(jobId, RegenerationJob.surface(jobId, body, key, destination, cell, actor.m_20148_(), actor.f_8924_.m_129921_()));
        }
        return jobId;
    }

    /**
     * The format is STATE;progress;reason with progress rounded, so 41.5 gives 42. An empty string
     * means the id is null, unknown or already pruned.
     */
    public static String regenerationStatus(UUID jobId) {
        RegenerationJob job = jobId == null ? null : REGENERATION_JOBS.get(jobId);
        return job == null ? "" : job.state().name() + ";" + Math.round(job.progress()) + ";" + job.reason();
    }

    public static CosmosBodyDefinition createTemporary(String id, String name, CosmosBodyKind kind, String dimension, BigDecimal x, BigDecimal y, BigDecimal z, BigDecimal requirement) {
        return createTemporary(id, name, kind, dimension, x, y, z, requirement, null, null, null);
    }

    public static CosmosBodyDefinition createTemporary(String id, String name, CosmosBodyKind kind, String dimension, BigDecimal x, BigDecimal y, BigDecimal z, BigDecimal requirement, Long visualSeed, String visualProfile, Integer visualGenerationVersion) {
        // The id needs a namespace of 1 to 32 and a path of 1 to 96 characters from the listed
        // sets, each starting with a letter or digit. Ids that already resolve are rejected, and
        // the dimension must name a loaded level.
        if (server == null || id == null || !id.matches("[a-z0-9][a-z0-9_.-]{0,31}:[a-z0-9][a-z0-9_./-]{0,95}") || definition(id) != null || kind == null || dimension == null) return null;
        try {
            ResourceLocation key = ResourceLocation.m_135820_(id);
            if (key == null || ResourceLocation.m_135820_(dimension) == null || level(server, dimension) == null) return null;
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("name", name == null || name.isBlank() ? id : name);
            json.addProperty("kind", kind.name());
            json.addProperty("dimension", dimension);
            json.addProperty("x", safeDecimal(x).toPlainString());
            json.addProperty("y", safeDecimal(y).toPlainString());
            json.addProperty("z", safeDecimal(z).toPlainString());
            json.addProperty("destruction_requirement", safeDecimal(requirement).toPlainString());
            // Visual fields are written only when given, so absent ones stay out of the JSON.
            if (visualSeed != null) json.addProperty("visual_seed", visualSeed);
            if (visualProfile != null && !visualProfile.isBlank()) json.addProperty("visual_profile", visualProfile);
            if (visualGenerationVersion != null) json.addProperty("visual_generation_version", visualGenerationVersion);
            CosmosBodyDefinition value = CosmosBodyDefinition.fromJson(key, json);
            TEMPORARY_DEFINITIONS.put(id, value);
            invalidateCanonicalSurfaces();
            return value;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Saved body and cell records are removed for the exact id and for "id@..." scoped keys. The
     * "@" stops "a:b" from also removing "a:b2".
     */
    public static boolean removeTemporary(String id) {
        if (server == null || id == null) return false;
        String normalized = id.trim();
        if (TEMPORARY_DEFINITIONS.remove(normalized) == null) return false;
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(server.m_129783_());
        for (String key : data.bodySnapshot().keySet()) if (key.equals(normalized) || key.startsWith(normalized + "@")) data.removeBody(key);
        for (String key : data.cellSnapshot().keySet()) if (key.equals(normalized) || key.startsWith(normalized + "@")) data.removeCell(key);
        PROCEDURAL_DEFINITIONS.remove(normalized);
        invalidateCanonicalSurfaces();
        return true;
    }

    public static CosmosBodyHit findBodyHit(AbstractKiProjectile projectile, Vec3 movement) {
        // This returns null when projectile.m_9236_().f_46443_ is set or when the level is not the
        // configured space dimension. The segment runs from start to start plus movement.
        if (projectile == null || movement == null || projectile.m_9236_().f_46443_ || !projectile.m_9236_().m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension)) return null;
        Vec3 start = projectile.m_20191_().m_82399_();
        return findBodyHit(projectile, start, start.m_82549_(movement));
    }

    /**
     * Only the nearest contact by squared distance from start is kept. Bodies with radius 0 or
     * less, bodies outside the projectile's scope, and bodies whose record is DESTROYED or
     * mining-broken are skipped.
     */
    public static CosmosBodyHit findBodyHit(AbstractKiProjectile projectile, Vec3 start, Vec3 end) {
        if (projectile == null || start == null || end == null || projectile.m_9236_().f_46443_ || !projectile.m_9236_().m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension)) return null;
        CosmosBodyHit nearest = null;
        for (CosmosBodyDefinition definition : definitions()) {
            if (definition == null || definition.collisionRadius() <= 0.0 || !sameCosmosScope(projectile, definition)) continue;
            ChampionsCosmosSavedData.BodyRecord record = recordForProjectile(definition, projectile);
            if (record != null && (record.state() == CosmosBodyState.DESTROYED || record.miningBroken())) continue;
            Vec3 center = new Vec3(definition.x(), definition.y(), definition.z());
            // The asteroid shape is seeded from the level seed. Outside a ServerLevel that seed is
            // 0.
            long universeSeed = projectile.m_9236_() instanceof ServerLevel serverLevel ? serverLevel.m_7328_() : 0L;
            Vec3 contact = definition.kind() == CosmosBodyKind.ASTEROID ? segmentAsteroid(start, end, center, definition.collisionRadius(), geometrySeed(projectile, definition, universeSeed)) : segmentSphere(start, end, center, definition.collisionRadius());
            if (contact == null) continue;
            double distance = start.m_82557_(contact);
            // Strict less-than means an exact tie keeps the body met first in definitions() order.
            if (nearest == null || distance < nearest.distanceSquared()) nearest = new CosmosBodyHit(definition, contact, distance);
        }
        return nearest;
    }

    public static boolean handleProjectileImpact(AbstractKiProjectile projectile, CosmosBodyHit hit) {
        return handleProjectileImpactResult(projectile, hit).consumesProjectile();
    }

    /**
     * Every path except CONTEXT_INVALID and the INSTANCE_TEMPORARY check writes the
     * "ChampionsCosmosBodyImpact:" flag for id plus generation into the projectile's persistent
     * data. A projectile that crosses the same body again therefore returns DUPLICATE. A new
     * generation gives a new marker, so the flag no longer matches.
     */
    public static ProjectileImpactResult handleProjectileImpactResult(AbstractKiProjectile projectile, CosmosBodyHit hit) {
        if (projectile == null || hit == null || projectile.m_9236_().f_46443_) return ProjectileImpactResult.CONTEXT_INVALID;
        Entity owner = projectile.m_19749_();
        // The owner must be a ServerPlayer in the projectile's own level, otherwise nothing is
        // recorded.
        if (!(owner instanceof ServerPlayer player) || owner.m_9236_() != projectile.m_9236_()) return ProjectileImpactResult.CONTEXT_INVALID;
        CosmosBodyDefinition definition = hit.definition();
        String marker = definition.id() + ":" + generation(definition.id(), player);
        if (projectile.getPersistentData().m_128471_("ChampionsCosmosBodyImpact:" + marker)) return ProjectileImpactResult.DUPLICATE;
        if (definition.kind() == CosmosBodyKind.ASTEROID) {
            ProjectileImpactResult mining = ChampionsCosmosMiningService.mineKi(player, hit, projectile);
            // Asteroids go to mining. A CONTEXT_INVALID result leaves no marker, so a later hit
            // can retry.
            if (mining != ProjectileImpactResult.CONTEXT_INVALID) projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true);
            return mining;
        }
        // An undiscovered body still consumes the projectile and marks it.
        if (!discovered(player, definition.id())) { impactFeedback(player, "dragonminez.cosmos.impact_not_discovered", definition.id()); projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true); return ProjectileImpactResult.NOT_DISCOVERED; }
        CosmosDestructionPolicy policy = effectivePolicy(definition);
        // Dominion: a body with a live shield cannot be destroyed at all.
        if (ChampionsCosmosDominion.eligible(definition) && ChampionsCosmosDominion.shieldLive(definition)) {
            ChampionsCosmosDominion.Dominion dominion = ChampionsCosmosDominion.dominion(definition.id());
            // The dominion label shows only in public mode or to its owner. A contested or absent
            // dominion shows "?".
            Component shielded = ChampionsCosmosDominion.publicMode() || ChampionsCosmosDominion.ownedBy(player, dominion)
                    ? Component.m_237110_("dragonminez.cosmos.impact_shielded", new Object[]{dominion == null || dominion.contested() ? "?" : dominion.label()})
                    : Component.m_237115_("dragonminez.cosmos.impact_shielded_hidden");
            impactFeedback(player, shielded); projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true); return ProjectileImpactResult.PROTECTED;
        }
        boolean playerOwner = ChampionsCosmosDominion.protects(player, definition);
        if (definition.protectedByStory() || policy == CosmosDestructionPolicy.INDESTRUCTIBLE || playerOwner || (definition.kind() != CosmosBodyKind.ASTEROID && (!ChampionsCosmosConfig.get().allowGlobalDestruction && policy == CosmosDestructionPolicy.GLOBAL_PERSISTENT))) {
            impactFeedback(player, "dragonminez.cosmos.impact_protected", definition.id());
            projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true);
            return ProjectileImpactResult.PROTECTED;
        }
        // This returns CONTEXT_INVALID without writing a marker, so the projectile is not consumed
        // and can still hit something else.
        if (policy == CosmosDestructionPolicy.INSTANCE_TEMPORARY && !ChampionsInstanceService.membership(player).isInstance()) return ProjectileImpactResult.CONTEXT_INVALID;
        BigDecimal typeCoefficient;
        // The coefficient is clamped to 0..1000. A NaN multiplier makes BigDecimal.valueOf throw,
        // and both that case and an exact 0 fall back to 1, so the coefficient never zeroes out
        // the power.
        try { typeCoefficient = BigDecimal.valueOf(Math.max(0.0, Math.min(1000.0, projectile.getDestructionMultiplier()))); } catch (RuntimeException ignored) { typeCoefficient = BigDecimal.ONE; }
        if (typeCoefficient.signum() == 0) typeCoefficient = BigDecimal.ONE;
        // The size is clamped to 0.25..16, so a size of 40 counts as 16.
        BigDecimal sizeCoefficient = BigDecimal.valueOf(Math.max(0.25, Math.min(16.0, projectile.getSize())));
        // For example, ki damage 1000 with celestial multiplier 2, type 1.5 and size 0.25 gives
        // power 750.
        BigDecimal power = safeDecimal(projectile.getKiDamageExact()).multiply(definition.celestialMultiplier(), MC).multiply(typeCoefficient, MC).multiply(sizeCoefficient, MC);
        ChampionsCosmosSavedData.BodyRecord active = recordFor(definition.id(), player, true);
        UUID session;
        // A new session must meet the body's requirement. Contributions to a live destructive
        // session skip that check. A missing body or a requirement of zero or less means there is
        // no threshold.
        if (active == null || !active.state().destructive() || active.session() == null) {
            CosmosBodyDefinition body = definition(definition.id());
            BigDecimal requirement = body == null ? BigDecimal.ZERO : safeDecimal(body.destructionRequirement());
            if ((requirement.signum() > 0 && power.compareTo(requirement) < 0)) { impactFeedback(player, "dragonminez.cosmos.impact_resistance", definition.id()); projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true); return ProjectileImpactResult.RESISTANCE_INSUFFICIENT; }
            session = startDestructionInternal(player, definition.id(), power, false);
            if (session == null) { impactFeedback(player, "dragonminez.cosmos.impact_rejected", definition.id()); projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true); return ProjectileImpactResult.PROTECTED; }
        } else {
            session = active.session();
            boolean accepted = contributeInternal(player, definition.id(), session, power, null, false);
            if (!accepted) { impactFeedback(player, "dragonminez.cosmos.impact_rejected", definition.id()); projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true); return ProjectileImpactResult.PROTECTED; }
        }
        projectile.getPersistentData().m_128379_("ChampionsCosmosBodyImpact:" + marker, true);
        impactFeedback(player, "dragonminez.cosmos.impact_contact", definition.id()); impactEffects(player, hit.contact()); return ProjectileImpactResult.ACCEPTED;
    }

    /**
     * The scoped record wins over the unscoped one. A known body with neither record is INTACT,
     * and an unknown id gives null.
     */
    public static CosmosBodyState state(String id, ServerPlayer player) {
        CosmosBodyDefinition definition = definition(id);
        if (definition == null) return null;
        ChampionsCosmosSavedData.BodyRecord record = record(data(player), bodyKey(definition.id(), player, true));
        if (record == null) record = record(data(player), bodyKey(definition.id(), player, false));
        return record == null ? CosmosBodyState.INTACT : record.state();
    }

    /**
     * INSTANCE_TEMPORARY bodies, or any body when no server is set, always read INTACT here.
     */
    public static CosmosBodyState state(String id) {
        CosmosBodyDefinition definition = definition(id);
        if (server == null || definition == null || effectivePolicy(definition) == CosmosDestructionPolicy.INSTANCE_TEMPORARY) return definition == null ? null : CosmosBodyState.INTACT;
        ChampionsCosmosSavedData.BodyRecord record = ChampionsCosmosSavedData.get(server.m_129783_()).body(definition.id());
        return record == null ? CosmosBodyState.INTACT : record.state();
    }

    /**
     * Like the mining getters below, this reads the scoped record, then the unscoped one, then a
     * zero or empty default.
     */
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
     * With no record, the id comes from stableGeneration of the unscoped key. The impact marker
     * then stays the same across hits before any record exists.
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
}
