package com.dragonminez.champions.forms;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/** Reads and writes the demon horn choice within a "+"-joined accessory token list. */
public final class DemonHeadStyle {
	private DemonHeadStyle() {}

	public static final List<String> HORNS = List.of(
			"demon_horns", "demon_horns_swept", "demon_horns_crown",
			"demon_horns_ram", "demon_horns_blade", "demon_horns_fork",
			"demon_horns_forehead", "demon_horns_forehead_pair", "demon_horns_forehead_crown");

	/**
	 * Matches any token with this prefix, including ones not in HORNS, so select removes them all.
	 */
	public static boolean isHorn(String token) {
		return token != null && token.startsWith("demon_horns");
	}

	/** Any token containing "ear" counts as an ear accessory. */
	public static boolean isEarAccessory(String token) {
		// The test is a case-insensitive substring match.
		return token != null && token.toLowerCase(Locale.ROOT).contains("ear");
	}

	public static String withoutEarAccessories(String tokens) {
		if (tokens == null) return "";
		// Blank tokens are kept here, and null input gives "".
		return Arrays.stream(tokens.split("\\+")).filter(token -> !isEarAccessory(token))
				.collect(Collectors.joining("+"));
	}

	/** Returns one-based GUI selection, with zero representing No Horn. */
	public static int selected(String tokens) {
		// The first listed horn in token order wins. Unknown horn tokens give 0.
		if (tokens == null) return 0;
		for (String token : tokens.split("\\+")) {
			int index = HORNS.indexOf(token);
			if (index >= 0) return index + 1;
		}
		return 0;
	}

	/** Replace only the known horn styles; every unrelated accessory is preserved. */
	public static String select(String tokens, int oneBasedChoice) {
		// The set drops duplicate and blank tokens while keeping first-seen order. The chosen horn
		// goes last.
		var retained = new LinkedHashSet<String>();
		if (tokens != null) {
			Arrays.stream(tokens.split("\\+")).filter(token -> !token.isBlank() && !isHorn(token))
					.forEach(retained::add);
		}
		// Zero or an out-of-range choice leaves no horn.
		if (oneBasedChoice > 0 && oneBasedChoice <= HORNS.size()) {
			retained.add(HORNS.get(oneBasedChoice - 1));
		}
		return String.join("+", retained);
	}
}
