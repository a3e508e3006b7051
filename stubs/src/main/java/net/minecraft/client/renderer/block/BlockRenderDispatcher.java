// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.client.model.data.ModelData;

/** Finds block models through its shaper; drawing a block or a fluid writes nothing. */
public class BlockRenderDispatcher {
	private final BlockModelShaper blockModelShaper;

	public BlockRenderDispatcher(BlockModelShaper blockModelShaper) {
		this.blockModelShaper = blockModelShaper;
	}

	public BlockModelShaper m_110907_() {
		return blockModelShaper;
	}

	/** Draws one block on its own: nothing is drawn here. */
	public void m_110912_(BlockState state, PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight, int packedOverlay) {
	}

	public BakedModel m_110910_(BlockState state) {
		return blockModelShaper.m_110893_(state);
	}

	public void renderBatched(BlockState state, BlockPos pos, BlockGetter level, PoseStack pose, VertexConsumer consumer, boolean checkSides, RandomSource random, ModelData modelData, RenderType renderType) {
	}

	public void m_234363_(BlockPos pos, BlockGetter level, VertexConsumer consumer, BlockState blockState, FluidState fluidState) {
	}
}
