package com.dragonminez.common.init.item.consumables;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A stat capsule: using it adds its amount to one stat (STR, SKP, RES, VIT, PWR or ENE). Each
 * colour stands for its own stat, with an amount of 1; an admin may make one with any amount.
 */
public class CapsuleItem extends Item {
	private static final String STAT = "CapsuleStat";
	private static final String AMOUNT = "CapsuleAmount";
	private final String stat;

	public CapsuleItem(String stat) {
		super(new Properties().m_41487_(64));
		this.stat = stat;
	}

	/** Makes the stack a capsule of the given stat and amount. */
	public static void configureCustom(ItemStack stack, String stat, BigInteger amount) {
		CompoundTag tag = stack.m_41784_();
		tag.m_128359_(STAT, stat);
		tag.m_128359_(AMOUNT, amount.toString());
	}

	public String getStat(ItemStack stack) {
		CompoundTag tag = stack.m_41783_();
		return tag != null && tag.m_128441_(STAT) ? tag.m_128461_(STAT) : stat;
	}

	public BigInteger getAmount(ItemStack stack) {
		CompoundTag tag = stack.m_41783_();
		if (tag != null && tag.m_128441_(AMOUNT)) {
			try {
				return new BigInteger(tag.m_128461_(AMOUNT));
			} catch (NumberFormatException ignored) {
				return BigInteger.ZERO;
			}
		}
		return BigInteger.ONE;
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		if (!level.f_46443_) {
			String s = getStat(stack);
			BigInteger amount = getAmount(stack);
			StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> data.getStats().addStatExact(s, amount));
			if (!player.m_150110_().f_35937_) {
				stack.m_41774_(1);
			}
		}
		return InteractionResultHolder.m_19092_(stack, level.f_46443_);
	}
}
