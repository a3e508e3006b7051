// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

public class LightTexture implements AutoCloseable {
	public static final int f_173040_ = 15728880;
	public static final int FULL_BRIGHT = f_173040_;
	public static final int f_109880_ = 15728880;

	public static int m_109885_(int blockLight, int skyLight) {
		return blockLight << 4 | skyLight << 20;
	}

	public static int m_109883_(int packedLight) {
		return packedLight >> 4 & 0xFFFF;
	}

	public static int m_109894_(int packedLight) {
		return packedLight >> 20 & 0xFFFF;
	}

	/**
	 * Empty here; the game toggles its lightmap texture.
	 */
	public void m_109891_() {
	}

	public void m_109896_() {
	}

	@Override
	public void close() {
	}
}
