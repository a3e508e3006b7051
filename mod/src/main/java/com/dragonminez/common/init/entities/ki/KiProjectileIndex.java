package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.util.PerfR2;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-dimension live index of the server's Ki projectiles, so an owner's nearby projectiles can be
 * found by walking a small set instead of scanning entities.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class KiProjectileIndex {

	public static final boolean ENABLED = PerfR2.on("kiOwnerIndex");

	// Only updated from the server thread; off-thread registrations degrade the index instead.
	private static final Store<Level, AbstractKiProjectile> STORE = new Store<>();

	// Set once a projectile registers off the server thread; cleared when the server stops.
	private static volatile boolean degraded;

	private KiProjectileIndex() {
	}

	/** Whether the gated shortcut may read the index. */
	public static boolean usable() {
		return ENABLED && !degraded;
	}

	static void added(AbstractKiProjectile projectile) {
		if (!ENABLED) {
			return;
		}
		Level level = projectile.m_9236_();
		if (level == null || level.m_5776_()) {
			return;
		}
		// The maps are unsynchronized, so an off-thread call is not stored; it turns off reads
		// through usable() until the server stops.
		if (!serverThread(level)) {
			degrade();
			return;
		}
		STORE.add(level, projectile);
	}

	static void removed(AbstractKiProjectile projectile) {
		if (!ENABLED) {
			return;
		}
		Level level = projectile.m_9236_();
		if (level == null || level.m_5776_()) {
			return;
		}
		// Only drop the entry once m_213877_() reports true; otherwise it stays, and the stray
		// pass in ownedNear moves or drops it later.
		if (!projectile.m_213877_()) {
			return;
		}
		if (!serverThread(level)) {
			degrade();
			return;
		}
		STORE.remove(projectile);
	}

	/**
	 * Whether this owner still has a live Ki projectile inside its inflated bounding box. Entries
	 * found removed or in another level during the walk are dropped or moved to their current
	 * level's bucket afterwards.
	 */
	public static boolean ownedNear(Entity owner, double inflate) {
		Level level = owner.m_9236_();
		ReferenceLinkedOpenHashSet<AbstractKiProjectile> bucket = STORE.bucket(level);
		if (bucket == null || bucket.isEmpty()) {
			return false;
		}

		AABB box = owner.m_20191_().m_82400_(inflate);
		int[] window = scannedSections(box);
		UUID ownerId = owner.m_20148_();
		List<AbstractKiProjectile> strays = null;
		boolean found = false;

		for (AbstractKiProjectile projectile : bucket) {
			if (projectile.m_213877_() || projectile.m_9236_() != level) {
				if (strays == null) {
					strays = new ArrayList<>(2);
				}
				strays.add(projectile);
				continue;
			}
			if (!windowContains(window, projectile.m_20183_())) {
				continue;
			}
			if (!projectile.m_20191_().m_82381_(box)) {
				continue;
			}
			// Skips entries whose id no longer resolves to this same instance in the level; they
			// stay indexed.
			if (level.m_6815_(projectile.m_19879_()) != projectile) {
				continue;
			}
			Entity shooter = projectile.m_19749_();
			// Owners are matched by UUID, not reference; a null shooter never matches.
			if (shooter != null && shooter.m_20148_().equals(ownerId)) {
				found = true;
				break;
			}
		}

		// Deferred until after the walk, since STORE.add and STORE.remove change the bucket being
		// iterated and may remove it when it empties.
		if (strays != null) {
			for (AbstractKiProjectile projectile : strays) {
				if (projectile.m_213877_()) {
					STORE.remove(projectile);
				} else {
					// Re-adding under the entry's current level also detaches it from this bucket.
					STORE.add(projectile.m_9236_(), projectile);
				}
			}
		}

		return found;
	}

	/** Section-coordinate bounds around the box, as x, y and z min/max pairs. */
	static int[] scannedSections(AABB box) {
		// Padding is uneven: 2 blocks on x and z, 4 below and none above. This is only a prefilter
		// on the block position; the exact box test follows.
		return new int[] {
			SectionPos.m_175552_(box.f_82288_ - 2.0), SectionPos.m_175552_(box.f_82291_ + 2.0),
			SectionPos.m_175552_(box.f_82289_ - 4.0), SectionPos.m_175552_(box.f_82292_ + 0.0),
			SectionPos.m_175552_(box.f_82290_ - 2.0), SectionPos.m_175552_(box.f_82293_ + 2.0)
		};
	}

	static boolean windowContains(int[] window, BlockPos pos) {
		int sx = SectionPos.m_123171_(pos.m_123341_());
		if (sx < window[0] || sx > window[1]) {
			return false;
		}
		int sy = SectionPos.m_123171_(pos.m_123342_());
		if (sy < window[2] || sy > window[3]) {
			return false;
		}
		int sz = SectionPos.m_123171_(pos.m_123343_());
		return sz >= window[4] && sz <= window[5];
	}

	private static boolean serverThread(Level level) {
		return level instanceof ServerLevel serverLevel && serverLevel.m_7654_().m_18695_();
	}

	private static void degrade() {
		// Warns only once per degraded session.
		if (degraded) {
			return;
		}
		degraded = true;
		LogUtils.getLogger().warn("[perf-wave2] Ki projectile registered off the server thread; "
			+ "kiOwnerIndex falls back to the entity scan until the server stops");
	}

	@SubscribeEvent
	public static void onLevelUnload(LevelEvent.Unload event) {
		if (!ENABLED || !(event.getLevel() instanceof Level level) || level.m_5776_()) {
			return;
		}
		STORE.removeKey(level);
	}

	/** Clears the index and re-arms it after a degraded session. */
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		STORE.clear();
		// Re-armed only after clearing, so entries missed while degraded are not trusted.
		degraded = false;
	}

	/**
	 * Keyed multimap with identity-compared entries kept in insertion order, each entry also mapped
	 * back to its key.
	 */
	static final class Store<K, E> {
		private final Reference2ObjectOpenHashMap<K, ReferenceLinkedOpenHashSet<E>> buckets = new Reference2ObjectOpenHashMap<>();
		private final Reference2ObjectOpenHashMap<E, K> registered = new Reference2ObjectOpenHashMap<>();

		void add(K key, E element) {
			// The reverse mapping moves first, then the element leaves its old bucket, so an
			// element is in at most one bucket.
			K previous = this.registered.put(element, key);
			// Keys compare by identity; re-adding under the same key is a no-op and keeps the
			// insertion position.
			if (previous == key) {
				return;
			}
			if (previous != null) {
				this.detach(previous, element);
			}
			this.buckets.computeIfAbsent(key, k -> new ReferenceLinkedOpenHashSet<>()).add(element);
		}

		void remove(E element) {
			K previous = this.registered.remove(element);
			if (previous != null) {
				this.detach(previous, element);
			}
		}

		/** Iterate (never mutate) the entries of a bucket. */
		ReferenceLinkedOpenHashSet<E> bucket(K key) {
			return this.buckets.get(key);
		}

		/** The owning bucket key of a registered element, or null when absent. */
		K keyOf(E element) {
			return this.registered.get(element);
		}

		void removeKey(K key) {
			ReferenceLinkedOpenHashSet<E> bucket = this.buckets.remove(key);
			if (bucket == null) {
				return;
			}
			for (E element : bucket) {
				this.registered.remove(element);
			}
		}

		void clear() {
			this.buckets.clear();
			this.registered.clear();
		}

		int size() {
			return this.registered.size();
		}

		int keys() {
			return this.buckets.size();
		}

		private void detach(K key, E element) {
			ReferenceLinkedOpenHashSet<E> bucket = this.buckets.get(key);
			if (bucket == null) {
				return;
			}
			bucket.remove(element);
			// Empty buckets are removed, so bucket() returns null for them and keys() counts only
			// non-empty ones.
			if (bucket.isEmpty()) {
				this.buckets.remove(key);
			}
		}
	}
}
