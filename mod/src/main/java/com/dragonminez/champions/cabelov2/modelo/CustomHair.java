package com.dragonminez.champions.cabelov2.modelo;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import org.joml.Vector3f;

/**
 * A V2 hair style: a name, a global colour (empty: the character's hair colour) and, on each face of
 * the head, a fixed number of strand slots laid out in a grid. A bald style that should stay bald
 * is marked keep-empty.
 *
 * <p>Saved as a tag with "n" (name), "gc" (global colour), "ke" (keep empty) and "st" (the visible
 * strands, each with its slot id "i" = face ordinal times 100 plus slot). {@link #fromTag} also reads
 * the V5 tag of {@link com.dragonminez.common.hair.CustomHair} (strands under "s"), converting each
 * strand.</p>
 */
public class CustomHair {
	/** The faces of the head, with their slot grid (columns x rows) in pixels of an 8x8x8 head. */
	public enum HairFace {
		FRONT(16, 4),
		BACK(16, 4),
		LEFT(12, 3),
		RIGHT(12, 3),
		TOP(16, 4);

		public final int maxStrands;
		public final int columns;

		HairFace(int maxStrands, int columns) {
			this.maxStrands = maxStrands;
			this.columns = columns;
		}

		public int rows() {
			return maxStrands / columns;
		}

		/** Id of slot {@code index} of this face: face ordinal times 100 plus the slot. */
		public int strandId(int index) {
			return ordinal() * 100 + index;
		}
	}

	static final float HALF = 4f;

	private final Map<HairFace, HairStrand[]> strands = new EnumMap<>(HairFace.class);
	private String name = "";
	private String globalColor = "";
	private boolean keepEmpty;
	private int revision;

	public CustomHair() {
		for (HairFace face : HairFace.values()) {
			HairStrand[] slots = new HairStrand[face.maxStrands];
			for (int i = 0; i < slots.length; i++) slots[i] = new HairStrand();
			strands.put(face, slots);
		}
	}

	/**
	 * Where slot {@code index} of a face sits on the head, in pixels from the head's centre bottom
	 * (x left/right, y up negative as the head model, z front negative).
	 */
	public static Vector3f getStrandBasePosition(HairFace face, int index) {
		int cols = face.columns;
		int rows = face.rows();
		int i = Math.max(0, Math.min(face.maxStrands - 1, index));
		int col = i % cols;
		int row = i / cols;
		float u = -HALF + (col + 0.5f) * (2 * HALF / cols);
		return switch (face) {
			// the fringe and sides cover the upper half of the head, the back most of it
			case FRONT -> new Vector3f(u, -8f + (row + 0.5f) * (HALF / rows), -HALF);
			case BACK -> new Vector3f(u, -8f + (row + 0.5f) * (6f / rows), HALF);
			case LEFT -> new Vector3f(HALF, -8f + (row + 0.5f) * (HALF / rows), u);
			case RIGHT -> new Vector3f(-HALF, -8f + (row + 0.5f) * (HALF / rows), u);
			case TOP -> new Vector3f(u, -8f, -HALF + (row + 0.5f) * (2 * HALF / rows));
		};
	}

	/** The face on the other side when mirroring left to right. */
	public static HairFace mirrorFace(HairFace face) {
		return switch (face) {
			case LEFT -> HairFace.RIGHT;
			case RIGHT -> HairFace.LEFT;
			default -> face;
		};
	}

	/** The slot of {@link #mirrorFace(HairFace)} that mirrors slot {@code index} of a face. */
	public static int mirrorIndex(HairFace face, int index) {
		if (face == HairFace.LEFT || face == HairFace.RIGHT) return index;
		int col = index % face.columns;
		int row = index / face.columns;
		return row * face.columns + (face.columns - 1 - col);
	}

	public HairStrand[] getStrands(HairFace face) {
		return face == null ? null : strands.get(face);
	}

	public HairStrand getStrand(HairFace face, int index) {
		HairStrand[] slots = getStrands(face);
		return slots == null || index < 0 || index >= slots.length ? null : slots[index];
	}

	/** Puts a copy of a strand in slot {@code index} of a face (null empties the slot). */
	public void setStrand(HairFace face, int index, HairStrand strand) {
		HairStrand[] slots = getStrands(face);
		if (slots == null || index < 0 || index >= slots.length) return;
		slots[index] = strand != null ? strand.copy() : new HairStrand();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name != null ? name : "";
	}

	public String getGlobalColor() {
		return globalColor;
	}

	public void setGlobalColor(String color) {
		globalColor = HairStrand.isHexColor(color) ? color : "";
	}

