package com.dragonminez.champions.cabelov2.desenho;

/**
 * The shading ramp of hair colours: from a base colour, an offset below 0 darkens it (-0.5: the
 * shadow step), 0 keeps it and above 0 lightens it towards white (1: the highlight step).
 */
public class HairColorRamp {
	/** The base of the ramp for a colour (0xRRGGBB). */
	public int resolve(int rgb) {
		return rgb & 0xFFFFFF;
	}

	/** Writes the ramp colour at {@code offset} as r, g, b in 0..1 into {@code out} from {@code at}. */
	public void sample(int base, float offset, float[] out, int at) {
		float r = ((base >> 16) & 0xFF) / 255f;
		float g = ((base >> 8) & 0xFF) / 255f;
		float b = (base & 0xFF) / 255f;
		if (offset < 0f) {
			float k = 1f + Math.max(-1f, offset) * 0.7f;
			r *= k;
			g *= k;
			b *= k;
		} else if (offset > 0f) {
			float k = Math.min(1f, offset) * 0.35f;
			r += (1f - r) * k;
			g += (1f - g) * k;
			b += (1f - b) * k;
		}
		out[at] = r;
		out[at + 1] = g;
		out[at + 2] = b;
	}
}
