// Stand-in for Armourer's Workshop (not installed here): collects skin parts for drawing.
package moe.plushie.armourers_workshop.core.client.other;

import moe.plushie.armourers_workshop.core.client.bake.BakedSkin;
import moe.plushie.armourers_workshop.core.client.bake.BakedSkinPart;
import moe.plushie.armourers_workshop.core.data.color.ColorScheme;

public class SkinRenderBufferSource {
	/** Takes the parts of one object; returns how many quads a part added. */
	public interface ObjectBuilder {
		int addPart(BakedSkinPart part, BakedSkin skin, ColorScheme scheme, boolean shouldRender, SkinRenderContext context);
	}
}
