/*
 * Eats the bean on the press itself, with no use time. The effects, the food and a 200-tick
 * cooldown on this item are applied in one step, and one bean is spent.
 */
package com.dragonminez.common.init.item.consumables;

import com.dragonminez.common.stats.SenzuEffects;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The senzu bean: eating it at once fills health, ki, stamina and hunger, then it cools down.
 */
public class SenzuBeanItem extends Item {
	public static final int COOLDOWN_TICKS = 20 * 10;

	public SenzuBeanItem() {
		super(new Properties().m_41487_(16));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		if (player.m_36335_().m_41519_(this)) {
			return InteractionResultHolder.m_19100_(stack);
		}
		// Effects, cooldown and spending run only where f_46443_ is false; the other side only
		// returns the result built from that same flag.
		if (!level.f_46443_) {
			SenzuEffects.apply(player, stack);
			SenzuEffects.nourish(player, stack);
			player.m_36335_().m_41524_(this, COOLDOWN_TICKS);
			if (!player.m_150110_().f_35937_) {
				stack.m_41774_(1);
			}
		}
		return InteractionResultHolder.m_19092_(stack, level.f_46443_);
	}
}
