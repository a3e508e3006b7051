/*
 * Runs the world admin's sub-commands as a level 2 op and checks the text of each reply. It covers
 * the daily map and patrol status, telemetry over 3 days, a fresh player's path, universe and
 * faction values, and switching Hakai off and on. Each call goes through rodar, which also asserts
 * that the command returned 1.
 */
package com.dragonminez.champions.mundo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The world admin's sub-commands for the daily map, patrols, paths, universes, factions and Hakai, as an op types them. */
class MundoAdminJobsTest {

	/**
	 * Fails the test, naming the command line, unless the command returns 1, then hands back the
	 * last message the admin received.
	 */
	private static String rodar(ServerPlayer adm, String linha) {
		assertEquals(1, Launcher.runCommand(adm, linha), linha);
		return Palco.ultima(adm);
	}

	@Test
	void theDailyMapPatrolStatusAndTelemetryAreShown() {
		ServerPlayer adm = Palco.jogador(Palco.servidor(), "MundoAdmDia", 2);
		String dia = rodar(adm, "/admmundo dia ver");
		assertTrue(dia.startsWith("[Dia]") && dia.contains("setor ") && dia.contains("planeta "), dia);
		String patrulha = rodar(adm, "/admmundo patrulha status");
		assertTrue(patrulha.startsWith("[Patrulha] LIGADA") && patrulha.contains("pontos "), patrulha);
		assertTrue(rodar(adm, "/admmundo telemetria 3").startsWith("[Mundo] telemetria 3 dias"));
	}

	@Test
	void pathsUniversesAndFactionsOfAPlayerAreReadAndSet() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer adm = Palco.jogador(server, "MundoAdmLado", 2);
		Palco.jogador(server, "MundoAdmAlvo", 0);
		assertTrue(rodar(adm, "/admmundo caminho ver MundoAdmAlvo").startsWith("MundoAdmAlvo: caminho=- estagio=NENHUM"));
		assertEquals("MundoAdmAlvo não tem caminho", rodar(adm, "/admmundo caminho degrau MundoAdmAlvo 2"));
		assertTrue(rodar(adm, "/admmundo universos MundoAdmAlvo ver").startsWith("MundoAdmAlvo: universo=0"));
		String lado = rodar(adm, "/admmundo faccoes MundoAdmAlvo lado z");
		// Spaces are stripped before the check, so the JSON reply matches whether or not it puts
		// spaces around the colon.
		assertTrue(lado.replace(" ", "").contains("\"f\":\"z\""), lado);
	}

	@Test
	void hakaiIsSwitchedOffAndOn() {
		ServerPlayer adm = Palco.jogador(Palco.servidor(), "MundoAdmHakai", 2);
		assertTrue(rodar(adm, "/admhakai desligar").startsWith("hakai desligado"));
		assertTrue(rodar(adm, "/admhakai status").startsWith("hakai DESLIGADO"), Palco.ultima(adm));
		assertEquals("hakai ligado", rodar(adm, "/admhakai ligar"));
		assertTrue(rodar(adm, "/admhakai status").startsWith("hakai LIGADO"));
		// A level 0 player gets 0 from the status command, not the 1 that every op call above
		// returns.
		assertEquals(0, Launcher.runCommand(Palco.jogador(Palco.servidor(), "MundoAdmComum", 0), "/admhakai status"));
	}
}
