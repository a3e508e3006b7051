// Stand-in for the game (Minecraft): an NBT list; all elements of one type, set by the first one added.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * Refuses END tags, so set and add throw on them, and the element type goes back to END whenever
 * the list empties, so the next tag added may be of any type.
 */
public class ListTag extends CollectionTag<Tag> {
	private final List<Tag> list;
	private byte type;

	public ListTag() {
		this(new ArrayList<>(), (byte) TAG_END);
	}

	ListTag(List<Tag> list, byte type) {
		this.list = list;
		this.type = type;
	}

	private boolean accepts(Tag tag) {
		if (tag.m_7060_() == TAG_END) return false;
		if (type == TAG_END) {
			type = tag.m_7060_();
			return true;
		}
		return type == tag.m_7060_();
	}

	@Override
	public byte m_7264_() {
		return type;
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public Tag get(int index) {
		return list.get(index);
	}

	@Override
	public Tag set(int index, Tag tag) {
		Tag old = list.get(index);
		if (!m_7615_(index, tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
		return old;
	}

	@Override
	public void add(int index, Tag tag) {
		if (!m_7614_(index, tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
	}

	@Override
	public Tag remove(int index) {
		Tag old = list.remove(index);
		if (list.isEmpty()) type = TAG_END;
		return old;
	}

	@Override
	public boolean m_7615_(int index, Tag tag) {
		if (!accepts(tag)) return false;
		list.set(index, tag);
		return true;
	}

	@Override
	public boolean m_7614_(int index, Tag tag) {
		if (!accepts(tag)) return false;
		list.add(index, tag);
		return true;
	}

	@Override
	public void clear() {
		list.clear();
		type = TAG_END;
	}

	public CompoundTag m_128728_(int i) {
		if (i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c) return c;
		return new CompoundTag();
	}

	public ListTag m_128744_(int i) {
		if (i >= 0 && i < list.size() && list.get(i) instanceof ListTag l) return l;
		return new ListTag();
	}

	public int m_128763_(int i) {
		if (i >= 0 && i < list.size() && list.get(i) instanceof IntTag t) return t.m_7047_();
		return 0;
	}

	public int[] m_128767_(int i) {
		if (i >= 0 && i < list.size() && list.get(i) instanceof IntArrayTag t) return t.m_128648_();
		return new int[0];
	}

	public double m_128772_(int i) {
		if (i >= 0 && i < list.size() && list.get(i) instanceof DoubleTag t) return t.m_7061_();
		return 0.0D;
	}

	public float m_128775_(int i) {
		if (i >= 0 && i < list.size() && list.get(i) instanceof FloatTag t) return t.m_7057_();
		return 0.0F;
	}

	/** The element's string: a string tag's value, any other tag's SNBT. */
	public String m_128778_(int i) {
		if (i < 0 || i >= list.size()) return "";
		Tag t = list.get(i);
		return t.m_7060_() == TAG_STRING ? t.m_7916_() : t.toString();
	}

	@Override
	public void m_6434_(DataOutput out) throws IOException {
		out.writeByte(list.isEmpty() ? TAG_END : type);
		out.writeInt(list.size());
		for (Tag t : list) t.m_6434_(out);
	}

	@Override
	public byte m_7060_() {
		return TAG_LIST;
	}

	@Override
	public ListTag m_6426_() {
		List<Tag> copy = new ArrayList<>(list.size());
		for (Tag t : list) copy.add(t.m_6426_());
		return new ListTag(copy, type);
	}

	@Override
	public String m_7916_() {
		return toString();
	}

	@Override
	public String toString() {
		StringJoiner j = new StringJoiner(",", "[", "]");
		for (Tag t : list) j.add(t.toString());
		return j.toString();
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof ListTag l && list.equals(l.list);
	}

	@Override
	public int hashCode() {
		return list.hashCode();
	}
}
