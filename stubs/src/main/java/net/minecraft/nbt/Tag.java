// Stand-in for the game (Minecraft): one NBT value; written and read in the NBT binary form, printed as SNBT.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
	int TAG_END = 0;
	int TAG_BYTE = 1;
	int TAG_SHORT = 2;
	int TAG_INT = 3;
	int TAG_LONG = 4;
	int TAG_FLOAT = 5;
	int TAG_DOUBLE = 6;
	int TAG_BYTE_ARRAY = 7;
	int TAG_STRING = 8;
	int TAG_LIST = 9;
	int TAG_COMPOUND = 10;
	int TAG_INT_ARRAY = 11;
	int TAG_LONG_ARRAY = 12;
	int TAG_ANY_NUMERIC = 99;

	/** This value's payload, in the NBT binary form. */
	void m_6434_(DataOutput out) throws IOException;

	byte m_7060_();

	/** How many bytes the payload takes in the NBT binary form. */
	default int m_263179_() {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try {
			m_6434_(new java.io.DataOutputStream(bytes));
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		return bytes.size();
	}

	Tag m_6426_();

	String m_7916_();

	default byte getId() {
		return m_7060_();
	}
}
