package com.dragonminez.client.render.firstperson.dto;

import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

/**
 * The first-person view's eye offset between frames: the offset eases towards its target, and
 * the shift actually applied (cut short at walls) is kept for the body render.
 */
public final class DMZCameraBuffer {
	private static final Vector3f SMOOTHED = new Vector3f();
	private static Vec3 firstPersonShift = Vec3.f_82478_;

	private DMZCameraBuffer() {
	}

	/** Moves the kept offset a share of the way to the target and returns a copy of it. */
	public static Vector3f getSmoothedOffset(Vector3f target, float share) {
		float k = Math.max(0.0F, Math.min(1.0F, share));
		SMOOTHED.x += (target.x() - SMOOTHED.x) * k;
		SMOOTHED.y += (target.y() - SMOOTHED.y) * k;
		SMOOTHED.z += (target.z() - SMOOTHED.z) * k;
		return new Vector3f(SMOOTHED);
	}

	public static void setFirstPersonShift(Vec3 shift) {
		firstPersonShift = shift == null ? Vec3.f_82478_ : shift;
	}

	public static Vec3 getFirstPersonShift() {
		return firstPersonShift;
	}

	public static void reset() {
		SMOOTHED.set(0.0F, 0.0F, 0.0F);
		firstPersonShift = Vec3.f_82478_;
	}
}
