// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public class ConstantFloat extends FloatProvider {
	private final float value;

	private ConstantFloat(float value) {
		this.value = value;
	}

	public static ConstantFloat m_146458_(float value) {
		return new ConstantFloat(value);
	}

	public static ConstantFloat of(float value) {
		return m_146458_(value);
	}

}
