package com.dragonminez.champions.herdeiro.via;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The apprentice-way menu in chat: a new player sees Bills' way locked and three empty slots to pin. */
class ViaAprendizComandoJobTest {

	@Test
	void menuShowsLockedWayAndEmptySlots() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer player = Palco.jogador(server, "ViaAprendizNovo", 0);

		assertEquals(1, Launcher.runCommand(player, "/viaaprendiz menu"));
		String menu = Palco.falas(player);
		assertTrue(menu.startsWith("viaaprendiz.menu.titulo"), menu);
		assertTrue(menu.contains("viaaprendiz.menu.bills.sem_acesso"), menu);
		assertTrue(menu.contains("viaaprendiz.menu.vazia III"), menu);
	}
}
