/*
 * Checks ChampionsDailyApi.progresso against a player whose only mission is boss_mundial, with a
 * target of 3. One call for the online player adds to the mission. A call for a name that is not
 * online and a call with an amount of 0 are both refused, and neither changes the progress.
 */
package com.dragonminez.champions.diarias;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.diarias.ChampionsDailyApi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The daily API: another part feeds a player's progress of its own mission type; an absent player or no amount is refused. */
class DiariasUltimosJobsTest {

	@Test
	void anotherPartFeedsAMissionsProgress() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "DailyScript", 0);
		DiariasEstado estado = DiariasServico.estado(p);
		// The state is turned over to today before its list is replaced, so the single mission
		// built here is the whole day.
		DiariasCiclo.virada(estado, DiariasServico.hoje());
		DiariasEstado.Missao m = new DiariasEstado.Missao();
		m.id = "boss_mundial";
		m.tipo = "boss_mundial";
		m.alvo = 3;
		estado.missoes = new ArrayList<>(List.of(m));

		// Adding 2 for the online player returns true and sets the progress to 2 of 3.
		assertTrue(ChampionsDailyApi.progresso("DailyScript", "boss_mundial", 2));
		assertEquals(2, estado.missoes.get(0).progresso);
		// Both refusals return false, and the progress stays at the 2 already counted.
		assertFalse(ChampionsDailyApi.progresso("NinguemOnline", "boss_mundial", 1));
		assertFalse(ChampionsDailyApi.progresso("DailyScript", "boss_mundial", 0));
		assertEquals(2, estado.missoes.get(0).progresso);
	}
}
