/*
 * Places a fuel generator and a kikono station in a launched overworld and fills their inventories
 * with senzu beans. It checks that breaking the generator drops its fuel, and that each block
 * entity's saved tag restores its slot in a new instance. Each test uses its own position, so no
 * two tests share a block.
 */
package com.dragonminez.common.init;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.common.init.block.entity.FuelGeneratorBlockEntity;
import com.dragonminez.common.init.block.entity.KikonoStationBlockEntity;
import host.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The utility blocks keep and spill what is put into them. */
class UtilityBlocksJobTest {

	@Test
	void aBrokenGeneratorSpillsItsFuel() {
		ServerLevel level = Launcher.start("Visitor").server().overworld();
		BlockPos pos = new BlockPos(311, 70, -311);
		// Flag 3 both updates neighbours and notifies clients of the change.
		level.m_7731_(pos, MainBlockEntities.FUEL_GENERATOR.get().m_49966_(), 3);
		FuelGeneratorBlockEntity generator = (FuelGeneratorBlockEntity) level.m_7702_(pos);
		generator.getInventory().m_6836_(0, new ItemStack(MainItems.SENZU_BEAN.get(), 5));

		// Replacing the block with air is the break. The dropped items are then counted at the
		// block position.
		level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);

		// Adds up stack counts over every matching item entity, so the fuel may drop as one stack
		// or several as long as the total is 5.
		int spilled = 0;
		for (Entity e : level.m_8583_()) {
			if (e instanceof ItemEntity item && item.m_20183_().equals(pos)
					&& item.m_32055_().m_41720_() == MainItems.SENZU_BEAN.get()) spilled += item.m_32055_().m_41613_();
		}
		assertEquals(5, spilled);
	}

	@Test
	void aGeneratorKeepsItsFuelWhenSavedAndLoaded() {
		ServerLevel level = Launcher.start("Visitor").server().overworld();
		BlockPos pos = new BlockPos(313, 70, -311);
		level.m_7731_(pos, MainBlockEntities.FUEL_GENERATOR.get().m_49966_(), 3);
		FuelGeneratorBlockEntity generator = (FuelGeneratorBlockEntity) level.m_7702_(pos);
		generator.getInventory().m_6836_(0, new ItemStack(MainItems.SENZU_BEAN.get(), 5));
		CompoundTag saved = generator.m_187482_();

		// The reload goes into a fresh entity that is not placed in the world, so it can only get
		// its contents from the saved tag.
		FuelGeneratorBlockEntity reloaded = new FuelGeneratorBlockEntity(pos, generator.m_58900_());
		reloaded.m_142466_(saved);

		assertEquals(5, reloaded.getInventory().m_8020_(0).m_41613_());
	}

	@Test
	void aStationKeepsItsItemsWhenSavedAndLoaded() {
		ServerLevel level = Launcher.start("Visitor").server().overworld();
		BlockPos pos = new BlockPos(315, 70, -311);
		level.m_7731_(pos, MainBlockEntities.KIKONO_STATION.get().m_49966_(), 3);
		KikonoStationBlockEntity station = (KikonoStationBlockEntity) level.m_7702_(pos);
		// Slot 3 rather than 0, so a save that kept only the first slot would fail.
		station.getInventory().m_6836_(3, new ItemStack(MainItems.SENZU_BEAN.get(), 2));
		CompoundTag saved = station.m_187482_();

		KikonoStationBlockEntity reloaded = new KikonoStationBlockEntity(pos, station.m_58900_());
		reloaded.m_142466_(saved);

		assertEquals(2, reloaded.getInventory().m_8020_(3).m_41613_());
	}
}
