// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
	net.minecraft.server.level.ServerLevel m_6018_();

	default net.minecraft.server.level.ServerLevel getLevel() {
		return m_6018_();
	}
}
