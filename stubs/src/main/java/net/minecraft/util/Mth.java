// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.util;

public class Mth {
	public static final float PI = (float) Math.PI;
	public static final float HALF_PI = (float) (Math.PI / 2);
	public static final float TWO_PI = (float) (Math.PI * 2);
	public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
	public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);
	public static final float f_144830_ = (float) (Math.PI / 2);
	public static final float f_13994_ = DEG_TO_RAD;

	private Mth() {
	}

	public static float m_14031_(float v) {
		return (float) Math.sin(v);
	}

	public static float sin(float v) {
		return m_14031_(v);
	}

	public static float m_14089_(float v) {
		return (float) Math.cos(v);
	}

	public static float cos(float v) {
		return m_14089_(v);
	}

	public static float m_14116_(float v) {
		return (float) Math.sqrt(v);
	}

	public static float sqrt(float v) {
		return m_14116_(v);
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

	public static long m_14134_(double v) {
		return (long) Math.floor(v);
	}

	public static int m_14167_(float v) {
		return (int) Math.ceil(v);
	}

	public static int m_14165_(double v) {
		return (int) Math.ceil(v);
	}

	public static int ceil(double v) {
		return m_14165_(v);
	}

	public static float m_14154_(float v) {
		return Math.abs(v);
	}

	public static int m_14040_(int v) {
		return Math.abs(v);
	}

	public static int m_14045_(int v, int min, int max) {
		return Math.min(Math.max(v, min), max);
	}

	public static int clamp(int v, int min, int max) {
		return m_14045_(v, min, max);
	}

	public static long clamp(long v, long min, long max) {
		return Math.min(Math.max(v, min), max);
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

	/** Lerp between start and end by delta, clamped to the two ends. */
	public static double m_14085_(double start, double end, double delta) {
		if (delta < 0.0) return start;
		return delta > 1.0 ? end : m_14139_(delta, start, end);
	}

	public static float m_144920_(float start, float end, float delta) {
		if (delta < 0.0F) return start;
		return delta > 1.0F ? end : m_14179_(delta, start, end);
	}

	public static double m_14005_(double a, double b) {
		return Math.max(Math.abs(a), Math.abs(b));
	}

	public static int m_14042_(int a, int b) {
		return Math.floorDiv(a, b);
	}

	public static int m_14100_(int a, int b) {
		return Math.floorMod(a, b);
	}

	public static float m_14091_(float a, float b) {
		return (a % b + b) % b;
	}

	public static double m_14109_(double a, double b) {
		return (a % b + b) % b;
	}

	public static int m_14098_(int deg) {
		int r = deg % 360;
		if (r >= 180) r -= 360;
		if (r < -180) r += 360;
		return r;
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

	public static float m_14145_(float from, float to) {
		return Math.abs(m_14118_(from, to));
	}

	/** Moves an angle towards a target angle by at most maxStep degrees. */
	public static float m_14148_(float current, float target, float maxStep) {
		float diff = m_14118_(current, target);
		return current + m_14036_(diff, -maxStep, maxStep);
	}

	public static float m_14121_(float current, float target, float step) {
		step = Math.abs(step);
		return current < target ? m_14036_(current + step, current, target) : m_14036_(current - step, target, current);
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

	public static double m_14112_(double start, double end, double v) {
		return (v - start) / (end - start);
	}

	public static float m_14207_(float v) {
		return v * v;
	}

	public static double m_144952_(double v) {
		return v * v;
	}

	public static int m_144944_(int v) {
		return v * v;
	}

	public static float m_14187_(float v) {
		return v - (float) Math.floor(v);
	}

	public static double m_14185_(double v) {
		return v - Math.floor(v);
	}

	public static int m_14205_(float v) {
		return (int) Math.signum(v);
	}

	public static boolean m_14033_(float a, float b) {
		return Math.abs(b - a) < 1.0E-5F;
	}

	public static boolean m_14082_(double a, double b) {
		return Math.abs(b - a) < 1.0E-5F;
	}

	public static float m_14195_(float v) {
		return 1.0F / (float) Math.sqrt(v);
	}

	public static double m_264555_(double v) {
		return 1.0 / Math.sqrt(v);
	}

	public static int m_216287_(RandomSource random, int min, int max) {
		return min >= max ? min : random.m_188503_(max - min + 1) + min;
	}

	public static float m_216283_(RandomSource random, float min, float max) {
		return min >= max ? min : random.m_188501_() * (max - min) + min;
	}

	public static double m_216263_(RandomSource random, double min, double max) {
		return min >= max ? min : random.m_188500_() * (max - min) + min;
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
			default -> { r = v; g = p; b = q; }
		}
		return m_14045_((int) (r * 255.0F), 0, 255) << 16 | m_14045_((int) (g * 255.0F), 0, 255) << 8 | m_14045_((int) (b * 255.0F), 0, 255);
	}
}
