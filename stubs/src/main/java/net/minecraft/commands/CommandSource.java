// Stand-in for the game (Minecraft): something commands can run as and reply to (a player, the console, ...).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
	void m_213846_(Component message);

	/** Whether replies on success are shown to it. */
	boolean m_6999_();

	/** Whether failures are shown to it. */
	boolean m_7028_();

}
