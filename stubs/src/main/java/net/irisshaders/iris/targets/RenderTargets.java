// Stand-in for Iris/Oculus (not installed here): the colour targets of a shader pipeline (none here).
package net.irisshaders.iris.targets;

import java.util.Set;

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;

public class RenderTargets {
	private int currentWidth;
	private int currentHeight;

	public RenderTarget get(int index) {
		return null;
	}

	public int getCurrentWidth() {
		return currentWidth;
	}

	public int getCurrentHeight() {
		return currentHeight;
	}

	public GlFramebuffer createGbufferFramebuffer(Set<Integer> stageWritesToAlt, int[] drawBuffers) {
		return new GlFramebuffer();
	}

	public void copyPreTranslucentDepth() {
	}
}
