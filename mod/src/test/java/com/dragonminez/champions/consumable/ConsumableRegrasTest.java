/*
 * Checks two refusals in the consumable actions the server handles: a deposit of an item that is
 * not allowed moves nothing, and a use while stunned leaves the belt as it was. Messages are sent
 * for the player after Palco.remetente, and ConsumableService counts are read straight after each
 * one.
 */
package com.dragonminez.champions.consumable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The server's refusals: items off the allowed list stay in the inventory, and a stunned player eats nothing. */
class ConsumableRegrasTest {

	private static final String SENZU = "dragonminez:senzu_bean";

	@Test
	void offListItemsAreRefusedAndStunBlocksUse() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Karin", 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(d -> d.getStatus().setHasCreatedCharacter(true));
		p.m_150109_().m_36054_(new ItemStack(MainItems.MIGHT_TREE_FRUIT.get(), 3));
		p.m_150109_().m_36054_(new ItemStack(MainItems.SENZU_BEAN.get(), 1));
		Palco.remetente(p);

		// After the fruit deposit the belt still holds 0 and all 3 fruits stay in the inventory.
		NetworkHandler.sendToServer(ConsumableActionC2S.deposit("dragonminez:might_tree_fruit", 3, 0));
		assertEquals(0, ConsumableService.count(p, "dragonminez:might_tree_fruit"));
		assertEquals(3, p.m_150109_().m_18947_(MainItems.MIGHT_TREE_FRUIT.get()));

		NetworkHandler.sendToServer(ConsumableActionC2S.deposit(SENZU, 1, 0));
		assertEquals(1, ConsumableService.count(p, SENZU));
		// Stun is applied with duration 100, and using slot 0 while it lasts keeps the bean in the
		// belt.
		p.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), 100));
		NetworkHandler.sendToServer(ConsumableActionC2S.use(0));
		assertEquals(1, ConsumableService.count(p, SENZU));
		p.m_21195_(MainEffects.STUN.get());
		// Once the stun is removed, 20 server ticks pass before the second use, and that use takes
		// the belt from 1 to 0.
		Palco.ticks(server, 20);
		NetworkHandler.sendToServer(ConsumableActionC2S.use(0));
		assertEquals(0, ConsumableService.count(p, SENZU));
	}
}
