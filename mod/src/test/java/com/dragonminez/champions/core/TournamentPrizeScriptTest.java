/*
 * Pays two pending prizes for tournament 7, round "1", through the prize script's command path,
 * then reads the core's ledger back. A TP prize of 50000 and a LUMENS prize of 300 are built with
 * distinct keys, and the TP one is passed twice. Each balance must show a single payment, and the
 * player must be left with no pending prizes.
 */
package com.dragonminez.champions.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dbchampions.core.api.ChampionsResourceBridgeApi;
import com.dragonminez.champions.torneio.servidor.TorneioPremios;
import com.dragonminez.champions.torneio.servidor.dominio.Premio;
import com.dragonminez.champions.torneio.servidor.dominio.PremioPendente;
import host.Launcher;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A tournament's prizes go out through the prize script's console command and land in the core's ledger, once per key. */
class TournamentPrizeScriptTest {

	@Test
	void tournamentPrizeIsPaidOnce() {
		MinecraftServer server = Launcher.start("Visitor").server();
		String run = Long.toString(System.nanoTime(), 36);
		ServerPlayer champion = TournamentFeeLedgerTest.add(server, "Champ" + run, 0);
		long now = System.currentTimeMillis();
		// The last argument of chave, 0 here and 1 below, is the only thing that gives the two
		// prizes different keys.
		PremioPendente tp = new PremioPendente(PremioPendente.chave(7, "1", champion.m_20148_(), 0), champion.m_20148_(),
				champion.m_36316_().getName(), new Premio(Premio.Tipo.TP, "50000", 1, ""), 7, "1", now);
		PremioPendente lumens = new PremioPendente(PremioPendente.chave(7, "1", champion.m_20148_(), 1), champion.m_20148_(),
				champion.m_36316_().getName(), new Premio(Premio.Tipo.LUMENS, "300", 1, ""), 7, "1", now);

		// The TP prize appears twice. A balance of 50000 rather than 100000 shows that the
		// duplicate key was paid only once.
		TorneioPremios.entregarComandos(server, List.of(tp, lumens, tp), now);

		assertEquals(50000L, ChampionsResourceBridgeApi.balanceOf(champion.m_20148_(), "tp"));
		assertEquals(300L, ChampionsResourceBridgeApi.balanceOf(champion.m_20148_(), "lumens"));
		assertEquals(0, TorneioPremios.pendentesDe(champion.m_20148_()));
		Launcher.stop(server);
	}
}
