// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/** The in-game HUD: keeps the overlay message, title and subtitle set on it. */
public class Gui {
	private final BossHealthOverlay bossOverlay;
	private final ChatComponent chat;
	private Component title;

	public Gui(Minecraft minecraft) {
		this.bossOverlay = new BossHealthOverlay(minecraft);
		this.chat = new ChatComponent(minecraft);
	}

	public ChatComponent m_93076_() {
		return chat;
	}

	public ChatComponent getChat() {
		return m_93076_();
	}

	public BossHealthOverlay m_93090_() {
		return bossOverlay;
	}

	public void m_93063_(Component message, boolean animate) {
	}

	public void m_168684_(int fadeIn, int stay, int fadeOut) {
	}

	public void m_168711_(Component title) {
		this.title = title;
	}

	public void m_168714_(Component subtitle) {
	}

	public Component getTitle() {
		return title;
	}
}
