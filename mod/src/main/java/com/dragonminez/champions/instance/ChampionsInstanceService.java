/*
 * Keeps named server-side instances that split the entities of one dimension into separate groups,
 * each member carrying a compound in its persistent data with the instance id and a random
 * generation UUID. Commands and other services create, join, bind and destroy instances through
 * the public static methods, while the Forge event handlers enforce the split by cancelling
 * damage, targeting, pickup, interaction and block use across instance boundaries and by tagging
 * newly joining entities with their creator's instance. All state lives in static maps that are
 * emptied when the server starts, so a tag counts only while an instance with the same id and
 * generation is active; any other tag resolves to the global membership. Logged-out members hold a
 * reservation for a grace period, and a periodic tick destroys instances that have stayed idle too
 * long.
 */
package com.dragonminez.champions.instance;

import com.dragonminez.champions.api.event.ChampionsInstanceEvent;
import com.dragonminez.champions.api.instance.ChampionsInstanceReservationSnapshot;
import com.dragonminez.champions.api.instance.ChampionsInstanceSnapshot;
import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatEngine;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsDuelBossGuard;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.network.ChampionsInstanceMembershipS2C;
import com.dragonminez.champions.visual.ChampionsVisualService;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.util.PerfR2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsInstanceService {
    /**
     * Key of the compound stored in each tagged entity's persistent data; the four names below are
     * the fields inside that compound.
     */
    private static final String ROOT = "DragonMineZChampionsInstance";
    private static final String ID = "Id";
    private static final String GENERATION = "Generation";
    private static final String MODE = "Mode";
    private static final String OWNED = "Owned";
    /**
     * Ids take a namespaced form: a lowercase namespace of one to 32 characters, a colon, then a
     * path of one to 64 characters, each part starting with a letter or digit; arena:duel_1
     * matches, while Arena:duel or arena: do not.
     */
    private static final Pattern VALID_ID = Pattern.compile("[a-z0-9][a-z0-9_.-]{0,31}:[a-z0-9][a-z0-9_./-]{0,63}");
    /**
     * Active instances by normalized id; insertion order fixes the order of instanceIds, snapshots
     * and the idle sweep.
     */
    private static final Map<String, ActiveInstance> INSTANCES = new LinkedHashMap<>();
    /**
     * Reconnect slots by player UUID, written on logout and removed on login, join, leave, destroy
     * or expiry.
     */
    private static final Map<UUID, Reservation> RESERVATIONS = new LinkedHashMap<>();
    /**
     * Per-player counter sent with every membership packet, so each sync to a player carries a
     * larger number than the one before; removed on logout.
     */
    private static final Map<UUID, Long> CLIENT_EPOCHS = new LinkedHashMap<>();
    /**
     * Players whose visibility and generation checks bypass instance rules.
     */
    private static final Set<UUID> ADMIN_VIEWERS = new LinkedHashSet<>();
    private static final boolean MEMBERSHIP_FAST = PerfR2.on("membershipMemo");
    // recent open-world deaths, used to recognise death drops and corpses spawned on the same tick
    private static final ChampionsInstanceWorldDeath WORLD_DEATHS = new ChampionsInstanceWorldDeath();

    private ChampionsInstanceService() {
    }

    /**
     * Registers a new instance tied to one existing level and returns false when the server is not
     * ready, the id is invalid or already taken, the configured instance cap is reached, or the
     * dimension string names no loaded level. Idle timeout is clamped to 20..72000 ticks and
     * reconnect grace to 20..12000, so idle 5 becomes 20 and grace 20000 becomes 12000. Each call
     * draws a fresh generation UUID, so tags written for an earlier instance with the same id
     * never match this one.
     */
    public static boolean create(MinecraftServer server, String id, String dimension, int idle, int grace) {
        String cleanId = normalizeId(id);
        if (!ready(server) || cleanId == null || INSTANCES.containsKey(cleanId)) return false;
        var config = ChampionsInstanceConfig.get();
        if (INSTANCES.size() >= config.maxActiveInstances) return false;
        // A null dimension is passed on as an empty string instead of throwing.
        ResourceLocation dimId = ResourceLocation.m_135820_(dimension == null ? "" : dimension.trim());
        if (dimId == null) return false;
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, dimId);
        if (server.m_129880_(key) == null) return false;
        int cleanedIdle = clamp(idle, 20, 20 * 3600);
        int cleanedGrace = clamp(grace, 20, 10 * 60 * 20);
        // lastParticipantTick starts at the creation tick, so an instance nobody joins is
        // destroyed by the first idle sweep after the idle timeout has passed from creation.
        INSTANCES.put(cleanId, new ActiveInstance(cleanId, UUID.randomUUID(), key, cleanedIdle,
                cleanedGrace, server.m_129921_()));
        // Called after every change to the instance map, as destroy and the server start and stop
        // handlers also do.
        ChampionsInstanceContext.resyncActiveInstances();
        debug("created id=%s dimension=%s", cleanId, dimId);
        post(new ChampionsInstanceEvent(ChampionsInstanceEvent.Type.CREATED,
                snapshot(INSTANCES.get(cleanId)), null, "create"));
        return true;
    }

    public static boolean exists(String id) {
        // Uses the same trimming and pattern as every other id lookup, so an id with surrounding
        // spaces still finds its instance.
        String cleanId = normalizeId(id);
        return cleanId != null && INSTANCES.containsKey(cleanId);
    }

    /**
     * Moves a player into an instance as participant or observer, returning false when the server
     * is not ready, the id is unknown, or the player stands in another dimension. A participant
     * also needs a free slot: current participants plus other players' unexpired participant
     * reservations must stay below maxPlayersPerInstance, so with a cap of 4, three participants
     * and one reservation the join fails. Observers and a player already listed as participant
     * skip the capacity check.
     */
    public static boolean join(ServerPlayer player, String id, boolean observer) {
        if (player == null || !ready(player.m_20194_())) return false;
        String cleanId = normalizeId(id);
        ActiveInstance instance = cleanId == null ? null : INSTANCES.get(cleanId);
        if (instance == null || player.m_9236_().m_46472_() != instance.dimension) return false;
        var config = ChampionsInstanceConfig.get();
        if (!observer && !instance.participants.contains(player.m_20148_())
                && instance.participants.size()
                + reservedParticipants(instance, player.m_20148_(), player.m_20194_().m_129921_())
                >= config.maxPlayersPerInstance) return false;
        // Leaving first removes the player from whatever instance the old tag names, this one
        // included, before the new tag is written; false suppresses the global sync because the
        // new membership is sent below.
        leaveInternal(player, false);
        // Pending combat and the player's live projectiles are cancelled so nothing started under
        // the old membership lands under the new one.
        clearPlayerCombat(player);
        removePlayerProjectiles(player);
        ChampionsInstanceMembership membership = new ChampionsInstanceMembership(instance.id,
                instance.generation, observer ? ChampionsInstanceMode.OBSERVER : ChampionsInstanceMode.PARTICIPANT,
                false);
        // The tag is written before the sets change; resolveMembership reads only the tag and the
        // instance map, so the player counts as a member from this point.
        write(player, membership);
        if (observer) instance.observers.add(player.m_20148_());
        else {
            instance.participants.add(player.m_20148_());
            // A participant join restarts the idle clock; an observer join does not.
            instance.lastParticipantTick = player.m_20194_().m_129921_();
        }
        // Joining consumes any reconnect reservation, so it no longer holds a slot or keeps an
        // instance alive.
        RESERVATIONS.remove(player.m_20148_());
        syncMembership(player, membership);
        ChampionsVisualService.onInstanceMembershipChanged(player);
        post(new ChampionsInstanceEvent(ChampionsInstanceEvent.Type.MEMBERSHIP_CHANGED,
                snapshot(instance), player.m_20148_(), observer ? "observe" : "join"));
        debug("join player=%s id=%s mode=%s", player.m_36316_().getName(), cleanId, membership.mode());
        return true;
    }

    public static boolean leave(ServerPlayer player) {
        // The public leave always sends the global membership to the client, even when the player
        // was in no instance.
        return leaveInternal(player, true);
    }

    /**
     * Tags a non-player entity into an instance, either owned (discarded when the instance is
     * destroyed and limited by maxOwnedEntitiesPerInstance) or bound (only untagged on destroy,
     * with no cap). Fails for players, for an unknown id, or for an entity in another dimension;
     * re-binding an entity that is already owned skips the cap check.
     */
    public static boolean bind(Entity entity, String id, boolean owned) {
        if (entity == null || entity instanceof Player || entity.m_9236_().m_5776_()) return false;
        String cleanId = normalizeId(id);
        ActiveInstance instance = cleanId == null ? null : INSTANCES.get(cleanId);
        if (instance == null || entity.m_9236_().m_46472_() != instance.dimension) return false;
        if (owned && !instance.owned.contains(entity.m_20148_())
                && instance.owned.size()
                >= ChampionsInstanceConfig.get().maxOwnedEntitiesPerInstance) return false;
        // Removes the entity from every set its previous tag names, so it is never counted in two
        // instances or in both owned and bound.
        detach(entity);
        write(entity, new ChampionsInstanceMembership(instance.id, instance.generation,
                ChampionsInstanceMode.PARTICIPANT, owned));
        (owned ? instance.owned : instance.bound).add(entity.m_20148_());
        // Binding counts as activity and restarts the idle clock.
        instance.lastParticipantTick = serverTick(entity.m_20194_());
        post(new ChampionsInstanceEvent(ChampionsInstanceEvent.Type.ENTITY_BOUND, snapshot(instance),
                entity.m_20148_(), owned ? "bind_owned" : "bind"));
        return true;
    }

    /**
     * Works on instance tags and shared-visual tags alike; the unbind event is posted only when
     * the tag still resolves to an active instance.
     */
    public static boolean unbind(Entity entity) {
        if (entity == null || entity instanceof Player) return false;
        ChampionsInstanceMembership old = membership(entity);
        if (!old.isInstance() && old.mode() != ChampionsInstanceMode.SHARED_VISUAL) return false;
        ActiveInstance instance = old.isInstance() ? INSTANCES.get(old.instanceId()) : null;
        detach(entity);
        clear(entity);
        if (instance != null) {
            post(new ChampionsInstanceEvent(ChampionsInstanceEvent.Type.ENTITY_UNBOUND,
                    snapshot(instance), entity.m_20148_(), "unbind"));
        }
        return true;
    }

    /**
     * Marks an entity as visible to everyone regardless of instance, dropping it from any instance
     * sets first; sweeps and the join-level handler leave shared entities alone.
     */
    public static boolean share(Entity entity) {
        if (entity == null || entity instanceof Player || entity.m_9236_().m_5776_()) return false;
        detach(entity);
        write(entity, ChampionsInstanceMembership.SHARED);
        return true;
    }

    public static boolean unshare(Entity entity) {
        // Only a shared-visual tag is removed here; instance tags go through unbind.
        if (entity == null || membership(entity).mode() != ChampionsInstanceMode.SHARED_VISUAL) return false;
        clear(entity);
        return true;
    }

    /**
     * These per-instance flags take effect on the next check, since allowsBlockInteraction,
     * canInteract and onPlayerDeath read them each time; an unknown id returns false and changes
     * nothing.
     */
    public static boolean setBlockInteraction(String id, boolean enabled) {
        String cleanId = normalizeId(id);
        ActiveInstance instance = cleanId == null ? null : INSTANCES.get(cleanId);
        if (instance == null) return false;
        instance.allowBlockInteraction = enabled;
        return true;
    }

    public static boolean setPlayerPvp(String id, boolean enabled) {
        String cleanId = normalizeId(id);
        ActiveInstance instance = cleanId == null ? null : INSTANCES.get(cleanId);
        if (instance == null) return false;
        instance.allowPlayerPvp = enabled;
        return true;
    }

    public static boolean setOpenWorldDeath(String id, boolean enabled) {
        String cleanId = normalizeId(id);
        ActiveInstance instance = cleanId == null ? null : INSTANCES.get(cleanId);
        if (instance == null) return false;
        instance.openWorldDeath = enabled;
        return true;
    }
    public static boolean isOpenWorldDeath(String id) {
        // An invalid or unknown id reports false.
        String cleanId = normalizeId(id);
        ActiveInstance instance = cleanId == null ? null : INSTANCES.get(cleanId);
        return instance != null && instance.openWorldDeath;
    }

    /**
     * Keeps the chunk holding block coordinates x,z loaded for the instance. Coordinates are
     * floored and shifted right by four, so x=-0.5 gives chunk -1 and x=31.9 gives chunk 1. The
     * chunk is recorded before the Forge ticket is requested and removed again if Forge refuses,
     * so forcedChunks lists only chunks this instance holds tickets for, and destroy releases
     * exactly that set. Tickets are keyed by the generation UUID, so each instance's tickets stay
     * apart; an already recorded chunk skips the ticket request.
     */
    public static boolean forceChunk(MinecraftServer server, String id, double x, double z) {
        if (!ready(server) || !Double.isFinite(x) || !Double.isFinite(z)) return false;
        String cleanId = normalizeId(id);
        ActiveInstance instance = cleanId == null ? null : INSTANCES.get(cleanId);
        ServerLevel level = instance == null ? null : server.m_129880_(instance.dimension);
        if (instance == null || level == null) return false;
        int chunkX = (int) Math.floor(x) >> 4;
        int chunkZ = (int) Math.floor(z) >> 4;
        long packed = ChunkPos.m_45589_(chunkX, chunkZ);
        if (instance.forcedChunks.add(packed)) {
            if (!ForgeChunkManager.forceChunk(level, "dragonminez", instance.generation, chunkX, chunkZ, true, true)) {
                instance.forcedChunks.remove(packed);
                return false;
            }
        }
        level.m_6325_(chunkX, chunkZ);
        return level.m_7232_(chunkX, chunkZ);
    }

    /**
     * Reports whether a packed chunk position in a dimension is held by the active instance of the
     * given generation; a destroyed instance is gone from the map and so owns nothing.
     */
    static boolean ownsForcedChunk(ResourceKey<Level> dimension,
                                   UUID generation, long packed) {
        if (dimension == null || generation == null) return false;
        for (ActiveInstance instance : INSTANCES.values()) {
            if (generation.equals(instance.generation)
                    && dimension.equals(instance.dimension)
                    && instance.forcedChunks.contains(packed)) return true;
        }
        return false;
    }

    /**
     * Tears an instance down. Removing it from the map first makes every tag naming it resolve to
     * the global membership from here on. Members are returned to global with a client sync, owned
     * entities are discarded and bound ones untagged, then a sweep of the instance level catches
     * tagged entities missing from the sets, and forced chunks are released with the same ticket
     * owner used to acquire them.
     */
    public static boolean destroy(MinecraftServer server, String id) {
        if (!ready(server)) return false;
        String cleanId = normalizeId(id);
        ActiveInstance instance = cleanId == null ? null : INSTANCES.remove(cleanId);
        if (instance == null) return false;
        ChampionsInstanceContext.resyncActiveInstances();
        // Taken before any cleanup, so the DESTROYED event reports member and entity counts as
        // they were.
        ChampionsInstanceSnapshot clean = snapshot(instance);
        // Reservations of this generation are dropped in bulk here and per member below, so
        // logged-out members log back in as global.
        RESERVATIONS.entrySet().removeIf(entry -> entry.getValue().generation().equals(instance.generation));
        for (UUID playerId : union(instance.participants, instance.observers)) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) {
                clearPlayerCombat(player);
                clear(player);
                syncMembership(player, ChampionsInstanceMembership.GLOBAL);
                ChampionsVisualService.onInstanceMembershipChanged(player);
            }
            RESERVATIONS.remove(playerId);
        }
        // Iterating copies keeps both loops independent of any set changes the discard and clear
        // calls cause.
        for (UUID entityId : new ArrayList<>(instance.owned)) {
            Entity entity = findEntity(server, entityId);
            if (entity != null) entity.m_146870_();
        }
        for (UUID entityId : new ArrayList<>(instance.bound)) {
            Entity entity = findEntity(server, entityId);
            if (entity != null) clear(entity);
        }
        // Entities still tagged with this instance but missing from the tracked sets are swept too.
        ServerLevel instancedLevel = server.m_129880_(instance.dimension);
        if (instancedLevel != null) {
            int swept = sweepBindings(instancedLevel, instance.id, instance.generation);
            if (swept > 0) {
                System.out.println("[DMZ Champions Instances] destroy id=" + instance.id
                        + " discarded " + swept + " untracked owned entities");
            }
            // Each release passes the generation UUID as ticket owner, matching forceChunk.
            for (long packed : instance.forcedChunks) {
                ChunkPos pos = new ChunkPos(packed);
                ForgeChunkManager.forceChunk(instancedLevel, "dragonminez", instance.generation,
                        pos.f_45578_, pos.f_45579_, false, true);
            }
            instance.forcedChunks.clear();
        }
        ChampionsCosmosService.onInstanceDestroyed(instance.generation);
        ChampionsVisualService.clearInstance(instance.generation, server);
        post(new ChampionsInstanceEvent(ChampionsInstanceEvent.Type.DESTROYED, clean, null, "destroy"));
        debug("destroyed id=%s generation=%s", instance.id, instance.generation);
        return true;
    }

    /**
     * Sweeps one level for entities whose tags name no active instance or an older generation of a
     * reused id: owned ones are discarded and bound ones untagged. Returns the number discarded,
     * or -1 when there is no level, no server, or the server check fails.
     */
    public static int discardOrphans(ServerLevel level) {
        MinecraftServer server = level == null ? null : level.m_7654_();
        if (server == null || !server.m_18695_()) return -1;
        return sweepBindings(level, null, null);
    }

    /// Discards owned and unbinds bound entities in {@code level} whose instance tag matches the
    /// given generation and id, or, when {@code generation} is null, whose tag no longer matches
    /// any active instance. Returns the number of discarded owned entities.
    private static int sweepBindings(ServerLevel level, String id, UUID generation) {
        List<Entity> owned = new ArrayList<>();
        List<Entity> bound = new ArrayList<>();
        // Only entities with a compound under ROOT (tag type 10), a generation and a non-shared
        // mode are considered; they are collected first and acted on after the loop, keeping the
        // walk over the level's entities apart from the removals.
        for (Entity entity : level.m_8583_()) {
            if (entity == null || entity instanceof Player || entity.m_213877_()) continue;
            CompoundTag data = entity.getPersistentData();
            if (!data.m_128425_(ROOT, 10)) continue;
            CompoundTag tag = data.m_128469_(ROOT);
            if (!tag.m_128403_(GENERATION)) continue;
            if (ChampionsInstanceMode.SHARED_VISUAL.name().equals(tag.m_128461_(MODE))) continue;
            String tagId = tag.m_128461_(ID).trim();
            UUID entityGeneration = tag.m_128342_(GENERATION);
            boolean matches;
            if (generation != null) {
                matches = generation.equals(entityGeneration) && tagId.equals(id);
            } else {
                ActiveInstance active = INSTANCES.get(tagId);
                // An id with no active instance counts as orphaned, as does a live id whose
                // generation differs, for example a tag left from before that id was destroyed and
                // created again.
                matches = active == null || !active.generation.equals(entityGeneration);
            }
            if (matches) (tag.m_128471_(OWNED) ? owned : bound).add(entity);
        }
        for (Entity entity : owned) entity.m_146870_();
        for (Entity entity : bound) clear(entity);
        return owned.size();
    }

    public static ChampionsInstanceMembership membership(Entity entity) {
        // A null entity counts as global.
        if (entity == null) return ChampionsInstanceMembership.GLOBAL;
        return resolveMembership(entity.getPersistentData());
    }

    /**
     * Turns the persisted compound into a membership and falls back to GLOBAL on any missing or
     * malformed field: no compound, a mode outside the four names, a generation that is not a
     * four-int array, an id with no active instance, or generation words that differ from the
     * active instance's UUID. The UUID is compared as four 32-bit words: high then low half of the
     * most significant bits, then the same for the least significant bits. A shared tag needs no
     * instance at all.
     */
    static ChampionsInstanceMembership resolveMembership(CompoundTag root) {
        if (root == null || !(root.m_128423_(ROOT) instanceof CompoundTag tag)) {
            return ChampionsInstanceMembership.GLOBAL;
        }
        ChampionsInstanceMode mode = switch (membershipString(tag.m_128423_(MODE))) {
            case "GLOBAL" -> ChampionsInstanceMode.GLOBAL;
            case "PARTICIPANT" -> ChampionsInstanceMode.PARTICIPANT;
            case "OBSERVER" -> ChampionsInstanceMode.OBSERVER;
            case "SHARED_VISUAL" -> ChampionsInstanceMode.SHARED_VISUAL;
            default -> null;
        };
        if (mode == null) {
            return ChampionsInstanceMembership.GLOBAL;
        }
        if (mode == ChampionsInstanceMode.SHARED_VISUAL) {
            return ChampionsInstanceMembership.SHARED;
        }
        if (!(tag.m_128423_(GENERATION) instanceof IntArrayTag generationTag)) {
            return ChampionsInstanceMembership.GLOBAL;
        }
        int[] words = generationTag.m_128648_();
        if (words.length != 4) return ChampionsInstanceMembership.GLOBAL;
        // The id is trimmed before lookup, matching the trimmed keys normalizeId stores.
        ActiveInstance active = INSTANCES.get(membershipString(tag.m_128423_(ID)).trim());
        if (active == null) return ChampionsInstanceMembership.GLOBAL;
        long most = active.generation.getMostSignificantBits();
        long least = active.generation.getLeastSignificantBits();
        if (words[0] != (int) (most >>> 32) || words[1] != (int) most
                || words[2] != (int) (least >>> 32) || words[3] != (int) least) {
            return ChampionsInstanceMembership.GLOBAL;
        }
        // A valid tag returns one of the instance's prebuilt memberships instead of a new object;
        // the slot is the mode ordinal times two plus one when owned, so ordinal 2 with the owned
        // flag maps to slot 5.
        return active.memberships[mode.ordinal() * 2 + (tag.m_128471_(OWNED) ? 1 : 0)];
    }

    // type id 8 is a string tag
    private static String membershipString(Tag tag) {
        return tag != null && tag.m_7060_() == 8 ? tag.m_7916_() : "";
    }

    // With the membership memo enabled, the viewer's membership is only read when the target
    // alone does not decide visibility.
    public static boolean canSee(Player viewer, Entity target) {
        // The slow path hands the self and admin flags to the rules; the fast path below settles
        // those cases first and reads the target's membership before the viewer's.
        if (!MEMBERSHIP_FAST)
            return viewer != null && target != null && ChampionsInstanceRules.canSee(membership(viewer),
                    membership(target), viewer == target || viewer.m_7306_(target), hasAdministrativeView(viewer));
        if (viewer == null || target == null) return false;
        // Self, the same-entity check and admin view grant visibility before any tag is read.
        if (viewer == target || viewer.m_7306_(target) || hasAdministrativeView(viewer)) return true;
        ChampionsInstanceMembership targetMembership = membership(target);
        Boolean decision = decidedByTarget(targetMembership);
        return decision != null
                ? decision.booleanValue()
                : ChampionsInstanceRules.canSee(membership(viewer), targetMembership, false, false);
    }

    // SHARED_VISUAL targets are always visible, OBSERVER targets never; null means the viewer's
    // membership matters.
    static Boolean decidedByTarget(ChampionsInstanceMembership target) {
        if (target.mode() == ChampionsInstanceMode.SHARED_VISUAL) return Boolean.TRUE;
        if (target.mode() == ChampionsInstanceMode.OBSERVER) return Boolean.FALSE;
        return null;
    }

    /**
     * Decides whether source may act on target. A projectile fired by a player is judged both as
     * itself and as that player, and a projectile without an instance tag borrows its owner's
     * instance membership, so a shot from inside an instance stays inside it. Both memberships
     * must pass the rules; a null side or an entity acting on itself is allowed.
     */
    public static boolean canInteract(Entity source, Entity target) {
        if (source == null || target == null || source == target || source.m_7306_(target)) return true;
        ChampionsInstanceMembership sourceMembership = membership(source);
        ChampionsInstanceMembership targetMembership = membership(target);
        Entity actingPlayer = source instanceof Projectile projectile
                && projectile.m_19749_() instanceof Player player ? player : source;
        ChampionsInstanceMembership actorMembership = actingPlayer == source
                ? sourceMembership : membership(actingPlayer);
        if (source instanceof Projectile && !sourceMembership.isInstance() && actorMembership.isInstance()) {
            sourceMembership = actorMembership;
        }
        // Player-versus-player between members of the same generation is refused when the instance
        // has PvP off, unless the duel guard reports a duel instance and allows this particular
        // hit.
        if (actingPlayer instanceof Player && target instanceof Player
                && actorMembership.isInstance()
                && actorMembership.sameGeneration(targetMembership)) {
            ActiveInstance instance = INSTANCES.get(actorMembership.instanceId());
            if (instance != null && !instance.allowPlayerPvp
                    && (!ChampionsDuelBossGuard.duelInstance(actingPlayer)
                    || !ChampionsDuelBossGuard.playerDamageAllowed(
                            (LivingEntity) actingPlayer, (LivingEntity) target))) {
                return false;
            }
        }
        return ChampionsInstanceRules.canInteract(sourceMembership, targetMembership)
                && (actingPlayer == source
                || ChampionsInstanceRules.canInteract(actorMembership, targetMembership));
    }

    /**
     * Compares the membership from ChampionsInstanceContext.current() against the target's tag; a
     * null target is refused.
     */
    public static boolean canInteractFromContext(Entity target) {
        if (target == null) return false;
        return ChampionsInstanceRules.canInteract(ChampionsInstanceContext.current(),
                membership(target));
    }

    /**
     * A global context is visible to every viewer; otherwise the viewer's membership is checked
     * against the context's, with admin view passing first.
     */
    public static boolean canSeeFromContext(Player viewer) {
        if (viewer == null) return false;
        if (hasAdministrativeView(viewer)) return true;
        ChampionsInstanceMembership source = ChampionsInstanceContext.current();
        if (source.mode() == ChampionsInstanceMode.GLOBAL) return true;
        return ChampionsInstanceRules.canSee(membership(viewer), source, false);
    }

    /**
     * Observers may never break or use blocks, players outside instances always may, and instance
     * members only while their instance is active and allowBlockInteraction has been turned on,
     * which starts out false.
     */
    public static boolean allowsBlockInteraction(Player player) {
        ChampionsInstanceMembership membership = membership(player);
        if (membership.mode() == ChampionsInstanceMode.OBSERVER) return false;
        if (!membership.isInstance()) return true;
        ActiveInstance instance = INSTANCES.get(membership.instanceId());
        return instance != null && instance.allowBlockInteraction;
    }

    public static boolean isInstanced(Entity entity) {
        return membership(entity).isInstance();
    }

    public static String instanceId(Entity entity) {
        return membership(entity).instanceId();
    }

    /**
     * Counts exclude observers; -1 signals an invalid or unknown id, distinct from an empty
     * instance's 0.
     */
    public static int playerCount(String id) {
        String cleanId = normalizeId(id);
        ActiveInstance instance = cleanId == null ? null : INSTANCES.get(cleanId);
        return instance == null ? -1 : instance.participants.size();
    }

    public static int entityCount(String id) {
        // Owned plus bound entities, or -1 for an invalid or unknown id.
        String cleanId = normalizeId(id);
        ActiveInstance instance = cleanId == null ? null : INSTANCES.get(cleanId);
        return instance == null ? -1 : instance.owned.size() + instance.bound.size();
    }

    public static List<String> instanceIds() {
        // An unmodifiable copy, so callers can keep it while instances are created or destroyed.
        return List.copyOf(INSTANCES.keySet());
    }

    public static ChampionsInstanceSnapshot snapshot(String id) {
        String cleanId = normalizeId(id);
        ActiveInstance instance = cleanId == null ? null : INSTANCES.get(cleanId);
        return instance == null ? null : snapshot(instance);
    }

    public static List<ChampionsInstanceSnapshot> snapshots() {
        return INSTANCES.values().stream().map(ChampionsInstanceService::snapshot).toList();
    }

    /**
     * Lists every held reservation, observer ones included, and also any whose deadline has passed
     * but which the next tick sweep has not yet dropped.
     */
    public static List<ChampionsInstanceReservationSnapshot> reservations() {
        return RESERVATIONS.entrySet().stream().map(entry -> new ChampionsInstanceReservationSnapshot(
                entry.getKey(), entry.getValue().generation(),
                entry.getValue().deadline(), entry.getValue().participant())).toList();
    }

    public static UUID generation(String id) {
        String cleanId = normalizeId(id);
        ActiveInstance instance = cleanId == null ? null : INSTANCES.get(cleanId);
        return instance == null ? null : instance.generation;
    }

    /**
     * Admin viewers pass for any generation; canViewOwnGeneration below has no such bypass and
     * needs the player's own tag to name the generation.
     */
    public static boolean canViewGeneration(ServerPlayer player, UUID generation) {
        if (player == null || generation == null) return false;
        if (hasAdministrativeView(player)) return true;
        ChampionsInstanceMembership membership = membership(player);
        return membership.isInstance() && generation.equals(membership.generation());
    }

    public static boolean canViewOwnGeneration(ServerPlayer player, UUID generation) {
        if (player == null || generation == null) return false;
        ChampionsInstanceMembership membership = membership(player);
        return membership.isInstance() && generation.equals(membership.generation());
    }

    /**
     * Returns true whenever the server is ready, whether or not the flag actually changed; visuals
     * are refreshed only on a real change.
     */
    public static boolean setAdministrativeView(ServerPlayer player, boolean enabled) {
        if (player == null || !ready(player.m_20194_())) return false;
        boolean changed = enabled
                ? ADMIN_VIEWERS.add(player.m_20148_())
                : ADMIN_VIEWERS.remove(player.m_20148_());
        if (changed) ChampionsVisualService.onInstanceMembershipChanged(player);
        debug("admin_view player=%s enabled=%s", player.m_36316_().getName(), enabled);
        return true;
    }

    public static boolean hasAdministrativeView(Player player) {
        // fast path: with no admin viewers there is nothing to look up
        if (MEMBERSHIP_FAST && ADMIN_VIEWERS.isEmpty()) return false;
        return player != null && ADMIN_VIEWERS.contains(player.m_20148_());
    }

    public static Entity findEntity(MinecraftServer server, String raw) {
        // A malformed UUID string yields null rather than an exception.
        try {
            return findEntity(server, UUID.fromString(raw));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Looks in every loaded level in turn and returns the first match.
     */
    public static Entity findEntity(MinecraftServer server, UUID id) {
        if (server == null || id == null) return null;
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity != null) return entity;
        }
        return null;
    }

    /**
     * Both wrappers hand the entity and action to ChampionsInstanceContext.run; inherit, onHeal
     * and the context checks read ChampionsInstanceContext.current().
     */
    public static void tickEntity(Entity entity, Runnable tick) {
        ChampionsInstanceContext.run(entity, tick);
    }

    public static void runScoped(Entity source, Runnable action) {
        ChampionsInstanceContext.run(source, action);
    }

    /**
     * Gives a newly joining untagged non-player entity the instance of whatever created it. A
     * projectile takes its owner's membership; anything else, or a projectile whose owner is
     * global, takes the current context's membership. The entity becomes an owned member; if the
     * parent instance is gone, its generation differs, or the owned cap is reached, the entity is
     * discarded instead of joining the open world.
     */
    private static void inherit(Entity entity) {
        if (entity == null || entity instanceof Player
                || membership(entity).mode() != ChampionsInstanceMode.GLOBAL) return;
        ChampionsInstanceMembership parent = ChampionsInstanceMembership.GLOBAL;
        if (entity instanceof Projectile projectile && projectile.m_19749_() != null) {
            parent = membership(projectile.m_19749_());
        }
        // The world-death exception applies only to context-derived parents, so an instanced
        // projectile owner always decides.
        if (!parent.isInstance()) {
            parent = ChampionsInstanceContext.current();
            // drops and corpses of an open-world death stay in the open world
            if (parent.isInstance() && worldDeathArtifact(entity)) return;
        }
        if (!parent.isInstance()) return;
        ActiveInstance instance = INSTANCES.get(parent.instanceId());
        if (instance == null || !instance.generation.equals(parent.generation())
                || instance.owned.size()
                >= ChampionsInstanceConfig.get().maxOwnedEntitiesPerInstance) {
            entity.m_146870_();
            return;
        }
        write(entity, new ChampionsInstanceMembership(instance.id, instance.generation,
                ChampionsInstanceMode.PARTICIPANT, true));
        instance.owned.add(entity.m_20148_());
    }

    // An item or experience drop at a recorded death spot, or a core corpse entity while a death
    // was recorded this tick.
    private static boolean worldDeathArtifact(Entity entity) {
        // With no recorded deaths nothing else is looked up.
        if (WORLD_DEATHS.size() == 0) return false;
        final long tick = serverTick(entity.m_20194_());
        // Items and experience orbs are matched against a recorded death's dimension, position and
        // tick; any other entity counts only when isCoreCorpse accepts its type id and some death
        // was recorded on this tick.
        if (entity instanceof ItemEntity
                || (Object) entity instanceof ExperienceOrb) {
            return WORLD_DEATHS.isDeathDrop(
                    entity.m_9236_().m_46472_().m_135782_().toString(),
                    entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), tick);
        }
        return ChampionsInstanceWorldDeath.isCoreCorpse(
                String.valueOf(EntityType.m_20613_(entity.m_6095_())))
                && WORLD_DEATHS.anyDeathThisTick(tick);
    }

    /**
     * Removes the player from the instance their tag names and untags them. A participant leaving
     * restarts the idle clock, so the instance lives on for the idle timeout from the moment the
     * last one left; an observer leaving does not. When the tag is not a live instance membership,
     * nothing changes apart from the optional global sync and false is returned.
     */
    private static boolean leaveInternal(ServerPlayer player, boolean syncClient) {
        if (player == null) return false;
        ChampionsInstanceMembership old = membership(player);
        if (!old.isInstance()) {
            if (syncClient) syncMembership(player, ChampionsInstanceMembership.GLOBAL);
            return false;
        }
        ActiveInstance instance = INSTANCES.get(old.instanceId());
        if (instance != null) {
            instance.participants.remove(player.m_20148_());
            instance.observers.remove(player.m_20148_());
            if (old.mode() != ChampionsInstanceMode.OBSERVER) {
                instance.lastParticipantTick = serverTick(player.m_20194_());
            }
        }
        // Leaving forfeits any reconnect slot.
        RESERVATIONS.remove(player.m_20148_());
        clearPlayerCombat(player);
        removePlayerProjectiles(player);
        clear(player);
        if (syncClient) {
            syncMembership(player, ChampionsInstanceMembership.GLOBAL);
            ChampionsVisualService.onInstanceMembershipChanged(player);
        }
        return true;
    }

    /**
     * Drops the entity's UUID from every set of the instance its tag names; does nothing when the
     * tag no longer resolves to an active instance.
     */
    private static void detach(Entity entity) {
        ChampionsInstanceMembership old = membership(entity);
        if (!old.isInstance()) return;
        ActiveInstance instance = INSTANCES.get(old.instanceId());
        if (instance == null) return;
        instance.participants.remove(entity.m_20148_());
        instance.observers.remove(entity.m_20148_());
        instance.owned.remove(entity.m_20148_());
        instance.bound.remove(entity.m_20148_());
    }

    /**
     * Replaces the whole compound, so no field from an earlier membership survives; id and
     * generation are written only for instance memberships, which resolveMembership needs to find
     * the instance.
     */
    private static void write(Entity entity, ChampionsInstanceMembership membership) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(MODE, membership.mode().name());
        tag.m_128379_(OWNED, membership.owned());
        if (membership.isInstance()) {
            tag.m_128359_(ID, membership.instanceId());
            tag.m_128362_(GENERATION, membership.generation());
        }
        entity.getPersistentData().m_128365_(ROOT, tag);
    }

    private static void clear(Entity entity) {
        if (entity != null) entity.getPersistentData().m_128473_(ROOT);
    }

    private static void syncMembership(ServerPlayer player, ChampionsInstanceMembership membership) {
        // The first sync after login sends epoch 1, the next 2, and so on, because the counter is
        // removed on logout.
        long epoch = CLIENT_EPOCHS.merge(player.m_20148_(), 1L, Long::sum);
        NetworkHandler.sendToPlayer(new ChampionsInstanceMembershipS2C(membership.instanceId(),
                membership.generation(), membership.mode(), epoch), player);
    }

    /**
     * Cancels the player's combat engine participation and clears combat, super dash and
     * coordinator state, so a fight begun under one membership cannot carry on under another.
     */
    private static void clearPlayerCombat(ServerPlayer player) {
        if (player == null) return;
        MinecraftServer server = player.m_20194_();
        ChampionsCombatEngine
                .cancelParticipant(server, player.m_20148_(), "instance_change");
        ChampionsCombatService.clearStaleState(player);
        SuperDashService.clearStaleState(player);
        ChampionsCombatCoordinator.release(player.m_20148_(), null);
    }

    private static void removePlayerProjectiles(ServerPlayer player) {
        // Only the player's current level is scanned; projectiles are collected first, then
        // discarded.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        List<Entity> owned = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Projectile projectile && projectile.m_19749_() != null
                    && projectile.m_19749_().m_20148_().equals(player.m_20148_())) {
                owned.add(entity);
            }
        }
        owned.forEach(Entity::m_146870_);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Instances are not persisted: every map is emptied on start, so tags left from an earlier
        // run resolve to global and are removed or refused when their entities join a level.
        ChampionsInstanceConfig.load();
        INSTANCES.clear();
        WORLD_DEATHS.clear();
        RESERVATIONS.clear();
        CLIENT_EPOCHS.clear();
        ADMIN_VIEWERS.clear();
        ChampionsInstanceContext.resyncActiveInstances();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        Entity entity = event.getEntity();
        if (entity instanceof Player) return;
        CompoundTag data = entity.getPersistentData();
        if (data.m_128425_(ROOT, 10)) {
            CompoundTag existing = data.m_128469_(ROOT);
            // shared visuals are not tracked by any instance
            if (ChampionsInstanceMode.SHARED_VISUAL.name()
                    .equals(existing.m_128461_(MODE))) return;
            ChampionsInstanceMembership membership = membership(entity);
            if (membership.isInstance()) {
                ActiveInstance instance = INSTANCES.get(membership.instanceId());
                if (instance == null || !instance.generation.equals(membership.generation())) {
                    boolean wasOwned = existing.m_128471_(OWNED);
                    clear(entity);
                    if (wasOwned && !(entity instanceof Player)) event.setCanceled(true);
                } else {
                    if (entity instanceof Player) {
                        if (membership.mode() == ChampionsInstanceMode.OBSERVER) {
                            instance.observers.add(entity.m_20148_());
                        } else {
                            instance.participants.add(entity.m_20148_());
                        }
                    } else {
                        (membership.owned() ? instance.owned : instance.bound).add(entity.m_20148_());
                    }
                }
                return;
            }
            // Reaching here means the tag is not a live instance membership: an unknown mode, an
            // inactive id or an older generation.
            boolean wasOwned = existing.m_128471_(OWNED);
            clear(entity);
            if (wasOwned && !(entity instanceof Player)) {
                event.setCanceled(true);
                return;
            }
        }
        inherit(entity);
        // An entity that inherit discarded must not join the level.
        if (entity.m_213877_()) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        // A non-player entity leaving a level is dropped from its instance's sets only when its
        // removal reason passes m_146965_; for other reasons the UUID stays tracked.
        if (event.getLevel().m_5776_() || entity instanceof Player) return;
        Entity.RemovalReason reason = entity.m_146911_();
        if (reason != null && reason.m_146965_()) detach(entity);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        if (!canDamage(event.getSource(), event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurt(LivingHurtEvent event) {
        if (!canDamage(event.getSource(), event.getEntity())) event.setCanceled(true);
    }

    /**
     * Refuses damage when there is no source or target, when the duel guard forbids it, when the
     * region API forbids combat, when the acting or direct entity may not interact with the
     * target, or when region PvP denial applies between two players. The acting entity is resolved
     * in order: the causing entity, replaced by its owner when it is a projectile; else the owner
     * of a direct projectile; else the direct entity. With neither entity present the instance
     * checks are skipped and only the duel guard and region denial remain.
     */
    public static boolean canDamage(DamageSource source, Entity target) {
        if (source == null || target == null) return false;
        if (target instanceof LivingEntity livingTarget
                && !ChampionsDuelBossGuard.playerDamageAllowed(
                ChampionsDuelBossGuard.resolveAttacker(null, source), livingTarget)) {
            return false;
        }
        Entity actor = source.m_7639_();
        Entity direct = source.m_7640_();
        if (actor instanceof Projectile projectile
                && projectile.m_19749_() != null) actor = projectile.m_19749_();
        if (actor == null && direct instanceof Projectile shot) {
            actor = shot.m_19749_();
        }
        if (actor == null) actor = direct;
        if (actor != null
                && !ChampionsRegionApi.isCombatAllowed(actor, target)) {
            return false;
        }
        return (actor == null || canInteract(actor, target))
                && (direct == null || direct == actor || canInteract(direct, target))
                && !worldGuardDeniesPlayerDamage(source, target);
    }

    /**
     * Only player victims are considered; the attacker is the causing player or the player owner
     * of a projectile found as cause or as direct entity, and both names go to
     * ChampionsRegionApi.isPvpDenied.
     */
    private static boolean worldGuardDeniesPlayerDamage(DamageSource source, Entity target) {
        if (!(target instanceof ServerPlayer victim) || source == null) {
            return false;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof Projectile shot
                && shot.m_19749_() instanceof ServerPlayer owner) {
            attacker = owner;
        }
        if (!(attacker instanceof ServerPlayer)) {
            Entity direct = source.m_7640_();
            if (direct instanceof Projectile shot
                    && shot.m_19749_() instanceof ServerPlayer owner) {
                attacker = owner;
            }
        }
        if (attacker instanceof ServerPlayer actor) {
            return ChampionsRegionApi.isPvpDenied(
                    actor.m_36316_().getName(), victim.m_36316_().getName());
        }
        return false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHeal(LivingHealEvent event) {
        ChampionsInstanceMembership source = ChampionsInstanceContext.current();
        if (source.mode() != ChampionsInstanceMode.GLOBAL
                && !canInteractFromContext(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTarget(LivingChangeTargetEvent event) {
        if (event.getNewTarget() != null && !canInteract(event.getEntity(), event.getNewTarget())) {
            event.setNewTarget(null);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (event.getRayTraceResult() instanceof EntityHitResult hit
                && !canInteract(event.getProjectile(), hit.m_82443_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        Entity source = event.getExplosion().m_253049_();
        if (source == null) return;
        ChampionsInstanceMembership membership = membership(source);
        if (!membership.isInstance()) return;
        // explosions caused from inside an instance never break blocks
        event.getAffectedBlocks().clear();
        try {
            event.getAffectedEntities().removeIf(target -> !canInteract(source, target));
        } catch (UnsupportedOperationException ignored) {
            // the affected entity list may be immutable; damage is still filtered by the hurt hooks
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPickup(EntityItemPickupEvent event) {
        if (!canInteract(event.getEntity(), event.getItem())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!canInteract(event.getEntity(), event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!canInteract(event.getEntity(), event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!allowsBlockInteraction(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!allowsBlockInteraction(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ChampionsInstanceMembership persisted = membership(player);
        // Removed up front so the reservation cannot be reused and never counts against its own
        // holder.
        Reservation reservation = RESERVATIONS.remove(player.m_20148_());
        ActiveInstance instance = persisted.isInstance()
                ? INSTANCES.get(persisted.instanceId()) : null;
        long now = serverTick(player.m_20194_());
        // Capacity is skipped for observers and for a player still listed as participant;
        // otherwise current participants plus other players' live reservations must stay below the
        // cap.
        boolean capacityAllows = instance != null
                && (persisted.mode() == ChampionsInstanceMode.OBSERVER
                || instance.participants.contains(player.m_20148_())
                || instance.participants.size()
                + reservedParticipants(instance, player.m_20148_(), now)
                < ChampionsInstanceConfig.get().maxPlayersPerInstance);
        if (reservation != null && reservation.deadline >= now && instance != null
                && reservation.generation.equals(instance.generation)
                && player.m_9236_().m_46472_() == instance.dimension
                && capacityAllows) {
            if (persisted.mode() == ChampionsInstanceMode.OBSERVER) {
                instance.observers.add(player.m_20148_());
            } else {
                instance.participants.add(player.m_20148_());
                instance.lastParticipantTick = now;
            }
            syncMembership(player, persisted);
        } else {
            if (instance != null) {
                instance.participants.remove(player.m_20148_());
                instance.observers.remove(player.m_20148_());
            }
            clear(player);
            syncMembership(player, ChampionsInstanceMembership.GLOBAL);
        }
        ChampionsVisualService.onInstanceMembershipChanged(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ADMIN_VIEWERS.remove(player.m_20148_());
        CLIENT_EPOCHS.remove(player.m_20148_());
        ChampionsInstanceMembership membership = membership(player);
        if (!membership.isInstance()) return;
        ActiveInstance instance = INSTANCES.get(membership.instanceId());
        if (instance == null) return;
        instance.participants.remove(player.m_20148_());
        instance.observers.remove(player.m_20148_());
        if (membership.mode() != ChampionsInstanceMode.OBSERVER) {
            instance.lastParticipantTick = serverTick(player.m_20194_());
        }
        RESERVATIONS.put(player.m_20148_(), new Reservation(instance.generation,
                serverTick(player.m_20194_()) + instance.reconnectGraceTicks,
                membership.mode() == ChampionsInstanceMode.PARTICIPANT));
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath()) return;
        CompoundTag old = event.getOriginal().getPersistentData();
        if (old.m_128425_(ROOT, 10)) {
            event.getEntity().getPersistentData().m_128365_(ROOT, old.m_128469_(ROOT).m_6426_());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().m_5776_()) return;
        ChampionsInstanceMembership membership = membership(player);
        if (!membership.isInstance() || membership.mode() == ChampionsInstanceMode.OBSERVER) return;
        ActiveInstance instance = INSTANCES.get(membership.instanceId());
        if (instance == null || !instance.openWorldDeath
                || player.m_9236_().m_46472_() != instance.dimension) return;
        // dying returns the player to the open world; corpse and drops follow the normal world death
        WORLD_DEATHS.mark(player.m_9236_().m_46472_().m_135782_().toString(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), serverTick(player.m_20194_()));
        leaveInternal(player, true);
        System.out.println("[DMZ Champions Instances] open-world death: " + player.m_36316_().getName()
                + " left " + instance.id + " (corpse/items follow the normal world death)");
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ChampionsInstanceMembership membership = membership(player);
        ActiveInstance instance = membership.isInstance() ? INSTANCES.get(membership.instanceId()) : null;
        if (instance == null || player.m_9236_().m_46472_() != instance.dimension) {
            leaveInternal(player, true);
            return;
        }
        syncMembership(player, membership);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ADMIN_VIEWERS.remove(player.m_20148_());
            leaveInternal(player, true);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.getServer().m_129921_() % 20 != 0) return;
        long now = event.getServer().m_129921_();
        RESERVATIONS.entrySet().removeIf(entry -> entry.getValue().deadline < now);
        List<String> expired = new ArrayList<>();
        for (ActiveInstance instance : INSTANCES.values()) {
            boolean liveReservation = RESERVATIONS.values().stream().anyMatch(reservation ->
                    reservationKeepsAlive(reservation.participant(), reservation.generation(),
                            instance.generation, reservation.deadline(), now));
            if (instance.participants.isEmpty() && !liveReservation
                    && now - instance.lastParticipantTick >= instance.idleTimeoutTicks) {
                expired.add(instance.id);
            }
        }
        for (String id : expired) destroy(event.getServer(), id);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Iterates a copy of the ids because destroy removes entries; the maps are then cleared
        // outright, which also covers any instance destroy declined.
        for (String id : new ArrayList<>(INSTANCES.keySet())) destroy(event.getServer(), id);
        INSTANCES.clear();
        RESERVATIONS.clear();
        CLIENT_EPOCHS.clear();
        ADMIN_VIEWERS.clear();
        ChampionsInstanceContext.resyncActiveInstances();
    }

    /**
     * Gate for create, join, forceChunk, destroy and admin view: a server exists, m_18695_ holds
     * for it, and the instance config is enabled.
     */
    private static boolean ready(MinecraftServer server) {
        return server != null && server.m_18695_() && ChampionsInstanceConfig.get().enabled;
    }

    private static boolean validId(String id) {
        return id != null && VALID_ID.matcher(id.trim()).matches();
    }

    /**
     * Trims before matching and returns the trimmed form, so " arena:x " and "arena:x" address the
     * same instance, while an uppercase or empty id yields null.
     */
    private static String normalizeId(String id) {
        if (id == null) return null;
        String cleanId = id.trim();
        return validId(cleanId) ? cleanId : null;
    }

    /**
     * Counts other players' participant reservations for this generation that have not expired;
     * the excluded UUID keeps a player's own reservation from blocking their own return.
     */
    private static int reservedParticipants(ActiveInstance instance, UUID excluded, long now) {
        int count = 0;
        for (var entry : RESERVATIONS.entrySet()) {
            Reservation reservation = entry.getValue();
            if (excluded != null && excluded.equals(entry.getKey())) continue;
            if (reservation.participant()
                    && reservation.generation().equals(instance.generation)
                    && reservation.deadline() >= now) count++;
        }
        return count;
    }

    /**
     * Observer reservations, those of another generation, and expired ones never stop idle expiry.
     */
    static boolean reservationKeepsAlive(boolean participant, UUID generation,
                                         UUID instanceGeneration, long deadline, long now) {
        return participant && generation != null && generation.equals(instanceGeneration)
                && deadline >= now;
    }

    /**
     * Set sizes are read at the time of the call; the PvP and open-world death flags are not part
     * of the snapshot.
     */
    private static ChampionsInstanceSnapshot snapshot(ActiveInstance instance) {
        return new ChampionsInstanceSnapshot(instance.id, instance.generation,
                instance.dimension.m_135782_().toString(), instance.participants.size(),
                instance.observers.size(), instance.owned.size(), instance.bound.size(),
                instance.lastParticipantTick, instance.idleTimeoutTicks,
                instance.reconnectGraceTicks, instance.allowBlockInteraction);
    }

    /**
     * Listener failures are logged and swallowed, so create, join, bind and destroy still finish
     * and return true after their state has changed.
     */
    private static void post(Event event) {
        try {
            MinecraftForge.EVENT_BUS.post(event);
        } catch (RuntimeException failure) {
            System.err.println("[DragonMineZ] Champions instance listener failed: "
                    + failure.getMessage());
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A null server reads as tick 0.
     */
    private static long serverTick(MinecraftServer server) {
        return server == null ? 0L : server.m_129921_();
    }

    /**
     * Participants come first, then observers not already present.
     */
    private static Set<UUID> union(Set<UUID> a, Set<UUID> b) {
        Set<UUID> result = new LinkedHashSet<>(a);
        result.addAll(b);
        return result;
    }

    /**
     * Output is on when the config debug flag or the dragonminez.champions.instanceDebug system
     * property is set.
     */
    private static void debug(String format, Object... args) {
        if (ChampionsInstanceConfig.get().debug
                || Boolean.getBoolean("dragonminez.champions.instanceDebug")) {
            System.out.println("[DMZ Champions Instances] " + String.format(format, args));
        }
    }

    /**
     * Runtime state of one instance, read and changed only through this service.
     */
    private static final class ActiveInstance {
        final String id;
        final UUID generation;
        final ResourceKey<Level> dimension;
        final int idleTimeoutTicks;
        final int reconnectGraceTicks;
        /**
         * Participants and observers hold players; owned and bound hold non-player entities, owned
         * ones being discarded and bound ones only untagged on destroy.
         */
        final Set<UUID> participants = new LinkedHashSet<>();
        final Set<UUID> observers = new LinkedHashSet<>();
        final Set<UUID> owned = new LinkedHashSet<>();
        final Set<UUID> bound = new LinkedHashSet<>();
        /**
         * Packed chunk positions for which this instance holds a Forge ticket.
         */
        final Set<Long> forcedChunks = new LinkedHashSet<>();
        /**
         * Two memberships per mode, unowned then owned, so resolveMembership can hand back a
         * shared object.
         */
        final ChampionsInstanceMembership[] memberships =
                new ChampionsInstanceMembership[ChampionsInstanceMode.values().length * 2];
        /**
         * Tick of the last participant join, leave, logout or bind, from which idle expiry is
         * measured.
         */
        long lastParticipantTick;
        /**
         * Off by default, so members may not break or use blocks until it is turned on.
         */
        boolean allowBlockInteraction;
        // player-versus-player damage between members; allowed unless switched off
        boolean allowPlayerPvp = true;
        // when set, a participant who dies in the instance dimension leaves the instance and the
        // death plays out in the open world
        boolean openWorldDeath;

        ActiveInstance(String id, UUID generation, ResourceKey<Level> dimension,
                       int idleTimeoutTicks, int reconnectGraceTicks, long tick) {
            this.id = id;
            this.generation = generation;
            this.dimension = dimension;
            this.idleTimeoutTicks = idleTimeoutTicks;
            this.reconnectGraceTicks = reconnectGraceTicks;
            this.lastParticipantTick = tick;
            for (ChampionsInstanceMode mode : ChampionsInstanceMode.values()) {
                this.memberships[mode.ordinal() * 2] = new ChampionsInstanceMembership(
                        id, generation, mode, false);
                this.memberships[mode.ordinal() * 2 + 1] = new ChampionsInstanceMembership(
                        id, generation, mode, true);
            }
        }
    }

    /**
     * A logged-out member's claim: the instance generation, the last tick it stays valid, and
     * whether the player was a participant.
     */
    private record Reservation(UUID generation, long deadline, boolean participant) {
    }
}
