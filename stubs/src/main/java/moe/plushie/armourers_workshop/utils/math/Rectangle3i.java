// Stand-in for Armourer's Workshop (not installed here): a box of whole units.
package moe.plushie.armourers_workshop.utils.math;

public class Rectangle3i {
	private final int x;
	private final int y;
	private final int z;
	private final int width;
	private final int height;
	private final int depth;

	public Rectangle3i(int x, int y, int z, int width, int height, int depth) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.width = width;
		this.height = height;
		this.depth = depth;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getDepth() {
		return depth;
	}
}
