// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** A model ready to draw: its quads per side and how it shows. */
public interface BakedModel {
	List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random);

	boolean m_7541_();

	boolean m_7539_();

	boolean m_7547_();

	boolean m_7521_();

	TextureAtlasSprite m_6160_();

	ItemTransforms m_7442_();

	ItemOverrides m_7343_();

	/**
	 * Gives one fixed render type for every state; Forge looks up the block's own layers.
	 */
	default List<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data) {
		return List.of(RenderType.m_110451_());
	}

	default ModelData getModelData(BlockGetter level, BlockPos pos, BlockState state, ModelData modelData) {
		return modelData;
	}
}
