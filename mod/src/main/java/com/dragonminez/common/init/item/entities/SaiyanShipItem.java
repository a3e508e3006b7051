/*
 * Item that, when used on a block, spawns a SpacePodEntity claimed by the player at the position
 * derived from the clicked block, then takes one item from the used stack. The tooltip shows one
 * gray translated line.
 */
package com.dragonminez.common.init.item.entities;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SaiyanShipItem extends Item {
	public SaiyanShipItem()  {
		super(new Item.Properties().m_41487_(1));
	}

	@Override
	public InteractionResult m_6225_(UseOnContext pContext) {
		Player player = pContext.m_43723_();
		Level level = pContext.m_43725_();
		BlockPos pos = pContext.m_8083_();
		pContext.m_43719_();
		BlockPos spawnPos = pos.m_7494_();

		// Without a player or level, this defers to the default Item behavior and spawns nothing.
		if (player == null || level == null)
			return super.m_6225_(pContext);

		SpacePodEntity nave = new SpacePodEntity((EntityType) MainEntities.SPACE_POD.get(), level);
		nave.claimOwner(player);
		// Integer block coordinates are passed directly, with no half-block offset.
		nave.m_6034_(spawnPos.m_123341_(), spawnPos.m_123342_(), spawnPos.m_123343_());
		level.m_7967_(nave);

		// The item is consumed only after the pod is added to the level.
		pContext.m_43722_().m_41774_(1);

		// The result depends on the level's f_46443_ flag.
		return InteractionResult.m_19078_(level.f_46443_);
	}

    @Override
	public void m_7373_(@NotNull ItemStack pStack, @Nullable Level pLevel, List<Component> pTooltipComponents, @NotNull TooltipFlag pIsAdvanced) {
		pTooltipComponents.add(Component.m_237115_("item.dragonminez.saiyan_ship.tooltip").m_130940_(ChatFormatting.GRAY));
	}

}
