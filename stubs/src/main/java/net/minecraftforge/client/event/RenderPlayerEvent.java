// Stand-in for Forge's client events: fired before a player is drawn; cancelling hides the player.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class RenderPlayerEvent extends PlayerEvent {

	private final PlayerRenderer renderer;

	/**
	 * Keeps only player and renderer, while Forge also keeps tick, pose stack, buffers and light,
	 * with getters.
	 */
	protected RenderPlayerEvent(Player player, PlayerRenderer renderer, float partialTick, PoseStack poseStack,
			MultiBufferSource multiBufferSource, int packedLight) {
		super(player);
		this.renderer = renderer;
	}

	@Cancelable
	public static class Pre extends RenderPlayerEvent {

		public Pre(Player player, PlayerRenderer renderer, float partialTick, PoseStack poseStack,
				MultiBufferSource multiBufferSource, int packedLight) {
			super(player, renderer, partialTick, poseStack, multiBufferSource, packedLight);
		}
	}
}
