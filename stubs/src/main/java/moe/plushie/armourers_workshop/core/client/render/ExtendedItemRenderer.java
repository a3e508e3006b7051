// Stand-in for Armourer's Workshop (not installed here): draws skins in item boxes (draws nothing here).
package moe.plushie.armourers_workshop.core.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import moe.plushie.armourers_workshop.core.client.bake.BakedSkin;
import moe.plushie.armourers_workshop.core.data.color.ColorScheme;
import moe.plushie.armourers_workshop.utils.math.Vector3f;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;

public final class ExtendedItemRenderer {
	private ExtendedItemRenderer() {
	}

	/**
	 * Ignores every argument, where Armourer's Workshop draws the skin into the buffers.
	 */
	public static void renderSkinInBox(BakedSkin bakedSkin, ColorScheme scheme, ItemStack itemStack, Vector3f rotation,
			Vector3f scale, float targetWidth, float targetHeight, float targetDepth, float partialTicks, int light,
			PoseStack poseStack, MultiBufferSource buffers) {
	}
}
