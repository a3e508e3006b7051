// Stand-in for Armourer's Workshop (not installed here): the texels of a skin part's box in the player texture.
package moe.plushie.armourers_workshop.utils.texture;

import moe.plushie.armourers_workshop.utils.math.Rectangle3i;

import net.minecraft.core.Direction;

public class SkyBox {
	private final Rectangle3i bounds;

	public SkyBox(Rectangle3i bounds) {
		this.bounds = bounds;
	}

	public Rectangle3i getBounds() {
		return bounds;
	}

	/** Hands each texel of the box to the consumer; the box holds none here. */
	public void forEach(TexelConsumer consumer) {
	}

	/** A texel position in the texture. */
	public static class Texel {
		public final int u;
		public final int v;

		public Texel(int u, int v) {
			this.u = u;
			this.v = v;
		}
	}

	/** Receives a texel with the point and face it covers. */
	@FunctionalInterface
	public interface TexelConsumer {
		void accept(Texel texel, int x, int y, int z, Direction direction);
	}
}
