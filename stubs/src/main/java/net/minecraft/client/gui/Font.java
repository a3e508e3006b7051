// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import org.joml.Matrix4f;

/** Measures text by its length: every glyph is {@link #GLYPH_WIDTH} wide; nothing is drawn. */
public class Font {
	public static final int GLYPH_WIDTH = 6;
	public final int f_92710_ = 9;
	public final int lineHeight = f_92710_;

	public Font() {
	}

	public int m_92895_(String text) {
		return text == null ? 0 : text.codePointCount(0, text.length()) * GLYPH_WIDTH;
	}

	public int m_92852_(FormattedText text) {
		return text == null ? 0 : m_92895_(text.getString());
	}

	public int m_92852_(String text) {
		return m_92895_(text);
	}

	public int width(String text) {
		return m_92895_(text);
	}

	public int width(FormattedText text) {
		return m_92852_(text);
	}

	public String m_92834_(String text, int width) {
		int chars = Math.max(0, width / GLYPH_WIDTH);
		return text.length() <= chars ? text : text.substring(0, chars);
	}

	public String plainSubstrByWidth(String text, int width) {
		return m_92834_(text, width);
	}

	public String m_92837_(String text, int width, boolean tail) {
		int chars = Math.max(0, width / GLYPH_WIDTH);
		if (text.length() <= chars) {
			return text;
		}
		return tail ? text.substring(text.length() - chars) : text.substring(0, chars);
	}

	public FormattedText m_92854_(FormattedText text, int width) {
		return Component.m_237113_(m_92834_(text.getString(), width));
	}

	public FormattedText substrByWidth(FormattedText text, int width) {
		return m_92854_(text, width);
	}

	public List<String> wrapLines(String text, int width) {
		int chars = Math.max(1, width / GLYPH_WIDTH);
		List<String> lines = new ArrayList<>();
		for (String paragraph : text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ", -1)) {
				if (line.length() > 0 && line.length() + 1 + word.length() > chars) {
					lines.add(line.toString());
					line.setLength(0);
				}
				while (word.length() > chars) {
					if (line.length() > 0) {
						lines.add(line.toString());
						line.setLength(0);
					}
					lines.add(word.substring(0, chars));
					word = word.substring(chars);
				}
				if (line.length() > 0) {
					line.append(' ');
				}
				line.append(word);
			}
			lines.add(line.toString());
		}
		return lines;
	}

	public int m_92909_(FormattedText text, int width) {
		return wrapLines(text.getString(), width).size() * f_92710_;
	}

	public int wordWrapHeight(FormattedText text, int width) {
		return m_92909_(text, width);
	}

	public int m_272077_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
		return (int) x + m_92895_(text) + (shadow ? 1 : 0);
	}

	public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
		return (int) x + m_92852_(text) + (shadow ? 1 : 0);
	}

	public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
		return m_272077_(text, x, y, color, shadow, matrix, buffers, mode, background, light);
	}

	public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
		return m_272077_(text, x, y, color, shadow, matrix, buffers, mode, background, light);
	}

	public boolean m_92718_() {
		return false;
	}

	public enum DisplayMode {
		NORMAL, SEE_THROUGH, POLYGON_OFFSET
	}
}
