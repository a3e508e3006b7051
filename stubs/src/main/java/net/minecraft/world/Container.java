// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface Container extends Clearable {
	int m_6643_();

	default int getContainerSize() {
		return m_6643_();
	}

	ItemStack m_8020_(int slot);

	default ItemStack getItem(int slot) {
		return m_8020_(slot);
	}

	ItemStack m_7407_(int slot, int amount);

	ItemStack m_8016_(int slot);

	void m_6836_(int slot, ItemStack stack);

	default int m_6893_() {
		return 64;
	}

	void m_6596_();

	default void setChanged() {
		m_6596_();
	}

	default int m_18947_(Item item) {
		int n = 0;
		for (int i = 0; i < m_6643_(); i++) {
			ItemStack s = m_8020_(i);
			if (s.m_41720_() == item) n += s.m_41613_();
		}
		return n;
	}

}
