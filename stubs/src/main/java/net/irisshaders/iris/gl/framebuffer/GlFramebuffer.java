// Stand-in for Iris/Oculus (not installed here): a framebuffer (no GL here: never complete).
package net.irisshaders.iris.gl.framebuffer;

public class GlFramebuffer {
	public int getStatus() {
		return 0;
	}

	public void bind() {
	}
}
