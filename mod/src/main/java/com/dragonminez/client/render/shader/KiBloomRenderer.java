package com.dragonminez.client.render.shader;

import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.KiSphereBatch;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import org.joml.Matrix4f;

/**
 * The glow around ki: the frame's ki draws are drawn a second time into an off-screen target that
 * is then blurred over the scene. Skipped while a shader pack is in use, which brings its own.
 */
public final class KiBloomRenderer {
	private static RenderTarget target;
	private static boolean rendering;

	private KiBloomRenderer() {
	}

	/** Whether the ki draws now running are the bloom pass, so they draw their glow only. */
	public static boolean isRendering() {
		return rendering;
	}

	/** Makes the bloom target ahead of the first ultimate, sized to the window. */
	public static void warmUp() {
		target();
	}

	private static RenderTarget target() {
		RenderTarget main = Minecraft.m_91087_().m_91385_();
		int w = Math.max(1, main == null ? 1 : main.f_83915_);
		int h = Math.max(1, main == null ? 1 : main.f_83916_);
		if (target == null) {
			target = new TextureTarget(w, h, true, Minecraft.f_91002_);
		} else if (target.f_83915_ != w || target.f_83916_ != h) {
			target.m_83941_(w, h, Minecraft.f_91002_);
		}
		return target;
	}

	/** Draws the tasks into the bloom target and back over the main target. */
	public static void renderBloom(List<PlayerEffectQueue.KiRenderTask> tasks, PoseStack poseStack, Matrix4f projection) {
		if (tasks.isEmpty() || IrisCompat.isShaderPackInUse()) {
			return;
		}
		RenderTarget bloom = target();
		RenderTarget main = Minecraft.m_91087_().m_91385_();
		rendering = true;
		try {
			bloom.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
			bloom.m_83954_(Minecraft.f_91002_);
			bloom.m_83947_(true);
			KiSphereBatch.renderAll(tasks, poseStack, projection);
		} finally {
			rendering = false;
			if (main != null) {
				main.m_83947_(true);
			}
		}
	}
}
