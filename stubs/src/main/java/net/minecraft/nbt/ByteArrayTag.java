// Stand-in for the game (Minecraft): an NBT array of byte values.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

public class ByteArrayTag extends CollectionTag<ByteTag> {
	private byte[] data;

	public ByteArrayTag(byte[] data) {
		this.data = data;
	}

	public ByteArrayTag(List<? extends Number> values) {
		this.data = new byte[values.size()];
		for (int i = 0; i < data.length; i++) data[i] = values.get(i).byteValue();
	}

	public byte[] m_128227_() {
		return data;
	}

	@Override
	public int size() {
		return data.length;
	}

	@Override
	public ByteTag get(int i) {
		return ByteTag.m_128266_(data[i]);
	}

	@Override
	public ByteTag set(int i, ByteTag tag) {
		byte old = data[i];
		data[i] = tag.m_7063_();
		return ByteTag.m_128266_(old);
	}

	@Override
	public void add(int i, ByteTag tag) {
		byte[] grown = Arrays.copyOf(data, data.length + 1);
		System.arraycopy(data, i, grown, i + 1, data.length - i);
		grown[i] = tag.m_7063_();
		data = grown;
	}

	@Override
	public ByteTag remove(int i) {
		byte old = data[i];
		byte[] shrunk = new byte[data.length - 1];
		System.arraycopy(data, 0, shrunk, 0, i);
		System.arraycopy(data, i + 1, shrunk, i, data.length - i - 1);
		data = shrunk;
		return ByteTag.m_128266_(old);
	}

	@Override
	public boolean m_7615_(int i, Tag tag) {
		if (!(tag instanceof NumericTag n)) return false;
		data[i] = n.m_7063_();
		return true;
	}

	@Override
	public boolean m_7614_(int i, Tag tag) {
		if (!(tag instanceof NumericTag n)) return false;
		add(i, ByteTag.m_128266_(n.m_7063_()));
		return true;
	}

	@Override
	public void clear() {
		data = new byte[0];
	}

	@Override
	public byte m_7264_() {
		return TAG_BYTE;
	}

	@Override
	public void m_6434_(DataOutput out) throws IOException {
		out.writeInt(data.length);
		for (byte v : data) out.writeByte(v);
	}

	@Override
	public byte m_7060_() {
		return TAG_BYTE_ARRAY;
	}

	@Override
	public ByteArrayTag m_6426_() {
		return new ByteArrayTag(data.clone());
	}

	@Override
	public String m_7916_() {
		return toString();
	}

	@Override
	public String toString() {
		StringJoiner j = new StringJoiner(",", "[B;", "]");
		// Lowercase b suffix; the game writes each element with an uppercase B, as [B;1B,2B].
		for (byte v : data) j.add(v + "b");
		return j.toString();
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof ByteArrayTag t && Arrays.equals(data, t.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}
}
