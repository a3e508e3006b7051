// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;

/** A loot table: a fixed list of stacks handed out whole (the stand-in reads no loot data, so tables are empty). */
public class LootTable {
	public static final LootTable f_79105_ = new LootTable(List.of());
	public static final LootTable EMPTY = f_79105_;

	private final List<ItemStack> items;

	public LootTable(List<ItemStack> items) {
		this.items = new ArrayList<>(items);
	}

	public ObjectArrayList<ItemStack> m_287195_(LootParams params) {
		ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
		for (ItemStack s : items) out.add(s.m_41777_());
		return out;
	}
}
