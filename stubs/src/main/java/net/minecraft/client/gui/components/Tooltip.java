// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.narration.NarrationSupplier;
import net.minecraft.network.chat.Component;

/**
 * The message and the narration are both dropped, and nothing is kept.
 */
public class Tooltip implements NarrationSupplier {
	private Tooltip(Component message, Component narration) {
	}

	public static Tooltip m_257550_(Component message) {
		return new Tooltip(message, message);
	}

	public static Tooltip create(Component message) {
		return m_257550_(message);
	}

}
