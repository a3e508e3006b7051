// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

/** The frame renderer: holds the camera, the light texture and the item-in-hand renderer; draws nothing. */
public class GameRenderer {
	/**
	 * Built at class load here; the game loads its shaders from resources.
	 */
	private static final ShaderInstance POSITION = new ShaderInstance("position", DefaultVertexFormat.f_85814_);
	private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.f_85815_);
	private static final ShaderInstance POSITION_COLOR_TEX = new ShaderInstance("position_color_tex", DefaultVertexFormat.f_85818_);
	private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex", DefaultVertexFormat.f_85817_);
	private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color", DefaultVertexFormat.f_85819_);
	private static final ShaderInstance PARTICLE = new ShaderInstance("particle", DefaultVertexFormat.f_85813_);
	private static final ShaderInstance POSITION_COLOR_LIGHTMAP = new ShaderInstance("position_color_lightmap", DefaultVertexFormat.f_85816_);
	private static final ShaderInstance ENTITY = new ShaderInstance("entity", DefaultVertexFormat.f_85812_);
	private final Minecraft minecraft;
	private final Camera mainCamera = new Camera();
	private final LightTexture lightTexture = new LightTexture();
	public final ItemInHandRenderer f_109055_;
	/**
	 * Fixed at 192 here; the game resets it each frame from the render distance option, in blocks.
	 */
	private float renderDistance = 192.0F;

	public GameRenderer(Minecraft minecraft) {
		this.minecraft = minecraft;
		this.f_109055_ = new ItemInHandRenderer(minecraft);
	}

	public static ShaderInstance m_172808_() {
		return POSITION;
	}

	public static ShaderInstance m_172811_() {
		return POSITION_COLOR;
	}

	public static ShaderInstance getPositionColorShader() {
		return m_172811_();
	}

	public static ShaderInstance m_172814_() {
		return POSITION_COLOR_TEX;
	}

	public static ShaderInstance m_172817_() {
		return POSITION_TEX;
	}

	public static ShaderInstance m_172820_() {
		return POSITION_TEX_COLOR;
	}

	public static ShaderInstance m_172829_() {
		return PARTICLE;
	}

	public static ShaderInstance m_172835_() {
		return POSITION_COLOR_LIGHTMAP;
	}

	/** A shader for entity vertices. */
	public static ShaderInstance m_172700_() {
		return ENTITY;
	}

	public Camera m_109153_() {
		return mainCamera;
	}

	public Camera getMainCamera() {
		return m_109153_();
	}

	public LightTexture m_109154_() {
		return lightTexture;
	}

	public float m_172790_() {
		return renderDistance;
	}

	/** How far the far plane of the view lies: four times the render distance. */
	public float getDepthFar() {
		return renderDistance * 4.0F;
	}
}
