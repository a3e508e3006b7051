/*
 * Grants a title to an opped player, then feeds his connection a client-information packet
 * carrying a language code. It checks that /titulo lista names the title in that language, first
 * en_us and then pt_br.
 */
package com.dragonminez.champions.titulos;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.network.protocol.game.ServerboundClientInformationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A player's list of titles names them in the language his client is set to. */
class TitleNameInClientLanguageTest {

	/**
	 * Searches every message received so far, not only the latest list.
	 */
	private static boolean listed(ServerPlayer player, String name) {
		return player.receivedMessages().stream().anyMatch(m -> m.getString().contains(name));
	}

	@Test
	void theTitleListFollowsTheClientsLanguage() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer champion = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.nameUUIDFromBytes("Linguist".getBytes(StandardCharsets.UTF_8)), "Linguist"));
		server.getPlayerList().addPlayer(champion);
		// Level 2 lets the player grant himself the title with the staff command below.
		server.getPlayerList().op(champion.m_36316_(), 2);
		Launcher.runCommand(champion, "/titulos dar Linguist campeao_tenkaichi");

		// Only the language code differs between the two packets handed to f_8906_.
		champion.f_8906_.m_5617_(new ServerboundClientInformationPacket("en_us", 10));
		Launcher.runCommand(champion, "/titulo lista");
		assertTrue(listed(champion, "Tenkaichi Budokai Champion"));

		champion.f_8906_.m_5617_(new ServerboundClientInformationPacket("pt_br", 10));
		Launcher.runCommand(champion, "/titulo lista");
		assertTrue(listed(champion, "Campeão do Tenkaichi Budokai"));
	}
}
