// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

public class StatsCounter {
	protected final Map<Stat<?>, Integer> f_13013_ = new HashMap<>();

	public void m_13023_(Player player, Stat<?> stat, int amount) {
		m_6085_(player, stat, (int) Math.min((long) m_13015_(stat) + amount, Integer.MAX_VALUE));
	}

	public void m_6085_(Player player, Stat<?> stat, int value) {
		synchronized (f_13013_) {
			f_13013_.put(stat, value);
		}
	}

	public int m_13015_(Stat<?> stat) {
		synchronized (f_13013_) {
			return f_13013_.getOrDefault(stat, 0);
		}
	}
}
