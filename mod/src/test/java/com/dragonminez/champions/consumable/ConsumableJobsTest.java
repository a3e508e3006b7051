/*
 * Drives the consumables belt through client-to-server messages and reads the results back through
 * ConsumableService. The first test starts a full client with a player whose UUID is random and
 * sends a deposit message before pressing the quick-use key. The second uses Palco's server and
 * player with no client and sends every action as a message. Each step compares the belt count
 * with the inventory count, so beans are shown to move rather than be copied.
 */
package com.dragonminez.champions.consumable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The consumables belt: senzu beans deposited and withdrawn through the menu's messages, eaten with the quick-use key, refilled when auto-refill is on. */
class ConsumableJobsTest {

	private static final String SENZU = "dragonminez:senzu_bean";

	@Test
	void depositedSenzuIsEatenWithTheQuickUseKey() throws Exception {
		// Writes the language config with configured=true before the client starts, as the other
		// client tests also do.
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// A new account each run, so no saved belt carries over. Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.randomUUID(), "Yajirobe");
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(d -> d.getStatus().setHasCreatedCharacter(true));
		player.m_150109_().m_36054_(new ItemStack(MainItems.SENZU_BEAN.get(), 2));
		Launcher.connectClient(player);
		try {
			Minecraft.m_91087_().m_91152_(null);
			// Deposits both beans with 0 as the last argument, the same slot index that withdraw
			// and use take below. clientTick lets the message be handled before the counts are
			// read.
			NetworkHandler.sendToServer(ConsumableActionC2S.deposit(SENZU, 2, 0));
			Launcher.clientTick();
			// Two in the belt and none left in the inventory shows the beans were moved, not
			// duplicated.
			assertEquals(2, ConsumableService.count(player, SENZU));
			assertEquals(0, player.m_150109_().m_18947_(MainItems.SENZU_BEAN.get()));

			player.m_21153_(2.0F);
			// One press of the quick-use key takes exactly one bean, so the belt goes from 2 to 1.
			host.type("key key.dragonminez.consumable_use");
			assertEquals(1, ConsumableService.count(player, SENZU));
			assertEquals(player.m_21233_(), player.m_21223_());
		} finally {
			// Stopping the host in finally means a failed assertion cannot leave the client
			// running for the next test.
			host.stop();
		}
	}

	@Test
	void withdrawnBeansGoBackAndAutoRefillFillsTheEmptiedSlot() {
		// Palco supplies the server and the player here, so no client is started and there is no
		// connect step.
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Korin", 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(d -> d.getStatus().setHasCreatedCharacter(true));
		p.m_150109_().m_36054_(new ItemStack(MainItems.SENZU_BEAN.get(), 3));
		// After Palco.remetente(p), the messages below act on p's belt and inventory, with no tick
		// between sending and asserting.
		Palco.remetente(p);
		// With 3 beans, depositing 2 into slot 0 leaves 1 in the inventory, and withdrawing 1 from
		// slot 0 leaves 1 in the belt and 2 in the inventory.
		NetworkHandler.sendToServer(ConsumableActionC2S.deposit(SENZU, 2, 0));
		NetworkHandler.sendToServer(ConsumableActionC2S.withdraw(0, 1));
		assertEquals(1, ConsumableService.count(p, SENZU));
		assertEquals(2, p.m_150109_().m_18947_(MainItems.SENZU_BEAN.get()));

		NetworkHandler.sendToServer(ConsumableActionC2S.autoRefill(true));
		assertTrue(ConsumableService.autoRefill(p));
		// Using slot 0 eats its last bean and empties the slot. With auto-refill on, the 2 beans
		// in the inventory fill it, giving belt 2 and inventory 0.
		NetworkHandler.sendToServer(ConsumableActionC2S.use(0));
		// the emptied slot took the inventory's beans
		assertEquals(2, ConsumableService.count(p, SENZU));
		assertEquals(0, p.m_150109_().m_18947_(MainItems.SENZU_BEAN.get()));
	}
}
