// Stand-in for Forge: the logical side of the current thread (this host runs the server side only).
package net.minecraftforge.fml.util.thread;

import net.minecraftforge.fml.LogicalSide;

public final class EffectiveSide {

	private EffectiveSide() {
	}

	public static LogicalSide get() {
		return LogicalSide.SERVER;
	}
}
