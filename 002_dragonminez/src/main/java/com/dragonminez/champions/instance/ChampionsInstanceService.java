/*
 * Keeps a registry of named combat instances, each tied to one loaded dimension and stamped with a
 * fresh random generation UUID, and decides which players and other entities belong to which
 * instance. Membership is stored as a compound in each entity's persistent data, and membership()
 * only accepts a tag whose id and generation match a live entry in INSTANCES. A destroyed or
 * re-created instance therefore turns every old tag into GLOBAL at once. The Forge handlers use
 * these memberships through ChampionsInstanceRules to gate damage, targeting, healing, pickups,
 * explosions and entity and block interaction. Logout reservations let a player rejoin within a
 * grace window, and a periodic tick destroys instances that are empty, unreserved and idle past
 * their timeout. Every mutating entry point first checks ready(server), and the static maps are
 * shared by all callers.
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
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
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

/** Owns instance membership, lifetime, service gating and entity attachment. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsInstanceService {
	/**
	 * ROOT names the compound in each entity's persistent data, and the keys below name its
	 * fields. write, membership, sweepBindings and onJoinLevel all read the same names, so
	 * renaming them would orphan tags already saved with entities.
	 */
	private static final String ROOT = "DragonMineZChampionsInstance";
	private static final String ID = "Id";
	private static final String GENERATION = "Generation";
	private static final String MODE = "Mode";
	private static final String OWNED = "Owned";
	/**
	 * An id is a namespace of 1 to 32 characters, then a colon, then a path of 1 to 64 characters
	 * that may also contain slashes. Both parts must start with a lowercase letter or digit. For
	 * example "arena:duel/1" matches, while "Arena:x" fails on the uppercase letter.
	 */
	private static final Pattern VALID_ID = Pattern.compile(
			"[a-z0-9][a-z0-9_.-]{0,31}:[a-z0-9][a-z0-9_./-]{0,63}");
	/**
	 * Live instances keyed by normalized id. Insertion order is creation order, which is the order
	 * returned by instanceIds and snapshots.
	 */
	private static final Map<String, ActiveInstance> INSTANCES = new LinkedHashMap<>();
	/**
	 * One pending reservation per logged-out player. onLogout adds it and onLogin consumes it. The
	 * tick purges expired ones, and join, leave and destroy also drop them.
	 */
	private static final Map<UUID, Reservation> RESERVATIONS = new LinkedHashMap<>();
	/**
	 * Per-player counter bumped on every membership packet, so each player's packets carry
	 * increasing epochs. Logout removes the entry, so the next session starts again at 1.
	 */
	private static final Map<UUID, Long> CLIENT_EPOCHS = new LinkedHashMap<>();
	/**
	 * Players with administrative view, honoured by canSee, canSeeFromContext and
	 * canViewGeneration. Entries are dropped on logout and on dimension change.
	 */
	private static final Set<UUID> ADMIN_VIEWERS = new LinkedHashSet<>();

	private ChampionsInstanceService() {
	}

	/**
	 * Registers a new instance on an existing dimension. It returns false when the server is not
	 * ready, the id is invalid or taken, maxActiveInstances is reached, or the dimension has no
	 * level. Timeouts are clamped, so an idle value of 5 becomes 20 and 100000 becomes 72000.
	 * lastParticipantTick starts at the current counter, so the idle countdown begins at creation.
	 */
	public static boolean create(MinecraftServer server, String id, String dimension,
			int idleTimeoutTicks, int reconnectGraceTicks) {
		String normalizedId = normalizeId(id);
		if (!ready(server) || normalizedId == null || INSTANCES.containsKey(normalizedId)) {
			return false;
		}
		ChampionsInstanceConfig.Values config = ChampionsInstanceConfig.get();
		if (INSTANCES.size() >= config.maxActiveInstances) {
			return false;
		}
		// A null dimension is parsed as an empty string instead of throwing. The null check below
		// is how an unusable string is rejected.
		ResourceLocation dimensionId = ResourceLocation.m_135820_(dimension == null ? "" : dimension.trim());
		if (dimensionId == null) {
			return false;
		}
		ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
		if (server.m_129880_(key) == null) {
			return false;
		}
		int idle = clamp(idleTimeoutTicks, 20, 72_000);
		int reconnect = clamp(reconnectGraceTicks, 20, 12_000);
		INSTANCES.put(normalizedId, new ActiveInstance(normalizedId, UUID.randomUUID(), key, idle, reconnect,
				server.m_129921_()));
		// ChampionsInstanceContext is resynced after every change to the set of live ids: here, in
		// destroy, at start and at stop.
		ChampionsInstanceContext.resyncActiveInstances();
		debug("created id=%s dimension=%s", normalizedId, dimensionId);
		// The event is posted after the map insert, so the snapshot reflects the stored entry.
		// post swallows listener exceptions, so creation stands even if a listener fails.
		post(new ChampionsInstanceEvent(ChampionsInstanceEvent.Type.CREATED,
				snapshot(INSTANCES.get(normalizedId)), null, "create"));
		return true;
	}

	/**
	 * The id is normalized first, so " arena:a " and "arena:a" name the same instance.
	 */
	public static boolean exists(String id) {
		String normalized = normalizeId(id);
		return normalized != null && INSTANCES.containsKey(normalized);
	}

	/**
	 * Puts a player into an instance as participant or observer. The player must already stand in
	 * the instance's dimension, because this method does not move them. Capacity counts present
	 * participants plus other players' live participant reservations. With a maximum of 4, two
	 * present and two reserved, a new participant is refused, while observers and players already
	 * listed are always admitted.
	 */
	public static boolean join(ServerPlayer player, String id, boolean observer) {
		if (player == null || !ready(player.m_20194_())) {
			return false;
		}
		String normalizedId = normalizeId(id);
		ActiveInstance target = normalizedId == null ? null : INSTANCES.get(normalizedId);
		if (target == null || player.m_9236_().m_46472_() != target.dimension) {
			return false;
		}
		ChampionsInstanceConfig.Values config = ChampionsInstanceConfig.get();
		// reservedParticipants leaves out this player's own reservation, so a player rejoining
		// during their grace period is not counted twice.
		if (!observer && !target.participants.contains(player.m_20148_())
				&& target.participants.size() + reservedParticipants(target, player.m_20148_(),
						player.m_20194_().m_129921_()) >= config.maxPlayersPerInstance) {
			return false;
		}
		// The previous membership is dropped first, with sync false so no interim GLOBAL packet is
		// sent. Combat state and the player's projectiles are then cleared, so nothing from the
		// old context carries over.
		leaveInternal(player, false);
		clearPlayerCombat(player);
		removePlayerProjectiles(player);
		ChampionsInstanceMembership membership = new ChampionsInstanceMembership(target.id, target.generation,
				observer ? ChampionsInstanceMode.OBSERVER : ChampionsInstanceMode.PARTICIPANT, false);
		// The tag is written before the sets change. From here membership() reports the new
		// instance, because it reads only the tag and the registry.
		write(player, membership);
		if (observer) {
			target.observers.add(player.m_20148_());
		} else {
			target.participants.add(player.m_20148_());
			// Only participants refresh the idle clock, so observers alone do not keep an instance
			// alive.
			target.lastParticipantTick = player.m_20194_().m_129921_();
		}
		// An explicit join consumes any pending reservation.
		RESERVATIONS.remove(player.m_20148_());
		syncMembership(player, membership);
		ChampionsVisualService.onInstanceMembershipChanged(player);
		post(new ChampionsInstanceEvent(ChampionsInstanceEvent.Type.MEMBERSHIP_CHANGED,
				snapshot(target), player.m_20148_(), observer ? "observe" : "join"));
		debug("join player=%s id=%s mode=%s", player.m_36316_().getName(), normalizedId, membership.mode());
		return true;
	}

	/**
	 * The public path syncs GLOBAL to the client even when the player was in no instance, in which
	 * case it returns false.
	 */
	public static boolean leave(ServerPlayer player) {
		return leaveInternal(player, true);
	}

	/**
	 * Tags a non-player entity as a participant. Owned entities are discarded when the instance is
	 * destroyed; bound ones only lose the tag. The maxOwnedEntitiesPerInstance cap applies only to
	 * newly owned entities, not to one already in the owned set. Entities whose level reports
	 * m_5776_ are refused.
	 */
	public static boolean bind(Entity entity, String id, boolean owned) {
		if (entity == null || entity instanceof Player || entity.m_9236_().m_5776_()) {
			return false;
		}
		String normalizedId = normalizeId(id);
		ActiveInstance target = normalizedId == null ? null : INSTANCES.get(normalizedId);
		if (target == null || entity.m_9236_().m_46472_() != target.dimension) {
			return false;
		}
		if (owned && !target.owned.contains(entity.m_20148_())
				&& target.owned.size() >= ChampionsInstanceConfig.get().maxOwnedEntitiesPerInstance) {
			return false;
		}
		// detach removes the UUID from every set of its old instance. Moving an entity to another
		// instance, or switching it between owned and bound, therefore leaves no stale entry.
		detach(entity);
		write(entity, new ChampionsInstanceMembership(target.id, target.generation,
				ChampionsInstanceMode.PARTICIPANT, owned));
		(owned ? target.owned : target.bound).add(entity.m_20148_());
		// Binding counts as activity and restarts the idle timeout.
		target.lastParticipantTick = serverTick(entity.m_20194_());
		post(new ChampionsInstanceEvent(ChampionsInstanceEvent.Type.ENTITY_BOUND,
				snapshot(target), entity.m_20148_(), owned ? "bind_owned" : "bind"));
		return true;
	}

	/**
	 * Accepts entities with a live instance tag or a shared-visual tag, and removes the tag. A tag
	 * from a dead generation reads as GLOBAL here, so the method returns false. The unbound event
	 * is only posted when the old instance is still live.
	 */
	public static boolean unbind(Entity entity) {
		if (entity == null || entity instanceof Player) {
			return false;
		}
		ChampionsInstanceMembership old = membership(entity);
		if (!old.isInstance() && old.mode() != ChampionsInstanceMode.SHARED_VISUAL) {
			return false;
		}
		ActiveInstance target = old.isInstance() ? INSTANCES.get(old.instanceId()) : null;
		detach(entity);
		clear(entity);
		if (target != null) {
			post(new ChampionsInstanceEvent(ChampionsInstanceEvent.Type.ENTITY_UNBOUND,
					snapshot(target), entity.m_20148_(), "unbind"));
		}
		return true;
	}

	/**
	 * Marks an entity as shared-visual after removing it from any instance sets. sweepBindings and
	 * onJoinLevel skip such tags.
	 */
	public static boolean share(Entity entity) {
		if (entity == null || entity instanceof Player || entity.m_9236_().m_5776_()) {
			return false;
		}
		detach(entity);
		write(entity, ChampionsInstanceMembership.SHARED);
		return true;
	}

	/**
	 * Only removes a shared-visual tag; instance tags are left alone.
	 */
	public static boolean unshare(Entity entity) {
		if (entity == null || membership(entity).mode() != ChampionsInstanceMode.SHARED_VISUAL) {
			return false;
		}
		clear(entity);
		return true;
	}

	/**
	 * Sets the flag that allowsBlockInteraction reads. It starts false for new instances, so block
	 * clicks inside an instance are denied until this enables them.
	 */
	public static boolean setBlockInteraction(String id, boolean enabled) {
		String normalizedId = normalizeId(id);
		ActiveInstance value = normalizedId == null ? null : INSTANCES.get(normalizedId);
		if (value == null) {
			return false;
		}
		value.allowBlockInteraction = enabled;
		return true;
	}

	/**
	 * PvP starts enabled. When disabled, canInteract blocks player-on-player actions within the
	 * same generation unless the duel guard allows them.
	 */
	public static boolean setPlayerPvp(String id, boolean enabled) {
		String normalizedId = normalizeId(id);
		ActiveInstance value = normalizedId == null ? null : INSTANCES.get(normalizedId);
		if (value == null) {
			return false;
		}
		value.allowPlayerPvp = enabled;
		return true;
	}

	/**
	 * Floors the block coordinates and shifts by 4 to get chunk coordinates: x = -0.5 gives -1 >>
	 * 4 = -1, and x = 31.9 gives 31 >> 4 = 1. A ticket is requested only the first time a chunk is
	 * added for this instance, owned by the generation UUID. If the request fails, the key is
	 * removed so a later call can retry.
	 */
	public static boolean forceChunk(MinecraftServer server, String id, double x, double z) {
		if (!ready(server) || !Double.isFinite(x) || !Double.isFinite(z)) {
			return false;
		}
		String normalizedId = normalizeId(id);
		ActiveInstance instance = normalizedId == null ? null : INSTANCES.get(normalizedId);
		ServerLevel level = instance == null ? null : server.m_129880_(instance.dimension);
		if (level == null) {
			return false;
		}
		int chunkX = (int) Math.floor(x) >> 4;
		int chunkZ = (int) Math.floor(z) >> 4;
		long chunkKey = ChunkPos.m_45589_(chunkX, chunkZ);
		if (instance.forcedChunks.add(chunkKey)) {
			if (!ForgeChunkManager.forceChunk(level, "dragonminez", instance.generation,
					chunkX, chunkZ, true, true)) {
				instance.forcedChunks.remove(chunkKey);
				return false;
			}
		}
		// The load request and the returned status run even when the ticket already existed, so
		// repeated calls report the chunk's current state.
		level.m_6325_(chunkX, chunkZ);
		return level.m_7232_(chunkX, chunkZ);
	}

	/**
	 * Tears an instance down. It is removed from the map and the context is resynced first, so
	 * every tag of this generation reads as GLOBAL from then on. Then come reservation removal,
	 * resetting online members, discarding owned entities, untagging bound ones, a level sweep for
	 * tracked-set misses, ticket release and cosmos and visual cleanup. The DESTROYED event is
	 * posted last.
	 */
	public static boolean destroy(MinecraftServer server, String id) {
		if (!ready(server)) {
			return false;
		}
		String normalizedId = normalizeId(id);
		ActiveInstance instance = normalizedId == null ? null : INSTANCES.remove(normalizedId);
		if (instance == null) {
			return false;
		}
		ChampionsInstanceContext.resyncActiveInstances();
		ChampionsInstanceSnapshot removed = snapshot(instance);
		// Reservations are matched by generation, so reservations for a newer instance with the
		// same id survive.
		RESERVATIONS.entrySet().removeIf(entry -> entry.getValue().generation().equals(instance.generation));
		// The union visits a UUID in both sets only once. Offline members keep their tag until
		// onLogin finds no matching instance and clears it.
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
		// A copy is iterated so that any change to these sets during discarding cannot disturb the
		// loop.
		for (UUID entityId : new ArrayList<>(instance.owned)) {
			Entity entity = findEntity(server, entityId);
			if (entity != null) {
				entity.m_146870_();
			}
		}
		for (UUID entityId : new ArrayList<>(instance.bound)) {
			Entity entity = findEntity(server, entityId);
			if (entity != null) {
				clear(entity);
			}
		}
		ServerLevel instanceLevel = server.m_129880_(instance.dimension);
		if (instanceLevel != null) {
			// The sweep matches this exact id and generation, catching loaded entities that carry
			// the tag but are missing from owned or bound. Only owned discards are counted.
			int swept = sweepBindings(instanceLevel, instance.id, instance.generation);
			if (swept > 0) {
				System.out.println("[DMZ Champions Instances] destroy id=" + instance.id
						+ " discarded " + swept + " untracked owned entities");
			}
			// Release uses the same mod id and generation owner as forceChunk, so the tickets
			// match.
			for (long chunkKey : instance.forcedChunks) {
				ChunkPos chunk = new ChunkPos(chunkKey);
				ForgeChunkManager.forceChunk(instanceLevel, "dragonminez", instance.generation,
						chunk.f_45578_, chunk.f_45579_, false, true);
			}
			instance.forcedChunks.clear();
		}
		ChampionsCosmosService.onInstanceDestroyed(instance.generation);
		ChampionsVisualService.clearInstance(instance.generation, server);
		post(new ChampionsInstanceEvent(ChampionsInstanceEvent.Type.DESTROYED, removed, null, "destroy"));
		debug("destroyed id=%s generation=%s", instance.id, instance.generation);
		return true;
	}

	/**
	 * Server-thread sweep of tagged entities in this level whose instance generation is no longer active.
	 * Owned entities are discarded, bound ones lose their tag. Returns -1 when not on the server thread.
	 */
	public static int discardOrphans(ServerLevel level) {
		if (level == null || level.m_7654_() == null || !level.m_7654_().m_18695_()) {
			return -1;
		}
		// Null id and generation switch sweepBindings into orphan mode.
		return sweepBindings(level, null, null);
	}

	/**
	 * Collects tagged non-player entities in two modes. With a generation, a tag matches when both
	 * its id and generation equal the arguments. With null, a tag matches when its id has no live
	 * instance or a different generation. If a tag holds arena:a and G1 while the live arena:a has
	 * G2, orphan mode matches it, and so does destroy mode called with G1. Shared-visual tags and
	 * tags without GENERATION are skipped.
	 */
	private static int sweepBindings(ServerLevel level, String id, UUID generation) {
		List<Entity> owned = new ArrayList<>();
		List<Entity> bound = new ArrayList<>();
		for (Entity entity : level.m_8583_()) {
			if (entity == null || entity instanceof Player || entity.m_213877_()) {
				continue;
			}
			CompoundTag data = entity.getPersistentData();
			if (!data.m_128425_(ROOT, 10)) {
				continue;
			}
			CompoundTag root = data.m_128469_(ROOT);
			if (!root.m_128403_(GENERATION) || ChampionsInstanceMode.SHARED_VISUAL.name().equals(root.m_128461_(MODE))) {
				continue;
			}
			String taggedId = root.m_128461_(ID).trim();
			UUID taggedGeneration = root.m_128342_(GENERATION);
			boolean matches;
			if (generation != null) {
				matches = generation.equals(taggedGeneration) && taggedId.equals(id);
			} else {
				ActiveInstance active = INSTANCES.get(taggedId);
				matches = active == null || !active.generation.equals(taggedGeneration);
			}
			// Matches are gathered first and acted on after the loop, so the level's entity
			// iterable is not changed while it is being walked.
			if (matches) {
				(root.m_128471_(OWNED) ? owned : bound).add(entity);
			}
		}
		for (Entity entity : owned) {
			entity.m_146870_();
		}
		for (Entity entity : bound) {
			clear(entity);
		}
		// The count covers only discarded owned entities; untagged bound ones are not counted.
		return owned.size();
	}

	/**
	 * Resolves an entity's effective membership from its tag. It returns GLOBAL for null, no tag,
	 * an unknown mode string, no GENERATION, or an id and generation that do not match a live
	 * instance. Any shared-visual tag returns SHARED. A re-created instance gets a new generation,
	 * so tags from the earlier one resolve to GLOBAL.
	 */
	public static ChampionsInstanceMembership membership(Entity entity) {
		if (entity == null) {
			return ChampionsInstanceMembership.GLOBAL;
		}
		CompoundTag persistent = entity.getPersistentData();
		if (!persistent.m_128425_(ROOT, 10)) {
			return ChampionsInstanceMembership.GLOBAL;
		}
		CompoundTag root = persistent.m_128469_(ROOT);
		ChampionsInstanceMode mode;
		try {
			mode = ChampionsInstanceMode.valueOf(root.m_128461_(MODE));
		} catch (Exception ignored) {
			return ChampionsInstanceMembership.GLOBAL;
		}
		if (mode == ChampionsInstanceMode.SHARED_VISUAL) {
			return ChampionsInstanceMembership.SHARED;
		}
		if (!root.m_128403_(GENERATION)) {
			return ChampionsInstanceMembership.GLOBAL;
		}
		String id = root.m_128461_(ID).trim();
		UUID generation = root.m_128342_(GENERATION);
		ActiveInstance active = id == null ? null : INSTANCES.get(id);
		if (active == null || !active.generation.equals(generation)) {
			return ChampionsInstanceMembership.GLOBAL;
		}
		return new ChampionsInstanceMembership(id, generation, mode, root.m_128471_(OWNED));
	}

	/**
	 * The self flag is true when viewer and target are the same object or m_7306_ holds. The admin
	 * flag lets ChampionsInstanceRules widen the view.
	 */
	public static boolean canSee(Player viewer, Entity target) {
		return viewer != null && target != null && ChampionsInstanceRules.canSee(membership(viewer),
				membership(target), viewer == target || viewer.m_7306_(target),
				hasAdministrativeView(viewer));
	}

	/**
	 * Null or self pairs are always allowed. A player's projectile carries its owner's authority:
	 * if the projectile is untagged but the owner is instanced, the owner's membership is used for
	 * it. For example, a untagged arrow shot by a player in instance A at a mob in A passes both
	 * checks. When the source is a projectile, the owner must also pass against the target.
	 */
	public static boolean canInteract(Entity source, Entity target) {
		if (source == null || target == null || source == target || source.m_7306_(target)) {
			return true;
		}
		ChampionsInstanceMembership sourceMembership = membership(source);
		ChampionsInstanceMembership targetMembership = membership(target);
		Entity playerAuthority = source instanceof Projectile projectile
				&& projectile.m_19749_() instanceof Player ? projectile.m_19749_() : source;
		ChampionsInstanceMembership authorityMembership = playerAuthority == source
				? sourceMembership : membership(playerAuthority);
		if (source instanceof Projectile && !sourceMembership.isInstance()
				&& authorityMembership.isInstance()) {
			sourceMembership = authorityMembership;
		}
		// PvP gating applies only between two players of the same generation. With PvP off, a hit
		// is refused unless the duel guard both marks the instance as a duel and allows this pair.
		if (playerAuthority instanceof Player && target instanceof Player
				&& authorityMembership.isInstance() && authorityMembership.sameGeneration(targetMembership)) {
			ActiveInstance instance = INSTANCES.get(authorityMembership.instanceId());
			if (instance != null && !instance.allowPlayerPvp
					&& (!ChampionsDuelBossGuard.duelInstance(playerAuthority)
							|| !ChampionsDuelBossGuard.playerDamageAllowed(
							(LivingEntity) playerAuthority, (LivingEntity) target))) {
				return false;
			}
		}
		return ChampionsInstanceRules.canInteract(sourceMembership, targetMembership)
				&& (playerAuthority == source
				|| ChampionsInstanceRules.canInteract(authorityMembership, targetMembership));
	}

	/**
	 * Judges the target against whatever membership ChampionsInstanceContext currently reports,
	 * not against a given entity.
	 */
	public static boolean canInteractFromContext(Entity target) {
		if (target == null) {
			return false;
		}
		return ChampionsInstanceRules.canInteract(ChampionsInstanceContext.current(), membership(target));
	}

	/**
	 * Admin viewers and a GLOBAL context see everything. Otherwise the viewer's membership is
	 * compared with the context, with the self flag false.
	 */
	public static boolean canSeeFromContext(Player viewer) {
		if (viewer == null) {
			return false;
		}
		if (hasAdministrativeView(viewer)) {
			return true;
		}
		ChampionsInstanceMembership source = ChampionsInstanceContext.current();
		if (source.mode() == ChampionsInstanceMode.GLOBAL) {
			return true;
		}
		return ChampionsInstanceRules.canSee(membership(viewer), source, false);
	}

	/**
	 * Observers are always refused and players with no instance membership always allowed.
	 * Instanced players follow their instance's allowBlockInteraction flag.
	 */
	public static boolean allowsBlockInteraction(Player player) {
		ChampionsInstanceMembership membership = membership(player);
		if (membership.mode() == ChampionsInstanceMode.OBSERVER) {
			return false;
		}
		if (!membership.isInstance()) {
			return true;
		}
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
	 * Counts participants only. -1 separates an unknown id from an empty instance.
	 */
	public static int playerCount(String id) {
		String normalizedId = normalizeId(id);
		ActiveInstance value = normalizedId == null ? null : INSTANCES.get(normalizedId);
		return value == null ? -1 : value.participants.size();
	}

	/**
	 * Owned plus bound non-player entities, or -1 for an unknown id.
	 */
	public static int entityCount(String id) {
		String normalizedId = normalizeId(id);
		ActiveInstance value = normalizedId == null ? null : INSTANCES.get(normalizedId);
		return value == null ? -1 : value.owned.size() + value.bound.size();
	}

	/**
	 * An immutable copy in creation order, so callers can destroy while iterating it.
	 */
	public static List<String> instanceIds() {
		return List.copyOf(INSTANCES.keySet());
	}

	public static ChampionsInstanceSnapshot snapshot(String id) {
		String normalizedId = normalizeId(id);
		ActiveInstance value = normalizedId == null ? null : INSTANCES.get(normalizedId);
		return value == null ? null : snapshot(value);
	}

	public static List<ChampionsInstanceSnapshot> snapshots() {
		return INSTANCES.values().stream().map(ChampionsInstanceService::snapshot).toList();
	}

	/**
	 * May include reservations past their deadline that the tick has not purged yet.
	 */
	public static List<ChampionsInstanceReservationSnapshot> reservations() {
		return RESERVATIONS.entrySet().stream()
				.map(entry -> new ChampionsInstanceReservationSnapshot(entry.getKey(),
						entry.getValue().generation(), entry.getValue().deadline(), entry.getValue().participant()))
				.toList();
	}

	public static UUID generation(String id) {
		String normalizedId = normalizeId(id);
		ActiveInstance value = normalizedId == null ? null : INSTANCES.get(normalizedId);
		return value == null ? null : value.generation;
	}

	/**
	 * Same test as canViewOwnGeneration, except that administrative view grants every generation.
	 */
	public static boolean canViewGeneration(ServerPlayer player, UUID generation) {
		if (player == null || generation == null) {
			return false;
		}
		if (hasAdministrativeView(player)) {
			return true;
		}
		ChampionsInstanceMembership membership = membership(player);
		return membership.isInstance() && generation.equals(membership.generation());
	}

	public static boolean canViewOwnGeneration(ServerPlayer player, UUID generation) {
		if (player == null || generation == null) {
			return false;
		}
		ChampionsInstanceMembership membership = membership(player);
		return membership.isInstance() && generation.equals(membership.generation());
	}

	/**
	 * Returns true even when nothing changed. The visual refresh only runs when the set actually
	 * changed.
	 */
	public static boolean setAdministrativeView(ServerPlayer player, boolean enabled) {
		if (player == null || !ready(player.m_20194_())) {
			return false;
		}
		boolean changed = enabled ? ADMIN_VIEWERS.add(player.m_20148_()) : ADMIN_VIEWERS.remove(player.m_20148_());
		if (changed) {
			ChampionsVisualService.onInstanceMembershipChanged(player);
		}
		debug("admin_view player=%s enabled=%s", player.m_36316_().getName(), enabled);
		return true;
	}

	public static boolean hasAdministrativeView(Player player) {
		return player != null && ADMIN_VIEWERS.contains(player.m_20148_());
	}

	/**
	 * A malformed UUID string yields null instead of an exception.
	 */
	public static Entity findEntity(MinecraftServer server, String uuid) {
		try {
			return findEntity(server, UUID.fromString(uuid));
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Searches each loaded level in server order and returns the first match.
	 */
	public static Entity findEntity(MinecraftServer server, UUID uuid) {
		if (server == null || uuid == null) {
			return null;
		}
		for (ServerLevel level : server.m_129785_()) {
			Entity found = level.m_8791_(uuid);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * tickEntity and runScoped both hand the entity and action to ChampionsInstanceContext.run.
	 */
	public static void tickEntity(Entity entity, Runnable tick) {
		ChampionsInstanceContext.run(entity, tick);
	}

	public static void runScoped(Entity source, Runnable action) {
		ChampionsInstanceContext.run(source, action);
	}

	/**
	 * Handles a new untagged non-player entity. The parent is the projectile owner's membership,
	 * or otherwise the current context. An instanced parent makes the entity an owned participant.
	 * If the parent's instance is gone, has another generation or is at its owned cap, the entity
	 * is discarded instead of joining the shared world untagged.
	 */
	private static void inherit(Entity entity) {
		if (entity == null || entity instanceof Player || membership(entity).mode() != ChampionsInstanceMode.GLOBAL) {
			return;
		}
		ChampionsInstanceMembership parent = ChampionsInstanceMembership.GLOBAL;
		if (entity instanceof Projectile projectile && projectile.m_19749_() != null) {
			parent = membership(projectile.m_19749_());
		}
		if (!parent.isInstance()) {
			parent = ChampionsInstanceContext.current();
		}
		if (!parent.isInstance()) {
			return;
		}
		ActiveInstance instance = INSTANCES.get(parent.instanceId());
		if (instance == null || !instance.generation.equals(parent.generation())
				|| instance.owned.size() >= ChampionsInstanceConfig.get().maxOwnedEntitiesPerInstance) {
			entity.m_146870_();
			return;
		}
		write(entity, new ChampionsInstanceMembership(instance.id, instance.generation,
				ChampionsInstanceMode.PARTICIPANT, true));
		instance.owned.add(entity.m_20148_());
	}

	/**
	 * Returns false when the player has no live membership; with sync it still sends GLOBAL so the
	 * client agrees. The tag is cleared only after combat and projectile cleanup.
	 */
	private static boolean leaveInternal(ServerPlayer player, boolean sync) {
		if (player == null) {
			return false;
		}
		ChampionsInstanceMembership old = membership(player);
		if (!old.isInstance()) {
			if (sync) {
				syncMembership(player, ChampionsInstanceMembership.GLOBAL);
			}
			return false;
		}
		ActiveInstance instance = INSTANCES.get(old.instanceId());
		if (instance != null) {
			instance.participants.remove(player.m_20148_());
			instance.observers.remove(player.m_20148_());
			// A departing participant counts as activity. With idle 200 and a departure at 1000,
			// and no reservations, the first check at or after 1200 destroys the instance.
			if (old.mode() != ChampionsInstanceMode.OBSERVER) {
				instance.lastParticipantTick = serverTick(player.m_20194_());
			}
		}
		RESERVATIONS.remove(player.m_20148_());
		clearPlayerCombat(player);
		removePlayerProjectiles(player);
		clear(player);
		if (sync) {
			syncMembership(player, ChampionsInstanceMembership.GLOBAL);
			ChampionsVisualService.onInstanceMembershipChanged(player);
		}
		return true;
	}

	/**
	 * Does nothing unless the entity's tag resolves to a live instance. It then removes the UUID
	 * from all four sets.
	 */
	private static void detach(Entity entity) {
		ChampionsInstanceMembership old = membership(entity);
		if (!old.isInstance()) {
			return;
		}
		ActiveInstance instance = INSTANCES.get(old.instanceId());
		if (instance == null) {
			return;
		}
		instance.participants.remove(entity.m_20148_());
		instance.observers.remove(entity.m_20148_());
		instance.owned.remove(entity.m_20148_());
		instance.bound.remove(entity.m_20148_());
	}

	/**
	 * Builds a fresh compound and replaces the old one, so no field from an earlier membership
	 * remains. ID and GENERATION are only written for instance memberships; membership() and
	 * sweepBindings treat a missing GENERATION as not instanced.
	 */
	private static void write(Entity entity, ChampionsInstanceMembership membership) {
		CompoundTag root = new CompoundTag();
		root.m_128359_(MODE, membership.mode().name());
		root.m_128379_(OWNED, membership.owned());
		if (membership.isInstance()) {
			root.m_128359_(ID, membership.instanceId());
			root.m_128362_(GENERATION, membership.generation());
		}
		entity.getPersistentData().m_128365_(ROOT, root);
	}

	/**
	 * Removing the whole compound makes membership() report GLOBAL.
	 */
	private static void clear(Entity entity) {
		if (entity != null) {
			entity.getPersistentData().m_128473_(ROOT);
		}
	}

	/**
	 * merge starts at 1 and adds 1 per call, so three syncs send epochs 1, 2 and 3.
	 */
	private static void syncMembership(ServerPlayer player, ChampionsInstanceMembership membership) {
		long epoch = CLIENT_EPOCHS.merge(player.m_20148_(), 1L, Long::sum);
		NetworkHandler.sendToPlayer(new ChampionsInstanceMembershipS2C(membership.instanceId(),
				membership.generation(), membership.mode(), epoch), player);
	}

	/**
	 * Cancels the player's combat-engine participation with reason instance_change, resets combat
	 * and dash state and releases any coordinator claim. Join, leave and destroy all call it.
	 */
	private static void clearPlayerCombat(ServerPlayer player) {
		if (player == null) {
			return;
		}
		MinecraftServer server = player.m_20194_();
		ChampionsCombatEngine.cancelParticipant(server, player.m_20148_(), "instance_change");
		ChampionsCombatService.clearStaleState(player);
		SuperDashService.clearStaleState(player);
		ChampionsCombatCoordinator.release(player.m_20148_(), null);
	}

	/**
	 * Only scans the player's current level. Projectiles are collected first and discarded after
	 * the scan.
	 */
	private static void removePlayerProjectiles(ServerPlayer player) {
		if (!(player.m_9236_() instanceof ServerLevel level)) {
			return;
		}
		List<Entity> owned = new ArrayList<>();
		for (Entity entity : level.m_8583_()) {
			if (entity instanceof Projectile projectile && projectile.m_19749_() != null
					&& projectile.m_19749_().m_20148_().equals(player.m_20148_())) {
				owned.add(entity);
			}
		}
		owned.forEach(Entity::m_146870_);
	}

	/**
	 * Reloads config and wipes all static state, since these maps are static and outlive a single
	 * server run. Tags saved on entities are left to onJoinLevel and onLogin, which find no
	 * matching instance.
	 */
	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		ChampionsInstanceConfig.load();
		INSTANCES.clear();
		RESERVATIONS.clear();
		CLIENT_EPOCHS.clear();
		ADMIN_VIEWERS.clear();
		ChampionsInstanceContext.resyncActiveInstances();
	}

	/**
	 * Runs at highest priority, so tags are reconciled before other listeners see the entity.
	 * Shared-visual tags pass untouched. A tag matching a live instance re-registers the entity in
	 * its set, as when a chunk reloads. A stale tag is cleared, and an untagged entity goes
	 * through inherit.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onJoinLevel(EntityJoinLevelEvent event) {
		if (event.getLevel().m_5776_()) {
			return;
		}
		Entity entity = event.getEntity();
		if (entity instanceof Player) {
			return;
		}
		CompoundTag data = entity.getPersistentData();
		if (data.m_128425_(ROOT, 10)) {
			CompoundTag root = data.m_128469_(ROOT);
			if (ChampionsInstanceMode.SHARED_VISUAL.name().equals(root.m_128461_(MODE))) {
				return;
			}
			ChampionsInstanceMembership membership = membership(entity);
			if (membership.isInstance()) {
				ActiveInstance instance = INSTANCES.get(membership.instanceId());
				if (instance == null || !instance.generation.equals(membership.generation())) {
					boolean staleOwned = root.m_128471_(OWNED);
					clear(entity);
					if (staleOwned && !(entity instanceof Player)) {
						event.setCanceled(true);
					}
					return;
				}
				if (entity instanceof Player) {
					if (membership.mode() == ChampionsInstanceMode.OBSERVER) {
						instance.observers.add(entity.m_20148_());
					} else {
						instance.participants.add(entity.m_20148_());
					}
				} else {
					(membership.owned() ? instance.owned : instance.bound).add(entity.m_20148_());
				}
				return;
			}
			// For example, an owned mob saved during generation G1 and loaded after a restart
			// resolves to GLOBAL. Its tag is cleared and its join canceled, while a stale bound
			// entity just stays as an untagged entity.
			boolean staleOwned = root.m_128471_(OWNED);
			clear(entity);
			if (staleOwned && !(entity instanceof Player)) {
				event.setCanceled(true);
				return;
			}
		}
		inherit(entity);
		// inherit discards an entity its parent instance cannot take; m_213877_ detects that, and
		// the join is canceled.
		if (entity.m_213877_()) {
			event.setCanceled(true);
		}
	}

	/**
	 * The UUID leaves the instance sets only when the removal reason's m_146965_ holds. Other
	 * departures keep it listed for the entity's return.
	 */
	@SubscribeEvent
	public static void onEntityLeave(EntityLeaveLevelEvent event) {
		Entity entity = event.getEntity();
		if (event.getLevel().m_5776_() || entity instanceof Player) {
			return;
		}
		Entity.RemovalReason reason = entity.m_146911_();
		if (reason != null && reason.m_146965_()) {
			detach(entity);
		}
	}

	/**
	 * Attack and hurt both go through canDamage at highest priority, so refused damage is canceled
	 * before lower listeners run.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onAttack(LivingAttackEvent event) {
		if (!canDamage(event.getSource(), event.getEntity())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onHurt(LivingHurtEvent event) {
		if (!canDamage(event.getSource(), event.getEntity())) {
			event.setCanceled(true);
		}
	}

	/**
	 * Returns false for null inputs and whenever the duel guard refuses. Authority is the causing
	 * entity, or that projectile's owner, or the direct projectile's owner, or finally the direct
	 * entity. For a projectile owned by player P with no causing entity, P is the authority, and
	 * both P and the projectile must be allowed to interact with the victim. Damage with neither
	 * entity only faces the duel guard.
	 */
	public static boolean canDamage(DamageSource source, Entity victim) {
		if (source == null || victim == null) {
			return false;
		}
		if (victim instanceof LivingEntity living
				&& !ChampionsDuelBossGuard.playerDamageAllowed(
						ChampionsDuelBossGuard.resolveAttacker(null, source), living)) {
			return false;
		}
		Entity authority = source.m_7639_();
		Entity direct = source.m_7640_();
		if (authority instanceof Projectile projectile && projectile.m_19749_() != null) {
			authority = projectile.m_19749_();
		}
		if (authority == null && direct instanceof Projectile directProjectile) {
			authority = directProjectile.m_19749_();
		}
		if (authority == null) {
			authority = direct;
		}
		if (authority != null && !ChampionsRegionApi.isCombatAllowed(authority, victim)) {
			return false;
		}
		return (authority == null || canInteract(authority, victim))
				&& (direct == null || direct == authority || canInteract(direct, victim))
				&& !worldGuardDeniesPlayerDamage(source, victim);
	}

	/**
	 * Only applies between two players, where the attacker may be the owner of a causing or direct
	 * projectile. Profile names are passed to ChampionsRegionApi.isPvpDenied.
	 */
	private static boolean worldGuardDeniesPlayerDamage(DamageSource damageSource, Entity victim) {
		if (!(victim instanceof ServerPlayer victimPlayer) || damageSource == null) {
			return false;
		}
		Entity attacker = damageSource.m_7639_();
		if (attacker instanceof Projectile projectile
				&& projectile.m_19749_() instanceof ServerPlayer owner) {
			attacker = owner;
		}
		if (!(attacker instanceof ServerPlayer)) {
			Entity direct = damageSource.m_7640_();
			if (direct instanceof Projectile directProjectile
					&& directProjectile.m_19749_() instanceof ServerPlayer directOwner) {
				attacker = directOwner;
			}
		}
		if (!(attacker instanceof ServerPlayer attackerPlayer)) {
			return false;
		}
		// Region PVP denial between two players, also when the attacker fired a projectile.
		return ChampionsRegionApi.isPvpDenied(attackerPlayer.m_36316_().getName(),
				victimPlayer.m_36316_().getName());
	}

	/**
	 * Heals are only checked inside a non-global context. Healing from the global context is never
	 * canceled here.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onHeal(LivingHealEvent event) {
		ChampionsInstanceMembership context = ChampionsInstanceContext.current();
		if (context.mode() != ChampionsInstanceMode.GLOBAL && !canInteractFromContext(event.getEntity())) {
			event.setCanceled(true);
		}
	}

	/**
	 * The new target is replaced with null instead of canceling, so a mob drops a target it may
	 * not interact with.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onTarget(LivingChangeTargetEvent event) {
		if (event.getNewTarget() != null && !canInteract(event.getEntity(), event.getNewTarget())) {
			event.setNewTarget(null);
		}
	}

	/**
	 * Only entity hits are checked; block hits proceed.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onProjectileImpact(ProjectileImpactEvent event) {
		if (event.getRayTraceResult() instanceof EntityHitResult hit
				&& !canInteract(event.getProjectile(), hit.m_82443_())) {
			event.setCanceled(true);
		}
	}

	/**
	 * Explosions from untagged sources are not touched. If the affected-entity list refuses
	 * removal, the exception is ignored and the cleared block list still applies.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onExplosion(ExplosionEvent.Detonate event) {
		Entity source = event.getExplosion().m_253049_();
		if (source == null) {
			return;
		}
		ChampionsInstanceMembership membership = membership(source);
		if (!membership.isInstance()) {
			return;
		}
		// Instanced explosions break no blocks and only hit entities the source may interact with.
		event.getAffectedBlocks().clear();
		try {
			event.getAffectedEntities().removeIf(entity -> !canInteract(source, entity));
		} catch (UnsupportedOperationException ignored) {
		}
	}

	/**
	 * Pickups count as interaction between the player and the item entity.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPickup(EntityItemPickupEvent event) {
		if (!canInteract(event.getEntity(), event.getItem())) {
			event.setCanceled(true);
		}
	}

	/**
	 * Both entity-interaction events use the same check, so neither bypasses the other.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
		if (!canInteract(event.getEntity(), event.getTarget())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
		if (!canInteract(event.getEntity(), event.getTarget())) {
			event.setCanceled(true);
		}
	}

	/**
	 * Left and right block clicks are both gated by the player's block permission.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLeftBlock(PlayerInteractEvent.LeftClickBlock event) {
		if (!allowsBlockInteraction(event.getEntity())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRightBlock(PlayerInteractEvent.RightClickBlock event) {
		if (!allowsBlockInteraction(event.getEntity())) {
			event.setCanceled(true);
		}
	}

	/**
	 * The reservation is always removed. Membership is restored only when the reservation is
	 * unexpired, the instance is live with the same generation, the player is in its dimension and
	 * capacity allows. Logging out at 1000 with grace 600 gives a deadline of 1600, so a login at
	 * 1500 restores and one at 1700 clears the tag. Without a restore the tag is cleared and
	 * GLOBAL is synced.
	 */
	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		ChampionsInstanceMembership persisted = membership(player);
		Reservation reservation = RESERVATIONS.remove(player.m_20148_());
		ActiveInstance instance = persisted.isInstance() ? INSTANCES.get(persisted.instanceId()) : null;
		long now = serverTick(player.m_20194_());
		boolean hasCapacity = instance != null
				&& (persisted.mode() == ChampionsInstanceMode.OBSERVER
						|| instance.participants.contains(player.m_20148_())
						|| instance.participants.size() + reservedParticipants(instance, player.m_20148_(), now)
								< ChampionsInstanceConfig.get().maxPlayersPerInstance);
		if (reservation != null && reservation.deadline >= now && instance != null
				&& reservation.generation.equals(instance.generation)
				&& player.m_9236_().m_46472_() == instance.dimension
				&& hasCapacity) {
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

	/**
	 * The player leaves the sets but keeps the tag, so onLogin can restore them. Only PARTICIPANT
	 * mode makes a participant reservation, so an observer's reservation neither holds a slot nor
	 * keeps the instance alive.
	 */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		ADMIN_VIEWERS.remove(player.m_20148_());
		CLIENT_EPOCHS.remove(player.m_20148_());
		ChampionsInstanceMembership membership = membership(player);
		if (!membership.isInstance()) {
			return;
		}
		ActiveInstance instance = INSTANCES.get(membership.instanceId());
		if (instance == null) {
			return;
		}
		instance.participants.remove(player.m_20148_());
		instance.observers.remove(player.m_20148_());
		if (membership.mode() != ChampionsInstanceMode.OBSERVER) {
			instance.lastParticipantTick = serverTick(player.m_20194_());
		}
		RESERVATIONS.put(player.m_20148_(), new Reservation(instance.generation,
				serverTick(player.m_20194_()) + instance.reconnectGraceTicks,
				membership.mode() == ChampionsInstanceMode.PARTICIPANT));
	}

	/**
	 * Only death clones copy the tag to the new player entity; other clones are skipped.
	 */
	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		if (!event.isWasDeath()) {
			return;
		}
		CompoundTag original = event.getOriginal().getPersistentData();
		if (original.m_128425_(ROOT, 10)) {
			event.getEntity().getPersistentData().m_128365_(ROOT, original.m_128469_(ROOT).m_6426_());
		}
	}

	/**
	 * Membership survives respawn only in the instance's dimension; otherwise the player leaves
	 * with a GLOBAL sync.
	 */
	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		ChampionsInstanceMembership membership = membership(player);
		ActiveInstance instance = membership.isInstance() ? INSTANCES.get(membership.instanceId()) : null;
		if (instance != null && player.m_9236_().m_46472_() == instance.dimension) {
			syncMembership(player, membership);
		} else {
			leaveInternal(player, true);
		}
	}

	/**
	 * Any dimension change leaves the instance and drops admin view. Because join requires the
	 * player to be in the dimension already, callers must move the player first and join
	 * afterwards.
	 */
	@SubscribeEvent
	public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			ADMIN_VIEWERS.remove(player.m_20148_());
			leaveInternal(player, true);
		}
	}

	/**
	 * Runs in the END phase on counter values divisible by 20. Expired reservations are purged
	 * before instances are judged. Ids are collected first and destroyed afterwards, because
	 * destroy removes entries from INSTANCES.
	 */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0) {
			return;
		}
		long now = event.getServer().m_129921_();
		RESERVATIONS.entrySet().removeIf(entry -> entry.getValue().deadline < now);
		List<String> expired = new ArrayList<>();
		for (ActiveInstance instance : INSTANCES.values()) {
			boolean reserved = RESERVATIONS.values().stream().anyMatch(value -> reservationKeepsAlive(
					value.participant(), value.generation(), instance.generation, value.deadline(), now));
			if (instance.participants.isEmpty() && !reserved
					&& now - instance.lastParticipantTick >= instance.idleTimeoutTicks) {
				expired.add(instance.id);
			}
		}
		for (String id : expired) {
			destroy(event.getServer(), id);
		}
	}

	/**
	 * Each instance is destroyed through a key copy before the maps are cleared. destroy does
	 * nothing when ready() fails, but the clears below still run.
	 */
	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		for (String id : new ArrayList<>(INSTANCES.keySet())) {
			destroy(event.getServer(), id);
		}
		INSTANCES.clear();
		RESERVATIONS.clear();
		CLIENT_EPOCHS.clear();
		ADMIN_VIEWERS.clear();
		ChampionsInstanceContext.resyncActiveInstances();
	}

	/**
	 * Needs the same m_18695_ check discardOrphans uses, plus the enabled flag from config.
	 */
	private static boolean ready(MinecraftServer server) {
		return server != null && server.m_18695_() && ChampionsInstanceConfig.get().enabled;
	}

	private static boolean validId(String id) {
		return id != null && VALID_ID.matcher(id.trim()).matches();
	}

	/**
	 * Trims and validates, returning null for invalid ids, so every key and lookup uses the
	 * trimmed form.
	 */
	private static String normalizeId(String id) {
		if (id == null) {
			return null;
		}
		String normalized = id.trim();
		return validId(normalized) ? normalized : null;
	}

	/**
	 * Counts unexpired participant reservations of this generation, leaving out excludedPlayer.
	 * With three such reservations, one of them the caller's own, the result is 2.
	 */
	private static int reservedParticipants(ActiveInstance instance, UUID excludedPlayer, long now) {
		int count = 0;
		for (Map.Entry<UUID, Reservation> entry : RESERVATIONS.entrySet()) {
			Reservation reservation = entry.getValue();
			if ((excludedPlayer == null || !excludedPlayer.equals(entry.getKey()))
					&& reservation.participant()
					&& reservation.generation().equals(instance.generation)
					&& reservation.deadline() >= now) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The deadline is inclusive: a reservation whose deadline equals now still keeps its instance
	 * alive.
	 */
	static boolean reservationKeepsAlive(boolean participant, UUID reservationGeneration,
			UUID instanceGeneration, long deadline, long now) {
		return participant && reservationGeneration != null && reservationGeneration.equals(instanceGeneration)
				&& deadline >= now;
	}

	/**
	 * The dimension is exported as its location string. allowPlayerPvp and forcedChunks are not
	 * part of the snapshot.
	 */
	private static ChampionsInstanceSnapshot snapshot(ActiveInstance value) {
		return new ChampionsInstanceSnapshot(value.id, value.generation, value.dimension.m_135782_().toString(),
				value.participants.size(), value.observers.size(), value.owned.size(), value.bound.size(),
				value.lastParticipantTick, value.idleTimeoutTicks, value.reconnectGraceTicks, value.allowBlockInteraction);
	}

	/**
	 * Listener RuntimeExceptions are printed and dropped, so create and destroy never abort after
	 * state has already changed.
	 */
	private static void post(Event event) {
		try {
			MinecraftForge.EVENT_BUS.post(event);
		} catch (RuntimeException failure) {
			System.err.println("[DragonMineZ] Champions instance listener failed: " + failure.getMessage());
		}
	}

	/**
	 * Clamps into [min, max]: clamp(5, 20, 72000) is 20 and clamp(100000, 20, 72000) is 72000.
	 */
	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * A null server gives 0.
	 */
	private static long serverTick(MinecraftServer server) {
		return server == null ? 0L : server.m_129921_();
	}

	/**
	 * The result holds the first set's order, followed by new entries from the second.
	 */
	private static Set<UUID> union(Set<UUID> first, Set<UUID> second) {
		Set<UUID> values = new LinkedHashSet<>(first);
		values.addAll(second);
		return values;
	}

	/**
	 * Enabled by config or by the dragonminez.champions.instanceDebug system property. Formatting
	 * only happens when enabled.
	 */
	private static void debug(String message, Object... args) {
		if (ChampionsInstanceConfig.get().debug || Boolean.getBoolean("dragonminez.champions.instanceDebug")) {
			System.out.println("[DMZ Champions Instances] " + String.format(message, args));
		}
	}

	/**
	 * Generation, deadline and whether the player left as a participant.
	 */
	private record Reservation(UUID generation, long deadline, boolean participant) {
	}

	/**
	 * Mutable state of one live instance. The generation separates successive instances that reuse
	 * the same id. participants and observers hold player UUIDs, owned and bound hold non-player
	 * UUIDs, and forcedChunks holds packed chunk keys with tickets.
	 */
	private static final class ActiveInstance {
		final String id;
		final UUID generation;
		final ResourceKey<Level> dimension;
		final int idleTimeoutTicks;
		final int reconnectGraceTicks;
		final Set<UUID> participants = new LinkedHashSet<>();
		final Set<UUID> observers = new LinkedHashSet<>();
		final Set<UUID> owned = new LinkedHashSet<>();
		final Set<UUID> bound = new LinkedHashSet<>();
		final Set<Long> forcedChunks = new LinkedHashSet<>();
		/**
		 * Refreshed by participant joins, departures and binds, and compared against
		 * idleTimeoutTicks in the tick.
		 */
		long lastParticipantTick;
		/**
		 * Starts false, so block clicks inside a new instance are refused until enabled.
		 */
		boolean allowBlockInteraction;
		boolean allowPlayerPvp = true;

		ActiveInstance(String id, UUID generation, ResourceKey<Level> dimension,
				int idleTimeoutTicks, int reconnectGraceTicks, long now) {
			this.id = id;
			this.generation = generation;
			this.dimension = dimension;
			this.idleTimeoutTicks = idleTimeoutTicks;
			this.reconnectGraceTicks = reconnectGraceTicks;
			this.lastParticipantTick = now;
		}
	}
}
