// Stand-in for the game (Minecraft): the game's version.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
	String m_132493_();

	/** The format the game's saved data is written in. */
	DataVersion m_183476_();
}
