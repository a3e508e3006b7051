// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import net.minecraft.resources.ResourceLocation;

/** Fetches players' skins: nothing is fetched here, so no skin ever arrives and the default one stays. */
public class SkinManager {
	public void m_118817_(GameProfile profile, SkinTextureCallback callback, boolean requireSecure) {
	}

	public void registerSkins(GameProfile profile, SkinTextureCallback callback, boolean requireSecure) {
		m_118817_(profile, callback, requireSecure);
	}

	/** Told when a skin, cape or elytra texture of a profile is ready. */
	public interface SkinTextureCallback {
		void m_118856_(MinecraftProfileTexture.Type type, ResourceLocation location, MinecraftProfileTexture texture);
	}
}
