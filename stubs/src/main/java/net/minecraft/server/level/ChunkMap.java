// Stand-in for the game (Minecraft): which players see which chunks of a server level (every player of the level
// within the server's view distance of the chunk), the chunks a moving player stops seeing, and which players track
// each entity. No chunk is ever stored on disk here.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ChunkMap {
	private final ServerLevel level;
	/** The tracked entities, by entity id. */
	private final Int2ObjectMap<TrackedEntity> f_140150_ = new Int2ObjectOpenHashMap<>();
	/** The view distance in chunks, as of the last tracking update. */
	private int f_140126_;
	/** The chunk each player was in when last moved. */
	private final Map<ServerPlayer, ChunkPos> lastChunk = new java.util.WeakHashMap<>();

	public ChunkMap(ServerLevel level) {
		this.level = level;
	}

	/** The players that see the chunk; with {@code onlyOnEdge}, only those at the very edge of their view. */
	public List<ServerPlayer> m_183262_(ChunkPos pos, boolean onlyOnEdge) {
		int view = level.m_7654_().m_6846_().m_11312_();
		List<ServerPlayer> out = new ArrayList<>();
		for (ServerPlayer player : level.m_6907_()) {
			ChunkPos at = new ChunkPos(player.m_20183_());
			int distance = Math.max(Math.abs(at.f_45578_ - pos.f_45578_), Math.abs(at.f_45579_ - pos.f_45579_));
			if (onlyOnEdge ? distance == view : distance <= view) out.add(player);
		}
		return out;
	}

	/** The chunk's saved data: none, since nothing is saved. */
	public CompletableFuture<Optional<CompoundTag>> m_223454_(ChunkPos pos) {
		return CompletableFuture.completedFuture(Optional.empty());
	}

	/** The player moved: the chunks of its former view that its new view leaves out are no longer tracked by it. */
	void move(ServerPlayer player) {
		ChunkPos now = new ChunkPos(player.m_20183_());
		ChunkPos before;
		synchronized (lastChunk) {
			before = lastChunk.put(player, now);
		}
		if (before == null || before.equals(now)) return;
		int view = level.m_7654_().m_6846_().m_11312_();
		for (int x = before.f_45578_ - view; x <= before.f_45578_ + view; x++) {
			for (int z = before.f_45579_ - view; z <= before.f_45579_ + view; z++) {
				if (Math.max(Math.abs(x - now.f_45578_), Math.abs(z - now.f_45579_)) > view) player.untrackChunk(new ChunkPos(x, z));
			}
		}
	}

	/**
	 * Players start tracking the entities within their view (and the entity type's tracking range), and stop past it;
	 * entities gone from the level are tracked no more.
	 */
	void updateTracking() {
		f_140126_ = level.m_7654_().m_6846_().m_11312_();
		List<ServerPlayer> players = level.m_6907_();
		for (Entity entity : level.allEntities()) {
			TrackedEntity tracked = f_140150_.get(entity.m_19879_());
			if (tracked == null || tracked.f_140472_ != entity) f_140150_.put(entity.m_19879_(), tracked = new TrackedEntity(entity));
			for (ServerPlayer player : players) tracked.updatePlayer(player);
			for (ServerGamePacketListenerImpl connection : new ArrayList<>(tracked.f_140475_)) {
				if (!players.contains(connection.f_9743_)) tracked.m_140485_(connection.f_9743_);
			}
		}
		f_140150_.values().removeIf(tracked -> {
			Entity entity = tracked.f_140472_;
			if (entity.m_9236_() == level && !entity.m_213877_() && level.m_6815_(entity.m_19879_()) == entity) return false;
			for (ServerGamePacketListenerImpl connection : new ArrayList<>(tracked.f_140475_)) tracked.m_140485_(connection.f_9743_);
			return true;
		});
	}

	/** The player leaves the level: it tracks no entity of it any more. */
	void removePlayer(ServerPlayer player) {
		for (TrackedEntity tracked : new ArrayList<>(f_140150_.values())) tracked.m_140485_(player);
	}

	/** The players that track one entity, by their connections. */
	public class TrackedEntity {
		final Entity f_140472_;
		final Set<ServerGamePacketListenerImpl> f_140475_ = new java.util.HashSet<>();

		TrackedEntity(Entity entity) {
			this.f_140472_ = entity;
		}

		/** The player starts tracking the entity within range, and stops past it. */
		public void updatePlayer(ServerPlayer player) {
			if (player == f_140472_ || player.f_8906_ == null) return;
			Vec3 delta = player.m_20182_().subtract(f_140472_.m_20182_());
			double range = Math.min(m_140496_(), f_140126_ * 16);
			if (delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_ <= range * range) {
				if (f_140475_.add(player.f_8906_)) MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, f_140472_));
			} else {
				m_140485_(player);
			}
		}

		public void m_140497_(ServerPlayer player) {
			updatePlayer(player);
		}

		/** The player stops tracking the entity. */
		public void m_140485_(ServerPlayer player) {
			if (player != null && f_140475_.remove(player.f_8906_)) MinecraftForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, f_140472_));
		}

		/** The entity's tracking range in blocks. */
		public int m_140496_() {
			return f_140472_.m_6095_().m_20681_() * 16;
		}
	}
}
