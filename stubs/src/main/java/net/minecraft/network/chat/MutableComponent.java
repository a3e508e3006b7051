// Stand-in for the game (Minecraft): a text component that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
	private final ComponentContents contents;
	private final List<Component> siblings;
	private Style style;

	MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
		this.contents = contents;
		this.siblings = siblings;
		this.style = style;
	}

	public static MutableComponent m_237204_(ComponentContents contents) {
		return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY);
	}

	public static MutableComponent create(ComponentContents contents) {
		return m_237204_(contents);
	}

	@Override
	public ComponentContents m_214077_() {
		return contents;
	}

	@Override
	public List<Component> m_7360_() {
		return siblings;
	}

	@Override
	public Style m_7383_() {
		return style;
	}

	public MutableComponent m_6270_(Style newStyle) {
		this.style = newStyle;
		return this;
	}

	public MutableComponent m_130946_(String text) {
		return m_7220_(Component.m_237113_(text));
	}

	public MutableComponent append(String text) {
		return m_130946_(text);
	}

	public MutableComponent m_7220_(Component sibling) {
		siblings.add(sibling);
		return this;
	}

	public MutableComponent append(Component sibling) {
		return m_7220_(sibling);
	}

	public MutableComponent m_130938_(UnaryOperator<Style> change) {
		return m_6270_(change.apply(style));
	}

	/** Sets what {@code over} sets, keeping the rest of this component's style. */
	public MutableComponent m_130948_(Style over) {
		return m_6270_(over.m_131146_(style));
	}

	public MutableComponent withStyle(Style over) {
		return m_130948_(over);
	}

	public MutableComponent m_130944_(ChatFormatting... formats) {
		return m_6270_(style.m_131152_(formats));
	}

	public MutableComponent m_130940_(ChatFormatting format) {
		return m_6270_(style.m_131157_(format));
	}

	public MutableComponent withStyle(ChatFormatting format) {
		return m_130940_(format);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		return o instanceof MutableComponent m && contents.equals(m.contents) && style.equals(m.style) && siblings.equals(m.siblings);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(contents, style, siblings);
	}

	@Override
	public String toString() {
		// Gives only the plain text, unlike the game, whose toString lists the contents, style and
		// siblings.
		return getString();
	}
}
