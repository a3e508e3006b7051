package com.dragonminez.client.clash;

/**
 * The beam clash the client knows of: the two entities pushing their beams and where the meeting
 * point stands between them (-1 at the first, 1 at the second).
 */
public final class ClientBeamClashState {
	private static boolean active;
	private static int firstId = -1;
	private static int secondId = -1;
	private static double position;

	private ClientBeamClashState() {
	}

	public static void start(int first, int second) {
		active = true;
		firstId = first;
		secondId = second;
		position = 0.0;
	}

	/** The meeting point, clamped to [-1, 1]. */
	public static void setPosition(double value) {
		position = Math.max(-1.0, Math.min(1.0, value));
	}

	public static void stop() {
		active = false;
		firstId = -1;
		secondId = -1;
		position = 0.0;
	}

	public static boolean isActive() {
		return active;
	}

	public static int firstId() {
		return firstId;
	}

	public static int secondId() {
		return secondId;
	}

	public static double position() {
		return position;
	}

	/** Whether the entity with this id is one of the two in the clash. */
	public static boolean involves(int entityId) {
		return active && (entityId == firstId || entityId == secondId);
	}
}
