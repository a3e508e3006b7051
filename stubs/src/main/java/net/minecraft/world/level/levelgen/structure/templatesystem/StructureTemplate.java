// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/**
 * A saved box of blocks (and entities): filled from a level, written to and read from NBT in the game's
 * layout (size, palette, blocks with palette index and block entity data, entities), and placed back.
 */
public class StructureTemplate {
	private final List<StructureBlockInfo> blocks = new ArrayList<>();
	private final List<CompoundTag> entities = new ArrayList<>();
	private Vec3i size = Vec3i.f_123288_;
	private String author = "?";

	public void m_74612_(String author) {
		this.author = author;
	}

	/** Copies the blocks of the box (except the ignored block) and, if asked, its entities. */
	public void m_163802_(Level level, BlockPos origin, Vec3i size, boolean withEntities, @Nullable Block toIgnore) {
		if (size.m_123341_() < 1 || size.m_123342_() < 1 || size.m_123343_() < 1) return;
		this.size = size;
		blocks.clear();
		entities.clear();
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int x = 0; x < size.m_123341_(); x++) {
			for (int y = 0; y < size.m_123342_(); y++) {
				for (int z = 0; z < size.m_123343_(); z++) {
					cursor.m_122178_(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
					BlockState state = level.m_8055_(cursor);
					if (toIgnore != null && state.m_60713_(toIgnore)) continue;
					BlockEntity be = level.m_7702_(cursor);
					CompoundTag nbt = be == null ? null : be.m_187480_();
					blocks.add(new StructureBlockInfo(new BlockPos(x, y, z), state, nbt));
				}
			}
		}
		if (withEntities) {
			AABB box = new AABB(origin, origin.m_121955_(size));
			for (Entity e : level.m_6249_(null, box, e -> !(e instanceof net.minecraft.world.entity.player.Player))) {
				CompoundTag t = new CompoundTag();
				if (!e.m_20086_(t)) continue;
				CompoundTag info = new CompoundTag();
				info.m_128365_("pos", doubles(e.m_20185_() - origin.m_123341_(), e.m_20186_() - origin.m_123342_(), e.m_20189_() - origin.m_123343_()));
				info.m_128365_("blockPos", ints(e.m_20183_().m_123341_() - origin.m_123341_(), e.m_20183_().m_123342_() - origin.m_123342_(), e.m_20183_().m_123343_() - origin.m_123343_()));
				info.m_128365_("nbt", t);
				entities.add(info);
			}
		}
	}

