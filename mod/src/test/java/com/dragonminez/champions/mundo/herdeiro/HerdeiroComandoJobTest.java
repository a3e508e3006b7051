package com.dragonminez.champions.mundo.herdeiro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The heir arcs and the path trial, asked for by a player who has chosen no path yet. */
class HerdeiroComandoJobTest {

	@Test
	void heirStatusListsTheSeatsAndTellsAPathlessPlayerWhy() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer player = Palco.jogador(server, "HerdSemCaminho", 0);

		assertEquals(1, Launcher.runCommand(player, "/herdeiro estado"));
		String falas = Palco.falas(player);
		assertTrue(falas.contains("herdeiro.cmd.cadeira.vaga mundo.posto.hakaishin"), falas);
		assertTrue(falas.contains("herdeiro.cmd.eu.motivo herdeiro.motivo.sem_caminho"), falas);
	}

	@Test
	void grantingAndTheTrialAreRefusedWithoutAPath() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "HerdOp", 2);
		ServerPlayer player = Palco.jogador(server, "HerdProvacao", 0);

		Launcher.runCommand(op, "/admherdeiro conceder HerdProvacao");
		assertEquals("[Herdeiro] HerdProvacao não é Candidato de um caminho", Palco.ultima(op));
		assertEquals(0, Launcher.runCommand(player, "/provacao iniciar"));
		assertEquals("provacao.motivo.sem_caminho", Palco.ultima(player));
	}
}
