// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Measures and splits text for a font whose every character is the same width. */
public class StringSplitter {
	private final int glyphWidth;

	public StringSplitter(int glyphWidth) {
		this.glyphWidth = glyphWidth;
	}

	/** The style of the character at that width into the text; null past its end. */
	@Nullable
	public Style m_92338_(FormattedCharSequence text, int width) {
		Style[] found = {null};
		int[] x = {0};
		text.m_13731_((index, style, codePoint) -> {
			x[0] += glyphWidth;
			if (x[0] <= width) return true;
			found[0] = style;
			return false;
		});
		return found[0];
	}

	/** The text cut into lines no wider than the width, at spaces where it can and at line breaks, in that style. */
	public List<FormattedText> m_92414_(FormattedText text, int width, Style style) {
		int perLine = Math.max(1, width / glyphWidth);
		List<FormattedText> lines = new ArrayList<>();
		for (String paragraph : text.getString().split("\n", -1)) {
			String rest = paragraph;
			while (rest.length() > perLine) {
				int cut = rest.lastIndexOf(' ', perLine);
				if (cut <= 0) cut = perLine;
				lines.add(FormattedText.m_130762_(rest.substring(0, cut), style));
				rest = rest.substring(cut).stripLeading();
			}
			lines.add(FormattedText.m_130762_(rest, style));
		}
		return lines;
	}
}
