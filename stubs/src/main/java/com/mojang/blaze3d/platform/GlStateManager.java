// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.platform;

import java.nio.IntBuffer;

public class GlStateManager {
	private static int activeTexture = 33984;
	private static int nextId = 1;
	private static int boundFramebuffer;
	private static final int[] boundTextures = new int[32];

	public static void _glBindFramebuffer(int target, int framebuffer) {
		boundFramebuffer = framebuffer;
	}

	public static int getBoundFramebuffer() {
		return boundFramebuffer;
	}

	public static void _texParameter(int target, int name, int value) {
	}

	public static void _texParameter(int target, int name, float value) {
	}

	public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) {
	}

	public static void _bindTexture(int texture) {
		boundTextures[(activeTexture - 33984) & 31] = texture;
	}

	public static void _glBindBuffer(int target, int buffer) {
	}

	public static void _glUseProgram(int program) {
	}

	public static void _glBindVertexArray(int array) {
	}

	/**
	 * Always 0 in this stub; OpenGL's own call reports pending errors.
	 */
	public static int _getError() {
		return 0;
	}

	public static void _texSubImage2D(int target, int level, int x, int y, int width, int height, int format, int type, long pixels) {
	}

	public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, IntBuffer pixels) {
	}

	public static void _glDeleteFramebuffers(int framebuffer) {
	}

	public static int _getActiveTexture() {
		return activeTexture;
	}

	public static void _activeTexture(int texture) {
		activeTexture = texture;
	}

	public static void _deleteTexture(int texture) {
	}

	/**
	 * Shares one counter with framebuffer ids, starting at 1, and makes no GPU object, unlike
	 * OpenGL, which creates a texture.
	 */
	public static int _genTexture() {
		return nextId++;
	}

	public static int glGenFramebuffers() {
		return nextId++;
	}

	/**
	 * A fixed value whatever the target, unlike OpenGL, which checks the bound framebuffer.
	 */
	public static int glCheckFramebufferStatus(int target) {
		return 36053;
	}

	public static void _glFramebufferTexture2D(int target, int attachment, int texTarget, int texture, int level) {
	}

	public enum SourceFactor {
		CONSTANT_ALPHA(32771),
		CONSTANT_COLOR(32769),
		DST_ALPHA(772),
		DST_COLOR(774),
		ONE(1),
		ONE_MINUS_CONSTANT_ALPHA(32772),
		ONE_MINUS_CONSTANT_COLOR(32770),
		ONE_MINUS_DST_ALPHA(773),
		ONE_MINUS_DST_COLOR(775),
		ONE_MINUS_SRC_ALPHA(771),
		ONE_MINUS_SRC_COLOR(769),
		SRC_ALPHA(770),
		SRC_ALPHA_SATURATE(776),
		SRC_COLOR(768),
		ZERO(0);

		/** The OpenGL enum value. */
		public final int value;

		SourceFactor(int value) {
			this.value = value;
		}
	}

	public enum DestFactor {
		CONSTANT_ALPHA(32771),
		CONSTANT_COLOR(32769),
		DST_ALPHA(772),
		DST_COLOR(774),
		ONE(1),
		ONE_MINUS_CONSTANT_ALPHA(32772),
		ONE_MINUS_CONSTANT_COLOR(32770),
		ONE_MINUS_DST_ALPHA(773),
		ONE_MINUS_DST_COLOR(775),
		ONE_MINUS_SRC_ALPHA(771),
		ONE_MINUS_SRC_COLOR(769),
		SRC_ALPHA(770),
		SRC_COLOR(768),
		ZERO(0);

		/** The OpenGL enum value. */
		public final int value;

		DestFactor(int value) {
			this.value = value;
		}
	}
}
