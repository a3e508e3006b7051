package com.dragonminez.champions.cabelov2.modelo;

/** The bounds a hair style is kept within. */
public class HairLimits {
	private static final HairLimits DEFAULT = new HairLimits(12, 40f, 8f, 4f);

	private final int maxSegments;
	private final float maxLength;
	private final float maxThickness;
	private final float maxRootOffset;

	public HairLimits(int maxSegments, float maxLength, float maxThickness, float maxRootOffset) {
		this.maxSegments = maxSegments;
		this.maxLength = maxLength;
		this.maxThickness = maxThickness;
		this.maxRootOffset = maxRootOffset;
	}

	/** The limits in force. */
	public static HairLimits current() {
		return DEFAULT;
	}

	public int getMaxSegments() { return maxSegments; }
	/** Longest strand, in pixels. */
	public float getMaxLength() { return maxLength; }
	public float getMaxThickness() { return maxThickness; }
	/** Furthest a strand's root may sit from its slot, in pixels on each axis. */
	public float getMaxRootOffset() { return maxRootOffset; }
}
