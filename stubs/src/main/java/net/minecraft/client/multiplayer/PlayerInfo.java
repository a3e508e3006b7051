// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
	private final GameProfile profile;
	private int latency;

	public PlayerInfo(GameProfile profile, boolean secureChatEnforced) {
		this.profile = profile;
	}

	public GameProfile m_105312_() {
		return profile;
	}

	public int m_105330_() {
		return latency;
	}

	/**
	 * Always the UUID's default skin here; the game uses the downloaded skin once loaded.
	 */
	public ResourceLocation m_105337_() {
		return DefaultPlayerSkin.m_118627_(profile.getId());
	}

	public String m_105336_() {
		return DefaultPlayerSkin.m_118629_(profile.getId());
	}
}
