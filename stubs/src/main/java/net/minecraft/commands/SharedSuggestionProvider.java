// Stand-in for the game (Minecraft): what a command source can offer as completions, and helpers filling a builder.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
	/** Names of the players online. */
	Collection<String> m_5982_();

	/** Whether {@code candidate} completes {@code typed}: it starts with it, or a word of it after '_' or '.' does. */
	static boolean m_82949_(String typed, String candidate) {
		for (int i = 0; !candidate.startsWith(typed, i); i++) {
			int next = Math.max(candidate.indexOf('_', i), Math.max(candidate.indexOf('.', i), candidate.indexOf('/', i)));
			if (next < 0) return false;
			i = next;
		}
		return true;
	}

	static CompletableFuture<Suggestions> m_82970_(Iterable<String> candidates, SuggestionsBuilder builder) {
		String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
		for (String candidate : candidates) {
			if (m_82949_(typed, candidate.toLowerCase(Locale.ROOT))) builder.suggest(candidate);
		}
		return builder.buildFuture();
	}

	static CompletableFuture<Suggestions> m_82981_(Stream<String> candidates, SuggestionsBuilder builder) {
		return m_82970_(candidates::iterator, builder);
	}

	static CompletableFuture<Suggestions> m_82967_(String[] candidates, SuggestionsBuilder builder) {
		return m_82970_(java.util.Arrays.asList(candidates), builder);
	}

	static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
		return m_82970_(candidates, builder);
	}

}
