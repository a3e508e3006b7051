// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntSupplier;

/** A post-processing effect: keeps the uniforms and samplers set on it; runs no program. */
public class EffectInstance implements AutoCloseable {
	private final String name;
	private final Map<String, Uniform> uniforms = new HashMap<>();
	private final Map<String, IntSupplier> samplers = new HashMap<>();

	public EffectInstance(String name) {
		this.name = name;
	}

	public Uniform m_108960_(String uniformName) {
		return uniforms.computeIfAbsent(uniformName, n -> new Uniform(n, 4, 16));
	}

	public void m_108954_(String samplerName, IntSupplier textureId) {
		samplers.put(samplerName, textureId);
	}

	@Override
	public void close() {
	}
}
