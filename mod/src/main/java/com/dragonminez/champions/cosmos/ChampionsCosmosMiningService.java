/*
 * Handles server-side mining of asteroid cosmos bodies, turning validated punches and ki
 * projectile hits into damage against a saved body record scoped per player. minePunch and mineKi
 * each check the body kind, generation or projectile, profile switches and discovery, then hand
 * off to the synchronized mine, which loads or creates the record, settles the mining profile,
 * scales damage, posts a cancellable damage event and applies it. When the record reports the
 * asteroid broken, loot drops, a broadcast and a broken event follow, gated by
 * markMiningDropsResolved. Punches also keep per-player state in two maps, a next-allowed tick and
 * the last accepted sequence number, which reset and clearPlayer empty.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.api.cosmos.CosmosAsteroidBrokenEvent;
import com.dragonminez.champions.api.cosmos.CosmosAsteroidDamageEvent;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.combat.logic.player.MeleeStaminaPolicy;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.storage.loot.LootDataType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

/**
 * Server-side asteroid mining by punches and ki projectiles.
 */
public final class ChampionsCosmosMiningService {
    /**
     * Sixty-four significant digits with rounding toward zero, so multiplied damage is truncated
     * rather than rounded up, e.g. a product ending in ...9 at the 65th digit is cut off.
     */
    private static final MathContext MC = new MathContext(64, RoundingMode.DOWN);
    private static final String FEEDBACK_PREFIX = "dragonminez.cosmos.mining.";
    /**
     * Server tick before which further punches from a player are ignored; written only after an
     * accepted mine, so rejected or resisted punches start no cooldown.
     */
    private static final Map<UUID, Long> NEXT_PUNCH_TICK = new HashMap<>();
    /**
     * Last accepted punch sequence per player, compared with wraparound in acceptSequence.
     */
    private static final Map<UUID, Integer> LAST_PUNCH_SEQUENCE = new HashMap<>();

    private ChampionsCosmosMiningService() {
    }

    /**
     * Drops all punch cadence and sequence state for every player at once.
     */
    public static void reset() {
        NEXT_PUNCH_TICK.clear();
        LAST_PUNCH_SEQUENCE.clear();
    }

    /**
     * A null id is ignored; otherwise that player's next punch has no cooldown and its first
     * sequence number is accepted unconditionally.
     */
    public static void clearPlayer(UUID playerId) {
        if (playerId == null) return;
        NEXT_PUNCH_TICK.remove(playerId);
        LAST_PUNCH_SEQUENCE.remove(playerId);
    }

    /**
     * Checks run from cheapest to those with side effects: definition, generation, profile, item
     * and context checks, reach, cooldown, sequence, then discovery, so a packet that fails early
     * neither consumes a sequence number nor discovers the body.
     */
    public static void minePunch(ServerPlayer player, String bodyId, UUID generation, int sequence) {
        if (player == null) return;
        CosmosBodyDefinition definition = ChampionsCosmosService.definition(bodyId);
        if (definition == null || definition.kind() != CosmosBodyKind.ASTEROID) {
            feedback(player, FEEDBACK_PREFIX + "invalid");
            return;
        }
        // The client-sent generation must match the current one; a null on either side counts as
        // stale.
        UUID expectedGeneration = ChampionsCosmosService.generation(definition.id(), player);
        if (generation == null || expectedGeneration == null || !expectedGeneration.equals(generation)) {
            feedback(player, FEEDBACK_PREFIX + "stale");
            return;
        }
        CosmosAsteroidMiningProfile profile = effectiveProfile(ChampionsCosmosMiningRegistry.get(definition.resourceProfile()));
        if (!profile.enabled() || !profile.allowPunch()) {
            feedback(player, FEEDBACK_PREFIX + "disabled");
            return;
        }
        // validContext is called without requiring discovery here, because discovery is attempted
        // further down and mine re-checks it with discovery required.
        if (!player.m_21206_().m_41619_() || !validContext(player, definition, false, false)
            || !player.m_21205_().m_41619_()) return;
        // A null contact means the body was not hit within reach or something closer blocks it.
        Vec3 contact = verifiedPunchContact(player, definition);
        if (contact == null) {
            feedback(player, FEEDBACK_PREFIX + "out_of_reach");
            return;
        }
        // A packet arriving before the stored tick returns before acceptSequence, so its sequence
        // number is not recorded and a later resend with the same number can still be accepted.
        long now = player.f_8924_.m_129921_();
        long nextPunch = NEXT_PUNCH_TICK.getOrDefault(player.m_20148_(), 0L);
        // Server-side punch cadence; early packets are silently ignored.
        if (now < nextPunch) return;
        // Packets with a repeated or older sequence number are dropped.
        if (!acceptSequence(player, sequence)) return;
        // An undiscovered body is discovered on first contact; if discovery fails the punch is
        // dropped with no feedback.
        if (!ChampionsCosmosService.discovered(player, definition.id())
            && !ChampionsCosmosService.discover(player, definition.id())) return;
        // Punch damage comes from meleeDamage and is later scaled by the profile and by stamina
        // inside mine.
        MineResult result = mine(player, definition, generation, meleeDamage(player), contact, profile, true);
        if (result == MineResult.ACCEPTED) {
            NEXT_PUNCH_TICK.put(player.m_20148_(), now + punchCooldownTicks(player));
        }
    }

