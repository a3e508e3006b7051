// Stand-in for the command library (Brigadier): collects completions for the text from {@code start} to the end.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
	private final String input;
	private final int start;
	private final String remaining;
	private final List<Suggestion> result = new ArrayList<>();

	/**
	 * Unlike Brigadier, inputLowerCase is ignored.
	 */
	public SuggestionsBuilder(String input, String inputLowerCase, int start) {
		this.input = input;
		this.start = start;
		this.remaining = input.substring(start);
	}

	public SuggestionsBuilder(String input, int start) {
		this(input, input.toLowerCase(Locale.ROOT), start);
	}

	public String getRemaining() {
		return remaining;
	}

	public Suggestions build() {
		return Suggestions.create(input, result);
	}

	public CompletableFuture<Suggestions> buildFuture() {
		return CompletableFuture.completedFuture(build());
	}

	public SuggestionsBuilder suggest(String text) {
		if (text.equals(remaining)) return this;
		result.add(new Suggestion(StringRange.between(start, input.length()), text));
		return this;
	}

	/**
	 * Plain text here, so "10" sorts before "2"; Brigadier's IntegerSuggestion sorts by number.
	 */
	public SuggestionsBuilder suggest(int value) {
		result.add(new Suggestion(StringRange.between(start, input.length()), Integer.toString(value)));
		return this;
	}
}
