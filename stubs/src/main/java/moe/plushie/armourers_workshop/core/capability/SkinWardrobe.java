// Stand-in for Armourer's Workshop (not installed here): the skin wardrobe of an entity; no entity has one here.
package moe.plushie.armourers_workshop.core.capability;

import java.util.function.Consumer;

import moe.plushie.armourers_workshop.core.data.slot.SkinSlotType;

import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class SkinWardrobe {
	private final Container inventory;
	private boolean renderExtra = true;

	public SkinWardrobe(Container inventory) {
		this.inventory = inventory;
	}

	/** The wardrobe of that entity; null here, as no entity has one. */
	public static SkinWardrobe of(Entity entity) {
		return null;
	}

	public Container getInventory() {
		return inventory;
	}

	public int getUnlockedSize(SkinSlotType slotType) {
		return 0;
	}

	public ItemStack getItem(SkinSlotType slotType, int index) {
		return inventory.m_8020_(slotType.getIndex() + index);
	}

	public void setItem(SkinSlotType slotType, int index, ItemStack itemStack) {
		inventory.m_6836_(slotType.getIndex() + index, itemStack);
	}

	/** Empties the wardrobe, handing each stack to the consumer first. */
	public void dropAll(Consumer<ItemStack> consumer) {
		for (int i = 0; i < inventory.m_6643_(); i++) {
			ItemStack itemStack = inventory.m_8020_(i);
			if (!itemStack.m_41619_()) {
				if (consumer != null) {
					consumer.accept(itemStack);
				}
				inventory.m_6836_(i, ItemStack.f_41583_);
			}
		}
	}

	/** Sends the wardrobe to the players that see it; nobody here. */
	public void broadcast() {
	}

	public boolean shouldRenderExtra() {
		return renderExtra;
	}

	public void setRenderExtra(boolean value) {
		this.renderExtra = value;
	}
}
