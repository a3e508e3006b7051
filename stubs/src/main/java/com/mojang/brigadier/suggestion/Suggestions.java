// Stand-in for the command library (Brigadier): the completions offered for one range of a command line.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Without equals or hashCode, two sets compare by identity; Brigadier compares their range and
 * list.
 */
public class Suggestions {
	private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), new ArrayList<>());

	private final StringRange range;
	private final List<Suggestion> suggestions;

	public Suggestions(StringRange range, List<Suggestion> suggestions) {
		this.range = range;
		this.suggestions = suggestions;
	}

	public StringRange getRange() {
		return range;
	}

	public static CompletableFuture<Suggestions> empty() {
		return CompletableFuture.completedFuture(EMPTY);
	}

	/** One set over the range covering all of them, sorted by text without case. */
	public static Suggestions create(String command, Collection<Suggestion> suggestions) {
		if (suggestions.isEmpty()) return EMPTY;
		int start = Integer.MAX_VALUE;
		int end = Integer.MIN_VALUE;
		for (Suggestion s : suggestions) {
			start = Math.min(s.getRange().getStart(), start);
			end = Math.max(s.getRange().getEnd(), end);
		}
		StringRange range = new StringRange(start, end);
		Set<Suggestion> texts = new LinkedHashSet<>();
		for (Suggestion s : suggestions) texts.add(s.expand(command, range));
		List<Suggestion> sorted = new ArrayList<>(texts);
		sorted.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
		return new Suggestions(range, sorted);
	}

	@Override
	public String toString() {
		return "Suggestions{range=" + range + ", suggestions=" + suggestions + "}";
	}
}