	/** Places the blocks (through the settings' processors, inside their box) and entities at the position. */
	public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
		if (blocks.isEmpty() && entities.isEmpty()) return false;
		BoundingBox limit = settings.m_74409_();
		for (StructureBlockInfo info : blocks) {
			// Each block lands at pos plus its stored offset, with no rotation or mirroring about
			// pivot as Minecraft applies from the settings; pivot only reaches the processors.
			BlockPos at = pos.m_121955_(info.f_74675_());
			if (limit != null && !limit.m_71051_(at)) continue;
			StructureBlockInfo current = new StructureBlockInfo(at, info.f_74676_(), info.f_74677_());
			for (StructureProcessor p : settings.processors()) {
				if (current == null) break;
				current = p.m_7382_(level, pos, pivot, info, current, settings);
			}
			if (current == null) continue;
			BlockState state = current.f_74676_();
			if (!settings.m_74410_() && !level.m_6425_(at).m_76178_() && state.m_60795_()) continue;
			if (level.m_7731_(current.f_74675_(), state, flags) && current.f_74677_() != null) {
				BlockEntity be = level.m_7702_(current.f_74675_());
				if (be != null) be.m_142466_(current.f_74677_());
			}
		}
		if (!settings.m_74408_()) {
			for (CompoundTag info : entities) {
				ListTag p = info.m_128437_("pos", Tag.TAG_DOUBLE);
				double x = pos.m_123341_() + p.m_128772_(0), y = pos.m_123342_() + p.m_128772_(1), z = pos.m_123343_() + p.m_128772_(2);
				if (limit != null && !limit.m_71051_(BlockPos.m_274561_(x, y, z))) continue;
				CompoundTag t = info.m_128469_("nbt").m_6426_();
				t.m_128473_("UUID");
				Entity e = EntityType.m_20645_(t, level.m_6018_(), en -> {
					en.m_7678_(x, y, z, en.m_146908_(), en.m_146909_());
					return en;
				});
				if (e != null) level.m_7967_(e);
			}
		}
		return true;
	}

	public CompoundTag m_74618_(CompoundTag tag) {
		List<BlockState> palette = new ArrayList<>();
		ListTag blockList = new ListTag();
		for (StructureBlockInfo info : blocks) {
			int index = palette.indexOf(info.f_74676_());
			if (index < 0) {
				index = palette.size();
				palette.add(info.f_74676_());
			}
			CompoundTag b = new CompoundTag();
			b.m_128365_("pos", ints(info.f_74675_().m_123341_(), info.f_74675_().m_123342_(), info.f_74675_().m_123343_()));
			b.m_128405_("state", index);
			if (info.f_74677_() != null) b.m_128365_("nbt", info.f_74677_());
			blockList.add(b);
		}
		ListTag paletteList = new ListTag();
		for (BlockState s : palette) paletteList.add(writeState(s));
		ListTag entityList = new ListTag();
		for (CompoundTag e : entities) entityList.add(e.m_6426_());
		tag.m_128365_("blocks", blockList);
		tag.m_128365_("palette", paletteList);
		tag.m_128365_("entities", entityList);
		tag.m_128365_("size", ints(size.m_123341_(), size.m_123342_(), size.m_123343_()));
		tag.m_128359_("author", author);
		// Minecraft also stamps the current DataVersion into the tag it saves; this stub writes
		// none.
		return tag;
	}

	public CompoundTag save(CompoundTag tag) {
		return m_74618_(tag);
	}

	/**
	 * The block getter is ignored and states are read through the built-in block registry, whereas
	 * Minecraft resolves them with the getter passed in.
	 */
	public void m_246595_(HolderGetter<Block> blockGetter, CompoundTag tag) {
		blocks.clear();
		entities.clear();
		ListTag s = tag.m_128437_("size", Tag.TAG_INT);
		this.size = s.size() == 3 ? new Vec3i(s.m_128763_(0), s.m_128763_(1), s.m_128763_(2)) : Vec3i.f_123288_;
		if (tag.m_128441_("author")) this.author = tag.m_128461_("author");
		// Only the single "palette" list is read; Minecraft also reads a "palettes" list of
		// several palettes when present.
		ListTag paletteList = tag.m_128437_("palette", Tag.TAG_COMPOUND);
		List<BlockState> palette = new ArrayList<>();
		for (int i = 0; i < paletteList.size(); i++) palette.add(readState(paletteList.m_128728_(i)));
		ListTag blockList = tag.m_128437_("blocks", Tag.TAG_COMPOUND);
		for (int i = 0; i < blockList.size(); i++) {
			CompoundTag b = blockList.m_128728_(i);
			ListTag p = b.m_128437_("pos", Tag.TAG_INT);
			int index = b.m_128451_("state");
			BlockState state = index >= 0 && index < palette.size() ? palette.get(index) : Blocks.f_50016_.m_49966_();
			blocks.add(new StructureBlockInfo(new BlockPos(p.m_128763_(0), p.m_128763_(1), p.m_128763_(2)), state,
					b.m_128425_("nbt", Tag.TAG_COMPOUND) ? b.m_128469_("nbt") : null));
		}
		ListTag entityList = tag.m_128437_("entities", Tag.TAG_COMPOUND);
		for (int i = 0; i < entityList.size(); i++) entities.add(entityList.m_128728_(i));
	}

	private static CompoundTag writeState(BlockState state) {
		CompoundTag t = new CompoundTag();
		ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
		t.m_128359_("Name", id == null ? "minecraft:air" : id.toString());
		if (!state.m_61148_().isEmpty()) {
			CompoundTag props = new CompoundTag();
			for (java.util.Map.Entry<Property<?>, Comparable<?>> e : state.m_61148_().entrySet()) props.m_128359_(e.getKey().m_61708_(), name(e.getKey(), e.getValue()));
			t.m_128365_("Properties", props);
		}
		return t;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
		return property.m_6940_((T) value);
	}

	private static BlockState readState(CompoundTag t) {
		ResourceLocation id = ResourceLocation.tryParse(t.m_128461_("Name"));
		Block block = id == null ? null : BuiltInRegistries.f_256975_.m_7745_(id);
		if (block == null) return Blocks.f_50016_.m_49966_();
		BlockState state = block.m_49966_();
		if (t.m_128425_("Properties", Tag.TAG_COMPOUND)) {
			CompoundTag props = t.m_128469_("Properties");
			for (String key : props.m_128431_()) {
				Property<?> p = block.m_49965_().m_61081_(key);
				if (p != null) state = with(state, p, props.m_128461_(key));
			}
		}
		return state;
	}

	private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
		return property.m_6215_(value).map(v -> state.m_61124_(property, v)).orElse(state);
	}

	private static ListTag ints(int... values) {
		ListTag list = new ListTag();
		for (int v : values) list.add(IntTag.m_128679_(v));
		return list;
	}

	private static ListTag doubles(double... values) {
		ListTag list = new ListTag();
		for (double v : values) list.add(net.minecraft.nbt.DoubleTag.m_128500_(v));
		return list;
	}

	public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, @Nullable CompoundTag f_74677_) {
		public BlockState state() {
			return f_74676_;
		}
	}
}
