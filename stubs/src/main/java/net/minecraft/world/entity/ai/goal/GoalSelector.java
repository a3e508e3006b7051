// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** Runs goals by priority: each tick, goals that can run start when no running goal of higher priority shares a flag. */
public class GoalSelector {
	private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
	/**
	 * Nothing here adds to this set, so it never skips goals; Minecraft fills it through methods
	 * that disable flags.
	 */
	private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

	/**
	 * The profiler supplier is ignored here.
	 */
	public GoalSelector(Supplier<?> profiler) {
	}

	public void m_25352_(int priority, Goal goal) {
		availableGoals.add(new WrappedGoal(priority, goal));
	}

	public void m_262460_(Predicate<Goal> filter) {
		availableGoals.removeIf(w -> {
			if (!filter.test(w.m_26015_())) return false;
			if (w.m_7620_()) w.m_8041_();
			return true;
		});
	}

	public Set<WrappedGoal> m_148105_() {
		return availableGoals;
	}

	public void m_25373_() {
		List<WrappedGoal> goals = new ArrayList<>(availableGoals);
		for (WrappedGoal w : goals) {
			if (w.m_7620_() && (!w.m_8045_() || hasDisabled(w))) w.m_8041_();
		}
		goals.sort(Comparator.comparingInt(WrappedGoal::m_26012_));
		for (WrappedGoal w : goals) {
			if (w.m_7620_() || hasDisabled(w)) continue;
			boolean blocked = false;
			for (WrappedGoal other : goals) {
				if (other != w && other.m_7620_() && !java.util.Collections.disjoint(other.m_7684_(), w.m_7684_()) && !other.m_26002_(w)) {
					blocked = true;
					break;
				}
			}
			if (blocked || !w.m_8036_()) continue;
			for (WrappedGoal other : goals) {
				if (other != w && other.m_7620_() && !java.util.Collections.disjoint(other.m_7684_(), w.m_7684_())) other.m_8041_();
			}
			w.m_8056_();
		}
		for (WrappedGoal w : goals) if (w.m_7620_()) w.m_8037_();
	}

	public void tick() {
		m_25373_();
	}

	private boolean hasDisabled(WrappedGoal w) {
		for (Goal.Flag f : w.m_7684_()) if (disabledFlags.contains(f)) return true;
		return false;
	}

}
