// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
	private final Map<Item, long[]> cooldowns = new HashMap<>();
	private long tickCount;

	public boolean m_41519_(Item item) {
		return m_41521_(item, 0.0F) > 0.0F;
	}

	public float m_41521_(Item item, float partialTick) {
		long[] c = cooldowns.get(item);
		if (c == null) return 0.0F;
		float total = c[1] - c[0];
		float left = c[1] - (tickCount + partialTick);
		return total <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, left / total));
	}

	public void m_41518_() {
		tickCount++;
		cooldowns.values().removeIf(c -> c[1] <= tickCount);
	}

	public void tick() {
		m_41518_();
	}

	public void m_41524_(Item item, int ticks) {
		// No cooldown start or end callbacks run, unlike the game.
		cooldowns.put(item, new long[] {tickCount, tickCount + ticks});
	}
}
