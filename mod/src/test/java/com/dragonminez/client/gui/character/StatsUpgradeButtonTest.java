/*
 * Drives a running client and server to check that clicking the strength upgrade in the character
 * stats screen spends exactly one upgrade's cost of pending points. The player is built and added
 * to the server's player list directly, given a created character, and then connected to the
 * client. The stats data fetched from that player is the object the assertions read after the
 * click. The balance is set to the cost plus two, so a balance of two after the click proves that
 * one purchase happened and no more.
 */
package com.dragonminez.client.gui.character;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.StatsEvents;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The stats menu's upgrade button spends the player's pending attribute points on the server. */
class StatsUpgradeButtonTest {

	@Test
	void theUpgradeButtonBuysThePointOnTheServer() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Buyer".getBytes(StandardCharsets.UTF_8)), "Buyer");
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		// Throws when the player has no stats capability, so a missing attachment fails here
		// rather than as a null further on.
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
		data.getStatus().setHasCreatedCharacter(true);
		Launcher.connectClient(player);
		try {
			BigInteger before = data.getStats().getStatExact("STR");
			// The cost of raising STR from its current value to one above it, from the same cost
			// method whose charge the final balance check expects.
			BigInteger cost = data.calculateRecursiveCostExact(before.add(BigInteger.ONE), before);
			// Funding the cost plus two separates the cases: nothing bought leaves cost plus two,
			// one step leaves two, and a second step could not be paid in full.
			data.getResources().setPendingAttributePointsExact(cost.add(BigInteger.TWO));
			// Called after the balance change, so any state sent from here already carries the
			// funded points.
			StatsEvents.publishCurrentState(player, data);

			Minecraft mc = Minecraft.m_91087_();
			mc.m_91152_(null);
			// The menu opens on the tab last used; its first category (the character) holds the stats.
			host.type("key key.dragonminez.stats_menu");
			host.type("key key.keyboard.1");
			// Polls up to 60 times at 50 ms, about three seconds, and ticks the client each round,
			// until f_91080_ holds a CharacterStatsScreen that has finished its menu transition;
			// if it never settles, the assertion below fails.
			for (int i = 0; i < 60 && !(mc.f_91080_ instanceof CharacterStatsScreen s && !s.isMenuTransitioning()); i++) {
				Thread.sleep(50L);
				Launcher.clientTick();
			}
			CharacterStatsScreen screen = assertInstanceOf(CharacterStatsScreen.class, mc.f_91080_);
			float scale = screen.getUiScale();
			// The layout works in unscaled units: the screen size is divided by the UI scale and
			// the click point is multiplied back; for example, at scale 2 a screen 960 wide gives
			// a layout 480 wide.
			CharacterStatsLayout layout = new CharacterStatsLayout(Math.round(screen.f_96543_ / scale), Math.round(screen.f_96544_ / scale));
			CharacterStatsLayout.Rect strength = layout.upgrade(0);
			// Clicks the centre of upgrade rectangle 0, which the assertions treat as the strength
			// row.
			screen.m_6375_((strength.x() + strength.width() / 2.0) * scale, (strength.y() + strength.height() / 2.0) * scale, 0);

			assertEquals(before.add(BigInteger.ONE), data.getStats().getStatExact("STR"));
			// Two left means exactly one step's cost was taken from cost plus two.
			assertEquals(BigInteger.TWO, data.getResources().getPendingAttributePointsExact());
		} finally {
			// Runs even when an assertion fails, so the host is always stopped before another test
			// starts one.
			host.stop();
		}
	}
}
