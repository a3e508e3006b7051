// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * How a dimension's sky looks: keeps the values it was made with. The render hooks return false (the game draws as
 * usual) and change nothing.
 */
public abstract class DimensionSpecialEffects {
	private final float cloudLevel;
	private final SkyType skyType;
	private final boolean constantAmbientLight;

	/**
	 * hasGround and forceBrightLightmap are dropped here; the game keeps both.
	 */
	public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap, boolean constantAmbientLight) {
		this.cloudLevel = cloudLevel;
		this.skyType = skyType;
		this.constantAmbientLight = constantAmbientLight;
	}

	public abstract Vec3 m_5927_(Vec3 fogColor, float brightness);

	public abstract boolean m_5781_(int x, int z);

	/**
	 * Always null here; the game returns sunrise colours around dawn and dusk.
	 */
	public float[] m_7518_(float timeOfDay, float partialTick) {
		return null;
	}

	public float m_108871_() {
		return cloudLevel;
	}

	public SkyType m_108883_() {
		return skyType;
	}

	public boolean m_108885_() {
		return constantAmbientLight;
	}

	public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, double camX, double camY, double camZ, Matrix4f projectionMatrix) {
		return false;
	}

	public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
		return false;
	}

	public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture, double camX, double camY, double camZ) {
		return false;
	}

	public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
		return false;
	}

	public void adjustLightmapColors(ClientLevel level, float partialTick, float skyDarken, float blockLightRedFlicker, float skyLight, int pixelX, int pixelY, Vector3f colors) {
	}

	public enum SkyType {
		NONE,
		NORMAL,
		END
	}

	/** The overworld's sky: clouds at 192, a ground, the normal sky. */
	public static class OverworldEffects extends DimensionSpecialEffects {
		public OverworldEffects() {
			super(192.0F, true, SkyType.NORMAL, false, false);
		}

		@Override
		public Vec3 m_5927_(Vec3 fogColor, float brightness) {
			// Unchanged here; the game darkens the fog by brightness.
			return fogColor;
		}

		@Override
		public boolean m_5781_(int x, int z) {
			return false;
		}
	}
}
