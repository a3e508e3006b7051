/*
 * Sets up a live ranked match by unlocking, queueing and accepting two players, then has a third
 * player watch it and leave. Watching is refused before any match exists. During the match
 * /ranqueada assistir moves the fan into the arenas dimension, and /ranqueada assistir sair brings
 * them back to the overworld.
 */
package com.dragonminez.champions.ranqueada;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.ranqueada.nucleo.RanqRegras;
import com.dragonminez.champions.ranqueada.servidor.RanqConfig;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A fan watches a live ranked match with /ranqueada assistir and goes back with /ranqueada assistir sair. */
class RanqueadaAssistirJobTest {

	@Test
	void aFanWatchesALiveMatchAndGoesBack() {
		MinecraftServer server = Palco.servidor();
		// With a zero empty-queue wait and the IP checks off, the two local players can be matched
		// at once.
		RanqRegras regras = new RanqRegras();
		regras.fila.filaVaziaSegundos = 0;
		regras.antiAbuso.ipBloqueio = false;
		regras.antiAbuso.ipSubRede = false;
		RanqConfig.usar(regras);
		// The rules are reset to null in finally, so a failure does not carry these rules into
		// other tests.
		try {
			ServerPlayer a = Palco.jogador(server, "AssisteA", 4);
			ServerPlayer b = Palco.jogador(server, "AssisteB", 4);
			// The fan is made with level 0, while the fighters get 4.
			ServerPlayer fa = Palco.jogador(server, "AssisteFa", 0);
			Launcher.runCommand(a, "/admranq liberar AssisteA");
			Launcher.runCommand(a, "/admranq liberar AssisteB");
			// Nobody is fighting yet, so watching AssisteA returns 0.
			assertEquals(0, Launcher.runCommand(fa, "/ranqueada assistir AssisteA"));

			Launcher.runCommand(a, "/ranqueada entrar");
			Launcher.runCommand(b, "/ranqueada entrar");
			// One tick pairs the queue before both accept the match.
			Launcher.tick(server);
			Launcher.runCommand(a, "/ranqueada aceitar");
			Launcher.runCommand(b, "/ranqueada aceitar");
			// 100 ticks are given for the fighters to be moved into the arena.
			Palco.ticks(server, 100);
			assertEquals("dragonminez:arenas", dim(a));

			assertEquals(1, Launcher.runCommand(fa, "/ranqueada assistir AssisteA"), Palco.falas(fa));
			// Five ticks let each move complete before the fan's dimension is read.
			Palco.ticks(server, 5);
			assertEquals("dragonminez:arenas", dim(fa));
			assertEquals(1, Launcher.runCommand(fa, "/ranqueada assistir sair"), Palco.falas(fa));
			Palco.ticks(server, 5);
			assertEquals("minecraft:overworld", dim(fa));
		} finally {
			RanqConfig.usar(null);
		}
	}

	/**
	 * The player's current dimension id, as namespace:path.
	 */
	private static String dim(ServerPlayer p) {
		return p.m_9236_().m_46472_().m_135782_().toString();
	}
}
