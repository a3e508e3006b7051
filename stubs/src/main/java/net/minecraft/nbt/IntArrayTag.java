// Stand-in for the game (Minecraft): an NBT array of int values.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

/**
 * Holds an int array as an NBT list backed by one int[], which add and remove swap for a resized
 * copy; an index out of range throws as array access does.
 */
public class IntArrayTag extends CollectionTag<IntTag> {
	private int[] data;

	public IntArrayTag(int[] data) {
		this.data = data;
	}

	public IntArrayTag(List<? extends Number> values) {
		this.data = new int[values.size()];
		for (int i = 0; i < data.length; i++) data[i] = values.get(i).intValue();
	}

	public int[] m_128648_() {
		return data;
	}

	@Override
	public int size() {
		return data.length;
	}

	@Override
	public IntTag get(int i) {
		return IntTag.m_128679_(data[i]);
	}

	@Override
	public IntTag set(int i, IntTag tag) {
		int old = data[i];
		data[i] = tag.m_7047_();
		return IntTag.m_128679_(old);
	}

	@Override
	public void add(int i, IntTag tag) {
		int[] grown = Arrays.copyOf(data, data.length + 1);
		System.arraycopy(data, i, grown, i + 1, data.length - i);
		grown[i] = tag.m_7047_();
		data = grown;
	}

	@Override
	public IntTag remove(int i) {
		int old = data[i];
		int[] shrunk = new int[data.length - 1];
		System.arraycopy(data, 0, shrunk, 0, i);
		System.arraycopy(data, i + 1, shrunk, i, data.length - i - 1);
		data = shrunk;
		return IntTag.m_128679_(old);
	}

	@Override
	public boolean m_7615_(int i, Tag tag) {
		if (!(tag instanceof NumericTag n)) return false;
		data[i] = n.m_7047_();
		return true;
	}

	@Override
	public boolean m_7614_(int i, Tag tag) {
		if (!(tag instanceof NumericTag n)) return false;
		add(i, IntTag.m_128679_(n.m_7047_()));
		return true;
	}

	@Override
	public void clear() {
		data = new int[0];
	}

	@Override
	public byte m_7264_() {
		return TAG_INT;
	}

	@Override
	public void m_6434_(DataOutput out) throws IOException {
		out.writeInt(data.length);
		for (int v : data) out.writeInt(v);
	}

	@Override
	public byte m_7060_() {
		return TAG_INT_ARRAY;
	}

	@Override
	public IntArrayTag m_6426_() {
		return new IntArrayTag(data.clone());
	}

	@Override
	public String m_7916_() {
		return toString();
	}

	@Override
	public String toString() {
		StringJoiner j = new StringJoiner(",", "[I;", "]");
		for (int v : data) j.add(v + "");
		return j.toString();
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof IntArrayTag t && Arrays.equals(data, t.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}
}
