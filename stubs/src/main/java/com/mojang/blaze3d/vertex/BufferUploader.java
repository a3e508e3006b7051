// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
	public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
		if (buffer != null) {
			buffer.m_231200_();
		}
	}

	public static void drawWithShader(BufferBuilder.RenderedBuffer buffer) {
		m_231202_(buffer);
	}

	public static void m_231209_(BufferBuilder.RenderedBuffer buffer) {
		m_231202_(buffer);
	}

	public static void m_166835_() {
	}

	public static void m_231208_() {
	}
}
