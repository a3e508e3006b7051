// Stand-in for the game (Minecraft): a translation key with arguments. The text is the current language's text for the
// key (else the fallback when one is given), else the key followed by its arguments.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.IllegalFormatException;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import org.jetbrains.annotations.Nullable;

public class TranslatableContents implements ComponentContents {
	private final String key;
	@Nullable
	private final String fallback;
	private final Object[] args;

	public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
		this.key = key;
		this.fallback = fallback;
		this.args = args == null ? new Object[0] : args;
	}

	public String m_237508_() {
		return key;
	}

	@Nullable
	public String m_264577_() {
		return fallback;
	}

	public Object[] m_237523_() {
		return args;
	}

	private static String argText(Object arg) {
		return arg instanceof Component c ? c.getString() : String.valueOf(arg);
	}

	@Override
	public String text() {
		Object[] plain = Arrays.stream(args).map(TranslatableContents::argText).toArray();
		String pattern = Language.m_128107_().m_118919_(key, fallback);
		if (pattern != null) {
			try {
				return String.format(pattern, plain);
			} catch (IllegalFormatException e) {
				return pattern;
			}
		}
		// With no text for the key, the game shows the key alone; this stub appends each argument
		// after a space.
		if (plain.length == 0) return key;
		StringBuilder sb = new StringBuilder(key);
		for (Object o : plain) sb.append(' ').append(o);
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TranslatableContents t && key.equals(t.key) && java.util.Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
	}

	@Override
	public int hashCode() {
		return key.hashCode() * 31 + Arrays.hashCode(args);
	}

	@Override
	public String toString() {
		return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
	}
}
