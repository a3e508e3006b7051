// Stand-in for the game (Minecraft): a kind of chunk ticket (what keeps chunks loaded): a name, an order on its keys
// and how many ticks it lasts (0: until removed).
package net.minecraft.server.level;

import java.util.Comparator;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;

public class TicketType<T> {
	/** Kept around a portal's position for a while. */
	public static final TicketType<BlockPos> f_9447_ = m_9465_("portal", Vec3i::compareTo, 300);
	/** Kept for one tick, keyed by chunk. */
	public static final TicketType<ChunkPos> f_9449_ = m_9465_("unknown", Comparator.comparingLong(ChunkPos::m_45588_), 1);

	private final String name;

	protected TicketType(String name, Comparator<T> comparator, long timeout) {
		this.name = name;
	}

	public static <T> TicketType<T> m_9462_(String name, Comparator<T> comparator) {
		return new TicketType<>(name, comparator, 0L);
	}

	public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) {
		return new TicketType<>(name, comparator, lifespan);
	}

	@Override
	public String toString() {
		return name;
	}
}
