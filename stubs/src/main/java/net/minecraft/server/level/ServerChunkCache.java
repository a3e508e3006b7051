// Stand-in for the game (Minecraft): the chunks of a server level. Every chunk is present (blocks live in the level);
// tickets that keep chunks loaded are kept by chunk, and packets about an entity go to the players who see it.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Either;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;

public class ServerChunkCache extends ChunkSource {
	public final ChunkMap f_8325_;
	private final ThreadedLevelLightEngine lightEngine;
	private final Map<Long, List<Ticket>> tickets = new HashMap<>();
	private final net.minecraft.world.level.chunk.ChunkGenerator generator = new net.minecraft.world.level.chunk.ChunkGenerator() {
	};
	private final net.minecraft.world.level.levelgen.RandomState randomState = new net.minecraft.world.level.levelgen.RandomState();

	public ServerChunkCache(ServerLevel level) {
		super(level);
		this.f_8325_ = new ChunkMap(level);
		this.lightEngine = new ThreadedLevelLightEngine(this);
	}

	public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T key) {
		synchronized (tickets) {
			tickets.computeIfAbsent(pos.m_45588_(), k -> new ArrayList<>()).add(new Ticket(type, distance, key));
		}
	}

	public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T key) {
		synchronized (tickets) {
			List<Ticket> atChunk = tickets.get(pos.m_45588_());
			if (atChunk == null) return;
			atChunk.remove(new Ticket(type, distance, key));
			if (atChunk.isEmpty()) tickets.remove(pos.m_45588_());
		}
	}

	/** Whether the chunk (a packed chunk position) ticks: every chunk does. */
	public boolean m_143239_(long chunk) {
		return true;
	}

	/** The player moved: which chunks and entities it sees follows from its position, so nothing is kept. */
	public void m_8385_(ServerPlayer player) {
	}

	/** Sends the packet to the entity, if it is a player, and to every other player that sees it. */
	public void m_8394_(Entity entity, Packet<?> packet) {
		if (entity instanceof ServerPlayer self && self.f_8906_ != null) self.f_8906_.m_9829_(packet);
		for (ServerPlayer player : f_8325_.m_183262_(new ChunkPos(entity.m_20183_()), false)) {
			if (player != entity && player.f_8906_ != null) player.f_8906_.m_9829_(packet);
		}
	}

	/** The level's terrain generator. */
	public net.minecraft.world.level.chunk.ChunkGenerator m_8481_() {
		return generator;
	}

	/** The random state the generator works with. */
	public net.minecraft.world.level.levelgen.RandomState m_214994_() {
		return randomState;
	}

	public ThreadedLevelLightEngine m_7827_() {
		return lightEngine;
	}

	/** The chunk at the status asked for: every chunk is present, so it is there at once. */
	public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_8431_(int x, int z, ChunkStatus status, boolean load) {
		return CompletableFuture.completedFuture(Either.left(m_62227_(x, z, load)));
	}

	private record Ticket(TicketType<?> type, int distance, Object key) {
	}
}
