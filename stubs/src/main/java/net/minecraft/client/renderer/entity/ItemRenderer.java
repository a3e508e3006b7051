// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Draws items: finds the missing model for every stack and draws nothing. */
public class ItemRenderer {
	public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
		return Minecraft.m_91087_().m_91304_().m_119409_();
	}

	public void m_269128_(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay, PoseStack pose, MultiBufferSource buffers, Level level, int seed) {
	}

	public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay, PoseStack pose, MultiBufferSource buffers, Level level, int seed) {
		m_269128_(stack, context, packedLight, packedOverlay, pose, buffers, level, seed);
	}
}
