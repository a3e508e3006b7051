// Stand-in for the game (Minecraft): NBT helpers (UUIDs as four ints, data versions, block states by name and
// properties).
package net.minecraft.nbt;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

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

	/**
	 * The block state a tag describes: the block named by "Name" (air when there is none such), with each of its
	 * "Properties" that the block has and whose value it accepts.
	 */
	public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
		if (!tag.m_128425_("Name", Tag.TAG_STRING)) return Blocks.f_50016_.m_49966_();
		ResourceLocation id = ResourceLocation.tryParse(tag.m_128461_("Name"));
		if (id == null) return Blocks.f_50016_.m_49966_();
		Optional<Holder.Reference<Block>> block = blocks.m_254902_(ResourceKey.m_135785_(Registries.f_256747_, id));
		if (block.isEmpty()) return Blocks.f_50016_.m_49966_();
		BlockState state = block.get().m_203334_().m_49966_();
		if (tag.m_128425_("Properties", Tag.TAG_COMPOUND)) {
			CompoundTag properties = tag.m_128469_("Properties");
			for (String name : properties.m_128431_()) {
				Property<?> property = block.get().m_203334_().m_49965_().m_61081_(name);
				if (property != null) state = withValue(state, property, properties.m_128461_(name));
			}
		}
		return state;
	}

	private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
		Optional<T> parsed = property.m_6215_(value);
		return parsed.isPresent() ? state.m_61124_(property, parsed.get()) : state;
	}
}
