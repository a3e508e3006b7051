package com.dragonminez.champions.cosmos;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.champions.network.CosmosExplosionS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.server.util.GravityLogic;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
    /**
     * Volatile so every thread sees the latest server. Readers copy it to a local before use
     * because it may be null.
     */
    private static volatile MinecraftServer server;
    /**
     * Insertion order is kept, so pruning visits the oldest explosions first.
     */
    private static final Map<UUID, ExplosionVisual> EXPLOSION_VISUALS = new LinkedHashMap<>();
    /**
     * Maps player UUID to the procedural body ids already delivered to that player.
     */
    private static final Map<UUID, Set<String>> PROCEDURAL_DELIVERED = new HashMap<>();

    public static PlanetVisualDefinition visualDefinition(String id, ServerPlayer player) {
        CosmosBodyDefinition definition = definition(id);
        if (definition == null) {
            return null;
        }
        // Without a player the unscoped record from the server's saved data is used. That is null
        // when the server is not yet known.
        ChampionsCosmosSavedData saved = player == null
                ? server == null ? null : ChampionsCosmosSavedData.get(server.m_129783_())
                : data(player);
        // With a player, the lookup tries the true variant of bodyKey first and falls back to the
        // false variant when no record exists there.
        String key = player == null ? definition.id() : bodyKey(definition.id(), player, true);
        ChampionsCosmosSavedData.BodyRecord record = saved == null ? null : saved.body(key);
        if (record == null && player != null) {
            key = bodyKey(definition.id(), player, false);
            record = saved.body(key);
        }
        // The record may still be null here. The identity is then derived from the definition
        // alone.
        return visualIdentity(definition, key, saved, record).resolve();
    }

    public static int universeVisualGenerationVersion(ServerPlayer player) {
        if (player == null) {
            return 1;
        }
        // Returns the per-player universe visual version, or 1 when no player is given.
        return data(player).universeVisualGenerationVersion();
    }

    public static int universeVisualGenerationVersion() {
        // Falls back to version 1 when the server is not yet known.
        return server == null ? 1 : ChampionsCosmosSavedData.get(server.m_129783_()).universeVisualGenerationVersion();
    }

    private static ChampionsCosmosSavedData dataForDefinition(CosmosBodyDefinition definition) {
        MinecraftServer current = server;
        return current == null ? null : ChampionsCosmosSavedData.get(current.m_129783_());
    }

    private static VisualIdentity visualIdentity(CosmosBodyDefinition definition, String key,
                                                 ChampionsCosmosSavedData saved,
                                                 ChampionsCosmosSavedData.BodyRecord record) {
        // A null definition yields a fixed identity of seed 0, "ROCKY" and version 1.
        if (definition == null) {
            return new VisualIdentity(0L, "ROCKY", 1);
        }
        // A stored identity always wins over a freshly derived one, so a body keeps its look once
        // persisted.
        if (record != null && record.hasVisualIdentity()) {
            // Procedural bodies stored with the first visual generation are upgraded to version 2.
            if (definition.id().startsWith("dragonminez:procedural/")
                    && !definition.hasVisualGenerationVersionOverride()
                    && record.visualGenerationVersion() == 1
                    && saved != null
                    && record.setVisualIdentity(record.visualSeed(), record.visualProfile(), 2)) {
                saved.m_77762_();
            }
            return new VisualIdentity(record.visualSeed(), record.visualProfile(), record.visualGenerationVersion());
        }
        // Version precedence: the definition override first, then the universe version from saved
        // data, then 1 when there is no saved data. Procedural bodies without an override are then
        // forced to 2.
        int version = definition.hasVisualGenerationVersionOverride()
                ? definition.visualGenerationVersionOverride()
                : saved == null ? 1 : saved.universeVisualGenerationVersion();
        if (!definition.hasVisualGenerationVersionOverride()
                && definition.id().startsWith("dragonminez:procedural/")) {
            version = 2;
        }
        // Without a server the universe seed is 0, so stableSeed still gives a repeatable value
        // for the id.
        long universeSeed = server == null || server.m_129783_() == null ? 0L : server.m_129783_().m_7328_();
        long seed = definition.hasVisualSeedOverride() ? definition.visualSeedOverride()
                : PlanetVisualGenerator.stableSeed(definition.id(), universeSeed);
        String profile = definition.visualProfile();
        // A null or blank profile falls back to the archetype derived from the body kind.
        if (profile == null || profile.isBlank()) {
            profile = PlanetVisualArchetype.fromBodyKind(definition.kind()).name();
        }
        return new VisualIdentity(seed, profile, version);
    }

    private static String climateProfile(CosmosBodyDefinition body, VisualIdentity visual) {
        return CosmosPlanetClimate.choose(body.surfaceProfile(), visual.resolve(), visual.seed()).name();
    }

    private static Boolean activeFlySkillCheck(StatsData data) {
        // A missing fly skill counts as inactive.
        Skill fly = data.getSkills().getSkill("fly");
        return fly != null && fly.isActive();
    }

    private static Boolean notAliveCheck(StatsData stats) {
        return !stats.getStatus().isAlive();
    }

    /**
     * Death, stun, charging and an active CombatTimer cooldown block travel even for pods.
     */
    private static Boolean clientTravelAllowedCheck(boolean pod, ServerPlayer player, StatsData data) {
        if (!data.getStatus().isAlive()
                || data.getStatus().isStunned()
                || data.getStatus().isActionCharging()
                || data.getCooldowns().hasCooldown("CombatTimer")) {
            return false;
        }
        if (pod) {
            return true;
        }
        // Without a pod, travel requires an active fly skill above level 0, energy above zero and
        // flight not hard-stopped by gravity.
        Skill fly = data.getSkills().getSkill("fly");
        return fly != null
                && fly.isActive()
                && fly.getLevel() > 0
                && data.getResources().getCurrentEnergy() > 0.0F
                && !GravityLogic.isFlightHardStopped(player);
    }


    /**
     * A cached procedural result stays valid only while every component matches, including the
     * data object, the epoch and the config revision.
     */
    private record ProceduralMemoKey(MinecraftServer server, ServerLevel space, long seed, Object epoch,
                                     long configRevision, ChampionsCosmosSavedData data, int sectorSize) {}

    private record SpaceKey(String id, ResourceKey<Level> key) {}
    private record CollisionSectorKey(long seed, int x, int z, int sectorSize) {}
    /**
     * Every result except CONTEXT_INVALID consumes the projectile, including rejections and
     * duplicates.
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
            return this.consumesProjectile;
        }
    }
    private record UnstickPreview(String key, ChampionsCosmosSavedData.CellRecord cell, long expires) {}
    private record SafeSurfacePosition(String key, Vec3 position) {}
    private record SurfaceExitIntent(String dimension, long expires) {}

    private record VisualIdentity(long seed, String profile, int version) {
        /**
         * Each call regenerates the definition from seed, profile and version. Equal inputs are
         * expected to give the same visual.
         */
        private PlanetVisualDefinition resolve() {
            return PlanetVisualGenerator.generate(this.seed, this.profile, this.version);
        }
    }

    private record CompoundReturn(String dimension, Vec3 position, float yaw, float pitch) {}
    private enum RegenerationState {QUEUED, RUNNING, COMPLETED, FAILED, CANCELLED}

    private static final class RegenerationJob {
        private final UUID id;
        private final String bodyId;
        private final CosmosRegenerationMode mode;
        private RegenerationState state;
        private float progress;
        private String reason;
        private final UUID owner;
        private final long createdTick;
        private final CosmosBodyDefinition definition;
        private final String key;
        private final ServerLevel level;
        private final ChampionsCosmosSavedData.CellRecord cell;
        private int cursor;
        private RegenerationJob(UUID id, String bodyId, CosmosRegenerationMode mode, RegenerationState state,
                                float progress, String reason, UUID owner, long createdTick,
                                CosmosBodyDefinition definition, String key, ServerLevel level,
                                ChampionsCosmosSavedData.CellRecord cell) {
            this.id = id; this.bodyId = bodyId; this.mode = mode; this.state = state;
            // Progress is clamped to 0..100. A null reason or key is stored as an empty string.
            this.progress = Math.max(0.0F, Math.min(100.0F, progress));
            this.reason = reason == null ? "" : reason; this.owner = owner;
            this.createdTick = createdTick; this.definition = definition;
            this.key = key == null ? "" : key; this.level = level; this.cell = cell;
        }
        static RegenerationJob failed(UUID id, String bodyId, CosmosRegenerationMode mode, UUID owner,
                                      long createdTick, String reason) {
            return new RegenerationJob(id, bodyId, mode, RegenerationState.FAILED, 0.0F, reason, owner,
                    createdTick, null, "", null, null);
        }
        static RegenerationJob oreScan(UUID id, CosmosBodyDefinition definition, String key, ServerLevel level,
                                       ChampionsCosmosSavedData.CellRecord cell, UUID owner, long createdTick) {
            return new RegenerationJob(id, definition.id(), CosmosRegenerationMode.ORES_ONLY,
                    RegenerationState.QUEUED, 0.0F, "queued", owner, createdTick, definition, key, level, cell);
        }
        static RegenerationJob surface(UUID id, CosmosBodyDefinition definition, String key, ServerLevel level,
                                       ChampionsCosmosSavedData.CellRecord cell, UUID owner, long createdTick) {
            return new RegenerationJob(id, definition.id(), CosmosRegenerationMode.FULL_SURFACE,
                    RegenerationState.QUEUED, 0.0F, "queued", owner, createdTick, definition, key, level, cell);
        }
        UUID id() { return this.id; }
        String bodyId() { return this.bodyId; }
        CosmosRegenerationMode mode() { return this.mode; }
        RegenerationState state() { return this.state; }
        float progress() { return this.progress; }
        String reason() { return this.reason; }
        UUID owner() { return this.owner; }
        long createdTick() { return this.createdTick; }
        CosmosBodyDefinition definition() { return this.definition; }
        String key() { return this.key; }
        ServerLevel level() { return this.level; }
        ChampionsCosmosSavedData.CellRecord cell() { return this.cell; }
        int cursor() { return this.cursor; }
        /**
         * The job spans a square of side radius * 2 + 1 times the depth. For example, radius 2 and
         * depth 3 give 5 * 5 * 3 = 75. A job without a cell, or with a zero product, counts as 1
         * step.
         */
        int total() {
            if (this.cell == null) {
                return 1;
            }
            int side = this.cell.radius() * 2 + 1;
            return Math.max(1, side * side * this.cell.depth());
        }
        /**
         * The cursor never passes total().
         */
        void advance() { this.cursor = Math.min(this.total(), this.cursor + 1); }
        /**
         * Only a queued job moves to RUNNING. Terminal states are left unchanged.
         */
        void running() { if (this.state == RegenerationState.QUEUED) { this.state = RegenerationState.RUNNING; } }
        void progress(float newProgress) { this.progress = Math.max(0.0F, Math.min(100.0F, newProgress)); }
        void complete() { this.state = RegenerationState.COMPLETED; this.progress = 100.0F; this.reason = "completed"; }
        /**
         * Failure keeps the last progress value. A null reason becomes "failed".
         */
        void fail(String newReason) { this.state = RegenerationState.FAILED; this.reason = newReason == null ? "failed" : newReason; }
        /**
         * CANCELLED counts as terminal, as do COMPLETED and FAILED.
         */
        boolean terminal() {
            return this.state == RegenerationState.COMPLETED || this.state == RegenerationState.FAILED
                    || this.state == RegenerationState.CANCELLED;
        }
    }

    private record SurfaceMigrationPreview(String key, ChampionsCosmosSavedData.CellRecord cell, long expires) {}
    private record CollisionShape(String bodyId, CosmosBodyKind kind, double x, double y, double z,
                                  double collisionRadius, long visualSeed, boolean destroyed) {}
    private record ClientCollisionBody(String bodyId, CosmosBodyKind kind, double x, double y, double z,
                                       double collisionRadius, long visualSeed, boolean destroyed) {}

    private static void broadcastExplosion(String key, ChampionsCosmosSavedData.BodyRecord record,
                                           CosmosBodyDefinition definition) {
        MinecraftServer current = server;
        if (current == null || record == null || definition == null || record.session() == null
                || NetworkHandler.INSTANCE == null) {
            return;
        }
        // Keyed by session, so repeated broadcasts for one detonation reuse the first visual and
        // its creation tick. If the factory returns null, nothing is stored and the next call
        // tries again.
        ExplosionVisual visual = EXPLOSION_VISUALS.computeIfAbsent(record.session(),
                ignored -> createExplosionVisual(key, record, definition, current.m_129921_()));
        if (visual == null) return;
        CosmosExplosionS2C packet = new CosmosExplosionS2C(definition.id(), visual.generation, visual.session,
                definition.kind(), definition.x(), definition.y(), definition.z(), definition.visualRadius(),
                visual.duration, visual.createdTick, visual.visualSeed, visual.visualVersion, visual.visualProfile,
                visual.fragmentCount, visual.scopeKey.contains("@") ? visual.scopeKey : "", 0);
        for (ServerPlayer player : current.m_6846_().m_11314_()) {
            if (!sameDefinitionScope(definition, player) || !player.m_9236_().m_46472_().m_135782_().toString()
                    .equals(ChampionsCosmosConfig.get().spaceDimension)) continue;
            // Procedural bodies reach only players already sent that body's definition. Players
            // without an entry count as having received none.
            if (definition.id().startsWith("dragonminez:procedural/") &&
                !PROCEDURAL_DELIVERED.getOrDefault(player.m_20148_(), Set.of()).contains(definition.id())) continue;
            // Instance-scoped keys carry "@" and a generation suffix. They go only to players
            // whose current membership generation matches that suffix.
            if (key.contains("@")) {
                ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
                if (!key.endsWith("@" + membership.generation())) continue;
            }
            NetworkHandler.sendToPlayer(packet, player);
        }
    }

    private static ExplosionVisual createExplosionVisual(String key, ChampionsCosmosSavedData.BodyRecord record,
                                                         CosmosBodyDefinition definition, long createdTick) {
        if (record == null || definition == null || record.session() == null) {
            return null;
        }
        VisualIdentity identity = visualIdentity(definition, key, dataForDefinition(definition), record);
        // The default branch clamps detonationTicks + 24 into 32..120. For example, 60 gives 84,
        // 200 gives 120 and 0 gives 32.
        int duration = switch (definition.kind()) {
            case STAR -> 280;
            case GAS_GIANT, RINGED_PLANET, PLANET, MOON -> 240;
            case ASTEROID -> 72;
            default -> Math.max(32, Math.min(120, definition.detonationTicks() + 24));
        };
        int fragments = switch (definition.kind()) {
            case STAR -> 96;
            case GAS_GIANT, RINGED_PLANET, PLANET -> 96;
            case ASTEROID -> 48;
            default -> 64;
        };
        // A null or blank key falls back to the definition id as the scope key.
        return new ExplosionVisual(record.session(), record.generation(), definition.id(),
                key == null || key.isBlank() ? definition.id() : key, createdTick, duration,
                identity.seed(), identity.profile(), identity.version(), fragments);
    }

    private static void tickExplosionVisuals(long now) {
        EXPLOSION_VISUALS.entrySet().removeIf(entry -> {
            ExplosionVisual visual = entry.getValue();
            // Entries are dropped once their age exceeds the duration. An entry whose age equals
            // the duration survives one more tick.
            return visual == null || now - visual.createdTick > visual.duration;
        });
    }

    private static CosmosBodyStateS2C snapshot(ServerPlayer viewer, String key, CosmosBodyDefinition definition,
                                               ChampionsCosmosSavedData saved,
                                               ChampionsCosmosSavedData.BodyRecord record, boolean remove,
                                               boolean discovered) {
        // The identity is persisted on the first snapshot of a record that lacks one. Later
        // snapshots and explosion visuals then reuse the same seed, profile and version.
        VisualIdentity visual = visualIdentity(definition, key, saved, record);
        // Persist the resolved visual identity the first time a body is sent.
        if (record != null && !record.hasVisualIdentity()
                && record.setVisualIdentity(visual.seed(), visual.profile(), visual.version()) && saved != null) {
            saved.m_77762_();
        }
        CosmosBodyState state = record == null ? CosmosBodyState.INTACT : record.state();
        int richness = saved != null && server != null
                ? saved.richness(definition.id(), server.m_129783_().m_7328_(), definition.richnessDefault())
                : definition.richnessDefault();
        // Only the three timed states have a phase limit. Every other state reports 0.
        int phaseLimit;
        switch (state) {
            case DESTABILIZING:
                phaseLimit = definition.destabilizingTicks();
                break;
            case CRITICAL:
                phaseLimit = definition.criticalTicks();
                break;
            case DETONATING:
                phaseLimit = definition.detonationTicks();
                break;
            default:
                phaseLimit = 0;
                break;
        }
        // Undiscovered bodies hide their destruction display and requirement. The requirement is
        // sent as "0" whenever it is unknown or the body is indestructible.
        CosmosDestructionDisplay display = discovered ? destructionDisplay(definition, state, viewer)
                : CosmosDestructionDisplay.UNKNOWN;
        boolean requirementKnown = discovered && display != CosmosDestructionDisplay.INDESTRUCTIBLE
                && display != CosmosDestructionDisplay.UNKNOWN;
        String requirement = requirementKnown ? safeDecimal(definition.destructionRequirement()).toPlainString() : "0";
        // Mining figures are shown only for discovered asteroids whose record has mining
        // initialized. Otherwise they are sent as "0".
        boolean miningKnown = discovered && definition.kind() == CosmosBodyKind.ASTEROID && record != null
                && record.miningInitialized();
        boolean miningEnabled = discovered && ChampionsCosmosMiningService.presentationEnabled(definition, record);
        boolean miningBroken = miningKnown && record.miningBroken();
        String miningHealth = miningKnown ? record.miningHealth().toPlainString() : "0";
        String miningMaxHealth = miningKnown ? record.miningMaxHealth().toPlainString() : "0";
        // Dominion data is attached only for the unscoped key, where the key equals the definition
        // id.
        ChampionsCosmosDominion.View dominion = discovered && key.equals(definition.id())
                ? ChampionsCosmosDominion.view(viewer, definition) : ChampionsCosmosDominion.View.NONE;
        // Bodies without a record get a generation from stableGeneration(key), revision 0 and
        // instability "0".
        return new CosmosBodyStateS2C(definition.id(), record == null ? stableGeneration(key) : record.generation(),
                record == null ? 0L : record.revision(), state, definition.kind(), remove, discovered,
                record == null ? "0" : record.instability().toPlainString(), record == null ? 0 : record.phaseTick(),
                phaseLimit, definition.x(), definition.y(), definition.z(), definition.visualRadius(),
                definition.entryRadius(), visual.seed(), visual.profile(), visual.version(),
                definition.collisionRadius(), definition.landable(), definition.parentId(), richness,
                definition.resourceProfile(), requirementKnown, requirement, display, miningKnown, miningEnabled,
                miningBroken, miningHealth, miningMaxHealth, dominion.relation(), dominion.tag(), dominion.name());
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
            this.session = session; this.generation = generation; this.bodyId = bodyId;
            this.scopeKey = scopeKey == null ? bodyId : scopeKey; this.createdTick = createdTick;
            // Duration is at least 1 tick and the fragment count is clamped to 0..128. A null
            // profile becomes "ROCKY".
            this.duration = Math.max(1, duration); this.visualSeed = visualSeed;
            this.visualProfile = visualProfile == null ? "ROCKY" : visualProfile;
            this.visualVersion = visualVersion;
            this.fragmentCount = Math.max(0, Math.min(128, fragmentCount));
        }
    }

    private record ChunkCommit(LevelChunk chunk, CompletableFuture<?> lighting) {}

    private static final class Shockwave {
        private final UUID session;
        private final String scopeKey;
        private final String bodyId;
        private final Vec3 center;
        private final double inner;
        private final double outer;
        private final long createdTick;
        private final long duration;
        /**
         * Records the tick at which each entity UUID was hit.
         */
        private final Map<UUID, Long> hitAt = new HashMap<>();

        private Shockwave(UUID session, String scopeKey, String bodyId, Vec3 center, double inner,
                          long createdTick, long duration) {
            this.session = session; this.scopeKey = scopeKey == null ? bodyId : scopeKey; this.bodyId = bodyId;
            // The outer radius is three times the inner one but at least 1 beyond it. For example,
            // inner 0.4 gives 1.4 and inner 10 gives 30.
            this.center = center; this.inner = inner; this.outer = Math.max(inner + 1, inner * 3.0);
            this.createdTick = createdTick; this.duration = Math.max(1, duration);
        }

        private double outer() { return this.outer; }
    }

    public record CosmosBodyHit(CosmosBodyDefinition definition, Vec3 contact, double distanceSquared) {}

}
