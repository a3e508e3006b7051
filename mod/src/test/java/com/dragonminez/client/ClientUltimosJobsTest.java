/*
 * Starts a client with a server, connects a player, and spawns Whis next to that player. The
 * notification HUD is cleared and ticked idle to prove it is empty. An entity-interact event on
 * Whis is then posted, and the test ticks server and client until a notification card is pending.
 * Whis is removed, the HUD cleared and the host stopped in every case.
 */
package com.dragonminez.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.client.gui.hud.ChampionsNotificationHUD;
import com.dragonminez.common.init.MainEntities;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

/** Notification toasts: Whis's trip offer reaches the player's client as a notification card. */
class ClientUltimosJobsTest {

	@Test
	void whisOfferShowsItsNotificationCard() throws Exception {
		// The language file is marked as configured, so the client treats the player as one who
		// has already chosen a language.
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		// Begins behind the login's official build check, which turns every joining player away here.
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		ServerPlayer p = Palco.jogador(server, "CartaoWhis", 2);
		Launcher.connectClient(p);
		Entity whis = MainEntities.MASTER_WHIS.get().m_20615_(server.overworld());
		// Whis stands two blocks along x from the player, at the same height.
		whis.m_6034_(p.m_20185_() + 2, p.m_20186_(), p.m_20189_());
		server.overworld().m_7967_(whis);
		try {
			// The client's open screen is closed before the check starts.
			Minecraft.m_91087_().m_91152_(null);
			ChampionsNotificationHUD.clear();
			for (int i = 0; i < 10; i++) {
				Palco.ticks(server, 1);
				Launcher.clientTick();
			}
			// After ten idle ticks with Whis nearby there is still no card, so any card that
			// appears later comes from the interaction.
			assertEquals(0, ChampionsNotificationHUD.pendingVisible());
			MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, whis));
			// Up to ten ticks of server and client, stopping as soon as a card is pending, which
			// gives the offer time to travel to the client.
			for (int i = 0; i < 10 && ChampionsNotificationHUD.pendingVisible() == 0; i++) {
				Palco.ticks(server, 1);
				Launcher.clientTick();
			}
			assertTrue(ChampionsNotificationHUD.pendingVisible() > 0);
		} finally {
			// Whis is removed from the world even when an assertion fails.
			whis.m_146870_();
			ChampionsNotificationHUD.clear();
			host.stop();
		}
	}
}
