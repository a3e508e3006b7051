/*
 * Starts a mental training session against vegeta for FimMente and records the Recompensa and
 * Terminou events Forge posts for him. Each event becomes a string holding the villain, the
 * reward's sign or the result, and the dimension the player is in at that moment. The test steps
 * until the session's JSON state shows the LUTA phase, checks that he is in the mente dimension
 * with nothing posted yet, ends the session as a win, and steps until two events arrive. Their
 * order and dimensions show the reward posted before the end event, with both after the return to
 * the overworld.
 */
package com.dragonminez.champions.treinamentomental;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.treinamentomental.api.ChampionsTreinamentoMentalApi;
import com.dragonminez.champions.treinamentomental.api.TreinoMentalEvento;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** Mental training's end events: a won session pays out once the player is back from the mind, posting Recompensa and then Terminou. */
class TmFimEventosJobTest {

	@Test
	void aWonSessionPostsItsRewardAndItsEndAfterTheWayBack() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "FimMente", 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getStatus().setHasCreatedCharacter(true);
		List<String> eventos = new ArrayList<>();
		MinecraftForge.EVENT_BUS.addListener((TreinoMentalEvento.Recompensa e) -> {
			// total().signum() reduces the reward to 1, 0 or -1, so the expected string only
			// requires it to be positive.
			if (e.nomeJogador().equals("FimMente")) eventos.add("recompensa " + e.vilao() + " " + e.total().signum() + " " + e.jogador().m_9236_().m_46472_().m_135782_());
		});
		MinecraftForge.EVENT_BUS.addListener((TreinoMentalEvento.Terminou e) -> {
			// A present grade is reduced to the word nota, so its exact text does not matter.
			if (e.nomeJogador().equals("FimMente")) eventos.add("terminou " + e.vilao() + " " + e.resultado() + " " + (e.nota().isEmpty() ? "" : "nota") + " " + e.jogador().m_9236_().m_46472_().m_135782_());
		});
		try {
			assertEquals("", ChampionsTreinamentoMentalApi.iniciar("FimMente", "vegeta", "normal"));
			// Waits up to 600 steps for the fight phase, read from the "fase" field of the state
			// JSON.
			for (int i = 0; i < 600 && !ChampionsTreinamentoMentalApi.estadoJson("FimMente").contains("\"fase\":\"LUTA\""); i++) {
				passo(server);
			}
			assertEquals("dragonminez:mente", p.m_9236_().m_46472_().m_135782_().toString());
			assertTrue(eventos.isEmpty());
			assertTrue(ChampionsTreinamentoMentalApi.parar("FimMente", "vitoria"));
			for (int i = 0; i < 600 && eventos.size() < 2; i++) {
				passo(server);
			}
			// paid once back in the overworld: the reward first, then the end with its grade
			assertEquals(List.of("recompensa vegeta 1 minecraft:overworld", "terminou vegeta VITORIA nota minecraft:overworld"), eventos);
		} finally {
			ChampionsTreinamentoMentalApi.parar("FimMente", "desistencia");
			// After the final parar, it steps up to 400 times until the session is no longer
			// active.
			for (int i = 0; i < 400 && ChampionsTreinamentoMentalApi.ativo("FimMente"); i++) passo(server);
		}
		assertFalse(ChampionsTreinamentoMentalApi.ativo("FimMente"));
	}

	/** The session runs on the combat clock, which counts real time. */
	private static void passo(MinecraftServer server) throws InterruptedException {
		Palco.ticks(server, 1);
		// Sleeping one combat tick per server tick keeps the real-time clock in step with the
		// ticks.
		Thread.sleep(ChampionsCombatClock.TICK_MS);
	}
}
