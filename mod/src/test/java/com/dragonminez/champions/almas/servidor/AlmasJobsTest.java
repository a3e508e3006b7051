package com.dragonminez.champions.almas.servidor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * {@code /admalmas}: the soul configs reloaded live, and the values in force listed with the last reload's result;
 * {@code /treinomental prova}: the soul trial is neither granted nor started for a soul the player does not own.
 */
class AlmasJobsTest {

	@Test
	void reloadThenStatusListsTheValuesAndTheReload() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer adm = Palco.jogador(server, "AlmasAdm", 2);

		assertEquals(1, Launcher.runCommand(adm, "/admalmas recarregar"));
		assertTrue(Palco.falas(adm).contains("treino_mental (Prova): ok"), Palco.falas(adm));
		int antes = adm.receivedMessages().size();
		assertEquals(1, Launcher.runCommand(adm, "/admalmas status"));
		String status = Palco.falas(adm).substring(Palco.falas(adm).indexOf("Fator por raridade"));
		assertTrue(adm.receivedMessages().size() > antes);
		assertTrue(status.contains("Chamado: pesos"), status);
		assertTrue(status.contains("Última recarga:\n"), status);
		assertTrue(status.endsWith("treino_mental (Prova): ok"), status);
	}

	@Test
	void nonOperatorsCannotReload() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer jogador = Palco.jogador(server, "AlmasComum", 0);
		assertEquals(0, Launcher.runCommand(jogador, "/admalmas recarregar"));
		assertTrue(!Palco.falas(jogador).contains("treino_mental"));
	}

	@Test
	void theTrialCannotBeGrantedForASoulThePlayerDoesNotOwn() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer adm = Palco.jogador(server, "ProvaAdm", 2);
		Palco.jogador(server, "ProvaAluno", 0);
		assertEquals(0, Launcher.runCommand(adm, "/treinomental prova conceder ProvaAluno alma_alheia 4"));
		assertEquals("almas.prova.motivo.alma", Palco.ultima(adm));
		assertEquals(0, Launcher.runCommand(adm, "/treinomental prova iniciar ProvaAluno alma_alheia 4"));
		assertEquals("[Almas] Prova: INVALID", Palco.ultima(adm));
	}
}
