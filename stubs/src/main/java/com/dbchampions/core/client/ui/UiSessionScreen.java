// Replacement for the core mod's API: a screen the server opened as a session, with its payload (plain stand-in).
package com.dbchampions.core.client.ui;

import net.minecraft.network.chat.Component;

/** The payload is the session's JSON as the server sent it (UTF-8). Sessions are opened by the core's own network, which no caller reaches. */
public class UiSessionScreen extends UiTreeScreen {
	private final byte[] payload;

	public UiSessionScreen(Component title, UiTheme theme, byte[] payload) {
		super(title, theme);
		this.payload = payload == null ? new byte[0] : payload.clone();
	}

	public byte[] sessionPayload() {
		return payload.clone();
	}

	@Override
	protected UiNode createRoot() {
		return new UiColumn();
	}
}
