// Stand-in for Iris/Oculus (not installed here): whether depth and colour writes are locked.
package net.irisshaders.iris.gl.blending;

public final class DepthColorStorage {
	private static boolean locked;

	private DepthColorStorage() {
	}

	public static boolean isDepthColorLocked() {
		return locked;
	}
}
