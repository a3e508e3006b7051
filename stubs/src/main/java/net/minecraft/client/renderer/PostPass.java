// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.server.packs.resources.ResourceManager;
import org.joml.Matrix4f;

/** One pass of a post-processing chain, from one target to another: keeps its effect and matrix; draws nothing. */
public class PostPass implements AutoCloseable {
	private final String name;
	private final EffectInstance effect;

	public PostPass(ResourceManager resourceManager, String name, RenderTarget inTarget, RenderTarget outTarget) {
		this.name = name;
		this.effect = new EffectInstance(name);
	}

	public void m_110065_(float partialTick) {
	}

	public String m_173046_() {
		return name;
	}

	public EffectInstance m_110074_() {
		return effect;
	}

	public void m_253214_(Matrix4f matrix) {
	}

	@Override
	public void close() {
		effect.close();
	}
}
