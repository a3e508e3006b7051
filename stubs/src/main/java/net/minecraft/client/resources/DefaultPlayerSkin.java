// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
	private static final ResourceLocation STEVE = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
	private static final ResourceLocation ALEX = new ResourceLocation("minecraft", "textures/entity/player/slim/alex.png");

	public static ResourceLocation m_118626_() {
		return STEVE;
	}

	public static ResourceLocation getDefaultSkin() {
		return m_118626_();
	}

	/**
	 * Picks only Steve or Alex by the id hash's lowest bit; the game client picks among more
	 * default skins.
	 */
	public static ResourceLocation m_118627_(UUID id) {
		return (id.hashCode() & 1) == 1 ? ALEX : STEVE;
	}

	public static ResourceLocation getDefaultSkin(UUID id) {
		return m_118627_(id);
	}

	public static String m_118629_(UUID id) {
		return (id.hashCode() & 1) == 1 ? "slim" : "default";
	}

	public static String getSkinModelName(UUID id) {
		return m_118629_(id);
	}
}
