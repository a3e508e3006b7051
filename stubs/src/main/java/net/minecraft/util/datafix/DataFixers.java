// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;

/** The game's data fixer. */
public class DataFixers {
	private static final DataFixer FIXER = new DataFixer() {
	};

	private DataFixers() {
	}

	public static DataFixer m_14512_() {
		return FIXER;
	}
}
