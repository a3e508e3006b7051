// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.vertex;

public class BufferBuilder extends DefaultedVertexConsumer {
	private boolean building;
	private VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
	private VertexFormat format = DefaultVertexFormat.f_85815_;
	private int vertices;
	private VertexSorting sorting = VertexSorting.f_276450_;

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

	public void m_85729_() {
		building = false;
		vertices = 0;
	}

	public void m_277127_(VertexSorting sorting) {
		this.sorting = sorting;
	}

	@Override
	public void m_5752_() {
		vertices++;
	}

	public static class RenderedBuffer {
		private final DrawState state;

		RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertices) {
			this.state = new DrawState(format, vertices, mode);
		}

		public DrawState m_166812_() {
			return state;
		}

		public DrawState drawState() {
			return state;
		}

		public boolean m_231200_() {
			return state.f_166802_ == 0;
		}

		public boolean isEmpty() {
			return m_231200_();
		}

		public void m_231226_() {
		}

		public void release() {
		}
	}

	public static final class DrawState {
		public final VertexFormat f_166800_;
		public final int f_166802_;
		public final VertexFormat.Mode f_166801_;

		DrawState(VertexFormat format, int vertexCount, VertexFormat.Mode mode) {
			this.f_166800_ = format;
			this.f_166802_ = vertexCount;
			this.f_166801_ = mode;
		}

		public VertexFormat f_166800_() {
			return f_166800_;
		}

		public int m_166816_() {
			return f_166802_;
		}

		public VertexFormat.Mode m_166817_() {
			return f_166801_;
		}
	}
}
