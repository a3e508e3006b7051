// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client;

import java.util.UUID;

public class User {
	private final String name;
	private final String uuid;
	private final String accessToken;
	private final String type;

	public User(String name, String uuid, String accessToken, String type) {
		this.name = name;
		this.uuid = uuid;
		this.accessToken = accessToken;
		this.type = type;
	}

	public String m_92546_() {
		return name;
	}

	public String getName() {
		return m_92546_();
	}
}
