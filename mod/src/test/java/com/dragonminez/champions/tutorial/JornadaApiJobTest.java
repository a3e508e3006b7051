/*
 * Calls the journey API by player name and checks the result word it returns for each case.
 */
package com.dragonminez.champions.tutorial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The journey's calls from the core: hints, scenes and the starting ultimate, answered by result words. */
class JornadaApiJobTest {

	@Test
	void aHintIsSentOnceAndKeptAsSeen() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Novato", 0);
		assertEquals("ok", ChampionsJornadaApi.dica("Novato", "morte", false));
		// The second call for the same hint answers vista, because the first call stored it as
		// seen.
		assertEquals("vista", ChampionsJornadaApi.dica("Novato", "morte", false));
		assertEquals(true, ChampionsJornadaApi.esquecerDicas("Novato"));
		// After esquecerDicas clears the seen list, the same hint is sent again.
		assertEquals("ok", ChampionsJornadaApi.dica("Novato", "morte", false));
	}

	@Test
	void unknownIdsAbsentPlayersAndUncreatedCharactersAreRefused() {
		MinecraftServer server = Palco.servidor();
		Palco.jogador(server, "Novato", 0);
		assertEquals("invalida", ChampionsJornadaApi.dica("Novato", "voar_alto", false));
		assertEquals("offline", ChampionsJornadaApi.dica("Ninguem", "morte", false));
		assertEquals("ok", ChampionsJornadaApi.cena("Novato", "graduacao"));
		assertEquals("invalida", ChampionsJornadaApi.cena("Novato", "abertura"));
		// Novato is online but has no created character, and the starting ultimate is still
		// answered with offline.
		assertEquals("offline", ChampionsJornadaApi.equiparUltimateInicial("Novato"));
	}
}
