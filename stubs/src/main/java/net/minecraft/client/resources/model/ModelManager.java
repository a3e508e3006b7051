// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** The client's atlases, and the missing model: no quads, the missing sprite. No model file is loaded. */
public class ModelManager {
	/**
	 * Atlases are made on demand, and the shared missing model has no quads, unlike the game
	 * client's missing model, which draws a visible cube.
	 */
	private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
	private final BakedModel missingModel = new MissingModel();

	/**
	 * Creates an empty atlas for any location asked for; the game client only has the atlases it
	 * loaded.
	 */
	public TextureAtlas m_119428_(ResourceLocation location) {
		return atlases.computeIfAbsent(location, TextureAtlas::new);
	}

	public BakedModel m_119409_() {
		return missingModel;
	}

	private static final class MissingModel implements BakedModel {
		private final TextureAtlasSprite sprite = new TextureAtlasSprite(new ResourceLocation("textures/atlas/blocks.png"), MissingTextureAtlasSprite.m_118071_());

		@Override
		public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
			return List.of();
		}

		@Override
		public boolean m_7541_() {
			return false;
		}

		@Override
		public boolean m_7539_() {
			return false;
		}

		@Override
		public boolean m_7547_() {
			return false;
		}

		@Override
		public boolean m_7521_() {
			return false;
		}

		@Override
		public TextureAtlasSprite m_6160_() {
			return sprite;
		}

		@Override
		public ItemTransforms m_7442_() {
			return ItemTransforms.f_111786_;
		}

		@Override
		public ItemOverrides m_7343_() {
			return ItemOverrides.f_111734_;
		}
	}
}
