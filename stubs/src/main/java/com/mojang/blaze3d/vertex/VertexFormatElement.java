// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.vertex;

public class VertexFormatElement {
	private final int index;
	private final Type type;
	private final int count;

	/**
	 * Drops usage; the game's constructor also checks usage against index.
	 */
	public VertexFormatElement(int index, Type type, Usage usage, int count) {
		this.index = index;
		this.type = type;
		this.count = count;
	}

	public int m_86050_() {
		return type.m_86074_() * count;
	}

	public enum Type {
		FLOAT(4), UBYTE(1), BYTE(1), USHORT(2), SHORT(2), UINT(4), INT(4);

		private final int size;

		Type(int size) {
			this.size = size;
		}

		public int m_86074_() {
			return size;
		}
	}

	public enum Usage {
		POSITION, NORMAL, COLOR, UV, PADDING, GENERIC
	}
}
