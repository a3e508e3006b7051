// Stand-in for Armourer's Workshop (not installed here): a vector of three floats.
package moe.plushie.armourers_workshop.utils.math;

public class Vector3f {
	public static final Vector3f ONE = new Vector3f(1, 1, 1);

	private final float x;
	private final float y;
	private final float z;

	public Vector3f(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}
}
