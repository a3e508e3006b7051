package com.dragonminez.common.init.block.entity;

import com.dragonminez.common.init.MainBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A Kikono station: a small inventory kept in the lower half of the station block.
 */
public class KikonoStationBlockEntity extends BlockEntity implements MenuProvider {
	private final SimpleContainer inventory = new SimpleContainer(4);

	public KikonoStationBlockEntity(BlockPos pos, BlockState state) {
		super(MainBlockEntities.KIKONO_STATION_BE.get(), pos, state);
	}

	public SimpleContainer getInventory() {
		return inventory;
	}

	/** Spills the contents into the world, called when the block is broken. */
	public void drops() {
		Level level = m_58904_();
		if (level == null) return;
		BlockPos pos = m_58899_();
		for (int i = 0; i < inventory.m_6643_(); i++) {
			ItemStack stack = inventory.m_8016_(i);
			if (!stack.m_41619_()) {
				level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack));
			}
		}
	}

	public void tick(Level level, BlockPos pos, BlockState state) {
	}

	/** Writes the non-empty slots under "Items", each with its slot number. */
	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		ListTag items = new ListTag();
		for (int i = 0; i < inventory.m_6643_(); i++) {
			ItemStack stack = inventory.m_8020_(i);
			if (stack.m_41619_()) continue;
			CompoundTag slot = new CompoundTag();
			slot.m_128344_("Slot", (byte) i);
			items.add(stack.m_41739_(slot));
		}
		tag.m_128365_("Items", items);
	}

	/** Reads the slots written by {@link #m_183515_}; slots not in the tag are left empty. */
	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		inventory.m_6211_();
		ListTag items = tag.m_128437_("Items", Tag.TAG_COMPOUND);
		for (int i = 0; i < items.size(); i++) {
			CompoundTag slot = items.m_128728_(i);
			int index = slot.m_128445_("Slot") & 255;
			if (index < inventory.m_6643_()) inventory.m_6836_(index, ItemStack.m_41712_(slot));
		}
	}

	@Override
	public Component m_5446_() {
		return Component.m_237115_("block.dragonminez.kikono_station");
	}

	@Nullable
	@Override
	public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
		// No menu type of the mod shows this inventory.
		return null;
	}
}
