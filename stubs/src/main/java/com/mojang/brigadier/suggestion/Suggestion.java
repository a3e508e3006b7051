// Stand-in for the command library (Brigadier): one completion: the text to put over a range of the line.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public class Suggestion implements Comparable<Suggestion> {
	private final StringRange range;
	private final String text;
	private final Message tooltip;

	public Suggestion(StringRange range, String text) {
		this(range, text, null);
	}

	public Suggestion(StringRange range, String text, Message tooltip) {
		this.range = range;
		this.text = text;
		this.tooltip = tooltip;
	}

	public StringRange getRange() {
		return range;
	}

	public String getText() {
		return text;
	}

	/** {@code input} with this suggestion applied. */
	public String apply(String input) {
		if (range.getStart() == 0 && range.getEnd() == input.length()) return text;
		return input.substring(0, range.getStart()) + text + (range.getEnd() < input.length() ? input.substring(range.getEnd()) : "");
	}

	/** This suggestion widened to cover {@code other}, taking the command's text around it. */
	public Suggestion expand(String command, StringRange other) {
		if (other.equals(range)) return this;
		StringBuilder result = new StringBuilder();
		if (other.getStart() < range.getStart()) result.append(command, other.getStart(), range.getStart());
		result.append(text);
		if (other.getEnd() > range.getEnd()) result.append(command, range.getEnd(), other.getEnd());
		return new Suggestion(other, result.toString(), tooltip);
	}

	@Override
	public int compareTo(Suggestion o) {
		return text.compareTo(o.text);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Suggestion s && range.equals(s.range) && text.equals(s.text);
	}

	@Override
	public int hashCode() {
		return range.hashCode() * 31 + text.hashCode();
	}

	@Override
	public String toString() {
		return "Suggestion{range=" + range + ", text='" + text + "'}";
	}
}
