// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
	FormattedCharSequence f_13691_ = sink -> true;

	boolean m_13731_(FormattedCharSink sink);

	static FormattedCharSequence m_13714_(String text, Style style) {
		return text.isEmpty() ? f_13691_ : sink -> {
			for (int i = 0; i < text.length(); ) {
				// A lone surrogate is passed to the sink as its own value in this stub, whereas
				// the game's text decomposer hands the sink U+FFFD in its place.
				int cp = text.codePointAt(i);
				if (!sink.m_6411_(i, style, cp)) return false;
				i += Character.charCount(cp);
			}
			return true;
		};
	}

	static FormattedCharSequence m_13696_(FormattedCharSequence first, FormattedCharSequence second) {
		return sink -> first.m_13731_(sink) && second.m_13731_(sink);
	}

	static FormattedCharSequence m_13722_(List<FormattedCharSequence> parts) {
		return sink -> {
			for (FormattedCharSequence p : parts) if (!p.m_13731_(sink)) return false;
			return true;
		};
	}
}
