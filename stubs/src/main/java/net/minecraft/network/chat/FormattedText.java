// Stand-in for the game (Minecraft): text that can be read as a plain string, or visited part by part with each part's style.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
	String getString();

	/** Hands each styled part to {@code consumer} until it returns a value. */
	<T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style);

	static FormattedText m_130762_(String text, Style style) {
		return new FormattedText() {
			@Override
			public String getString() {
				return text;
			}

			@Override
			public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style parent) {
				return consumer.m_7164_(style.m_131146_(parent), text);
			}
		};
	}

	@FunctionalInterface
	interface StyledContentConsumer<T> {
		Optional<T> m_7164_(Style style, String text);
	}
}