    /**
     * Maps the internal MineResult onto the projectile impact results the caller expects; no
     * cooldown or sequence check applies to ki hits.
     */
    public static ChampionsCosmosService.ProjectileImpactResult mineKi(ServerPlayer player,
                                                                       ChampionsCosmosService.CosmosBodyHit hit,
                                                                       AbstractKiProjectile projectile) {
        if (player == null || hit == null || projectile == null) {
            return ChampionsCosmosService.ProjectileImpactResult.CONTEXT_INVALID;
        }
        CosmosBodyDefinition definition = hit.definition();
        if (definition == null || definition.kind() != CosmosBodyKind.ASTEROID
            || !validContext(player, definition, false, false)) {
            return ChampionsCosmosService.ProjectileImpactResult.CONTEXT_INVALID;
        }
        // Healing projectiles never mine and are reported as an invalid context.
        if (projectile.isHeal()) {
            return ChampionsCosmosService.ProjectileImpactResult.CONTEXT_INVALID;
        }
        // The generation is read from the current state rather than from the projectile, so mine
        // only rejects it if the saved record carries a different one.
        UUID generation = ChampionsCosmosService.generation(definition.id(), player);
        CosmosAsteroidMiningProfile profile = effectiveProfile(ChampionsCosmosMiningRegistry.get(definition.resourceProfile()));
        BigDecimal damage;
        // An unreadable or invalid exact ki damage becomes zero and is reported as insufficient
        // resistance.
        try {
            damage = ExactNumericPolicy.requireDecimal(projectile.getKiDamageExact());
        } catch (RuntimeException invalid) {
            damage = BigDecimal.ZERO;
        }
        // This returns before the profile check, so a zero-damage projectile against a disabled
        // profile gets no disabled feedback.
        if (damage.signum() <= 0) return ChampionsCosmosService.ProjectileImpactResult.RESISTANCE_INSUFFICIENT;
        if (!profile.enabled() || !profile.allowKi()) {
            feedback(player, FEEDBACK_PREFIX + "disabled");
            return ChampionsCosmosService.ProjectileImpactResult.CONTEXT_INVALID;
        }
        if (!ChampionsCosmosService.discovered(player, definition.id())
            && !ChampionsCosmosService.discover(player, definition.id())) {
            return ChampionsCosmosService.ProjectileImpactResult.CONTEXT_INVALID;
        }
        MineResult result = mine(player, definition, generation, damage, hit.contact(), profile, false);
        // PROTECTED, meaning the damage event was cancelled, falls through to the default branch.
        return switch (result) {
            case ACCEPTED -> ChampionsCosmosService.ProjectileImpactResult.ACCEPTED;
            case RESISTANCE -> ChampionsCosmosService.ProjectileImpactResult.RESISTANCE_INSUFFICIENT;
            case DUPLICATE -> ChampionsCosmosService.ProjectileImpactResult.DUPLICATE;
            case CONTEXT -> ChampionsCosmosService.ProjectileImpactResult.CONTEXT_INVALID;
            default -> ChampionsCosmosService.ProjectileImpactResult.PROTECTED;
        };
    }

