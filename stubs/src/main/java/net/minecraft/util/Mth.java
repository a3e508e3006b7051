// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.util;

public class Mth {
	public static final float PI = (float) Math.PI;
	public static final float TWO_PI = (float) (Math.PI * 2);
	public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

	private Mth() {
	}

	public static float m_14031_(float v) {
		// Exact Math.sin in this stub; the game reads a 65536-entry lookup table, so its results
		// can differ slightly from these.
		return (float) Math.sin(v);
	}

	public static float sin(float v) {
		return m_14031_(v);
	}

	public static float m_14089_(float v) {
		// Exact Math.cos in this stub, unlike the game's table lookup, so values can differ
		// slightly.
		return (float) Math.cos(v);
	}

	public static float cos(float v) {
		return m_14089_(v);
	}

	public static float m_14116_(float v) {
		return (float) Math.sqrt(v);
	}

	public static int m_14143_(float v) {
		return (int) Math.floor(v);
	}

	public static int m_14107_(double v) {
		return (int) Math.floor(v);
	}

	public static int floor(double v) {
		return m_14107_(v);
	}

	public static int m_14167_(float v) {
		return (int) Math.ceil(v);
	}

	public static int m_14165_(double v) {
		return (int) Math.ceil(v);
	}

	public static int m_14045_(int v, int min, int max) {
		return Math.min(Math.max(v, min), max);
	}

	public static int clamp(int v, int min, int max) {
		return m_14045_(v, min, max);
	}

	public static float m_14036_(float v, float min, float max) {
		return v < min ? min : Math.min(v, max);
	}

	public static float clamp(float v, float min, float max) {
		return m_14036_(v, min, max);
	}

	public static double m_14008_(double v, double min, double max) {
		return v < min ? min : Math.min(v, max);
	}

	public static double clamp(double v, double min, double max) {
		return m_14008_(v, min, max);
	}

	public static float m_14177_(float deg) {
		float r = deg % 360.0F;
		if (r >= 180.0F) r -= 360.0F;
		if (r < -180.0F) r += 360.0F;
		return r;
	}

	public static float wrapDegrees(float deg) {
		return m_14177_(deg);
	}

	public static double m_14175_(double deg) {
		double r = deg % 360.0;
		if (r >= 180.0) r -= 360.0;
		if (r < -180.0) r += 360.0;
		return r;
	}

	public static double wrapDegrees(double deg) {
		return m_14175_(deg);
	}

	public static float m_14118_(float from, float to) {
		return m_14177_(to - from);
	}

	/** Moves an angle towards a target angle by at most maxStep degrees. */
	public static float m_14148_(float current, float target, float maxStep) {
		float diff = m_14118_(current, target);
		return current + m_14036_(diff, -maxStep, maxStep);
	}

	public static double m_14136_(double y, double x) {
		return Math.atan2(y, x);
	}

	public static double atan2(double y, double x) {
		return m_14136_(y, x);
	}

	public static float m_14179_(float delta, float start, float end) {
		return start + delta * (end - start);
	}

	public static float lerp(float delta, float start, float end) {
		return m_14179_(delta, start, end);
	}

	public static double m_14139_(double delta, double start, double end) {
		return start + delta * (end - start);
	}

	public static double lerp(double delta, double start, double end) {
		return m_14139_(delta, start, end);
	}

	public static float m_14189_(float delta, float start, float end) {
		return start + delta * m_14177_(end - start);
	}

	public static boolean m_14082_(double a, double b) {
		return Math.abs(b - a) < 1.0E-5F;
	}

	public static int m_14169_(float h, float s, float v) {
		int i = (int) (h * 6.0F) % 6;
		float f = h * 6.0F - (float) i;
		float p = v * (1.0F - s), q = v * (1.0F - f * s), t = v * (1.0F - (1.0F - f) * s);
		float r, g, b;
		switch (i) {
			case 0 -> { r = v; g = t; b = p; }
			case 1 -> { r = q; g = v; b = p; }
			case 2 -> { r = p; g = v; b = t; }
			case 3 -> { r = p; g = q; b = v; }
			case 4 -> { r = t; g = p; b = v; }
			// Any index outside 0 to 4 lands here, including the negative index a negative hue
			// gives; the game handles 5 as a case of its own and throws a RuntimeException for
			// anything else.
			default -> { r = v; g = p; b = q; }
		}
		return m_14045_((int) (r * 255.0F), 0, 255) << 16 | m_14045_((int) (g * 255.0F), 0, 255) << 8 | m_14045_((int) (b * 255.0F), 0, 255);
	}
}
