package com.dragonminez.client.render.camera;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

/**
 * The over-the-shoulder view: a fourth step in the perspective cycle (first person, behind,
 * over the shoulder, in front) where the third-person camera sits to the side of the player.
 */
public final class OverShoulderCamera {
	/** Perspective step of the over-the-shoulder view. */
	public static final int SHOULDER_STEP = 2;
	/** How far to the side and how much closer than the vanilla distance the camera sits, in blocks. */
	public static final double SIDE = 0.75;
	public static final double CLOSER = 1.5;

	private static boolean running;

	private OverShoulderCamera() {
	}

	public static boolean isRunning() {
		return running;
	}

	/**
	 * Steps the perspective cycle from the current camera type and returns the type to use: the
	 * shoulder step keeps the third-person (behind) type with the camera moved aside.
	 */
	public static CameraType cycle(CameraType current) {
		int step = ShoulderPerspectiveState.next(current);
		running = step == SHOULDER_STEP;
		return switch (step) {
			case 0 -> CameraType.FIRST_PERSON;
			case 3 -> CameraType.THIRD_PERSON_FRONT;
			default -> CameraType.THIRD_PERSON_BACK;
		};
	}

	public static void stop() {
		running = false;
		ShoulderPerspectiveState.reset();
	}

	/**
	 * The camera's move along its own axes (back, up, side): the vanilla move, or while over the
	 * shoulder and not reversed, a shorter one to the side.
	 */
	public static Vec3 computeMove(Camera camera, BlockGetter level, Entity entity, boolean reverse,
								   double dx, double dy, double dz, float partialTick) {
		if (!running || reverse) {
			return new Vec3(dx, dy, dz);
		}
		return shoulderMove(dx, dy, dz);
	}

	/** The vanilla move brought closer (never past the player) and shifted to the side. */
	public static Vec3 shoulderMove(double dx, double dy, double dz) {
		double back = dx < 0 ? Math.min(0.0, dx + CLOSER) : Math.max(0.0, dx - CLOSER);
		return new Vec3(back, dy, dz - SIDE);
	}
}
