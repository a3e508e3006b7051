// Stand-in for the game (Minecraft): the game's version.
package net.minecraft;

public interface WorldVersion {
	String m_132493_();
}
