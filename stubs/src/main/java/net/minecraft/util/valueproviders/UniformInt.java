// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public class UniformInt extends IntProvider {
	private final int max;

	private UniformInt(int min, int max) {
		this.max = max;
	}

	public static UniformInt m_146622_(int min, int max) {
		return new UniformInt(min, max);
	}

	public static UniformInt of(int min, int max) {
		return m_146622_(min, max);
	}

}
