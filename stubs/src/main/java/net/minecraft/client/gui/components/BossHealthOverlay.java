// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;

public class BossHealthOverlay {
	final Map<UUID, LerpingBossEvent> f_93699_ = new LinkedHashMap<>();

	public BossHealthOverlay(Minecraft minecraft) {
	}

	public void m_93769_() {
		f_93699_.clear();
	}

	public void reset() {
		m_93769_();
	}
}
