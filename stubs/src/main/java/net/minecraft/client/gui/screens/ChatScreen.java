// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
	protected EditBox f_95573_;
	private final String initial;
	CommandSuggestions commandSuggestions;

	public ChatScreen(String initial) {
		super(Component.m_237115_("chat_screen.title"));
		this.initial = initial;
	}

	@Override
	protected void m_7856_() {
		this.f_95573_ = new EditBox(this.f_96547_, 4, this.f_96544_ - 12, this.f_96543_ - 4, 12, Component.m_237115_("chat.editBox"));
		this.f_95573_.m_94199_(256);
		this.f_95573_.m_94144_(initial);
		m_7787_(this.f_95573_);
		this.commandSuggestions = new CommandSuggestions();
	}

	/** The typed line with surrounding blanks removed and inner runs of blanks made one space. */
	public String m_232706_(String message) {
		return message == null ? "" : message.trim().replaceAll("\\s+", " ");
	}

	public boolean m_241797_(String message, boolean addToHistory) {
		return !message.isEmpty();
	}
}
