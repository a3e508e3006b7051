// Stand-in for Armourer's Workshop (not installed here): names a skin by identifier and kind; no item carries one here.
package moe.plushie.armourers_workshop.core.skin;

import moe.plushie.armourers_workshop.api.skin.ISkinType;
import moe.plushie.armourers_workshop.core.data.color.ColorScheme;

import net.minecraft.world.item.ItemStack;

public class SkinDescriptor {
	public static final SkinDescriptor EMPTY = new SkinDescriptor("", SkinTypes.UNKNOWN);

	private final String identifier;
	private final ISkinType type;

	public SkinDescriptor(String identifier, ISkinType type) {
		this.identifier = identifier;
		this.type = type;
	}

	/** The skin an item carries; always empty here. */
	public static SkinDescriptor of(ItemStack itemStack) {
		return EMPTY;
	}

	public boolean isEmpty() {
		return identifier.isEmpty();
	}

	public String getIdentifier() {
		return identifier;
	}

	public ColorScheme getColorScheme() {
		return ColorScheme.EMPTY;
	}

	/** An item carrying this skin; the empty stack here, as there is no skin item. */
	public ItemStack asItemStack() {
		return ItemStack.f_41583_;
	}
}
