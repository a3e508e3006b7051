/*
 * Builds a fixed triangle list for a radial sun glow: a wide, dim outer disc and a small, warm
 * inner disc. Each disc has 12 rings × 64 slices, with 6 vertices per quad, so there are 4608
 * vertices per disc.
 */
package com.dragonminez.champions.client;

import java.util.ArrayList;
import java.util.List;

public final class CosmosSolarOptics {
	public record Vertex(float x, float y, float r, float g, float b, float a) {}

	private CosmosSolarOptics() {}

	public static List<Vertex> mesh() {
		List<Vertex> out = new ArrayList<>();
		ellipse(out, 3.8F, 3.8F, 0.50F, 0.48F);
		ellipse(out, 1.35F, 1.35F, 0.32F, 0.97F);
		return List.copyOf(out);
	}

	private static void ellipse(List<Vertex> out, float sx, float sy, float gain, float warmth) {
		int rings = 12; int segments = 64;
		for (int ring = 0; ring < rings; ring++) for (int slice = 0; slice < segments; slice++) {
			// The angle step is 2π/64.
			double a0 = Math.PI * slice / (segments / 2.0);
			double a1 = Math.PI * (slice + 1) / (segments / 2.0);
			float r0 = ring / (float) rings; float r1 = (ring + 1) / (float) rings;
			out.add(vertex(r0, a0, sx, sy, gain, warmth)); out.add(vertex(r1, a0, sx, sy, gain, warmth));
			out.add(vertex(r1, a1, sx, sy, gain, warmth)); out.add(vertex(r0, a0, sx, sy, gain, warmth));
			out.add(vertex(r1, a1, sx, sy, gain, warmth)); out.add(vertex(r0, a1, sx, sy, gain, warmth));
		}
	}

	private static Vertex vertex(float radius, double angle, float sx, float sy, float gain, float warmth) {
		// Alpha falls off as the cube of (1 - radius), fading to 0 at the edge. For example,
		// radius 0.5 with gain 0.5 gives 0.0625.
		float alpha = gain * (float) Math.pow(1.0F - radius, 3.0);
		return new Vertex((float) Math.cos(angle) * radius * sx, (float) Math.sin(angle) * radius * sy,
				1.0F, warmth, 0.20F + warmth * 0.28F, alpha);
	}
}
