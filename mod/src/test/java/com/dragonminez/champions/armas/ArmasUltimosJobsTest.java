package com.dragonminez.champions.armas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.armas.sintonia.ChampionsArmasSintoniaApi;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** The attunement API: a script sets a player's mastery and reads the summary back; an absent player reads empty. */
class ArmasUltimosJobsTest {

	@Test
	void aScriptSetsMasteryAndReadsTheSummary() {
		MinecraftServer server = Palco.servidor();
		Palco.jogador(server, "ApiMaestria", 0);
		assertTrue(ChampionsArmasSintoniaApi.ativo());
		ChampionsArmasSintoniaApi.setMaestria("ApiMaestria", 3.9D);
		assertTrue(ChampionsArmasSintoniaApi.descrever("ApiMaestria").contains("maestria=3 "),
				ChampionsArmasSintoniaApi.descrever("ApiMaestria"));
		assertEquals("", ChampionsArmasSintoniaApi.descrever("NinguemAqui"));
	}
}
