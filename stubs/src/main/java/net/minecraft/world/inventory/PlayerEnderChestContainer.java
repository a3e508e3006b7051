// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.inventory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class PlayerEnderChestContainer extends SimpleContainer {
	public PlayerEnderChestContainer() {
		super(27);
	}

	public void m_7797_(ListTag in) {
		for (int i = 0; i < m_6643_(); i++) m_6836_(i, ItemStack.f_41583_);
		for (int i = 0; i < in.size(); i++) {
			CompoundTag t = in.m_128728_(i);
			int slot = t.m_128445_("Slot") & 255;
			if (slot < m_6643_()) m_6836_(slot, ItemStack.m_41712_(t));
		}
	}

	public ListTag m_7927_() {
		ListTag out = new ListTag();
		for (int i = 0; i < m_6643_(); i++) {
			ItemStack s = m_8020_(i);
			if (s.m_41619_()) continue;
			CompoundTag t = new CompoundTag();
			t.m_128344_("Slot", (byte) i);
			s.m_41739_(t);
			out.add(t);
		}
		return out;
	}
}
