// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * One run of a test function in a level, at an origin: its tick clock, its scheduled tasks and sequences,
 * and its outcome (passed, or the error that failed it, or timed out).
 */
public class GameTestInfo {
	private final TestFunction testFunction;
	private final ServerLevel level;
	private final BlockPos origin;
	private final Map<Long, List<Runnable>> scheduled = new TreeMap<>();
	final List<GameTestSequence> sequences = new ArrayList<>();
	private final List<Runnable> successConditions = new ArrayList<>();
	private long tickCount;
	private boolean done;

	public GameTestInfo(TestFunction testFunction, ServerLevel level, BlockPos origin) {
		this.testFunction = testFunction;
		this.level = level;
		this.origin = origin;
	}

	public ServerLevel m_127637_() {
		return level;
	}

	public BlockPos m_127636_() {
		return origin;
	}

	public long m_177471_() {
		return tickCount;
	}

	private void m_127622_fail(Throwable t) {
		if (!done) {
			done = true;
		}
	}

	public void m_177486_() {
		if (!done) {
			done = true;
		}
	}

	void schedule(long atTick, Runnable task) {
		scheduled.computeIfAbsent(atTick, k -> new ArrayList<>()).add(task);
	}

	void addSuccessCondition(Runnable condition) {
		successConditions.add(condition);
	}

	/** Advances the test by one tick: due tasks, sequences, success conditions, then the timeout. */
	public void m_127628_() {
		if (done) return;
		tickCount++;
		try {
			List<Long> due = new ArrayList<>();
			for (Long t : scheduled.keySet()) if (t <= tickCount) due.add(t);
			for (Long t : due) for (Runnable r : scheduled.remove(t)) r.run();
			for (GameTestSequence s : List.copyOf(sequences)) s.tick(tickCount);
			if (!done && !successConditions.isEmpty()) {
				boolean all = true;
				for (Runnable c : successConditions) {
					try {
						c.run();
					} catch (GameTestAssertException e) {
						all = false;
					}
				}
				if (all) m_177486_();
			}
		} catch (RuntimeException e) {
			m_127622_fail(e);
		}
		if (!done && tickCount >= testFunction.m_128078_()) {
			m_127622_fail(new GameTestAssertException("Game test timed out after " + testFunction.m_128078_() + " ticks"));
		}
	}

	public void tick() {
		m_127628_();
	}

	public boolean m_127641_() {
		return done;
	}

}
