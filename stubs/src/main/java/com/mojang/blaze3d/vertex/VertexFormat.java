// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class VertexFormat {

	/** Sets the GL vertex attributes up for this format: no GL here. */
	public void m_166912_() {
	}
	private final ImmutableMap<String, VertexFormatElement> elements;

	public VertexFormat(ImmutableMap<String, VertexFormatElement> elements) {
		this.elements = elements;
	}

	public ImmutableList<VertexFormatElement> m_86023_() {
		return elements.values().asList();
	}

	public ImmutableList<String> m_166911_() {
		return elements.keySet().asList();
	}

	public int m_86020_() {
		int size = 0;
		for (VertexFormatElement e : elements.values()) {
			size += e.m_86050_();
		}
		return size;
	}

	/**
	 * Modes hold only the number of vertices per primitive here; the game's Mode also holds a GL
	 * draw mode, a stride and a connected-primitives flag.
	 */
	public enum Mode {
		LINES(2), LINE_STRIP(2), DEBUG_LINES(2), DEBUG_LINE_STRIP(2), TRIANGLES(3), TRIANGLE_STRIP(3), TRIANGLE_FAN(3), QUADS(4);

		public final int f_166946_;

		Mode(int primitiveLength) {
			this.f_166946_ = primitiveLength;
		}
	}

	public enum IndexType {
		SHORT(5123, 2), INT(5125, 4);

		public final int f_166923_;
		public final int f_166924_;

		IndexType(int glType, int bytes) {
			this.f_166923_ = glType;
			this.f_166924_ = bytes;
		}
	}
}
