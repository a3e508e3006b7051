// Stand-in for Armourer's Workshop (not installed here): the kinds of wardrobe slots; here only the dye slots.
package moe.plushie.armourers_workshop.core.data.slot;

import moe.plushie.armourers_workshop.api.skin.ISkinType;

public enum SkinSlotType {
	DYE(0, 16);

	private final int index;
	private final int maxSize;

	SkinSlotType(int index, int maxSize) {
		this.index = index;
		this.maxSize = maxSize;
	}

	public int getIndex() {
		return index;
	}

	public int getMaxSize() {
		return maxSize;
	}

	/** The slot kind holding skins of that kind; none here. */
	public static SkinSlotType of(ISkinType type) {
		return null;
	}
}
