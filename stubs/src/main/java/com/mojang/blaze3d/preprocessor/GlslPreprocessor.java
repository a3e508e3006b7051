// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.preprocessor;

import java.util.ArrayList;
import java.util.List;

/** Splits shader text into parts, handing each #moj_import line to {@link #m_142138_}. */
public abstract class GlslPreprocessor {
	/**
	 * Unlike the game's preprocessor, no #line directives are added around included text.
	 */
	public List<String> m_166461_(String source) {
		List<String> out = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		for (String line : source.split("\n", -1)) {
			String trimmed = line.trim();
			if (trimmed.startsWith("#moj_import")) {
				int lt = trimmed.indexOf('<');
				int q = trimmed.indexOf('"');
				boolean angle = lt >= 0 && (q < 0 || lt < q);
				int start = angle ? lt : q;
				int end = angle ? trimmed.indexOf('>', start + 1) : trimmed.indexOf('"', start + 1);
				if (start >= 0 && end > start) {
					out.add(current.toString());
					current.setLength(0);
					String included = m_142138_(angle, trimmed.substring(start + 1, end));
					if (included != null) {
						out.addAll(m_166461_(included));
					}
					continue;
				}
			}
			current.append(line).append('\n');
		}
		out.add(current.toString());
		return out;
	}

	public abstract String m_142138_(boolean angleBrackets, String name);
}
