// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.vertex;

/**
 * Counts vertices instead of storing their data, and unlike the game's builder it never throws
 * when begun twice or ended while not building.
 */
public class BufferBuilder extends DefaultedVertexConsumer {
	private boolean building;
	private VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
	private VertexFormat format = DefaultVertexFormat.f_85815_;

	/** Adds vertex data already laid out in the format: nothing is kept, as nothing is drawn. */
	public void putBulkData(java.nio.ByteBuffer data) {
	}
	private int vertices;

	public BufferBuilder(int capacity) {
	}

	public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
		this.mode = mode;
		this.format = format;
		this.vertices = 0;
		this.building = true;
	}

	public void begin(VertexFormat.Mode mode, VertexFormat format) {
		m_166779_(mode, format);
	}

	public boolean m_85732_() {
		return building;
	}

	public boolean building() {
		return m_85732_();
	}

	public RenderedBuffer m_231175_() {
		building = false;
		RenderedBuffer b = new RenderedBuffer(mode, format, vertices);
		vertices = 0;
		return b;
	}

	public RenderedBuffer end() {
		return m_231175_();
	}

	public RenderedBuffer m_231168_() {
		if (vertices == 0) {
			building = false;
			return null;
		}
		return m_231175_();
	}

	public void m_85730_() {
		vertices = 0;
	}

	public void m_277127_(VertexSorting sorting) {
	}

	@Override
	public void m_5752_() {
		vertices++;
	}

	public void m_5832_(int offset, float value) {
	}

	public void m_5751_() {
	}

	public static class RenderedBuffer {
		private final DrawState state;

		RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertices) {
			this.state = new DrawState(format, vertices);
		}

		public DrawState m_231198_() {
			return state;
		}

		public boolean m_231199_() {
			return state.f_85734_() == 0;
		}

		public void m_231200_() {
		}

		public void release() {
			m_231200_();
		}
	}

	/** What a finished buffer holds: its vertex format and vertex count. */
	public static final class DrawState {
		private final int vertexCount;

		DrawState(VertexFormat format, int vertexCount) {
			this.vertexCount = vertexCount;
		}

		public int f_85734_() {
			return vertexCount;
		}
	}
}
