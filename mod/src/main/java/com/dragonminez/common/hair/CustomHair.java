package com.dragonminez.common.hair;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * A hair built from strands: each face of the head has a fixed number of strand slots, each slot a
 * {@link HairStrand} (an empty one has length 0). The hair has a global colour (empty: the
 * character's hair colour) and may carry an attachment, an opaque tag other hair engines keep
 * inside it.
 *
 * <p>Saved as a tag with "gc" (global colour, when set), "s" (the visible strands, each with its
 * id: face ordinal times 100 plus slot) and "x2" (the attachment, when present).</p>
 */
public class CustomHair {
	/** The faces of the head a strand can grow from, with the strand slots of each. */
	public enum HairFace {
		FRONT(16), BACK(16), LEFT(12), RIGHT(12), TOP(16);

		public final int maxStrands;

		HairFace(int maxStrands) {
			this.maxStrands = maxStrands;
		}
	}

	static final String GLOBAL_COLOR = "gc";
	static final String STRANDS = "s";
	static final String ATTACHMENT = "x2";

	private final Map<HairFace, HairStrand[]> strands = new EnumMap<>(HairFace.class);
	private String globalColor = "";
	private CompoundTag attachment;

	public CustomHair() {
		for (HairFace face : HairFace.values()) {
			HairStrand[] slots = new HairStrand[face.maxStrands];
			for (int i = 0; i < slots.length; i++) slots[i] = new HairStrand(strandId(face, i));
			strands.put(face, slots);
		}
	}

	/** The strand slots of a face, in slot order (the array itself: changes to its strands stick). */
	public HairStrand[] getStrands(HairFace face) {
		return face == null ? null : strands.get(face);
	}

	/** The strand in slot {@code index} of a face, or null outside the face's slots. */
	public HairStrand getStrand(HairFace face, int index) {
		HairStrand[] slots = getStrands(face);
		return slots == null || index < 0 || index >= slots.length ? null : slots[index];
	}

	/** The colour of the whole hair ("#RRGGBB"), or empty for the character's hair colour. */
	public String getGlobalColor() {
		return globalColor;
	}

	/** Sets the colour of the whole hair; anything that is not a hex colour clears it. */
	public void setGlobalColor(String color) {
		globalColor = HairStrand.isHexColor(color) ? color : "";
	}

	/** The attached tag, or null. */
	public CompoundTag getAnexoV2() {
		return attachment;
	}

	public CompoundTag anexoV2() {
		return getAnexoV2();
	}

	/** Attaches a tag to the hair (null removes it); it is saved and copied with the hair. */
	public void setAnexoV2(CompoundTag tag) {
		attachment = tag;
	}

	/** The id of the strand in slot {@code index} of a face. */
	private static int strandId(HairFace face, int index) {
		return face.ordinal() * 100 + index;
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		if (!globalColor.isEmpty()) tag.m_128359_(GLOBAL_COLOR, globalColor);
		ListTag list = new ListTag();
		for (HairStrand[] slots : strands.values()) {
			for (HairStrand strand : slots) if (strand.isVisible()) list.add(strand.save());
		}
		tag.m_128365_(STRANDS, list);
		if (attachment != null) tag.m_128365_(ATTACHMENT, attachment.m_6426_());
		return tag;
	}

	/**
	 * Replaces this hair with a saved one. A strand goes to the slot its id names; strands whose
	 * id names no slot are dropped.
	 */
	public void load(CompoundTag tag) {
		for (HairFace face : HairFace.values()) {
			HairStrand[] slots = strands.get(face);
			for (int i = 0; i < slots.length; i++) slots[i] = new HairStrand(strandId(face, i));
		}
		globalColor = "";
		attachment = null;
		if (tag == null) return;
		setGlobalColor(tag.m_128461_(GLOBAL_COLOR));
		ListTag list = tag.m_128437_(STRANDS, 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag saved = list.m_128728_(i);
			int id = saved.m_128451_("i");
			HairFace[] faces = HairFace.values();
			int face = id / 100;
			HairStrand strand = face >= 0 && face < faces.length ? getStrand(faces[face], id % 100) : null;
			if (strand != null) strand.load(saved);
		}
		if (tag.m_128425_(ATTACHMENT, 10)) attachment = tag.m_128469_(ATTACHMENT).m_6426_();
	}

	/** A hair saved by {@link #save()}. */
	public static CustomHair fromTag(CompoundTag tag) {
		CustomHair hair = new CustomHair();
		hair.load(tag);
		return hair;
	}

	/** A deep copy, attachment included. */
	public CustomHair copy() {
		return fromTag(save());
	}
}
