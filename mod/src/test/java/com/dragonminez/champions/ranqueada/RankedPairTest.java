/*
 * Two players join through their own connections, staff unlock both for ranked, and both run
 * /ranqueada entrar. The server then ticks until each has been sent the pairing message.
 */
package com.dragonminez.champions.ranqueada;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Two players, each on his own connection, who queue for a ranked match are paired and told so. */
class RankedPairTest {

	/** A player past the login's official build check, which turns every joining player away here. */
	private static ServerPlayer join(MinecraftServer server, String name) {
		// The UUID is derived from the name, so the same name gives the same player on every run.
		ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
		server.getPlayerList().addPlayer(player);
		return player;
	}

	private static boolean told(ServerPlayer player, String text) {
		// Compares against the text of each received message, so a translation key shows up as
		// long as it stays untranslated.
		return player.receivedMessages().stream().anyMatch(m -> m.getString().contains(text));
	}

	@Test
	void twoQueuedPlayersAreOfferedAMatch() {
		Launcher host = Launcher.start("Visitor");
		ServerPlayer first = join(host.server(), "RankedFirst");
		ServerPlayer second = join(host.server(), "RankedSecond");
		// First is given operator level 2 so it can run /admranq for both players.
		host.server().getPlayerList().op(first.m_36316_(), 2);
		// Both players must be unlocked before they may queue.
		assertEquals(1, Launcher.runCommand(first, "/admranq liberar RankedFirst"));
		assertEquals(1, Launcher.runCommand(first, "/admranq liberar RankedSecond"));

		assertEquals(1, Launcher.runCommand(first, "/ranqueada entrar"));
		assertEquals(1, Launcher.runCommand(second, "/ranqueada entrar"));
		// Ticks at most 200 times and stops early once the second player is told, and the first
		// must have been told by then as well.
		for (int i = 0; i < 200 && !told(second, "ranqueada.encontrada.chat"); i++) host.tick();

		assertTrue(told(first, "ranqueada.encontrada.chat"));
		assertTrue(told(second, "ranqueada.encontrada.chat"));
	}
}
