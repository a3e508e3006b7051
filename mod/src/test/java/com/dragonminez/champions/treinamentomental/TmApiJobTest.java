/*
 * Registers a Forge listener for TreinoMentalEvento.Iniciando that cancels ApiMente's start while
 * the shared vetar flag is true, giving the reason teste.vetado. The first iniciar call must
 * return that reason and leave no session. Once the flag is cleared, iniciar returns an empty
 * string and the session stays active until parar ends it.
 */
package com.dragonminez.champions.treinamentomental;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.treinamentomental.api.ChampionsTreinamentoMentalApi;
import com.dragonminez.champions.treinamentomental.api.TreinoMentalEvento;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** The mental training API: a start a listener of the Iniciando event cancels is refused with its reason; an allowed one starts and is stopped through the API. */
class TmApiJobTest {

	@Test
	void aStartIsVetoedByAListenerOrRunsUntilStopped() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "ApiMente", 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getStatus().setHasCreatedCharacter(true);
		// A one-element array lets the listener lambda read a value that the test changes later.
		boolean[] vetar = {true};
		MinecraftForge.EVENT_BUS.addListener((TreinoMentalEvento.Iniciando e) -> {
			// The name check keeps the listener from affecting other tests' players, because it is
			// never removed from the bus.
			if (!e.nomeJogador().equals("ApiMente")) return;
			if (vetar[0]) {
				e.setMotivo("teste.vetado");
				e.setCanceled(true);
			}
		});
		try {
			assertEquals("teste.vetado", ChampionsTreinamentoMentalApi.iniciar("ApiMente", "vegeta", "normal"));
			assertFalse(ChampionsTreinamentoMentalApi.ativo("ApiMente"));

			vetar[0] = false;
			assertEquals("", ChampionsTreinamentoMentalApi.iniciar("ApiMente", "vegeta", "normal"));
			assertTrue(ChampionsTreinamentoMentalApi.ativo("ApiMente"));
			assertTrue(ChampionsTreinamentoMentalApi.parar("ApiMente", "desistencia"));
			// Two ticks are run after parar before ativo is checked again.
			Palco.ticks(server, 2);
			assertFalse(ChampionsTreinamentoMentalApi.ativo("ApiMente"));
		} finally {
			// Stops the session again in case an assertion failed while it was running.
			ChampionsTreinamentoMentalApi.parar("ApiMente", "desistencia");
		}
	}
}
