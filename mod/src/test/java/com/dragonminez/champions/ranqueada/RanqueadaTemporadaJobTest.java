package com.dragonminez.champions.ranqueada;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.ranqueada.servidor.RanqApiPonte;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Seasons: ending one pays the placed player's tier prize (kept while no payer answers), resets the queue and opens the next. */
class RanqueadaTemporadaJobTest {

	@Test
	void endingTheSeasonPaysTheTierAndResetsTheQueue() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer staff = Palco.jogador(server, "TemporadaJuiz", 2);
		ServerPlayer lia = Palco.jogador(server, "TemporadaLia", 0);
		assertEquals(1, Launcher.runCommand(staff, "/admranq ajustar TemporadaLia solo ouro:2 40"), Palco.falas(staff));
		Launcher.runCommand(lia, "/ranqueada eu solo");
		assertTrue(Palco.ultima(lia).contains("ranqueada.elo.ouro II 40"), Palco.falas(lia));
		int antiga = RanqApiPonte.temporada();
		int guardados = pendentes(staff);

		assertEquals(1, Launcher.runCommand(staff, "/admranq temporada encerrar confirmar"), Palco.falas(staff));

		assertEquals(antiga + 1, RanqApiPonte.temporada());
		assertTrue(pendentes(staff) > guardados, Palco.falas(staff));
		Launcher.runCommand(lia, "/ranqueada eu solo");
		assertFalse(Palco.ultima(lia).contains("ranqueada.elo.ouro II 40"), Palco.falas(lia));
	}

	/** The number of saved payments, as staff read it. */
	private static int pendentes(ServerPlayer staff) {
		Launcher.runCommand(staff, "/admranq pendentes");
		String linha = Palco.ultima(staff);
		return Integer.parseInt(linha.substring(linha.indexOf(']') + 1).trim().split(" ")[0]);
	}
}
