// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

/** Steps run in order: a step that waits is retried each tick until it stops failing. */
public class GameTestSequence {
	private final GameTestInfo parent;
	private final List<Step> steps = new ArrayList<>();
	private long lastTick;

	GameTestSequence(GameTestInfo parent) {
		this.parent = parent;
		this.lastTick = parent.m_177471_();
	}

	private record Step(long delay, boolean waits, Runnable action) {
	}

	public GameTestSequence m_177552_(Runnable condition) {
		steps.add(new Step(0, true, condition));
		return this;
	}

	/**
	 * Waits at least this many ticks, then retries; the game fails the test if the condition first
	 * passes on any other tick.
	 */
	public GameTestSequence m_177559_(long ticks, Runnable condition) {
		steps.add(new Step(ticks, true, condition));
		return this;
	}

	public GameTestSequence m_177544_(int ticks) {
		steps.add(new Step(ticks, false, () -> {
		}));
		return this;
	}

	public GameTestSequence m_177562_(Runnable action) {
		steps.add(new Step(0, false, action));
		return this;
	}

	public GameTestSequence m_177546_(int ticks, Runnable action) {
		steps.add(new Step(ticks, false, action));
		return this;
	}

	public void m_177543_() {
		steps.add(new Step(0, false, parent::m_177486_));
	}

	void tick(long now) {
		while (!steps.isEmpty() && !parent.m_127641_()) {
			Step step = steps.get(0);
			if (now - lastTick < step.delay) return;
			if (step.waits) {
				try {
					step.action.run();
				} catch (GameTestAssertException e) {
					return;
				}
			} else {
				step.action.run();
			}
			steps.remove(0);
			lastTick = now;
		}
	}
}
