// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
	public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
	public final int f_38840_;
	private ItemStack carried = ItemStack.f_41583_;
	private int stateId;

	protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
		this.f_38840_ = containerId;
	}

	protected Slot m_38897_(Slot slot) {
		f_38839_.add(slot);
		return slot;
	}

	public Slot m_38853_(int index) {
		return f_38839_.get(index);
	}

	public ItemStack m_142621_() {
		return carried;
	}

	public ItemStack getCarried() {
		return m_142621_();
	}

	public void m_142503_(ItemStack stack) {
		this.carried = stack;
	}

	/**
	 * Empty here; the game's menu sends changed slots to the client.
	 */
	public void m_38946_() {
	}

	public void broadcastChanges() {
		m_38946_();
	}

	/** Sends the whole contents to the player again: nothing is sent here. */
	public void m_182423_() {
		m_38946_();
	}

	public int m_182424_() {
		this.stateId = stateId + 1 & 32767;
		return stateId;
	}

	/**
	 * Always drops the carried stack; the game may return it to the inventory instead.
	 */
	public void m_6877_(Player player) {
		if (!carried.m_41619_()) {
			player.m_36176_(carried, false);
			carried = ItemStack.f_41583_;
		}
	}

	public void removed(Player player) {
		m_6877_(player);
	}
}
