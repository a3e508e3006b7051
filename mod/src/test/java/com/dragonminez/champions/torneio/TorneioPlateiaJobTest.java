/*
 * Runs a two-player tournament to its end on the shared server while a third player watches a
 * match. The operators LutaA and LutaB are added by name and the tournament is started, then the
 * test ticks at game pace until LutaA is in the arenas dimension. The fan then joins and leaves
 * the audience, each step checked by the dimension he is in. Afterwards LutaB is hit for 1000 each
 * tick until the tournament reaches FINALIZADO, and LutaA must then hold the campeao_tenkaichi
 * title with origin Copa.
 */
package com.dragonminez.champions.torneio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.titulos.api.ChampionsTitulosApi;
import com.dragonminez.champions.torneio.servidor.TorneioServico;
import com.dragonminez.champions.torneio.servidor.dominio.EstadoTorneio;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A fan watches a live tournament match with /torneio assistir and leaves; the champion is paid the first place's title. */
class TorneioPlateiaJobTest {

	/** One tick at the game's pace: the tournament times its calls by the clock. */
	private static void passo(MinecraftServer server) {
		Launcher.tick(server);
		// The 50 ms sleep matches one tick at 20 ticks a second; an interrupt is re-flagged and
		// the step simply returns.
		try { Thread.sleep(50L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	private static String mundo(ServerPlayer p) {
		// Returns the player's dimension id as text, for example minecraft:overworld.
		return p.m_9236_().m_46472_().m_135782_().toString();
	}

	@Test
	void aFanWatchesTheMatchAndTheChampionGetsTheTitle() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer a = Palco.jogador(server, "LutaA", 4);
		ServerPlayer b = Palco.jogador(server, "LutaB", 4);
		ServerPlayer fa = Palco.jogador(server, "Torcedor", 0);
		Launcher.runCommand(a, "/torneio criar tenkaichi_classico +20m Copa");
		// The new tournament's id is taken as the highest id the service holds, because the
		// creation reply is not parsed here.
		int id = TorneioServico.torneios().stream().mapToInt(t -> t.id).max().orElseThrow();
		Launcher.runCommand(a, "/torneio arena " + id + " budokai");
		// The minimum is lowered to 2, so the two entrants are enough to start.
		Launcher.runCommand(a, "/torneio minimo " + id + " 2");
		Launcher.runCommand(a, "/torneio abrir " + id + " forcar");
		Launcher.runCommand(a, "/torneio adicionar " + id + " LutaA");
		Launcher.runCommand(a, "/torneio adicionar " + id + " LutaB");
		assertEquals(1, Launcher.runCommand(a, "/torneio iniciar " + id));
		// Both waits give up after 40 seconds of wall time rather than a tick count; the
		// assertions after them report what was reached.
		long fim = System.currentTimeMillis() + 40_000L;
		while (System.currentTimeMillis() < fim && !mundo(a).equals("dragonminez:arenas")) passo(server);

		assertEquals(1, Launcher.runCommand(fa, "/torneio assistir LutaA"), Palco.falas(fa));
		assertEquals("dragonminez:arenas", mundo(fa));
		assertEquals(1, Launcher.runCommand(fa, "/torneio assistir sair"), Palco.falas(fa));
		assertEquals("minecraft:overworld", mundo(fa));

		fim = System.currentTimeMillis() + 40_000L;
		while (System.currentTimeMillis() < fim && TorneioServico.torneio(id).estado != EstadoTorneio.FINALIZADO) {
			passo(server);
			// The damage source is made from LutaA, so each tick LutaB takes 1000 from him until
			// the tournament is finished.
			b.m_6469_(a.m_269291_().m_269075_(a), 1000.0F);
		}
		assertTrue(ChampionsTitulosApi.lista(a.m_20148_()).stream()
				.anyMatch(t -> t.id().equals("campeao_tenkaichi") && t.origem().equals("Copa")));
	}
}
