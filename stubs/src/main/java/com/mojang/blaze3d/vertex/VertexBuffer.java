// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/**
 * Uploads and draws nothing; close only sets the flag.
 */
public class VertexBuffer implements AutoCloseable {
	private boolean closed;

	public VertexBuffer(Usage usage) {
	}

	public void m_85921_() {
	}

	public static void m_85931_() {
	}

	public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
		if (buffer != null) {
		}
	}

	public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
	}

	public void m_166882_() {
	}

	public void draw() {
		m_166882_();
	}

	public boolean m_231230_() {
		return closed;
	}

	@Override
	public void close() {
		closed = true;
	}

	public enum Usage {
		STATIC, DYNAMIC
	}
}
