// Stand-in for the game (Minecraft): NBT helpers (UUIDs as four ints, data versions).
package net.minecraft.nbt;

import java.util.UUID;

public final class NbtUtils {
	private NbtUtils() {
	}

	public static IntArrayTag m_129226_(UUID uuid) {
		long most = uuid.getMostSignificantBits();
		long least = uuid.getLeastSignificantBits();
		return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
	}

	public static UUID m_129233_(Tag tag) {
		if (!(tag instanceof IntArrayTag a) || a.m_128648_().length != 4) {
			throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag with length 4, but found " + tag);
		}
		int[] v = a.m_128648_();
		return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
	}

	/** The "DataVersion" a tag was saved with, or {@code fallback}. */
	public static int m_264487_(CompoundTag tag, int fallback) {
		return tag.m_128425_("DataVersion", Tag.TAG_ANY_NUMERIC) ? tag.m_128451_("DataVersion") : fallback;
	}

	/** Stamps the tag with the current data version. */
	public static CompoundTag m_264171_(CompoundTag tag) {
		tag.m_128405_("DataVersion", 3465);
		return tag;
	}
}
