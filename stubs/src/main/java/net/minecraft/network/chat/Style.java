// Stand-in for the game (Minecraft): the look of chat text (colour, bold, ..., click and hover events, font); immutable.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class Style {
	public static final ResourceLocation DEFAULT_FONT = new ResourceLocation("minecraft", "default");
	public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null, null, null);
	public static final Style EMPTY = f_131099_;

	@Nullable final TextColor color;
	@Nullable final Boolean bold;
	@Nullable final Boolean italic;
	@Nullable final Boolean underlined;
	@Nullable final Boolean strikethrough;
	@Nullable final Boolean obfuscated;
	@Nullable final ClickEvent clickEvent;
	@Nullable final HoverEvent hoverEvent;
	@Nullable final String insertion;
	@Nullable final ResourceLocation font;

	private Style(@Nullable TextColor color, @Nullable Boolean bold, @Nullable Boolean italic, @Nullable Boolean underlined,
			@Nullable Boolean strikethrough, @Nullable Boolean obfuscated, @Nullable ClickEvent clickEvent,
			@Nullable HoverEvent hoverEvent, @Nullable String insertion, @Nullable ResourceLocation font) {
		this.color = color;
		this.bold = bold;
		this.italic = italic;
		this.underlined = underlined;
		this.strikethrough = strikethrough;
		this.obfuscated = obfuscated;
		this.clickEvent = clickEvent;
		this.hoverEvent = hoverEvent;
		this.insertion = insertion;
		this.font = font;
	}

	@Nullable
	public TextColor m_131135_() {
		return color;
	}

	public boolean m_131154_() {
		return bold == Boolean.TRUE;
	}

	@Nullable
	public ClickEvent m_131182_() {
		return clickEvent;
	}

	@Nullable
	public HoverEvent m_131186_() {
		return hoverEvent;
	}

	public ResourceLocation m_131192_() {
		return font != null ? font : DEFAULT_FONT;
	}

	public Style m_131148_(@Nullable TextColor c) {
		return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
	}

	/**
	 * A non-colour format sets white here, through TextColor; in the game it clears the colour.
	 */
	public Style m_131140_(@Nullable ChatFormatting f) {
		return m_131148_(f == null ? null : TextColor.m_131270_(f));
	}

	public Style m_178520_(int rgb) {
		return m_131148_(TextColor.m_131266_(rgb));
	}

	public Style m_131136_(@Nullable Boolean b) {
		return new Style(color, b, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
	}

	public Style m_131155_(@Nullable Boolean b) {
		return new Style(color, bold, b, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
	}

	public Style m_131162_(@Nullable Boolean b) {
		return new Style(color, bold, italic, b, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
	}

	public Style m_178522_(@Nullable Boolean b) {
		return new Style(color, bold, italic, underlined, b, obfuscated, clickEvent, hoverEvent, insertion, font);
	}

	public Style m_178524_(@Nullable Boolean b) {
		return new Style(color, bold, italic, underlined, strikethrough, b, clickEvent, hoverEvent, insertion, font);
	}

	public Style m_131142_(@Nullable ClickEvent e) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent, insertion, font);
	}

	public Style m_131144_(@Nullable HoverEvent e) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e, insertion, font);
	}

	public Style m_131150_(@Nullable ResourceLocation f) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, f);
	}

	public Style withFont(@Nullable ResourceLocation f) {
		return m_131150_(f);
	}

	/** Applies one formatting code: a colour replaces the colour, a format sets its flag, RESET clears all. */
	public Style m_131157_(ChatFormatting f) {
		switch (f) {
			case BOLD: return m_131136_(true);
			case ITALIC: return m_131155_(true);
			case UNDERLINE: return m_131162_(true);
			case STRIKETHROUGH: return m_178522_(true);
			case OBFUSCATED: return m_178524_(true);
			case RESET: return EMPTY;
			default: return m_131140_(f);
		}
	}

	/**
	 * Formats apply in turn, so one after RESET still takes effect; the game's version returns the
	 * empty style at the first RESET and ignores the rest.
	 */
	public Style m_131152_(ChatFormatting... fs) {
		Style s = this;
		for (ChatFormatting f : fs) s = s.m_131157_(f);
		return s;
	}

	/** This style, with what it leaves unset taken from {@code parent}. */
	public Style m_131146_(Style parent) {
		if (this == EMPTY) return parent;
		if (parent == EMPTY) return this;
		return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
				italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
				strikethrough != null ? strikethrough : parent.strikethrough, obfuscated != null ? obfuscated : parent.obfuscated,
				clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent,
				insertion != null ? insertion : parent.insertion, font != null ? font : parent.font);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Style s)) return false;
		return java.util.Objects.equals(color, s.color) && java.util.Objects.equals(bold, s.bold)
				&& java.util.Objects.equals(italic, s.italic) && java.util.Objects.equals(underlined, s.underlined)
				&& java.util.Objects.equals(strikethrough, s.strikethrough) && java.util.Objects.equals(obfuscated, s.obfuscated)
				&& java.util.Objects.equals(clickEvent, s.clickEvent) && java.util.Objects.equals(hoverEvent, s.hoverEvent)
				&& java.util.Objects.equals(insertion, s.insertion) && java.util.Objects.equals(font, s.font);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
	}

	@Override
	public String toString() {
		return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
				+ ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + ", font=" + font + "}";
	}
}
