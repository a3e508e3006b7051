package com.dragonminez.common.init.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A pair of Potara earrings. Taking the pair apart gives a right and a left earring that share
 * one pair id, so only those two can later fuse their wearers.
 */
public class PothalaPairItem extends Item {
	private static final String PAIR_ID = "PothalaPairId";
	private final java.util.function.Supplier<? extends Item> right;
	private final java.util.function.Supplier<? extends Item> left;

	public PothalaPairItem(java.util.function.Supplier<? extends Item> right, java.util.function.Supplier<? extends Item> left, Properties properties) {
		super(properties);
		this.right = right;
		this.left = left;
	}

	/** The pair id an earring carries; 0 when it carries none. */
	public static int getPairId(ItemStack stack) {
		CompoundTag tag = stack == null ? null : stack.m_41783_();
		return tag == null ? 0 : tag.m_128451_(PAIR_ID);
	}

	/** The two earrings of this pair, right first, both marked with one new non-zero pair id. */
	public ItemStack[] earrings(ItemStack pair, RandomSource random) {
		int id = 0;
		while (id == 0) {
			id = random.m_188502_();
		}
		ItemStack r = new ItemStack(right.get());
		ItemStack l = new ItemStack(left.get());
		r.m_41784_().m_128405_(PAIR_ID, id);
		l.m_41784_().m_128405_(PAIR_ID, id);
		return new ItemStack[]{r, l};
	}
}
