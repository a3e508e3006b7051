// Stand-in for Iris/Oculus (not installed here): one colour target of a shader pipeline.
package net.irisshaders.iris.targets;

public class RenderTarget {
	private final int width;
	private final int height;

	public RenderTarget(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
