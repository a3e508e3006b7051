// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.network.chat.Component;

/** Asks whether to open a link; {@link #answer} hands the choice to the callback. */
public class ConfirmLinkScreen extends Screen {
	private final BooleanConsumer callback;

	public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
		super(Component.m_237115_("chat.link.confirmTrusted"));
		this.callback = callback;
	}
}
