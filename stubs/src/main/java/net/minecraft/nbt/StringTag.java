// Stand-in for the game (Minecraft): an NBT string.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
	private final String data;

	private StringTag(String data) {
		this.data = data;
	}

	public static StringTag m_129297_(String data) {
		return new StringTag(data);
	}

	public static StringTag valueOf(String data) {
		return m_129297_(data);
	}

	@Override
	public void m_6434_(DataOutput out) throws IOException {
		out.writeUTF(data);
	}

	@Override
	public byte m_7060_() {
		return TAG_STRING;
	}

	@Override
	public StringTag m_6426_() {
		return this;
	}

	@Override
	public String m_7916_() {
		return data;
	}

	/** The string quoted as SNBT writes it. */
	public static String m_129303_(String s) {
		// Always quotes with double quotes; the game switches to single quotes when the text's
		// first quote mark is a double one.
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '"') sb.append('\\');
			sb.append(c);
		}
		return sb.append('"').toString();
	}

	@Override
	public String toString() {
		return m_129303_(data);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof StringTag t && data.equals(t.data);
	}

	@Override
	public int hashCode() {
		return data.hashCode();
	}
}
