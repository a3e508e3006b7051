// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;

/** Draws the first-person hands and what they hold: nothing is drawn. */
public class ItemInHandRenderer {
	public ItemInHandRenderer(Minecraft minecraft) {
	}

	public void m_109314_(float partialTick, PoseStack pose, MultiBufferSource.BufferSource buffers, LocalPlayer player, int packedLight) {
	}

	private void m_109346_(PoseStack pose, MultiBufferSource buffers, int packedLight, float equippedProgress, float swingProgress, HumanoidArm side) {
	}

	private void m_109361_(PoseStack pose, MultiBufferSource buffers, int packedLight, HumanoidArm side) {
	}
}
