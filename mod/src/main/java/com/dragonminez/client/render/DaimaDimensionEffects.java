/*
 * Gives one dimension its client-side look and registers it under a fixed id when the mod bus
 * fires the effects registration event. Camera height becomes three smoothstep blend weights that
 * sum to one. Those weights mix the sky colours and pick one of three cloud heights and tints.
 * Sky, cloud and weather hooks all return true, so the stock renderer skips those passes.
 */
package com.dragonminez.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Demon Realm sky, fog and clouds. Colours and the cloud layer are blended
 * across three height bands depending on the camera's Y position.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DaimaDimensionEffects extends DimensionSpecialEffects {

	/**
	 * Each array holds one entry per band: 0 is low, 1 is middle and 2 is high, in the same order
	 * as the weights.
	 */
	private static final Vec3[] HORIZON = {Vec3.m_82501_(0xE2622A), Vec3.m_82501_(0xDCF09C), Vec3.m_82501_(0xF2B9EE)};
	private static final Vec3[] ZENITH = {Vec3.m_82501_(0x6E0D0D), Vec3.m_82501_(0x93C93A), Vec3.m_82501_(0xC24FC6)};
	private static final Vec3[] CLOUD = {new Vec3(0.50, 0.14, 0.12), new Vec3(0.97, 1.00, 0.88), new Vec3(1.00, 0.86, 0.97)};
	/**
	 * renderClouds measures the camera's offset from these heights against the 192 given to super.
	 */
	private static final float[] HEIGHT = {200f, 436f, 748f};

	private final DMZCloudsRenderer clouds = new DMZCloudsRenderer();

	public DaimaDimensionEffects() {
		// 192 is the cloud level argument, the base that renderClouds offsets the band heights
		// against.
		super(192f, true, DimensionSpecialEffects.SkyType.NORMAL, false, false);
	}

	@SubscribeEvent
	public static void register(RegisterDimensionSpecialEffectsEvent event) {
		event.register(ResourceLocation.fromNamespaceAndPath("dragonminez", "demon_realm_effects"), new DaimaDimensionEffects());
	}

	/**
	 * Clamps to [0,1], then applies 3v²−2v³ so the blend eases in and out; v = 0.5 gives 0.25 × 2
	 * = 0.5.
	 */
	private static double smooth(double v) {
		v = Math.max(0.0, Math.min(1.0, v));
		return v * v * (3.0 - 2.0 * v);
	}

	// Blend weights for the low, middle and high bands at the given height
	private static double[] weights(double y) {
		// Since smooth never decreases and 228 < 458, t1 ≥ t2, so the middle weight is never
		// negative. At y = 264, t1 = smooth(0.5) = 0.5 and t2 = 0, giving {0.5, 0.5, 0}. The low
		// band is pure below 228, the middle between 300 and 458, and the high above 530.
		double t1 = smooth((y - 228.0) / 72.0);
		double t2 = smooth((y - 458.0) / 72.0);
		return new double[]{1.0 - t1, t1 - t2, t2};
	}

	private static Vec3 mix(Vec3[] src, double[] w) {
		// With weights summing to one, the result stays within the range of the three entries.
		return src[0].m_82490_(w[0]).m_82549_(src[1].m_82490_(w[1])).m_82549_(src[2].m_82490_(w[2]));
	}

	@Override
	public Vec3 m_5927_(Vec3 fogColor, float brightness) {
		// Ignores both arguments and uses the live camera's Y instead.
		return mix(HORIZON, weights(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().f_82480_));
	}

	@Override
	public boolean m_5781_(int sx, int sy) {
		return false;
	}

	@Override
	public float[] m_7518_(float skyLight, float partialTick) {
		return null;
	}

	@Override
	public boolean renderSnowAndRain(ClientLevel level, int ticks, float pt, LightTexture lights, double camX, double camY, double camZ) {
		return true;
	}

	@Override
	public boolean renderClouds(ClientLevel level, int ticks, float pt, PoseStack pose, double camX, double camY, double camZ, Matrix4f proj) {
		double[] w = weights(camY);
		// Picks the band with the largest weight; ties go to the lower band.
		int layer = w[0] >= w[1] && w[0] >= w[2] ? 0 : w[1] >= w[2] ? 1 : 2;
		// At camY 400 in the middle band, 400 + 192 − 436 = 156. That is 36 below 192, just as 400
		// is 36 below 436.
		clouds.render(pose, proj, pt, camX, camY + 192.0 - HEIGHT[layer], camZ, CLOUD[layer]);
		return true;
	}

	@Override
	public boolean renderSky(ClientLevel level, int ticks, float pt, PoseStack pose, Camera camera, Matrix4f proj, boolean isFoggy, Runnable setupFog) {
		double[] w = weights(camera.m_90583_().f_82480_);
		Vec3 horizon = mix(HORIZON, w);
		Vec3 zenith = mix(ZENITH, w);

		// The sky writes no depth, and culling is off so faces show from inside; both are restored
		// afterwards.
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		RenderSystem.setShader(GameRenderer::m_172811_);
		BufferBuilder b = Tesselator.m_85913_().m_85915_();
		b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		final int rings = 12;
		final int sectors = 32;
		// Rings span one 7.5° step below the horizon (j = −1) up to the zenith (j + 1 = 12). The
		// 32 sectors of π/16 close the circle.
		for (int j = -1; j < rings; j++) {
			for (int i = 0; i < sectors; i++) {
				vertex(b, pose.m_85850_().m_252922_(), j, i, horizon, zenith);
				vertex(b, pose.m_85850_().m_252922_(), j + 1, i, horizon, zenith);
				vertex(b, pose.m_85850_().m_252922_(), j + 1, i + 1, horizon, zenith);
				vertex(b, pose.m_85850_().m_252922_(), j, i + 1, horizon, zenith);
			}
		}
		BufferUploader.m_231202_(b.m_231175_());
		RenderSystem.enableCull();
		RenderSystem.depthMask(true);
		return true;
	}

	private static void vertex(BufferBuilder b, Matrix4f pose, int j, int i, Vec3 horizon, Vec3 zenith) {
		double elevation = j * Math.PI / 24.0;
		double azimuth = i * Math.PI / 16.0;
		// At 30° the factor is 0.5^0.6 ≈ 0.66, so the colour leans towards zenith early; below the
		// horizon it is 0.
		Vec3 color = horizon.m_165921_(zenith, Math.pow(Math.max(0.0, Math.sin(elevation)), 0.6));
		// Points lie on a sphere of radius 256.
		b.m_252986_(pose, (float) (256.0 * Math.cos(elevation) * Math.cos(azimuth)), (float) (256.0 * Math.sin(elevation)), (float) (256.0 * Math.cos(elevation) * Math.sin(azimuth)))
				.m_85950_((float) color.f_82479_, (float) color.f_82480_, (float) color.f_82481_, 1.0f).m_5752_();
	}
}
