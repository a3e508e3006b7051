// Stand-in for the game (Minecraft): which players see which chunks of a server level: every player of the level
// within the server's view distance of the chunk. No chunk is ever stored on disk here.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
	private final ServerLevel level;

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
}
