// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.stats;

import java.io.File;

public class ServerStatsCounter extends StatsCounter {
	public ServerStatsCounter(Object server, File file) {
	}

	public void m_12818_() {
	}

	public void save() {
		m_12818_();
	}
}
