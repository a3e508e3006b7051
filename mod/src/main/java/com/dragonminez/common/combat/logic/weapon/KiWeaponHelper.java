package com.dragonminez.common.combat.logic.weapon;

/** Colour of a drawn ki weapon. */
public final class KiWeaponHelper {

	private KiWeaponHelper() {
	}

	/**
	 * RGB (0 to 1) of a ki weapon of {@code type} drawn with ki of colour {@code kiColor}: every
	 * type takes the ki colour; white when none is given.
	 */
	public static float[] resolveColorForType(String type, float[] kiColor) {
		if (kiColor == null || kiColor.length < 3) return new float[] {1.0F, 1.0F, 1.0F};
		return new float[] {clamp(kiColor[0]), clamp(kiColor[1]), clamp(kiColor[2])};
	}

	private static float clamp(float value) {
		return Float.isFinite(value) ? Math.max(0.0F, Math.min(1.0F, value)) : 1.0F;
	}
}
