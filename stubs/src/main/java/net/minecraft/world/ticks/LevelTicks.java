// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Ticks scheduled for positions; the stand-in runs none, so it only keeps and clears them. */
public class LevelTicks<T> {
	private final List<Scheduled<T>> scheduled = new ArrayList<>();

	public void m_193234_(BoundingBox box) {
		scheduled.removeIf(s -> box.m_71051_(s.pos));
	}

	private record Scheduled<T>(BlockPos pos, T type, long atTick) {
	}
}
