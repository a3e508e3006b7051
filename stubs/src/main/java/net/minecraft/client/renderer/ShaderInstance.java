// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Shader;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** A shader program: its name, format, samplers and uniforms (kept as set); nothing is compiled. */
public class ShaderInstance implements Shader, AutoCloseable {
	private final String name;
	private final VertexFormat vertexFormat;
	private final int programId = GlStateManager._genTexture();
	private final Map<String, Uniform> uniforms = new HashMap<>();
	private final Map<String, Object> samplers = new HashMap<>();
	public final Uniform f_173308_ = uniform("ModelViewMat", 10, 16);
	public final Uniform f_173309_ = uniform("ProjMat", 10, 16);
	public final Uniform f_200956_ = uniform("IViewRotMat", 9, 9);
	public final Uniform f_173310_ = uniform("TextureMat", 10, 16);
	public final Uniform f_173311_ = uniform("ScreenSize", 5, 2);
	public final Uniform f_173312_ = uniform("ColorModulator", 6, 4);
	public final Uniform f_267422_ = uniform("GlintAlpha", 4, 1);
	public final Uniform f_173315_ = uniform("FogStart", 4, 1);
	public final Uniform f_173316_ = uniform("FogEnd", 4, 1);
	public final Uniform f_173317_ = uniform("FogColor", 6, 4);
	public final Uniform f_202432_ = uniform("FogShape", 0, 1);
	public final Uniform f_173319_ = uniform("GameTime", 4, 1);
	public final Uniform f_173320_ = uniform("ChunkOffset", 6, 3);

	public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
		this(location.toString(), format);
	}

	ShaderInstance(String name, VertexFormat format) {
		this.name = name;
		this.vertexFormat = format;
	}

	private Uniform uniform(String uniformName, int type, int count) {
		Uniform u = new Uniform(uniformName, type, count);
		uniforms.put(uniformName, u);
		return u;
	}

	public Uniform m_173356_(String uniformName) {
		// An unknown name makes and keeps a new uniform here. In the game, an unknown name gives
		// null.
		return uniforms.computeIfAbsent(uniformName, n -> new Uniform(n, 4, 16));
	}

	public Uniform m_173348_(String uniformName) {
		return m_173356_(uniformName);
	}

	public Uniform getUniform(String uniformName) {
		return m_173348_(uniformName);
	}

	public void m_173350_(String samplerName, Object texture) {
		samplers.put(samplerName, texture);
	}

	/**
	 * Empty here: no program is bound and no sampler or uniform is uploaded, unlike the game.
	 */
	public void m_173363_() {
	}

	public void apply() {
		m_173363_();
	}

	public void m_173362_() {
	}

	public void clear() {
		m_173362_();
	}

	public String m_173365_() {
		return name;
	}

	public String getName() {
		return m_173365_();
	}

	public VertexFormat m_173364_() {
		return vertexFormat;
	}

	@Override
	public int m_108943_() {
		return programId;
	}

	public int getId() {
		return m_108943_();
	}

	@Override
	public void close() {
	}
}
