// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.platform;

public class GlConst {
	public static final int GL_LINEAR = 9729;
	public static final int GL_NEAREST = 9728;
	public static final int GL_COLOR_BUFFER_BIT = 16384;
	public static final int GL_DEPTH_BUFFER_BIT = 256;
	public static final int GL_FRAMEBUFFER = 36160;
	public static final int GL_READ_FRAMEBUFFER = 36008;
	public static final int GL_DRAW_FRAMEBUFFER = 36009;
}
