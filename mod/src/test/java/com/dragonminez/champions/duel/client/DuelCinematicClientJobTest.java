/*
 * Checks on a started client that a duel opening takes the held member's view and locks his input,
 * and that cancelling releases both. The test writes the language config, starts the client host
 * and connects a fighter, then opens match m_cliente with the fighter as the clan's only member.
 * After three server and client steps it expects presenting and locked to be true, and after the
 * cancel and three more steps it expects both false. The finally block cancels again and stops the
 * host.
 */
package com.dragonminez.champions.duel.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.duel.ChampionsDuelCinematicApi;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The duel opening on a held member's started client: the scene arrives and locks his input, and the cancel lets him go. */
class DuelCinematicClientJobTest {

	@Test
	void theOpeningLocksTheMembersClientUntilCancelled() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer fighter = Palco.jogador(host.server(), "DuelistaCli", 0);
		Launcher.connectClient(fighter);
		String spec = "{\"match\":\"m_cliente\",\"boss\":{\"x\":0,\"y\":64,\"z\":0},"
				+ "\"clans\":[{\"x\":12,\"y\":64,\"z\":0,\"members\":[\"" + fighter.m_20148_() + "\"]}]}";
		try {
			// The client must start unlocked, so the later true reading can only come from this
			// opening.
			assertFalse(DuelCinematicClient.locked());
			assertTrue(ChampionsDuelCinematicApi.opening(spec));
			// Three rounds let the opening reach the client and be applied.
			passos(host, 3);
			assertTrue(DuelCinematicClient.presenting(), "the scene's camera did not take the view");
			assertTrue(DuelCinematicClient.locked(), "the member's input is not held");
			ChampionsDuelCinematicApi.cancel("m_cliente");
			passos(host, 3);
			assertFalse(DuelCinematicClient.presenting());
			assertFalse(DuelCinematicClient.locked());
		} finally {
			// Cancelling again in finally ends the match even when an assert failed before the
			// first cancel.
			ChampionsDuelCinematicApi.cancel("m_cliente");
			host.stop();
		}
	}

	private static void passos(Launcher host, int n) throws InterruptedException {
		// Each step ticks the server and then the client, with a 20 ms pause for data to pass
		// between them.
		for (int i = 0; i < n; i++) {
			Launcher.tick(host.server());
			Launcher.clientTick();
			Thread.sleep(20);
		}
	}
}
