/*
 * Draws a lock-on ring of four arcs centered on the pose's origin, easing in over about 0.23 s
 * whenever the target object changes. The last target and the time it was acquired are held in
 * static state, so calling reset() makes the next draw restart the ease-in.
 */
package com.dragonminez.client.events;

import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Objects;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Subtle fixed-size arc reticle attached to the locked character.
 *
 * <p>Draws a slim acquisition ring that eases in when the target changes,
 * without scaling the target by distance.</p>
 */
final class ChampionsLockReticle {

	private static Object subject;
	private static long acquired;

	static void reset() {
		subject = null;
	}

	static void draw(PoseStack pose, Object target, float fade) {
		long now = System.nanoTime();
		// Targets are compared with equals; a different target restarts the timer.
		if (!Objects.equals(subject, target)) {
			subject = target;
			acquired = now;
		}
		// The ease runs over 230 ms: at 115 ms the raw value is 0.5, and smoothstep maps 0.5 to
		// 0.5.
		float t = Mth.m_14036_((now - acquired) / 230_000_000F, 0F, 1F);
		t = t * t * (3F - 2F * t);
		boolean fx = ConfigManager.getUserConfig().getCinematicScreenEffects();
		// With screen effects on, the ring starts at radius 21 and contracts to 16; with them off
		// it stays at 16.
		float radius = 16F + (fx ? (1F - t) * 5F : 0F);
		float alpha = 0.68F * t * fade;
		// Skips drawing while nearly invisible, for example at t = 0 right after acquisition.
		if (alpha < 0.016F) return;
		// The shader color is saved and restored in the finally block, even if building the buffer
		// throws.
		float[] color = RenderSystem.getShaderColor().clone();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableDepthTest();
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
		RenderSystem.setShader(GameRenderer::m_172811_);
		try {
			BufferBuilder b = Tesselator.m_85913_().m_85915_();
			Matrix4f m = pose.m_85850_().m_252922_();
			b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
			// Each quadrant gets 10 segments of 5.4° covering 18° to 72°, which leaves 36° gaps
			// centered on 0°, 90°, 180° and 270°.
			for (int quadrant = 0; quadrant < 4; quadrant++) {
				for (int i = 0; i < 10; i++) {
					double a = Math.toRadians(quadrant * 90 + 18 + i * 5.4D);
					double z = a + Math.toRadians(5.4D);
					arc(b, m, a, z, radius, radius + 0.65F, alpha);
					// A wider band at 12% of the alpha is drawn around each segment as a faint
					// glow.
					arc(b, m, a, z, radius - 0.6F, radius + 1.4F, alpha * 0.12F);
				}
			}
			Tesselator.m_85913_().m_85914_();
		} finally {
			RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
			RenderSystem.depthMask(true);
			RenderSystem.enableDepthTest();
			RenderSystem.enableCull();
			RenderSystem.disableBlend();
		}
	}

	/**
	 * Builds one quad between angles a and z, reaching from the inner to the outer radius.
	 */
	private static void arc(BufferBuilder b, Matrix4f m, double a, double z, float inner, float outer, float alpha) {
		point(b, m, a, inner, alpha);
		point(b, m, z, inner, alpha);
		point(b, m, z, outer, alpha);
		point(b, m, a, outer, alpha);
	}

	private static void point(BufferBuilder b, Matrix4f m, double angle, float radius, float alpha) {
		b.m_252986_(m, (float) Math.cos(angle) * radius, (float) Math.sin(angle) * radius, 0)
				.m_85950_(0.58F, 0.81F, 0.89F, alpha).m_5752_();
	}
}
