// Stand-in for GeckoLib: the glowmask texture of a texture and the render type that draws it.
package software.bernie.geckolib.cache.texture;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class AutoGlowingTexture {
	private AutoGlowingTexture() {
	}

	private static ResourceLocation getEmissiveResource(ResourceLocation baseResource) {
		String path = baseResource.m_135815_();
		int dot = path.lastIndexOf('.');
		String glow = dot < 0 ? path + "_glowmask" : path.substring(0, dot) + "_glowmask" + path.substring(dot);
		return new ResourceLocation(baseResource.m_135827_(), glow);
	}

	public static RenderType getRenderType(ResourceLocation texture) {
		return RenderType.m_110488_(getEmissiveResource(texture));
	}
}
