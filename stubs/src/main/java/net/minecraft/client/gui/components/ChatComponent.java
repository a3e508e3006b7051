// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The chat: keeps the messages added (and prints each as "[chat] text") and the lines the player sent. */
public class ChatComponent {
	private final List<Component> messages = new ArrayList<>();
	private final List<String> recentChat = new ArrayList<>();

	public ChatComponent(Minecraft minecraft) {
	}

	public void m_93785_(Component message) {
		messages.add(message);
		System.out.println("[chat] " + message.getString());
	}

	/** Remembers a line the player sent, for the chat's history. */
	public void m_93783_(String line) {
		if (recentChat.isEmpty() || !recentChat.get(recentChat.size() - 1).equals(line)) recentChat.add(line);
	}

	/** Lays the chat out again after its size options changed: nothing is laid out here. */
	public void m_93769_() {
	}

	/** The chat's width in pixels: the default size. */
	public int m_93813_() {
		return 320;
	}

	public int getWidth() {
		return m_93813_();
	}

	/** The chat's height in pixels: the default size. */
	public int m_93814_() {
		return 180;
	}

	public int getHeight() {
		return m_93814_();
	}

	/** The chat's scale option: the default, 1. */
	public double m_93815_() {
		return 1.0;
	}
}