	public boolean isKeptEmpty() {
		return keepEmpty;
	}

	public void setKeepEmpty(boolean keepEmpty) {
		this.keepEmpty = keepEmpty;
	}

	/** Notes an edit: the revision grows, so drawings built from the style know to rebuild. */
	public void markChanged() {
		revision++;
	}

	/** Whether no strand is visible. */
	public boolean isEmpty() {
		for (HairStrand[] slots : strands.values())
			for (HairStrand s : slots) if (s.isVisible()) return false;
		return true;
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		if (!name.isEmpty()) tag.m_128359_("n", name);
		if (!globalColor.isEmpty()) tag.m_128359_("gc", globalColor);
		if (keepEmpty) tag.m_128379_("ke", true);
		ListTag list = new ListTag();
		for (HairFace face : HairFace.values()) {
			HairStrand[] slots = strands.get(face);
			for (int i = 0; i < slots.length; i++) {
				if (!slots[i].isVisible()) continue;
				CompoundTag s = slots[i].save();
				s.m_128405_("i", face.strandId(i));
				list.add(s);
			}
		}
		tag.m_128365_("st", list);
		return tag;
	}

	/** Replaces this style with a saved one (a V2 tag, or a V5 tag, converted). */
	public void load(CompoundTag tag) {
		for (HairFace face : HairFace.values()) {
			HairStrand[] slots = strands.get(face);
			for (int i = 0; i < slots.length; i++) slots[i] = new HairStrand();
		}
		name = "";
		globalColor = "";
		keepEmpty = false;
		if (tag == null) return;
		setName(tag.m_128461_("n"));
		setGlobalColor(tag.m_128461_("gc"));
		keepEmpty = tag.m_128471_("ke");
		if (tag.m_128425_("st", 9)) {
			ListTag list = tag.m_128437_("st", 10);
			for (int i = 0; i < list.size(); i++) {
				CompoundTag s = list.m_128728_(i);
				HairStrand strand = slotOf(s.m_128451_("i"));
				if (strand != null) strand.load(s);
			}
		} else if (tag.m_128425_("s", 9)) {
			ListTag list = tag.m_128437_("s", 10);
			for (int i = 0; i < list.size(); i++) {
				CompoundTag s = list.m_128728_(i);
				HairStrand strand = slotOf(s.m_128451_("i"));
				if (strand != null) fromV5Strand(s, strand);
			}
		}
		markChanged();
	}

	private HairStrand slotOf(int id) {
		HairFace[] faces = HairFace.values();
		int face = id / 100;
		return face >= 0 && face < faces.length ? getStrand(faces[face], id % 100) : null;
	}

	/**
	 * A V5 strand (a chain of "l" cubes "cw x ch x cd", stretched by "ls" and the scales, bent at each
	 * joint by the curves) as a V2 strand whose segments shrink by 0.85 each.
	 */
	private static void fromV5Strand(CompoundTag t, HairStrand strand) {
		int n = Math.max(0, t.m_128451_("l"));
		float ls = t.m_128441_("ls") ? t.m_128457_("ls") : 1f;
		float sx = t.m_128441_("sx") ? t.m_128457_("sx") : 1f;
		float sy = t.m_128441_("sy") ? t.m_128457_("sy") : 1f;
		float sz = t.m_128441_("sz") ? t.m_128457_("sz") : 1f;
		float cw = t.m_128441_("cw") ? t.m_128457_("cw") : 1f;
		float ch = t.m_128441_("ch") ? t.m_128457_("ch") : 1f;
		float cd = t.m_128441_("cd") ? t.m_128457_("cd") : 1f;
		double soma = (1 - Math.pow(0.85, n)) / (1 - 0.85);
		float juntas = Math.max(1, n - 1);
		strand.setSegments(n);
		strand.setLengthRatio(0.85f);
		strand.setLength((float) (ch * ls * sy * soma));
		strand.setWidth(cw * sx);
		strand.setDepth(cd * sz);
		strand.setRotation(t.m_128457_("rx"), t.m_128457_("ry"), t.m_128457_("rz"));
		strand.setBend(t.m_128457_("cx") * juntas, t.m_128457_("cy") * juntas, t.m_128457_("cz") * juntas);
		strand.setColor(t.m_128441_("c") ? t.m_128461_("c") : null);
	}

	/** A style saved by {@link #save()}, or a V5 hair's tag converted strand by strand. */
	public static CustomHair fromTag(CompoundTag tag) {
		CustomHair hair = new CustomHair();
		hair.load(tag);
		return hair;
	}

	public CustomHair copy() {
		CustomHair c = fromTag(save());
		c.revision = revision;
		return c;
	}
}
