// Stand-in for Forge's models: a baked model that hands everything to the model it wraps; subclasses change parts.
package net.minecraftforge.client.model;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public abstract class BakedModelWrapper<T extends BakedModel> implements BakedModel {

	protected final T originalModel;

	public BakedModelWrapper(T originalModel) {
		this.originalModel = originalModel;
	}

	@Override
	public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource rand) {
		return originalModel.m_213637_(state, side, rand);
	}

	@Override
	public boolean m_7541_() {
		return originalModel.m_7541_();
	}

	@Override
	public boolean m_7539_() {
		return originalModel.m_7539_();
	}

	@Override
	public boolean m_7547_() {
		return originalModel.m_7547_();
	}

	@Override
	public boolean m_7521_() {
		return originalModel.m_7521_();
	}

	@Override
	public TextureAtlasSprite m_6160_() {
		return originalModel.m_6160_();
	}

	@Override
	public ItemTransforms m_7442_() {
		return originalModel.m_7442_();
	}

	@Override
	public ItemOverrides m_7343_() {
		return originalModel.m_7343_();
	}

	@Override
	public List<RenderType> getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
		return originalModel.getRenderTypes(state, rand, data);
	}

	@Override
	public ModelData getModelData(BlockGetter level, BlockPos pos, BlockState state, ModelData modelData) {
		return originalModel.getModelData(level, pos, state, modelData);
	}

	/** The model to draw for a display context; the wrapped model carries no transforms of its own here. */
	public BakedModel applyTransform(ItemDisplayContext cameraTransformType, PoseStack poseStack, boolean applyLeftHandTransform) {
		// The pose stack is left untouched, unlike Forge, which forwards the call so that the
		// wrapped model applies its transform.
		return originalModel;
	}
}
