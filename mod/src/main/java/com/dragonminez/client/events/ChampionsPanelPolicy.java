package com.dragonminez.client.events;

/** Visibility, scaling, fading and placement rules for the Champions target panel. */
public final class ChampionsPanelPolicy {

	private ChampionsPanelPolicy() {
	}

	public record Decision(boolean world, boolean fixed) {}

	public static Decision decide(boolean hidden, boolean validLock, boolean sameTarget, boolean informationAllowed,
	                              boolean normalCombat, boolean fixedEnabled) {
		// Hidden state or disallowed information suppresses both the world and fixed panels.
		if (hidden || !informationAllowed) return new Decision(false, false);
		if (validLock) {
			// While a lock is valid, only the locked target's panel shows.
			return new Decision(sameTarget, sameTarget && fixedEnabled);
		}
		return new Decision(normalCombat, false);
	}

	/** Shrinks the panel so its projected on-screen width never exceeds {@code cap}. */
	public static float worldScale(float original, float logicalWidth, double depth, double projectionY,
	                               double guiHeight, double cap) {
		// Depth is floored at 0.001 so a target at the camera does not divide by zero.
		double projected = logicalWidth * original * Math.abs(projectionY) * guiHeight / (2D * Math.max(0.001D, depth));
		if (!Double.isFinite(projected) || projected <= cap) return original;
		return (float) (original * cap / projected);
	}

	/** Like {@link #worldScale}, but also eases small projections up towards a readable minimum width. */
	public static float readableWorldScale(float original, float logicalWidth, double depth, double projectionY,
	                                       double guiHeight, double cap) {
		double pixelsPerUnit = Math.abs(projectionY) * guiHeight / (2D * Math.max(0.001D, depth));
		double projected = logicalWidth * original * pixelsPerUnit;
		if (!Double.isFinite(projected) || projected <= 0D || logicalWidth <= 0F) return original;
		// The readable floor is 96 px and the shoulder is 120 px, both capped by cap. For example,
		// a projection of 96 px gives t = 0.5 and a target of 102 px. Anything at or below 72 px
		// is raised to 96 px.
		double floor = Math.min(96D, cap);
		double shoulder = Math.min(120D, cap);
		double target = projected;
		if (projected < shoulder && shoulder > floor) {
			double start = 2D * floor - shoulder;
			double t = Math.max(0D, (projected - start) / (shoulder - start));
			target = floor + (shoulder - floor) * t * t;
		}
		return (float) (original * Math.min(cap, target) / projected);
	}

	/** Fully opaque up to 95% of the range, then fades out smoothly until the range itself. */
	public static float rangeOpacity(double distance, double range) {
		// Infinite range is always opaque. This is checked before the finiteness guard below.
		if (Double.isInfinite(range) || distance <= range * 0.95D) return 1F;
		if (!Double.isFinite(range) || range <= 0D) return 0F;
		// For example, with range 100, a distance of 97.5 gives t = 0.5 and opacity 0.5.
		double t = Math.max(0D, Math.min(1D, (range - distance) / (range * 0.05D)));
		return (float) (t * t * (3D - 2D * t));
	}

	public record Rect(double left, double top, double right, double bottom) {
		public Rect union(Rect other) {
			return new Rect(Math.min(left,other.left), Math.min(top,other.top),
					Math.max(right,other.right), Math.max(bottom,other.bottom));
		}
		public boolean intersects(double x, double y, double width, double height) {
			// The comparisons are strict, so boxes that only touch at an edge do not intersect.
			return right > x && left < x + width && bottom > y && top < y + height;
		}
	}

	public static Rect position(double screenWidth, double screenHeight, double width, double height,
	                            boolean auto, double offsetX, double offsetY, Iterable<Rect> occupied) {
		double x = 8, y = 8;
		if (auto) {
			// Push the panel below any occupied box in the upper half that overlaps its column.
			for (Rect box : occupied) {
				// Only boxes starting in the upper half count. The overlap test spans the panel's
				// full-height column.
				if (box.top < screenHeight / 2D && box.intersects(x, 0, width, screenHeight)) {
					y = Math.max(y, box.bottom + 8);
				}
			}
		}
		// Keeps a 2 px margin. A panel wider than the screen is pinned to the left edge at 2.
		x = Math.max(2, Math.min(Math.max(2, screenWidth - width - 2), x + offsetX));
		y = Math.max(2, Math.min(Math.max(2, screenHeight - height - 2), y + offsetY));
		return new Rect(x, y, x + width, y + height);
	}
}
