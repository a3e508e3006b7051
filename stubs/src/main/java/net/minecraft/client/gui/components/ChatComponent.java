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

	public void addMessage(Component message) {
		m_93785_(message);
	}

	public List<Component> getMessages() {
		return messages;
	}

	public void m_93795_(boolean clearSentHistory) {
		messages.clear();
	}

	public boolean m_93715_() {
		return chatting;
	}

	public boolean isChatFocused() {
		return m_93715_();
	}
}
