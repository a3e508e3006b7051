package com.dragonminez.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Server admin commands: combat state, the forms editor, quest-kill safety and the Daima realm gate. */
class ServerJobsTest {

	@Test
	void combatStatusShowsAnIdlePlayer() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer op = Palco.jogador(server, "CombatStatusOp", 2);

		assertEquals(1, Launcher.runCommand(op, "/dmzcombat status CombatStatusOp"));
		assertEquals("CombatStatusOp: idle", Palco.ultima(op));
	}

	@Test
	void formsEditorSendsTheCatalog() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "FormsEditorOp", 4);

		assertEquals(1, Launcher.runCommand(op, "/dmzforms editor"));
		assertEquals("Opening the server forms editor...", Palco.ultima(op));
	}

	@Test
	void questKillDiagnosisCountsOpenKillObjectives() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "MissaoDiagOp", 2);

		Launcher.runCommand(op, "/admmissao diag MissaoDiagOp");
		assertTrue(Palco.falas(op).contains("[admmissao] MissaoDiagOp: 0 objetivo(s) de abate aberto(s); reconciliacao ligada"), Palco.falas(op));
	}

	@Test
	void theDemonRealmIsLockedBeforeTheSagaStep() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "ReinoFechado", 0);

		assertEquals(0, Launcher.runCommand(player, "/dmzreino entrar"));
		assertTrue(Palco.ultima(player).startsWith("message.dragonminez.daima.travel_"), Palco.ultima(player));
	}
}
