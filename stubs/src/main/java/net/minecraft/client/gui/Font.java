// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/** Measures text by its length: every glyph is {@link #GLYPH_WIDTH} wide; nothing is drawn. */
public class Font {
	public static final int GLYPH_WIDTH = 6;
	public final int f_92710_ = 9;
	public final int lineHeight = f_92710_;
	/** Also the line height: some files read it under these names. */
	public final int f_92711_ = f_92710_;
	public final int f_92713_ = f_92710_;
	public final int f_92714_ = f_92710_;
	public final int f_92809_ = f_92710_;
	public final int f_92717_ = f_92710_;
	private final net.minecraft.client.StringSplitter splitter = new net.minecraft.client.StringSplitter(GLYPH_WIDTH);

	public Font() {
	}

	public net.minecraft.client.StringSplitter m_92865_() {
		return splitter;
	}

	/** Draws the text with an outline around it: nothing is drawn here. */
	public void m_168645_(FormattedCharSequence text, float x, float y, int color, int outlineColor, Matrix4f matrix, MultiBufferSource buffers, int light) {
	}

	public int m_92895_(String text) {
		return text == null ? 0 : text.codePointCount(0, text.length()) * GLYPH_WIDTH;
	}

	public int m_92852_(FormattedText text) {
		return text == null ? 0 : m_92895_(text.getString());
	}

	public int m_92724_(FormattedCharSequence text) {
		int[] glyphs = {0};
		text.m_13731_((index, style, codePoint) -> {
			glyphs[0]++;
			return true;
		});
		return glyphs[0] * GLYPH_WIDTH;
	}

	/** Splits text into lines no wider than the width, breaking at spaces where it can and at line breaks. */
	public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
		int perLine = Math.max(1, width / GLYPH_WIDTH);
		List<FormattedCharSequence> lines = new ArrayList<>();
		for (String paragraph : text.getString().split("\n", -1)) {
			String rest = paragraph;
			while (rest.length() > perLine) {
				int cut = rest.lastIndexOf(' ', perLine);
				if (cut <= 0) cut = perLine;
				// Unlike the game's font, each line loses the text's styles and comes back in the
				// empty style.
				lines.add(FormattedCharSequence.m_13714_(rest.substring(0, cut), Style.f_131099_));
				rest = rest.substring(cut).stripLeading();
			}
			lines.add(FormattedCharSequence.m_13714_(rest, Style.f_131099_));
		}
		return lines;
	}

	public int width(String text) {
		return m_92895_(text);
	}

	public int width(FormattedText text) {
		return m_92852_(text);
	}

	/**
	 * The cut falls at a count of chars, width / 6, rather than a sum of glyph widths, so a width
	 * of 20 keeps 3 chars and a width below 6 keeps none.
	 */
	public String m_92834_(String text, int width) {
		int chars = Math.max(0, width / GLYPH_WIDTH);
		return text.length() <= chars ? text : text.substring(0, chars);
	}

	public FormattedText m_92854_(FormattedText text, int width) {
		return Component.m_237113_(m_92834_(text.getString(), width));
	}

	public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
		return (int) x + m_92895_(text) + (shadow ? 1 : 0);
	}

	public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
		return (int) x + m_92852_(text) + (shadow ? 1 : 0);
	}

	public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f matrix, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
		return (int) x + m_92724_(text) + (shadow ? 1 : 0);
	}

	public enum DisplayMode {
		NORMAL, SEE_THROUGH, POLYGON_OFFSET
	}
}
