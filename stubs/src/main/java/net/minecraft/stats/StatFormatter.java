// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.stats;

public interface StatFormatter {
	StatFormatter f_12873_ = v -> String.valueOf(v);

	String m_12878_(int value);
}
