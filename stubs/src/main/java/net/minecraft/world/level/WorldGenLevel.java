// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
	long m_7328_();

}