    /**
     * Synchronized on the class, so concurrent calls cannot interleave record reads and writes;
     * every path to ACCEPTED applies damage and flags the saved data as changed.
     */
    private static synchronized MineResult mine(ServerPlayer player,
                                                CosmosBodyDefinition definition,
                                                UUID generation,
                                                BigDecimal requestedDamage,
                                                Vec3 contact,
                                                CosmosAsteroidMiningProfile requestedProfile,
                                                boolean punch) {
        if (requestedProfile == null || !requestedProfile.enabled()) {
            feedback(player, FEEDBACK_PREFIX + "disabled");
            return MineResult.CONTEXT;
        }
        if (!validContext(player, definition, true, false)) {
            feedback(player, FEEDBACK_PREFIX + "disabled");
            return MineResult.CONTEXT;
        }
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(player.m_284548_());
        // The record key is scoped by ChampionsCosmosService for this player, so the same asteroid
        // can hold separate mining state per scope.
        String scopedId = ChampionsCosmosService.miningBodyKey(definition.id(), player);
        ChampionsCosmosSavedData.BodyRecord record = data.body(scopedId);
        // A missing record is created with the visual seed, profile and generation version from
        // the visual definition, or a stable seed from the body id and a world value with version
        // 1 when no visual exists.
        if (record == null) {
            PlanetVisualDefinition visual = ChampionsCosmosService.visualDefinition(definition.id(), player);
            record = data.bodyOrCreate(scopedId, generation,
                ChampionsCosmosService.effectivePolicyForMining(definition),
                visual == null ? PlanetVisualGenerator.stableSeed(definition.id(), player.f_8924_.m_129783_().m_7328_()) : visual.visualSeed(),
                visual == null ? definition.visualProfile() : visual.visualProfile(),
                visual == null ? 1 : visual.visualGenerationVersion());
        }
        // Records from another generation, destroyed bodies and those in a destructive state are
        // not mined.
        if (record == null || !record.generation().equals(generation)
            || record.state() == CosmosBodyState.DESTROYED || record.state().destructive()) {
            feedback(player, FEEDBACK_PREFIX + "unavailable");
            return MineResult.CONTEXT;
        }
        CosmosAsteroidMiningProfile profile = requestedProfile;
        // Once a record has a stored non-blank profile, that profile wins over the requested one,
        // so later changes to the definition's resourceProfile do not affect an asteroid already
        // being mined.
        if (record.miningInitialized() && !record.miningProfile().isBlank()) {
            profile = effectiveProfile(ChampionsCosmosMiningRegistry.get(record.miningProfile()));
        } else if (record.initializeMining(requestedProfile)) {
            data.m_77762_();
        }
        if (!profile.enabled() || (punch && !profile.allowPunch()) || (!punch && !profile.allowKi())) {
            feedback(player, FEEDBACK_PREFIX + "disabled");
            return MineResult.CONTEXT;
        }
        // A broken asteroid reports depleted and returns DUPLICATE, which a ki hit reports as a
        // duplicate impact.
        if (record.miningBroken()) {
            feedback(player, FEEDBACK_PREFIX + "depleted");
            return MineResult.DUPLICATE;
        }
        BigDecimal damage;
        try {
            // Negative normalized damage is clamped to zero; a normalization failure also yields
            // zero.
            damage = ExactNumericPolicy.normalizeComputedDecimal(requestedDamage).max(BigDecimal.ZERO);
        } catch (RuntimeException invalid) {
            damage = BigDecimal.ZERO;
        }
        // Worked example: requested damage 10 with a punch multiplier of 1.5 gives 15, and a
        // stamina ratio of 0.5 then gives 7.5.
        BigDecimal multiplier = punch ? profile.punchDamageMultiplier() : profile.kiDamageMultiplier();
        damage = damage.multiply(multiplier, MC);
        // Only punches spend stamina; ki damage passes through unchanged.
        damage = applyStamina(player, damage, punch);
        // Zero damage after scaling or stamina, including a player with no stats data, is reported
        // as insufficient resistance.
        if (damage.signum() <= 0) return MineResult.RESISTANCE;
        // Stamina has already been charged at this point, so a hit cancelled by a listener still
        // cost the punch its stamina.
        if (MinecraftForge.EVENT_BUS.post(new CosmosAsteroidDamageEvent(player,
            definition.id(), generation, damage, punch))) {
            return MineResult.PROTECTED;
        }
        // The return value reports whether this damage left the asteroid broken; progress feedback
        // shows the remaining and maximum health as plain strings.
        boolean broken = record.applyMiningDamage(damage);
        data.m_77762_();
        BigDecimal health = record.miningHealth();
        feedback(player, FEEDBACK_PREFIX + "progress", health.toPlainString(),
            record.miningMaxHealth().toPlainString());
        // Effects play at the contact point, or at the body's defined centre when no contact was
        // given.
        miningEffects(player, contact == null
            ? new Vec3(definition.x(), definition.y(), definition.z()) : contact, broken);
        // Drops, the broadcast and the broken event run only when markMiningDropsResolved returns
        // true, which ties them to that record state change rather than to every hit that finds
        // the body broken.
        if (broken && record.markMiningDropsResolved()) {
            data.m_77762_();
            if (profile.dropsEnabled()) {
                spawnDrops(player, definition, profile, contact == null
                    ? new Vec3(definition.x(), definition.y(), definition.z()) : contact);
            }
            ChampionsCosmosService.broadcastAsteroidBroken(player, definition);
            MinecraftForge.EVENT_BUS.post(new CosmosAsteroidBrokenEvent(player,
                definition.id(), generation));
            feedback(player, FEEDBACK_PREFIX + "complete");
        }
        return MineResult.ACCEPTED;
    }

