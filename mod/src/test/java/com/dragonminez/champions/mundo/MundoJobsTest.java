/*
 * Exercises /admmundo as a level 2 op. It switches the patrol system off and back on, lists
 * status, rejects an unknown system name and reloads every config group. It then reads and edits a
 * target's TAB badge and Legado stage. A level 0 player is checked to get 0 from the status
 * command.
 */
package com.dragonminez.champions.mundo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** {@code /admmundo}: systems switched and listed, configs reloaded, a player's tab badge and rebirth stage edited. */
class MundoJobsTest {

	private static String rodar(ServerPlayer adm, String linha) {
		assertEquals(1, Launcher.runCommand(adm, linha), linha);
		return Palco.ultima(adm);
	}

	@Test
	void systemsAreSwitchedListedAndReloaded() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer adm = Palco.jogador(server, "MundoAdm", 2);
		// The finally block switches patrol back on even if a check fails, so the following
		// assertion and later tests see it on.
		try {
			assertEquals("patrulha desligado", rodar(adm, "/admmundo desligar patrulha"));
			assertFalse(MundoConfig.ligado("patrulha"));
			assertTrue(rodar(adm, "/admmundo status").contains("patrulha: desligado"));
		} finally {
			assertEquals("patrulha ligado", rodar(adm, "/admmundo ligar patrulha"));
		}
		assertTrue(MundoConfig.ligado("patrulha"));
		// An unknown system name returns 0 and replies with a message naming it.
		assertEquals(0, Launcher.runCommand(adm, "/admmundo desligar nada"));
		assertTrue(Palco.ultima(adm).startsWith("sistema desconhecido: nada"));
		// The reply lists six config groups, and the test expects exactly this order.
		assertEquals("config recarregada: geral, legado, universos, candidatura, facções, patrulha", rodar(adm, "/admmundo recarregar"));
	}

	@Test
	void aPlayersTabBadgeAndRebirthStageAreEdited() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer adm = Palco.jogador(server, "MundoAdm", 2);
		Palco.jogador(server, "MundoAlvo", 0);
		// A target with no badge values yet reads as an empty JSON object.
		assertEquals("{}", rodar(adm, "/admmundo tab MundoAlvo"));
		// Setting universe 7 adds the key u to the badge, which held no keys before.
		assertEquals("{\"u\":\"7\"}", rodar(adm, "/admmundo tab MundoAlvo universo 7"));
		assertEquals("ok", rodar(adm, "/admmundo legado estagio MundoAlvo 2"));
		assertTrue(rodar(adm, "/admmundo legado ver MundoAlvo").contains("\"estagio\":2"), Palco.ultima(adm));
		assertEquals(0, Launcher.runCommand(Palco.jogador(server, "MundoComum", 0), "/admmundo status"));
	}
}
