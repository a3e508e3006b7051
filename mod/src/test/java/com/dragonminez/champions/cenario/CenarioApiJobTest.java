/*
 * Drives ChampionsCenarioApi from code and checks the results in CenarioConfig. An empty string
 * means success, and any other returned token names the refusal.
 */
package com.dragonminez.champions.cenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.cenario.ChampionsCenarioApi;
import com.dragonminez.champions.cenario.servidor.CenarioConfig;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Outside code plans a scenario through the API: marked where a player stands, its radius set; bad values and unknown ids refused. */
class CenarioApiJobTest {

	@Test
	void aScenarioIsMarkedAtAPlayerAndItsRadiusSet() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "CenarioApiAqui", 0);
		p.m_6021_(12.5, 70, -3.5);
		// The radius from before the test is kept so the finally block can put it back and unmark
		// the scenario.
		double raio = CenarioConfig.resolvido("padrao").raio;
		try {
			assertEquals("", ChampionsCenarioApi.marcarAqui("padrao", "CenarioApiAqui"));
			assertEquals("", ChampionsCenarioApi.raio("padrao", 200));
			assertEquals(200.0, CenarioConfig.resolvido("padrao").raio);
			// The player stands at 12.5, 70, -3.5, and the stored origin is 12.0, 70.0, -4.0: each
			// coordinate rounded down to a whole block.
			assertTrue(ChampionsCenarioApi.estadoJson("padrao").contains("\"origem\":[12.0,70.0,-4.0]"), ChampionsCenarioApi.estadoJson("padrao"));

			assertEquals("valor_invalido", ChampionsCenarioApi.raio("padrao", 8));
			assertEquals(ChampionsCenarioApi.DESCONHECIDO, ChampionsCenarioApi.ligar("nada", true));
		} finally {
			ChampionsCenarioApi.raio("padrao", raio);
			ChampionsCenarioApi.desmarcar("padrao");
		}
	}
}
