package com.dragonminez.champions.cabelov2.desenho;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** The hair state of each entity drawn, kept while it is drawn and dropped a while after. */
public final class HairSimulation {
	private HairSimulation() {
	}

	/** States not used for this long (ms) are dropped. */
	private static final long KEEP_MS = 30_000L;

	private static final Map<Integer, Entry> STATES = new HashMap<>();
	private static long lastSweep;

	private static final class Entry {
		final HairEntityState state = new HairEntityState();
		long usedAt;
	}

	/** The state of an entity (by id), used at {@code nowMs}. */
	public static synchronized HairEntityState stateFor(int entityId, long nowMs) {
		if (nowMs - lastSweep > KEEP_MS) {
			lastSweep = nowMs;
			for (Iterator<Entry> it = STATES.values().iterator(); it.hasNext(); )
				if (nowMs - it.next().usedAt > KEEP_MS) it.remove();
		}
		Entry e = STATES.computeIfAbsent(entityId, id -> new Entry());
		e.usedAt = nowMs;
		return e.state;
	}

	public static synchronized void clear() {
		STATES.clear();
	}
}