    // A punch is accepted only when no block or living entity lies in front of the asteroid contact.
    private static Vec3 verifiedPunchContact(ServerPlayer player, CosmosBodyDefinition definition) {
        if (player == null || definition == null) return null;
        // Reach along the look direction, from the eye position at partial tick 1.
        double reach = 6.0D;
        Vec3 eye = player.m_20299_(1.0F);
        // The segment end is the eye plus the normalized look vector scaled to the reach, e.g. six
        // blocks straight ahead.
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82541_().m_82490_(reach));
        Vec3 body = ChampionsCosmosService.asteroidContact(player, definition, eye, end);
        if (body == null) return null;
        // Block and entity hits are measured with the same m_82557_ distance from the eye, so they
        // compare directly with this body distance.
        double bodyDistance = eye.m_82557_(body);
        BlockHitResult block = player.m_9236_().m_45547_(new ClipContext(eye, end,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A block hit strictly nearer than the body, beyond a 1.0E-5 tolerance, blocks the punch;
        // a block at the same distance does not.
        if (block != null && block.m_6662_() != HitResult.Type.MISS
            && eye.m_82557_(block.m_82450_()) + 1.0E-5D < bodyDistance) {
            return null;
        }
        // Entities are gathered from the segment's box grown by 0.35 on each side, and each one's
        // own box is then clipped against the segment.
        AABB sweep = new AABB(eye, end).m_82400_(0.35D);
        for (Entity entity : player.m_9236_().m_6249_(player, sweep,
            value -> value != null && value.m_6084_() && !value.m_5833_()
                && !(value instanceof ItemEntity))) {
            Optional<Vec3> hit = entity.m_20191_().m_82371_(eye, end);
            if (hit.isPresent() && eye.m_82557_(hit.get()) + 1.0E-5D < bodyDistance) return null;
        }
        return body;
    }

    /**
     * Checks in order: global config, player state and dimension, optional discovery, mining scope
     * and combat business, stun or death, destruction policy, instance membership, and finally
     * optional distance.
     */
    private static boolean validContext(ServerPlayer player, CosmosBodyDefinition definition, boolean requireDiscovery,
                                        boolean requirePlayerDistance) {
        if (player == null || definition == null || !ChampionsCosmosConfig.get().enabled
            || !player.m_6084_() || player.m_5833_()
            || !player.m_9236_().m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension)) {
            return false;
        }
        if (requireDiscovery && !ChampionsCosmosService.discovered(player, definition.id())) return false;
        // A player already busy in coordinated combat cannot mine.
        if (!ChampionsCosmosService.sameMiningScope(definition, player)
            || ChampionsCombatCoordinator.isBusy(player.m_20148_())) return false;
        // Only exceptions from the stun and alive lookups are swallowed; a true result from either
        // still vetoes.
        try {
            if (ChampionsPostureService.isStunned(player)) return false;
            if (StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getStatus().isStunned() || !data.getStatus().isAlive()).orElse(false)) {
                return false;
            }
        } catch (RuntimeException ignored) {
            // Failing stun/death lookups do not veto mining.
        }
        CosmosDestructionPolicy policy = ChampionsCosmosService.effectivePolicyForMining(definition);
        // Story-protected and indestructible bodies are excluded; the global-destruction switch
        // applies only to bodies that are not asteroids.
        if (definition.protectedByStory()
            || policy == CosmosDestructionPolicy.INDESTRUCTIBLE
            || (definition.kind() != CosmosBodyKind.ASTEROID
            && policy == CosmosDestructionPolicy.GLOBAL_PERSISTENT
            && !ChampionsCosmosConfig.get().allowGlobalDestruction)) return false;
        var membership = ChampionsInstanceService.membership(player);
        // Temporary instance bodies can only be mined by a player who is inside an instance.
        if (policy == CosmosDestructionPolicy.INSTANCE_TEMPORARY && !membership.isInstance()) return false;
        if (!requirePlayerDistance) return true;
        // Allowed range is the entry radius plus configured padding plus 64, floored at 24, and
        // compared squared, e.g. radius 100 and padding 16 give 180, compared against 32400.
        double max = Math.max(24.0D, definition.entryRadius()
            + ChampionsCosmosConfig.get().entryDistancePadding + 64.0D);
        Vec3 center = new Vec3(definition.x(), definition.y(), definition.z());
        return player.m_20191_().m_82399_().m_82557_(center) <= max * max;
    }

    /**
     * Picks the first usable source: positive exact melee damage from stats, then a positive
     * finite attribute value, then one.
     */
    private static BigDecimal meleeDamage(ServerPlayer player) {
        try {
            BigDecimal exact = StatsProvider.get(StatsCapability.INSTANCE, player).resolve()
                .map(data -> data.getMeleeDamageExact()).orElse(BigDecimal.ZERO);
            if (exact != null && exact.signum() > 0) {
                return ExactNumericPolicy.requireDecimal(exact);
            }
        } catch (RuntimeException ignored) {
            // Fall back to the attack attribute when the stats value is unusable.
        }
        try {
            double fallback = player.m_21133_(Attributes.f_22281_);
            if (Double.isFinite(fallback) && fallback > 0.0D) return BigDecimal.valueOf(fallback);
        } catch (RuntimeException ignored) {
            // Fall back to a damage of one.
        }
        return BigDecimal.ONE;
    }

    /**
     * Only the profile with id dragonminez:asteroid, or a null profile replaced by its defaults,
     * is adjusted by config; any other profile is returned unchanged.
     */
    private static CosmosAsteroidMiningProfile effectiveProfile(CosmosAsteroidMiningProfile profile) {
        CosmosAsteroidMiningProfile source = profile == null
            ? CosmosAsteroidMiningProfile.defaults("dragonminez:asteroid") : profile;
        if (!"dragonminez:asteroid".equals(source.id())) {
            return source;
        }
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        BigDecimal fallbackHealth;
        try {
            // Configured default health replaces the profile's maximum health when it parses and
            // passes validation.
            fallbackHealth = ExactNumericPolicy.requireDecimal(new BigDecimal(config.asteroidDefaultHealth));
        } catch (RuntimeException malformedConfig) {
            // Malformed configured health keeps the profile's own maximum health.
            fallbackHealth = source.maxHealth();
        }
        // Config multipliers scale the profile's own ones, e.g. a profile punch multiplier of 1.0
        // and a config value of 2.0 give 2.0.
        return new CosmosAsteroidMiningProfile(source.id(), source.enabled(), fallbackHealth,
            source.allowPunch(), source.allowKi(),
            source.punchDamageMultiplier().multiply(BigDecimal.valueOf(config.asteroidPunchDamageMultiplier), MC),
            source.kiDamageMultiplier().multiply(BigDecimal.valueOf(config.asteroidKiDamageMultiplier), MC),
            source.lootTable(), source.dropsEnabled());
    }

    /**
     * Whether the asteroid's effective mining profile is enabled, preferring the profile stored on its record.
     */
    static boolean presentationEnabled(CosmosBodyDefinition definition,
                                       ChampionsCosmosSavedData.BodyRecord record) {
        if (definition == null || definition.kind() != CosmosBodyKind.ASTEROID) return false;
        // A record with a stored non-blank profile takes precedence over the definition's resource
        // profile, matching how mine chooses the profile.
        String profileId = record != null && record.miningInitialized()
            && !record.miningProfile().isBlank() ? record.miningProfile()
            : definition.resourceProfile();
        return effectiveProfile(ChampionsCosmosMiningRegistry.get(profileId)).enabled();
    }

    /**
     * Does nothing outside a server level, when player.m_7500_() is true, or when the profile has
     * drops disabled.
     */
    private static void spawnDrops(ServerPlayer player,
                                   CosmosBodyDefinition definition,
                                   CosmosAsteroidMiningProfile profile,
                                   Vec3 contact) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (player.m_7500_() || !profile.dropsEnabled()) return;
        List<ItemStack> drops = new ArrayList<>();
        ResourceLocation lootTable = profile.lootTable();
        // A loot table id that the server's loot data does not list is logged as a warning and
        // yields no drops.
        boolean configured = lootTable != null && level.m_7654_().m_278653_()
            .m_278706_(LootDataType.f_278413_).contains(lootTable);
        if (!configured) {
            LogUtil.warn(Env.SERVER, "No loot table configured for asteroid profile {} ({})",
                profile.id(), lootTable);
            return;
        }
        try {
            LootTable table = level.m_7654_().m_278653_().m_278676_(lootTable);
            // Loot parameters carry the contact point, the player as entity and killer, a player
            // damage source and the player's luck.
            LootParams.Builder params = new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81460_, contact)
                .m_287286_(LootContextParams.f_81455_, player)
                .m_287286_(LootContextParams.f_81457_, level.m_269111_().m_269075_(player))
                .m_287289_(LootContextParams.f_81458_, player)
                .m_287239_(player.m_36336_());
            drops.addAll(table.m_287195_(params.m_287235_(LootContextParamSets.f_81415_)));
        } catch (RuntimeException loot) {
            LogUtil.error(Env.SERVER, "Asteroid loot table failed for {}: {}",
                lootTable, loot.getMessage());
            return;
        }
        // Inside an instance, drops are bound to it; a drop that cannot be bound is discarded.
        ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
        // Empty stacks are skipped; each remaining stack gets its own item entity at the contact
        // point.
        for (ItemStack stack : drops) {
            if (stack == null || stack.m_41619_()) {
                continue;
            }
            // The entity gets a copy of the stack from m_41777_, so the loot list's stacks are not
            // handed to the world.
            ItemEntity item = new ItemEntity(level, contact.f_82479_, contact.f_82480_, contact.f_82481_, stack.m_41777_());
            item.m_32060_();
            if (!membership.isInstance()
                || ChampionsInstanceService.bind(item, membership.instanceId(), true)) {
                level.m_7967_(item);
            }
        }
    }

    /**
     * Returns the damage untouched for ki hits, null or non-positive damage, or when
     * player.m_7500_() is true; otherwise it spends stamina and scales damage by
     * MeleeStaminaPolicy's ratio.
     */
    private static BigDecimal applyStamina(ServerPlayer player, BigDecimal damage, boolean punch) {
        if (!punch || player == null || damage == null || damage.signum() <= 0 || player.m_7500_()) return damage;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
        // Without a stats record a punch does no mining damage.
        if (data == null) return BigDecimal.ZERO;
        try {
            // The exact path is used only in exact numeric mode for players whose health is
            // managed exactly; everyone else uses the floating-point path.
            if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT
                && ChampionsExactHealthService.isManaged(player)) {
                BigDecimal required = data.getStaminaPerHitExact();
                BigDecimal current = data.getResources().getCurrentStaminaExact();
                // The ratio is computed from stamina before this hit is charged; stamina below the
                // requirement is set to zero rather than going negative.
                BigDecimal ratio = MeleeStaminaPolicy.damageRatioExact(false, current, required);
                if (required != null && required.signum() > 0) {
                    if (current.compareTo(required) >= 0) data.getResources().removeStaminaExact(required);
                    else data.getResources().setCurrentStaminaExact(BigDecimal.ZERO);
                }
                return damage.multiply(ratio, MC);
            }
            // Same rule in floating point: with 5 stamina and 8 required, the ratio is taken at 5
            // and stamina drops to 0.
            double required = data.getStaminaPerHit();
            double current = data.getResources().getCurrentStamina();
            double ratio = MeleeStaminaPolicy.damageRatio(false, current, required);
            if (required > 0.0D) {
                if (current >= required) data.getResources().removeStamina((float) required);
                else data.getResources().setCurrentStamina(0.0F);
            }
            return damage.multiply(BigDecimal.valueOf(ratio), MC);
        } catch (RuntimeException invalid) {
            // Any failure in the stamina policy is logged and turns the hit into zero damage.
            LogUtil.warn(Env.SERVER, "Unable to apply asteroid punch stamina policy: {}",
                invalid.getMessage());
            return BigDecimal.ZERO;
        }
    }

    /**
     * A break plays a larger burst, 18 particles at speed 0.08, against 6 at 0.03 for a normal
     * hit, with a quieter higher-pitched sound on ordinary hits.
     */
    private static void miningEffects(ServerPlayer player, Vec3 contact, boolean broken) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_8767_(broken ? ParticleTypes.f_123813_ : ParticleTypes.f_123797_,
            contact.f_82479_, contact.f_82480_, contact.f_82481_,
            broken ? 18 : 6, 0.35D, 0.35D, 0.35D, broken ? 0.08D : 0.03D);
        level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
            broken ? SoundEvents.f_11913_ : SoundEvents.f_12446_,
            SoundSource.PLAYERS, broken ? 0.75F : 0.4F, broken ? 0.82F : 1.25F);
    }

    /**
     * Sends a translatable message built from the key and arguments; a null player is ignored.
     */
    private static void feedback(ServerPlayer player, String key, Object... arguments) {
        if (player != null) player.m_5661_(Component.m_237110_(key, arguments), true);
    }

    /**
     * Accepts a sequence only when it is ahead of the last one by 1 to 2^31-1 in unsigned 32-bit
     * arithmetic; the first sequence for a player is always accepted and stored.
     */
    private static boolean acceptSequence(ServerPlayer player, int sequence) {
        Integer last = LAST_PUNCH_SEQUENCE.get(player.m_20148_());
        if (last != null) {
            // Worked example: last 5 and sequence 6 give 1 and pass; sequence 4 gives 0xFFFFFFFF
            // and fails; last -1 and sequence 0 give 1, so wraparound continues.
            long distance = (Integer.toUnsignedLong(sequence)
                - Integer.toUnsignedLong(last)) & 0xFFFF_FFFFL;
            // Zero rejects a repeat; a distance of 2^31 or more is treated as older and rejected.
            if (distance == 0L || distance >= (1L << 31)) return false;
        }
        // The stored value advances only on acceptance, so rejected packets leave the window
        // unchanged.
        LAST_PUNCH_SEQUENCE.put(player.m_20148_(), sequence);
        return true;
    }

    /**
     * Worked example: a capped cooldown of 7.3 ticks rounds up to 8, while 0.5 rounds up to 1 and
     * is raised to 2.
     */
    static int punchCooldownTicks(ServerPlayer player) {
        // The player's attack cooldown, but never less than two ticks.
        return player == null ? 2 : Math.max(2,
            (int) Math.ceil(PlayerAttackHelper.getAttackCooldownTicksCapped(player)));
    }

    /**
     * Internal outcome of mine: damage applied, damage too low, asteroid already depleted, event
     * cancelled, or context invalid.
     */
    private enum MineResult {
        ACCEPTED, RESISTANCE, DUPLICATE, PROTECTED, CONTEXT
    }
}
