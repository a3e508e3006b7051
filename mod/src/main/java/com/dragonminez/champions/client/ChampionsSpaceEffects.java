/*
 * Sky and atmosphere effects for the champions_space dimension. The overrides give a fixed dark
 * fog colour, take cloud height from NuvensDoPack, and return true from the cloud, weather and sky
 * hooks so Forge skips the vanilla passes. renderSky primes SpaceAtmosphere for the camera and
 * hands off to drawSky. drawSky picks one of three outputs: the CosmosCeuV2 sky, a textured 360
 * skybox tinted from SpaceAtmosphere values, or a solid-colour cube. A RuntimeException in drawSky
 * latches the static resourceFailed flag, and from then on only the cube is drawn until
 * resetFailure is called.
 */
package com.dragonminez.champions.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.ambiente.cliente.NuvensDoPack;
import com.dragonminez.champions.cosmos.client.v2.CosmosCeuV2;
import com.dragonminez.champions.fauna.espaco.cliente.colossos.FaunaColossos;
import com.dragonminez.client.render.shader.DMZShaders;
import com.dragonminez.client.render.util.FxFormatoShader;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;

public final class ChampionsSpaceEffects extends DimensionSpecialEffects {

	/**
	 * Shared by every instance and both drawSky overloads; once true it stays true until
	 * resetFailure, so a broken skybox neither throws nor logs on every frame.
	 */
	private static boolean resourceFailed = false;

	/**
	 * Clears the latch so the next drawSky tries the cosmos sky and skybox again, and logs anew if
	 * they still fail.
	 */
	public static void resetFailure() {
		resourceFailed = false;
	}
	public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("dragonminez", "champions_space");
	public static final ResourceLocation SKYBOX = ResourceLocation.fromNamespaceAndPath("dragonminez",
			"textures/cosmos/champions_space_360.png");

	public ChampionsSpaceEffects() {
		super(Float.NaN, false, SkyType.NONE, false, true);
	}

	@Override
	public Vec3 m_5927_(Vec3 fogColor, float partialTick) {
		// Ignores the incoming colour and partial tick; the same RGB is the shader colour
		// renderFallbackSky uses, so the fallback cube matches the fog.
		return new Vec3(0.004D, 0.018D, 0.016D);
	}

	@Override
	public boolean m_5781_(int x, int z) {
		// false for every column.
		return false;
	}

	@Override
	public float[] m_7518_(float skyAngle, float partialTick) {
		// null for every angle and tick.
		return null;
	}

