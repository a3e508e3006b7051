// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
	public void m_269128_(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay, PoseStack pose, MultiBufferSource buffers, Level level, int seed) {
	}

	public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay, PoseStack pose, MultiBufferSource buffers, Level level, int seed) {
		m_269128_(stack, context, packedLight, packedOverlay, pose, buffers, level, seed);
	}
}
