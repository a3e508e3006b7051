// Replacement for the core mod's API: a loadout shown on an entity for the length of a draw (previews, doubles).
package com.dbchampions.core.cosmetics.client;

import com.dbchampions.core.cosmetics.api.Cosmetics;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Scopes nest per entity; the innermost open one wins, and closing restores the one below. */
public final class CosmeticPreviewScope implements AutoCloseable {
	private static final Map<UUID, Deque<CosmeticPreviewScope>> OPEN = new HashMap<>();

	private final UUID entity;
	private final Cosmetics.Loadout loadout;
	private boolean closed;

	private CosmeticPreviewScope(UUID entity, Cosmetics.Loadout loadout) {
		this.entity = entity;
		this.loadout = loadout == null ? Cosmetics.Loadout.EMPTY : loadout;
	}

	public static synchronized CosmeticPreviewScope enter(UUID entity, Cosmetics.Loadout loadout) {
		CosmeticPreviewScope s = new CosmeticPreviewScope(entity, loadout);
		OPEN.computeIfAbsent(entity, e -> new ArrayDeque<>()).push(s);
		return s;
	}

	public static synchronized boolean active(UUID entity) {
		Deque<CosmeticPreviewScope> d = OPEN.get(entity);
		return d != null && !d.isEmpty();
	}

	/** The loadout of the innermost open scope on the entity, or null. */
	static synchronized Cosmetics.Loadout loadout(UUID entity) {
		Deque<CosmeticPreviewScope> d = OPEN.get(entity);
		return d == null || d.isEmpty() ? null : d.peek().loadout;
	}

	@Override
	public void close() {
		synchronized (CosmeticPreviewScope.class) {
			if (closed) return;
			closed = true;
			Deque<CosmeticPreviewScope> d = OPEN.get(entity);
			if (d == null) return;
			d.remove(this);
			if (d.isEmpty()) OPEN.remove(entity);
		}
	}
}
