package com.dragonminez.champions.cabelov2.modelo;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The catalogue of ready-made hair styles, ids 1 to {@link #COUNT}: each id's base style is grown
 * from the id (fringe, sides, back and top strands of lengths and turns the id picks), and its
 * transformation styles come from {@link HairTransformGenerator}.
 */
public final class HairPresets {
	private HairPresets() {
	}

	public static final int COUNT = 28;

	private static final Map<Integer, EnumMap<HairStyleSlot, CustomHair>> CACHE = new HashMap<>();

	public static boolean exists(int id) {
		return id >= 1 && id <= COUNT;
	}

	/** The preset's style for a slot (shared: copy it before changing it), or null for an unknown id. */
	public static synchronized CustomHair get(int id, HairStyleSlot slot) {
		if (!exists(id) || slot == null) return null;
		return CACHE.computeIfAbsent(id, HairPresets::build).get(slot);
	}

	/** The SSJ4 style used when a character has none of its own. */
	public static CustomHair getDefaultSsj4() {
		CustomHair h = get(1, HairStyleSlot.SSJ4);
		return h != null ? h.copy() : new CustomHair();
	}

	private static EnumMap<HairStyleSlot, CustomHair> build(int id) {
		CustomHair base = new CustomHair();
		base.setName("preset " + id);
		long seed = id * 0x9E3779B97F4A7C15L;
		for (CustomHair.HairFace face : CustomHair.HairFace.values()) {
			for (int i = 0; i < face.maxStrands; i++) {
				seed = seed * 6364136223846793005L + 1442695040888963407L;
				int r = (int) (seed >>> 33);
				// about two strands in three are used
				if ((r & 3) == 0) continue;
				HairStrand s = base.getStrand(face, i);
				float len = switch (face) {
					case FRONT -> 4f + (r >> 2) % 5;
					case BACK -> 6f + (r >> 2) % 9;
					case TOP -> 5f + (r >> 2) % 7;
					default -> 4f + (r >> 2) % 6;
				};
				s.setLength(len);
				s.setSegments(Math.max(2, Math.round(len / 1.8f)));
				s.setLengthRatio(0.9f);
				s.setWidth(1.5f + ((r >> 6) % 3) * 0.5f);
				s.setDepth(1.5f + ((r >> 8) % 3) * 0.5f);
				s.setTaper(0.6f + ((r >> 10) % 4) * 0.1f);
				float tilt = ((r >> 12) % 31) - 15f;
				switch (face) {
					case FRONT -> { s.setRotation(-150f, 0f, tilt); s.setBend(-20f, 0f, 0f); }
					case BACK -> { s.setRotation(160f, 0f, tilt); s.setBend(25f, 0f, 0f); }
					case LEFT -> { s.setRotation(0f, 0f, -140f + tilt); s.setBend(0f, 0f, -15f); }
					case RIGHT -> { s.setRotation(0f, 0f, 140f + tilt); s.setBend(0f, 0f, 15f); }
					case TOP -> { s.setRotation(tilt, 0f, ((r >> 17) % 41) - 20f); s.setBend(10f, 0f, 0f); }
				}
				s.setJointStyle(HairJointStyle.CONNECTED);
			}
		}
		base.markChanged();
		EnumMap<HairStyleSlot, CustomHair> m = new EnumMap<>(HairStyleSlot.class);
		HairLimits lim = HairLimits.current();
		for (HairStyleSlot slot : HairStyleSlot.values())
			m.put(slot, HairTransformGenerator.generate(base, slot, lim));
		return m;
	}
}
