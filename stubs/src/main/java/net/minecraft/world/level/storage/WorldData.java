// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

/** What is saved about the whole world: here how it is generated. */
public interface WorldData {
	WorldOptions m_246337_();
}
