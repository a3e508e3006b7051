package com.dragonminez.champions.mundo.universos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.caminho.provacao.ProvacaoServico;
import com.dragonminez.champions.mundo.rede.MundoAcaoC2S;
import com.dragonminez.common.network.NetworkHandler;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The path trial: a player who chose a path on the universes page asks /provacao (too low a step: refused); forced open and left, it sets a cooldown. */
class ProvacaoCaminhoJobTest {

	private static void clicar(ServerPlayer p, String acao, String arg) {
		Palco.remetente(p);
		NetworkHandler.sendToServer(new MundoAcaoC2S("universos", acao, arg));
	}

	@Test
	void aChosenPathLetsTheTrialBeAskedForAndLeaving() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "ProvacaoStaff", 2);
		ServerPlayer p = Palco.jogador(server, "Provado", 0);
		assertEquals(1, Launcher.runCommand(staff, "/admmundo legado estagio Provado 1"), Palco.falas(staff));
		Thread.sleep(150);
		clicar(p, "escolher", String.valueOf(UniversoServico.ofertas().get(0)));
		Thread.sleep(3100);
		clicar(p, "caminho", "anjo");
		assertEquals("anjo", CandidaturaServico.caminhoDe(p.m_20148_()));
		try {
			// A new candidate's step is below the trial's minimum; staff can force it open.
			assertEquals(0, Launcher.runCommand(p, "/provacao"));
			assertEquals("provacao.motivo.degrau", Palco.ultima(p));
			assertEquals(1, Launcher.runCommand(staff, "/provacao forcar Provado"), Palco.falas(staff));
			assertTrue(ProvacaoServico.ativo(p.m_20148_()));
			assertEquals(1, Launcher.runCommand(p, "/provacao sair"));
			assertFalse(ProvacaoServico.ativo(p.m_20148_()));
			assertTrue(ProvacaoServico.recargaAte(p) > System.currentTimeMillis());
			assertEquals(0, Launcher.runCommand(p, "/provacao sair"));
		} finally {
			if (ProvacaoServico.ativo(p.m_20148_())) Launcher.runCommand(p, "/provacao sair");
			Launcher.runCommand(staff, "/admmundo caminho resetar Provado");
		}
	}
}
