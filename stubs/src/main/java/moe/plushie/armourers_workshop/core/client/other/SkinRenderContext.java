// Stand-in for Armourer's Workshop (not installed here): the state a skin is drawn in (pose, partial tick, item transform).
package moe.plushie.armourers_workshop.core.client.other;

import com.mojang.blaze3d.vertex.PoseStack;

import moe.plushie.armourers_workshop.api.math.IPoseStack;

import net.minecraft.world.item.ItemDisplayContext;

public class SkinRenderContext {
	private final PoseStack poseStack;
	private final IPoseStack pose;
	private float partialTicks;
	private ItemDisplayContext transformType;

	public SkinRenderContext(PoseStack poseStack) {
		this.poseStack = poseStack;
		this.pose = () -> poseStack;
	}

	public IPoseStack pose() {
		return pose;
	}

	public void pushPose() {
		poseStack.m_85836_();
	}

	public void popPose() {
		poseStack.m_85849_();
	}

	public float getPartialTicks() {
		return partialTicks;
	}

	public ItemDisplayContext getTransformType() {
		return transformType;
	}
}
