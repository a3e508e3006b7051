// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.item;

public interface Tier {
	int m_6609_();
}
