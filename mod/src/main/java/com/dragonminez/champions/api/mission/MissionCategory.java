/*
 * Holds a category's id, its localized display text and a reset time that is never negative.
 */
package com.dragonminez.champions.api.mission;

import java.util.Locale;
import java.util.Objects;

public final class MissionCategory {
	private final String id;
	private final LocalizedText text = new LocalizedText();
	private long resetAt;

	public MissionCategory(String id) {
		// Here the id is only trimmed, lowercased and length-checked. The character rules are
		// applied by the registry before construction.
		this.id = Objects.requireNonNull(id, "id").trim().toLowerCase(Locale.ROOT);
		if (this.id.isEmpty() || this.id.length() > 48) throw new IllegalArgumentException("Category id must contain 1-48 characters");
	}

	public String id() { return id; }
	public LocalizedText text() { return text; }
	public long resetAt() { return resetAt; }
	/**
	 * Negative times are stored as 0.
	 */
	public void setResetAt(long resetAt) { this.resetAt = Math.max(0L, resetAt); }
}
