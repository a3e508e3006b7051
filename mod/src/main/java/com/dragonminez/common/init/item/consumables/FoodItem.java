/*
 * Makes an item that is eaten over time. A press starts the use only when the check on the
 * player's food object passes. Once the use completes, that same object takes the fixed nutrition
 * and saturation, and one item is spent.
 */
package com.dragonminez.common.init.item.consumables;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;

/**
 * Food that fills the given nutrition and saturation when eaten.
 */
public class FoodItem extends Item {
	private final int nutrition;
	private final float saturation;

	public FoodItem(int nutrition, float saturation, int maxStack) {
		super(new Properties().m_41487_(maxStack));
		this.nutrition = nutrition;
		this.saturation = saturation;
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		// When this check on the object that later receives the food fails, the press ends here
		// and no use starts.
		if (!player.m_36324_().m_38721_()) {
			return InteractionResultHolder.m_19100_(stack);
		}
		player.m_6672_(hand);
		return InteractionResultHolder.m_19096_(stack);
	}

	@Override
	public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
		// Only a player is fed; for any other entity the stack is returned untouched, and a player
		// with the f_35937_ flag set keeps the item.
		if (entity instanceof Player player) {
			player.m_36324_().m_38707_(nutrition, saturation);
			if (!player.m_150110_().f_35937_) {
				stack.m_41774_(1);
			}
		}
		return stack;
	}

	@Override
	public boolean m_41472_() {
		return true;
	}

	@Override
	public int m_8105_(ItemStack stack) {
		return 32;
	}

	@Override
	public UseAnim m_6164_(ItemStack stack) {
		return UseAnim.EAT;
	}
}
