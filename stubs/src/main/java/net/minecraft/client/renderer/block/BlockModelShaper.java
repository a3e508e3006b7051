// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

/** The model of each block state: here every state has the model manager's missing model. */
public class BlockModelShaper {
	private final ModelManager modelManager;

	public BlockModelShaper(ModelManager modelManager) {
		this.modelManager = modelManager;
	}

	public BakedModel m_110893_(BlockState state) {
		return modelManager.m_119409_();
	}

	/** The particle sprite of a block state's model. */
	public TextureAtlasSprite m_110882_(BlockState state) {
		return m_110893_(state).m_6160_();
	}
}