	@Override
	public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack stack, double camX,
								double camY, double camZ, org.joml.Matrix4f matrix4f) {
		// Returning true tells Forge the clouds were handled, so no vanilla clouds are drawn in
		// this dimension.
		return true;
	}

	@Override
	public float m_108871_() {
		// Passes the superclass value as the second argument, leaving NuvensDoPack.altura to
		// decide the height here.
		return NuvensDoPack.altura(true, super.m_108871_());
	}

	@Override
	public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture texture,
									 double camX, double camY, double camZ) {
		// Same contract as renderClouds: true suppresses vanilla rain and snow here.
		return true;
	}

	@Override
	public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack stack, Camera camera,
							 org.joml.Matrix4f matrix4f, boolean foggy, Runnable fogReset) {
		if (IrisCompat.isRenderingShadowPass()) {
			// No sky in Iris shadow passes.
			return true;
		}
		// Must run before drawSky, which reads sky light, exposure, grade and sun values from
		// SpaceAtmosphere.
		SpaceAtmosphere.beginFrame(camera.m_90583_());
		// liveSky true selects the camera-driven CosmosCeuV2 sky; a skyAngle of 0 keeps the cosmos
		// sky eligible.
		drawSky(stack, matrix4f, camera, partialTick, true, 0.0F, true);
		return true;
	}

	static void drawSky(PoseStack stack, Matrix4f matrix4f, Camera camera, float partialTick,
						boolean cosmosBodies, float skyAngle) {
		// Stage variant: liveSky false, so CosmosCeuV2 draws from the pose matrix instead of the
		// camera.
		drawSky(stack, matrix4f, camera, partialTick, cosmosBodies, skyAngle, false);
	}

	/**
	 * The sky pass proper. {@code liveSky} draws the camera-driven cosmos sky; otherwise the stage
	 * variant is drawn from the current pose matrix. A non-zero {@code skyAngle} skips the cosmos sky
	 * and rotates the 360 skybox (and the sun glow) by that many degrees about the vertical axis.
	 * All touched GL state is restored afterwards.
	 */
	static void drawSky(PoseStack stack, Matrix4f matrix4f, Camera camera, float partialTick,
						boolean cosmosBodies, float skyAngle, boolean liveSky) {
		// Captures state before anything changes; the finally block writes back every value read
		// here.
		boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
		boolean cullFace = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
		boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		float[] shaderColor = RenderSystem.getShaderColor().clone();
		ShaderInstance previousShader = RenderSystem.getShader();
		int previousShaderTexture0 = RenderSystem.getShaderTexture(0);
		int previousShaderTexture1 = RenderSystem.getShaderTexture(1);
		int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		int previousTexture2D = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		int boundTexture = 0;
		// Placeholders, written back only when texParamsSaved shows they were read from the skybox
		// texture.
		int previousWrapS = GL11.GL_REPEAT;
		int previousWrapT = GL11.GL_REPEAT;
		int previousMinFilter = GL11.GL_NEAREST;
		int previousMagFilter = GL11.GL_NEAREST;
		boolean texParamsSaved = false;
		boolean poseSaved = false;
		try {
			// The && chain short-circuits, so CosmosCeuV2 is asked to draw only when the angle is
			// zero, no failure is latched and no shader pack is active; if it returns false, the
			// skybox path runs instead.
			boolean realCosmosCeu = skyAngle == 0.0F
					&& !resourceFailed
					&& !IrisCompat.isShaderPackInUse() // with a shader pack active, use the static 360 skybox
					&& (liveSky
							? CosmosCeuV2.desenharCeu(camera, matrix4f, partialTick)
							: CosmosCeuV2.desenharCeuPalco(stack.m_85850_().m_252922_(), matrix4f, partialTick));
			if (realCosmosCeu) {
				RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
				// Bodies get a white shader colour with blending off, whatever the cosmos sky left
				// set.
				RenderSystem.disableBlend();
				if (cosmosBodies) {
					ChampionsCosmosClientRenderer.renderDistantBodies(stack, matrix4f, camera, partialTick);
				}
				// A LinkageError from FaunaColossos is swallowed so it cannot abort the sky; the
				// outer catch only handles RuntimeException and would not latch it anyway.
				if (cosmosBodies) {
					try {
						FaunaColossos.ceu(stack, matrix4f, camera, partialTick);
					} catch (LinkageError ignored) {
					}
				}
			} else if (resourceFailed) {
				// Reached only while the latch is set; the cosmos sky and skybox are skipped
				// entirely.
				renderFallbackSky(stack, camera);
			} else {
				// With a shader pack, the vanilla m_172814_ shader is used; otherwise
				// cosmosSpaceSkyShader, then cosmosSkyboxShader, and the vanilla shader only if
				// both are null.
				ShaderInstance skyShader = IrisCompat.isShaderPackInUse() ? null
						: (DMZShaders.cosmosSpaceSkyShader != null ? DMZShaders.cosmosSpaceSkyShader : DMZShaders.cosmosSkyboxShader);
				ShaderInstance shader = skyShader == null ? GameRenderer.m_172814_() : skyShader;

				RenderSystem.depthMask(false);
				RenderSystem.disableDepthTest();
				RenderSystem.disableCull();
				RenderSystem.disableBlend();
				RenderSystem.setShader(() -> shader);
				RenderSystem.setShaderTexture(0, SKYBOX);
				// Read back after setting unit 0 so the GL id of SKYBOX is known for the bind, the
				// parameter calls and the restore in finally.
				boundTexture = RenderSystem.getShaderTexture(0);
				RenderSystem.setShaderTexture(1, SKYBOX);

				// Example: skyLight 0.5 and exposure 2 give 1.0; with gradeR 0.9, skyR is 0.9 and
				// SkyTint's red becomes 0.792.
				float skyLight = SpaceAtmosphere.skyLight() * SpaceAtmosphere.exposure();
				float skyR = SpaceAtmosphere.gradeR() * skyLight;
				float skyG = SpaceAtmosphere.gradeG() * skyLight;
				float skyB = SpaceAtmosphere.gradeB() * skyLight;
				// Each uniform lookup is null-checked because a shader without that uniform name
				// yields null, which the vanilla fallback may do.
				if (shader.m_173348_("SkyTint") != null) {
					shader.m_173348_("SkyTint").m_5805_(0.88F * skyR, 0.90F * skyG, 0.94F * skyB, 1.0F);
				}
				if (shader.m_173348_("SkyParams") != null) {
					shader.m_173348_("SkyParams").m_5805_(0.00F, 1.04F, 0.2F, 1.0F);
				}
				if (shader.m_173348_("SkyGrade") != null) {
					shader.m_173348_("SkyGrade").m_5805_(1.1F, 1.08F, 0.3F, 1.0F);
				}
				if (shader.m_173348_("SunGlow") != null) {
					// Sun direction, rotated with the skybox when a sky angle is given.
					Vec3 sunDir = SpaceAtmosphere.sunDirection();
					if (skyAngle != 0.0F) {
						// Rotation about the vertical axis: with skyAngle 90, a sun at (1, 0, 0)
						// moves to (0, 0, 1) and y is unchanged.
						double sangle = Math.toRadians(skyAngle);
						sunDir = new Vec3(sunDir.f_82479_ * Math.cos(sangle) - sunDir.f_82481_ * Math.sin(sangle),
								sunDir.f_82480_,
								sunDir.f_82479_ * Math.sin(sangle) + sunDir.f_82481_ * Math.cos(sangle));
					}
					// No halo without a sun; otherwise scaled by proximity, visibility and glow light.
					float sunStrength = SpaceAtmosphere.hasSun()
							? (0.050F + 0.300F * SpaceAtmosphere.sunProximity()) * SpaceAtmosphere.sunVisible() * SpaceAtmosphere.glowLight() : 0.0F;
					// Example: proximity, visibility and glow all 1 give 0.35, reduced here to
					// 0.105.
					if (SunFlare.available()) {
						// Weaker halo when the sun flare is available.
						sunStrength *= 0.30F;
					}
					shader.m_173348_("SunGlow").m_5805_(
							(float) sunDir.f_82479_, (float) sunDir.f_82480_, (float) sunDir.f_82481_,
							sunStrength);
				}
				// The vanilla fallback shader is tinted slightly darker.
				float shadeR = skyShader == null ? 0.82F * skyR : skyR;
				float shadeG = skyShader == null ? 0.84F * skyG : skyG;
				float shadeB = skyShader == null ? 0.88F * skyB : skyB;
				RenderSystem.setShaderColor(shadeR, shadeG, shadeB, 1.0F);
				// Binds SKYBOX so the glGetTexParameteri reads and texParameter writes that follow
				// apply to it and not to the previously bound texture.
				RenderSystem.bindTexture(boundTexture);
				previousWrapS = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S);
				previousWrapT = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T);
				previousMinFilter = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER);
				previousMagFilter = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER);
				// Set only after all four reads, so finally never writes the placeholder defaults
				// onto a texture.
				texParamsSaved = true;
				RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
				RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
				RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
				// Repeat horizontally so the 360 image wraps across its seam; clamp vertically so
				// the top and bottom rows do not sample each other.
				RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

				// The outer pose level holds the skyAngle rotation; poseSaved lets finally undo it
				// if anything throws before the matching m_85849_.
				stack.m_85836_();
				poseSaved = true;
				if (skyAngle != 0.0F) {
					stack.m_252781_(Axis.f_252436_.m_252977_(skyAngle));
				}
				// The inner level scales the cached mesh by 100 and is undone in its own finally,
				// so the sky layers get the rotation but not the scale.
				stack.m_85836_();
				try {
					stack.m_85841_(100.0F, 100.0F, 100.0F);
					VertexBuffer skybox = CosmosMeshCache.skybox();
					skybox.m_85921_();
					FxFormatoShader.malha(skybox, stack.m_85850_().m_252922_(), matrix4f, shader);
					VertexBuffer.m_85931_();
				} finally {
					stack.m_85849_();
				}
				try {
					// An ambience failure clears SpaceAmbience and is swallowed, so it does not
					// latch the fallback for the whole sky.
					SpaceAmbience.renderSkyLayers(stack, matrix4f, partialTick);
				} catch (RuntimeException ignored) {
					SpaceAmbience.clear();
				}
				stack.m_85849_();
				// Cleared right after the matching m_85849_ so finally does not undo the level a
				// second time.
				poseSaved = false;

				RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
				RenderSystem.disableBlend();
				if (cosmosBodies) {
					ChampionsCosmosClientRenderer.renderDistantBodies(stack, matrix4f, camera, partialTick);
				}
				if (cosmosBodies) {
					try {
						FaunaColossos.ceu(stack, matrix4f, camera, partialTick);
					} catch (LinkageError ignored) {
					}
				}
			}
		} catch (RuntimeException e) {
			// Unbinds any vertex buffer the failing step may have left bound before the fallback
			// draws.
			VertexBuffer.m_85931_();
			// Logs only the first failure; later frames take the resourceFailed branch and do not
			// reach this catch.
			if (!resourceFailed) {
				LogUtil.error(Env.CLIENT, "Cosmos skybox resource failed; using solid-space fallback until resource reload: {}", e.toString());
			}
			resourceFailed = true;
			// A failure in the fallback itself is dropped so no exception escapes renderSky.
			try {
			renderFallbackSky(stack, camera);
			} catch (RuntimeException ignored) {
			}
		} finally {
			VertexBuffer.m_85931_();
			if (poseSaved) {
				stack.m_85849_();
			}
			if (texParamsSaved) {
				RenderSystem.bindTexture(boundTexture);
				RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, previousWrapS);
				RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, previousWrapT);
				RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, previousMinFilter);
				RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, previousMagFilter);
			}
			RenderSystem.setShaderTexture(0, previousShaderTexture0);
			RenderSystem.setShaderTexture(1, previousShaderTexture1);
			// A null previous shader is not restored, which leaves the last shader set above in
			// place.
			if (previousShader != null) {
				RenderSystem.setShader(() -> previousShader);
			}
			// The active unit is restored first so previousTexture2D is bound on the unit that was
			// active when it was read.
			RenderSystem.activeTexture(previousActiveTexture);
			RenderSystem.bindTexture(previousTexture2D);
			RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
			RenderSystem.depthMask(depthMask);
			if (depthTest) {
				RenderSystem.enableDepthTest();
			} else {
				RenderSystem.disableDepthTest();
			}
			if (cullFace) {
				RenderSystem.enableCull();
			} else {
				RenderSystem.disableCull();
			}
			if (blend) {
				RenderSystem.enableBlend();
			} else {
				RenderSystem.disableBlend();
			}
		}
	}

	/**
	 * Draws a cube spanning -100 to 100 on each axis around the current pose origin, tinted by the
	 * fog-matching shader colour. It changes depth test, cull, shader and colour without restoring
	 * them; drawSky's finally restores those values.
	 */
	private static void renderFallbackSky(PoseStack stack, Camera camera) {
		RenderSystem.disableDepthTest();
		RenderSystem.disableCull();
		RenderSystem.setShader(GameRenderer::m_172811_);
		RenderSystem.setShaderColor(0.004F, 0.018F, 0.016F, 1.0F);
		stack.m_85836_();
		org.joml.Matrix4f matrix4f = stack.m_85850_().m_252922_();
		// All six faces go into one QUADS batch that is submitted once.
		BufferBuilder builder = Tesselator.m_85913_().m_85915_();
		builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		float s = 100.0F;
		face(builder, matrix4f, -s, -s, -s, -s, -s, s, s, -s, s, s, -s, -s);
		face(builder, matrix4f, -s, s, -s, s, s, -s, s, s, s, -s, s, s);
		face(builder, matrix4f, -s, -s, -s, s, -s, -s, s, s, -s, -s, s, -s);
		face(builder, matrix4f, -s, -s, s, -s, s, s, s, s, s, s, -s, s);
		face(builder, matrix4f, -s, -s, -s, -s, s, -s, -s, s, s, -s, -s, s);
		face(builder, matrix4f, s, -s, -s, s, -s, s, s, s, s, s, s, -s);
		Tesselator.m_85913_().m_85914_();
		stack.m_85849_();
	}

	/**
	 * Emits one quad: four corners in the given order, each transformed by matrix4f and coloured
	 * opaque white, so the visible colour comes only from the shader colour.
	 */
	private static void face(BufferBuilder builder, org.joml.Matrix4f matrix4f,
							 float x0, float y0, float z0, float x1, float y1, float z1,
							 float x2, float y2, float z2, float x3, float y3, float z3) {
		builder.m_252986_(matrix4f, x0, y0, z0).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_5752_();
		builder.m_252986_(matrix4f, x1, y1, z1).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_5752_();
		builder.m_252986_(matrix4f, x2, y2, z2).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_5752_();
		builder.m_252986_(matrix4f, x3, y3, z3).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_5752_();
	}
}
