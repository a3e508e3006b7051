package com.dragonminez.champions.cabelov2.modelo;

/**
 * Builds a transformation's hair from the base style: Super Saiyan hair stands up and spikes, each
 * stage a bit more; SSJ3 grows long down the back; SSJ4 is wilder and longer than the base.
 */
public final class HairTransformGenerator {
	private HairTransformGenerator() {
	}

	/** A new style for {@code slot} made from {@code base} (a plain copy for BASE), within the limits. */
	public static CustomHair generate(CustomHair base, HairStyleSlot slot, HairLimits limits) {
		CustomHair g = base != null ? base.copy() : new CustomHair();
		if (slot == null || slot == HairStyleSlot.BASE) return g;
		// how far strands turn up, how much they grow and how much sharper they get
		float lift;
		float grow;
		float spike;
		switch (slot) {
			case SSJ -> { lift = 0.35f; grow = 1.15f; spike = 0.15f; }
			case SSJ2 -> { lift = 0.45f; grow = 1.25f; spike = 0.25f; }
			case SSJ3 -> { lift = 0.2f; grow = 1.4f; spike = 0.2f; }
			default -> { lift = 0.25f; grow = 1.3f; spike = 0.2f; }
		}
		for (CustomHair.HairFace face : CustomHair.HairFace.values()) {
			HairStrand[] strands = g.getStrands(face);
			for (HairStrand s : strands) {
				if (!s.isVisible()) continue;
				float factor = grow;
				if (slot == HairStyleSlot.SSJ3 && face == CustomHair.HairFace.BACK) factor = 3f;
				s.setLength(s.getLength() * factor);
				s.setSegments(Math.max(s.getSegments(), Math.round(s.getSegments() * Math.min(factor, 2f))));
				s.setTaper(Math.min(1f, s.getTaper() + spike));
				if (face != CustomHair.HairFace.BACK || slot != HairStyleSlot.SSJ3) {
					// bends ease off and the root turns towards straight up
					s.setBend(s.getBendX() * (1f - lift), s.getBendY(), s.getBendZ() * (1f - lift));
					s.setRotation(s.getRotationX() * (1f - lift), s.getRotationY(), s.getRotationZ() * (1f - lift));
				}
			}
		}
		if (slot == HairStyleSlot.SSJ4 && g.getGlobalColor().isEmpty()) g.setGlobalColor("#1A1A1A");
		HairSanitizer.sanitize(g, slot, limits);
		g.markChanged();
		return g;
	}
}
