package com.dragonminez.champions.cabelov2.modelo;

/** Changing a strand's length while keeping its segments about as long as before. */
public final class HairStrandSizing {
	private HairStrandSizing() {
	}

	/**
	 * Sets the length (kept between 0.5 and {@code maxLength} pixels) and scales the segment count
	 * with it, between 1 and {@code maxSegments}.
	 */
	public static void resizeLength(HairStrand strand, float length, int maxSegments, float maxLength) {
		if (strand == null) return;
		float old = strand.getLength();
		float len = Math.max(0.5f, Math.min(maxLength, length));
		int segs = strand.getSegments();
		if (segs <= 0) segs = 1;
		else if (old > 0f) segs = Math.round(segs * len / old);
		strand.setSegments(Math.max(1, Math.min(maxSegments, segs)));
		strand.setLength(len);
	}
}
