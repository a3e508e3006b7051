// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client;

import java.util.UUID;

public class User {
	private final String name;
	private final String uuid;
	private final String type;

	public User(String name, String uuid, String accessToken, String type) {
		this.name = name;
		this.uuid = uuid;
		this.type = type;
	}

	public String m_92546_() {
		return name;
	}

	public String getName() {
		return m_92546_();
	}

	/** The account's profile: its id (when its text is a UUID) and name. */
	public com.mojang.authlib.GameProfile getGameProfile() {
		UUID id = null;
		try {
			if (uuid != null) id = UUID.fromString(uuid);
		} catch (IllegalArgumentException e) {
			// an id that is not a UUID's text leaves the profile without one
		}
		return new com.mojang.authlib.GameProfile(id, name);
	}
}
