/*
 * Checks the official-build gate in ChampionsSecurity. A player who joins through Launcher.join is
 * missing from the player list afterwards. A player who sends an attestation the server never
 * requested is gone within two ticks. The policy answers refuse local worlds, a loopback address
 * and an unknown server key.
 */
package com.dragonminez.champions.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.network.NetworkHandler;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The official-build check: a joining player is turned away, and so is an attestation nobody asked for. */
class SecurityJobTest {

	@Test
	void aJoiningPlayerIsTurnedAway() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer guest = Launcher.join(server, "Forasteiro");
		assertFalse(server.getPlayerList().getPlayers().contains(guest));
		// The refusal above is observed with development mode reported off.
		assertFalse(ChampionsSecurity.isDevelopment());
	}

	@Test
	void anUnaskedAttestationIsRefused() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Atestador", 0);
		// Must come before sendToServer, whose effect is then checked against this player.
		Palco.remetente(p);
		NetworkHandler.sendToServer(BuildAttestationC2S.forCurrentBuild(new byte[32]));
		// Two ticks let the server handle the packet before the list is read.
		Palco.ticks(server, 2);
		assertFalse(server.getPlayerList().getPlayers().contains(p));
	}

	@Test
	void otherServersAndLocalWorldsAreRefused() {
		assertFalse(ChampionsSecurity.allowsLocalWorld());
		assertFalse(ChampionsSecurity.allowsAddress("127.0.0.1", 25565));
		assertFalse(ChampionsSecurity.policyIsTrusted());
		assertFalse(ChampionsSecurity.verifyServerKey("dev-ephemeral", new byte[] {1}));
		// The rejection is a translation key, not literal text.
		assertEquals("security.dragonminez.official_only", ChampionsSecurity.rejectionKey());
	}
}
