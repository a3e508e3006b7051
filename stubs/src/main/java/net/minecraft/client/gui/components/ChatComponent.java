// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The chat: keeps the messages added, prints nothing. */
public class ChatComponent {
	private final List<Component> messages = new ArrayList<>();
	private boolean chatting;

	public ChatComponent(Minecraft minecraft) {
	}

	public void m_93785_(Component message) {
		messages.add(message);
	}

	/** The chat's width in pixels: the default size. */
	public int m_93813_() {
		return 320;
	}

	/** The chat's height in pixels: the default size. */
	public int m_93814_() {
		return 180;
	}

	public boolean m_93715_() {
		return chatting;
	}
}
