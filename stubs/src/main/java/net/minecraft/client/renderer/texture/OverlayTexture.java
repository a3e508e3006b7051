// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.texture;

/**
 * Builds and holds no overlay image, unlike the game client's, so close frees nothing.
 */
public class OverlayTexture implements AutoCloseable {
	public static final int f_118083_ = m_118093_(0, 10);
	public static final int NO_OVERLAY = f_118083_;

	public static int m_118088_(float u) {
		return (int) (u * 15.0F);
	}

	public static int m_118096_(boolean hurt) {
		return hurt ? 3 : 10;
	}

	public static int m_118093_(int u, int v) {
		return u | v << 16;
	}

	public static int m_118090_(float u, boolean hurt) {
		return m_118093_(m_118088_(u), m_118096_(hurt));
	}

	@Override
	public void close() {
	}
}
