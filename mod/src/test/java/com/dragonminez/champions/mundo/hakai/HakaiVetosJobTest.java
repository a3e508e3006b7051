package com.dragonminez.champions.mundo.hakai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;

import host.Launcher;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** {@code /hakai sentenca} is vetoed for a player off the destroyer's path; with Hakai switched off, before anything else. */
class HakaiVetosJobTest {

	@Test
	void aSentenceIsRefusedOffThePathAndWhileSwitchedOff() {
		ServerPlayer adm = Palco.jogador(Palco.servidor(), "HakaiVetoAdm", 2);
		assertEquals(0, Launcher.runCommand(adm, "/hakai sentenca"));
		assertEquals("dmz.hakai.erro.caminho", Palco.ultima(adm));
		Launcher.runCommand(adm, "/admhakai desligar");
		try {
			assertEquals(0, Launcher.runCommand(adm, "/hakai sentenca"));
			assertEquals("dmz.hakai.erro.desligado", Palco.ultima(adm));
		} finally {
			Launcher.runCommand(adm, "/admhakai ligar");
		}
	}
}
