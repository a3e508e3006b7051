package com.dragonminez.champions.consumable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/**
 * The consumables API other code and scripts call: senzu beans given into the belt up to the stack limit, counted, taken
 * out; an item the config does not allow is refused.
 */
class ConsumableSlotsApiJobTest {

	private static final String SENZU = "dragonminez:senzu_bean";

	@Test
	void givesCountsAndTakesWithinTheLimits() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "CintoApi", 0);
		ChampionsConsumableSlotsApi.setSlotsOverride(p, 1);
		ChampionsConsumableSlotsApi.setStackLimitOverride(p, 3);
		assertEquals(1, ChampionsConsumableSlotsApi.slots(p));

		assertEquals(3, ChampionsConsumableSlotsApi.give(p, SENZU, 5), "only the stack limit fits");
		assertEquals(3, ChampionsConsumableSlotsApi.count(p, SENZU));
		assertTrue(ChampionsConsumableSlotsApi.contents(p).contains("senzu_bean"), ChampionsConsumableSlotsApi.contents(p));
		assertEquals(2, ChampionsConsumableSlotsApi.take(p, SENZU, 2));
		assertEquals(1, ChampionsConsumableSlotsApi.count(p, SENZU));

		assertFalse(ChampionsConsumableSlotsApi.isAllowed("minecraft:dirt"));
		assertEquals(0, ChampionsConsumableSlotsApi.give(p, "minecraft:dirt", 1));
	}
}
