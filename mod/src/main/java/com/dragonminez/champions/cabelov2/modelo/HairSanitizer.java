/*
 * Clamps every visible strand of a hair, on each face, to the given limits and returns how many
 * properties it changed, so a result of 0 means nothing moved.
 */
package com.dragonminez.champions.cabelov2.modelo;

/** Brings a hair style within the limits. */
public final class HairSanitizer {
	private HairSanitizer() {
	}

	/** Clamps every strand of the style to the limits; returns how many values it changed. */
	public static int sanitize(CustomHair hair, HairStyleSlot slot, HairLimits limits) {
		if (hair == null) return 0;
		// Without limits passed in, the current limits apply.
		HairLimits lim = limits != null ? limits : HairLimits.current();
		int changes = 0;
		for (CustomHair.HairFace face : CustomHair.HairFace.values()) {
			for (HairStrand s : hair.getStrands(face)) {
				// Strands with no segments or no length are left untouched.
				if (!s.isVisible()) continue;
				if (s.getSegments() > lim.getMaxSegments()) { s.setSegments(lim.getMaxSegments()); changes++; }
				float len = clamp(s.getLength(), 0f, lim.getMaxLength());
				if (len != s.getLength()) { s.setLength(len); changes++; }
				// Width and depth keep a floor of 0.1; a width of 5 with a maximum thickness of 3
				// becomes 3 and counts as one change.
				float w = clamp(s.getWidth(), 0.1f, lim.getMaxThickness());
				float d = clamp(s.getDepth(), 0.1f, lim.getMaxThickness());
				if (w != s.getWidth()) { s.setWidth(w); changes++; }
				if (d != s.getDepth()) { s.setDepth(d); changes++; }
				float t = clamp(s.getTaper(), 0f, 1f);
				if (t != s.getTaper()) { s.setTaper(t); changes++; }
				float m = lim.getMaxRootOffset();
				float ox = clamp(s.getOffsetX(), -m, m), oy = clamp(s.getOffsetY(), -m, m), oz = clamp(s.getOffsetZ(), -m, m);
				// The three offset axes together count as a single change.
				if (ox != s.getOffsetX() || oy != s.getOffsetY() || oz != s.getOffsetZ()) { s.setOffset(ox, oy, oz); changes++; }
				// Turns are not bounded, only reset all together when any axis is NaN or infinite.
				if (!Float.isFinite(s.getRotationX()) || !Float.isFinite(s.getRotationY()) || !Float.isFinite(s.getRotationZ())) {
					s.setRotation(0f, 0f, 0f);
					changes++;
				}
				if (!Float.isFinite(s.getBendX()) || !Float.isFinite(s.getBendY()) || !Float.isFinite(s.getBendZ())) {
					s.setBend(0f, 0f, 0f);
					changes++;
				}
				if (!Float.isFinite(s.getTwist())) { s.setTwist(0f); changes++; }
			}
		}
		return changes;
	}

	private static float clamp(float v, float min, float max) {
		// NaN or infinite input falls to the lower bound, so a NaN length becomes 0.
		if (!Float.isFinite(v)) return min;
		return Math.max(min, Math.min(max, v));
	}
}
