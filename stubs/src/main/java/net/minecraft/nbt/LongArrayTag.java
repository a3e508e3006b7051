// Stand-in for the game (Minecraft): an NBT array of long values.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

/**
 * Holds a long array as an NBT list backed by one long[], which add and remove swap for a resized
 * copy; an index out of range throws as array access does.
 */
public class LongArrayTag extends CollectionTag<LongTag> {
	private long[] data;

	public LongArrayTag(long[] data) {
		this.data = data;
	}

	public LongArrayTag(List<? extends Number> values) {
		this.data = new long[values.size()];
		for (int i = 0; i < data.length; i++) data[i] = values.get(i).longValue();
	}

	public long[] m_128851_() {
		return data;
	}

	@Override
	public int size() {
		return data.length;
	}

	@Override
	public LongTag get(int i) {
		return LongTag.m_128882_(data[i]);
	}

	@Override
	public LongTag set(int i, LongTag tag) {
		long old = data[i];
		data[i] = tag.m_7046_();
		return LongTag.m_128882_(old);
	}

	@Override
	public void add(int i, LongTag tag) {
		long[] grown = Arrays.copyOf(data, data.length + 1);
		System.arraycopy(data, i, grown, i + 1, data.length - i);
		grown[i] = tag.m_7046_();
		data = grown;
	}

	@Override
	public LongTag remove(int i) {
		long old = data[i];
		long[] shrunk = new long[data.length - 1];
		System.arraycopy(data, 0, shrunk, 0, i);
		System.arraycopy(data, i + 1, shrunk, i, data.length - i - 1);
		data = shrunk;
		return LongTag.m_128882_(old);
	}

	@Override
	public boolean m_7615_(int i, Tag tag) {
		if (!(tag instanceof NumericTag n)) return false;
		data[i] = n.m_7046_();
		return true;
	}

	@Override
	public boolean m_7614_(int i, Tag tag) {
		if (!(tag instanceof NumericTag n)) return false;
		add(i, LongTag.m_128882_(n.m_7046_()));
		return true;
	}

	@Override
	public void clear() {
		data = new long[0];
	}

	@Override
	public byte m_7264_() {
		return TAG_LONG;
	}

	@Override
	public void m_6434_(DataOutput out) throws IOException {
		out.writeInt(data.length);
		for (long v : data) out.writeLong(v);
	}

	@Override
	public byte m_7060_() {
		return TAG_LONG_ARRAY;
	}

	@Override
	public LongArrayTag m_6426_() {
		return new LongArrayTag(data.clone());
	}

	@Override
	public String m_7916_() {
		return toString();
	}

	@Override
	public String toString() {
		StringJoiner j = new StringJoiner(",", "[L;", "]");
		for (long v : data) j.add(v + "L");
		return j.toString();
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof LongArrayTag t && Arrays.equals(data, t.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}
}
