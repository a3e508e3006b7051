// Stand-in for the game (Minecraft): an NBT value that is a list of values (a list tag or an array tag).
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
	protected CollectionTag() {
	}

	/** The id of the element type. */
	public abstract byte m_7264_();

	public abstract boolean m_7615_(int index, Tag tag);

	public abstract boolean m_7614_(int index, Tag tag);
}
