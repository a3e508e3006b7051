/*
 * Checks that an admin's /dmzambiente change for one player emits ambiente.mudou. The notice
 * carries the previous theme in "de" and the new one in "base". The test sets a theme and then
 * clears it, and waits 41 ticks after each command before it reads the recorded notices.
 */
package com.dragonminez.champions.avisos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.avisos.ChampionsAvisosApi;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Change notices: a player's ambient theme set by an admin emits ambiente.mudou from the old to the new theme. */
class AvisosMudancaJobTest {

	private final List<String> ouvidos = new ArrayList<>();

	@AfterEach
	void parar() {
		ChampionsAvisosApi.parar("teste.ambiente");
	}

	@Test
	void aThemeChangeEmitsAmbienteMudou() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "AvMudOp", 2);
		Palco.jogador(server, "AvMudAlvo", 0);
		// Notices for other players are dropped. Each kept entry reads as type, then old>new, so a
		// first theme with no earlier one gives "ambiente.mudou >natal".
		assertEquals("", ChampionsAvisosApi.ouvir("teste.ambiente", "ambiente.*", a -> {
			if ("AvMudAlvo".equals(a.nome())) ouvidos.add(a.tipo() + " " + a.get("de") + ">" + a.get("base"));
		}));
		assertEquals(1, Launcher.runCommand(op, "/dmzambiente jogador AvMudAlvo natal"), Palco.falas(op));
		// The notice is not immediate, so 41 server ticks pass before the list is checked.
		Palco.ticks(server, 41);
		assertTrue(ouvidos.contains("ambiente.mudou >natal"), String.valueOf(ouvidos));
		ouvidos.clear();
		assertEquals(1, Launcher.runCommand(op, "/dmzambiente jogador AvMudAlvo nenhum"), Palco.falas(op));
		Palco.ticks(server, 41);
		// Clearing the theme must give exactly one notice, and it starts from natal. Only the
		// prefix is checked, so the text used for "nenhum" is not pinned down.
		assertEquals(1, ouvidos.size(), String.valueOf(ouvidos));
		assertTrue(ouvidos.get(0).startsWith("ambiente.mudou natal"), String.valueOf(ouvidos));
	}
}
