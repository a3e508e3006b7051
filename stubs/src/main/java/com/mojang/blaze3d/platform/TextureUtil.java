// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.platform;

public class TextureUtil {
	public static int generateTextureId() {
		return GlStateManager._genTexture();
	}

	public static void releaseTextureId(int id) {
	}

	public static void prepareImage(int id, int width, int height) {
	}

	public static void prepareImage(int id, int maxLevel, int width, int height) {
	}

	public static void prepareImage(NativeImage.InternalGlFormat format, int id, int maxLevel, int width, int height) {
	}
}
