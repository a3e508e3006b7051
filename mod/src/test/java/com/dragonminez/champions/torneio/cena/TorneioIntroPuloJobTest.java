package com.dragonminez.champions.torneio.cena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.torneio.comum.TorneioIds;
import com.dragonminez.champions.torneio.rede.TorneioAcaoC2S;
import com.dragonminez.champions.torneio.servidor.TorneioServico;
import com.dragonminez.champions.torneio.servidor.dominio.EstadoTorneio;
import com.dragonminez.champions.torneio.servidor.partida.PartidaServico;
import com.dragonminez.common.network.NetworkHandler;

import host.Launcher;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Both fighters press Shift during their match's intro: the intro is cut short and the fight is called sooner. */
class TorneioIntroPuloJobTest {

	/** One tick at the game's pace: the tournament times its calls by the clock. */
	private static void passo(MinecraftServer server) {
		Launcher.tick(server);
		try { Thread.sleep(50L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	/** The Shift press during the intro, as the fighter's client sends it on the match channel. */
	private static void shift(ServerPlayer p) {
		Palco.remetente(p);
		NetworkHandler.sendToServer(new TorneioAcaoC2S(TorneioIds.AC_PULAR_INTRO, -77, ""));
	}

	@Test
	void bothFightersSkipTheIntro() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer a = Palco.jogador(server, "PuloA", 4);
		ServerPlayer b = Palco.jogador(server, "PuloB", 4);
		Launcher.runCommand(a, "/torneio criar tenkaichi_classico +20m Copa");
		int id = TorneioServico.torneios().stream().mapToInt(t -> t.id).max().orElseThrow();
		Launcher.runCommand(a, "/torneio arena " + id + " budokai");
		Launcher.runCommand(a, "/torneio minimo " + id + " 2");
		Launcher.runCommand(a, "/torneio abrir " + id + " forcar");
		Launcher.runCommand(a, "/torneio adicionar " + id + " PuloA");
		Launcher.runCommand(a, "/torneio adicionar " + id + " PuloB");
		assertEquals(1, Launcher.runCommand(a, "/torneio iniciar " + id));
		try {
			CenaAgenda.Cena cena = null;
			// The fighters are called to the arena; the round opens with the intro once the call ends.
			long fim = System.currentTimeMillis() + 90_000L;
			while (System.currentTimeMillis() < fim && cena == null) {
				passo(server);
				UUID partida = PartidaServico.partidaDe(a.m_20148_()).orElse(null);
				cena = CenaServico.AGENDA.cena(partida);
			}
			assertNotNull(cena, "no intro was scheduled");
			long lutar = cena.lutarMs;

			// One fighter's press is a vote that waits for the other.
			shift(a);
			assertEquals(1, cena.pulo.pedidos());
			assertFalse(cena.pulou);
			shift(b);
			assertTrue(cena.pulou);
			assertTrue(cena.lutarMs < lutar, cena.lutarMs + " vs " + lutar);
		} finally {
			long fim = System.currentTimeMillis() + 40_000L;
			while (System.currentTimeMillis() < fim && TorneioServico.torneio(id).estado != EstadoTorneio.FINALIZADO) {
				passo(server);
				b.m_6469_(a.m_269291_().m_269075_(a), 1000.0F);
			}
		}
	}
}
