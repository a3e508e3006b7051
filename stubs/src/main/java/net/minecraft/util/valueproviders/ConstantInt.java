// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public class ConstantInt extends IntProvider {
	private final int value;

	private ConstantInt(int value) {
		this.value = value;
	}

	public static ConstantInt m_146483_(int value) {
		return new ConstantInt(value);
	}

	public static ConstantInt of(int value) {
		return m_146483_(value);
	}

}
