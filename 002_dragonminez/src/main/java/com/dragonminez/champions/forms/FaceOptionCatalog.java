package com.dragonminez.champions.forms;

import java.util.ArrayList;
import java.util.List;

/** Face and head choices for character creation. */
public final class FaceOptionCatalog {
	private FaceOptionCatalog() {}

	public record Option(int nativeIndex, int style) {}

	/**
	 * Lists the native indices up to {@code nativeMax} followed by six style variants.
	 * Native indices keep existing selections; style IDs identify the added variants.
	 */
	public static List<Option> options(String race, int part, int nativeMax) {
		// Bioandroids get no options at all for parts other than 0.
		if ("bioandroid".equals(race) && part != 0) return List.of();
		ArrayList<Option> options = new ArrayList<>();
		// Sphinxian heads list only the six styles. A negative nativeMax still lists index 0.
		// Example: nativeMax 3 gives indices 0 to 3 and then the styles, ten options in all.
		if (!"sphinxian".equals(race) || part != 0) {
			for (int i = 0; i <= Math.max(0, nativeMax); i++) {
				// Majin head 0 is offered as style 1 instead.
				if ("majin".equals(race) && part == 0 && i == 0) continue;
				options.add(new Option(i, 0));
			}
		}
		for (int style = 1; style <= 6; style++) options.add(new Option(-1, style));
		return List.copyOf(options);
	}

	/** Resolves the GUI's selected position from stored indices, or -1 if none matches. */
	public static int selected(List<Option> options, String race, int part, int nativeIndex, int style) {
		if (style == 0 && part == 0) {
			// Sphinxian native heads map to styles cyclically: 7 gives 2 and -1 gives 6.
			if ("sphinxian".equals(race)) style = 1 + Math.floorMod(nativeIndex, 6);
			// Majin's native head 0 is shown as the first style.
			if ("majin".equals(race) && nativeIndex == 0) style = 1;
		}
		for (int i = 0; i < options.size(); i++) {
			var option = options.get(i);
			// Style entries match by style alone, and native entries (style 0) match by index.
			if (option.style() == style && (style > 0 || option.nativeIndex() == nativeIndex)) return i;
		}
		return -1;
	}
}
