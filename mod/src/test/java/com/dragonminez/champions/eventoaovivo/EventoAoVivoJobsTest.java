/*
 * Checks the /evento passage with an admin and ordinary players on the shared server. The first
 * test closes the realm and expects a refusal, then opens it and waits for the player to reach
 * dragonminez:evento. There it checks that a hit leaves health unchanged and that /evento sair is
 * held back by the cooldown. The second test sets the configured teleport wait to zero so that one
 * tick completes a passage, and moves the destination to the admin's spot between two passages.
 * Each test clears the destination first and closes the realm in finally, because these settings
 * stay on the server across tests.
 */
package com.dragonminez.champions.eventoaovivo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.eventoaovivo.servidor.EvConfig;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /evento: with the realm open a player passes into it, and may not turn back within the cooldown; closed, the passage is refused. */
class EventoAoVivoJobsTest {

	@Test
	void aPlayerPassesIntoTheOpenRealm() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "ReinoAdm", 2);
		ServerPlayer player = Palco.jogador(server, "Lanterna", 0);
		Launcher.runCommand(admin, "/eventoadm destino limpar");
		Launcher.runCommand(admin, "/eventoadm fechar");
		// Returns 0, and the player's last message is the closed-realm notice.
		assertEquals(0, Launcher.runCommand(player, "/evento"));
		assertEquals("[Evento] o Reino não está aberto", Palco.ultima(player));

		Launcher.runCommand(admin, "/eventoadm abrir");
		try {
			assertEquals(1, Launcher.runCommand(player, "/evento"));
			// Polls up to 40 times with 100 ms sleeps, which gives the passage about four seconds
			// of real time to finish.
			for (int i = 0; i < 40 && !player.m_9236_().m_46472_().m_135782_().toString().equals("dragonminez:evento"); i++) {
				Thread.sleep(100);
				Launcher.tick(server);
			}
			assertEquals("dragonminez:evento", player.m_9236_().m_46472_().m_135782_().toString());
			float vida = player.m_21223_();
			// A 5-point hit must leave health exactly as it was read, so protection in the realm
			// cancels the hit outright.
			player.m_6469_(player.m_269291_().m_269264_(), 5.0F);
			assertEquals(vida, player.m_21223_(), "a player in the realm took damage");
			// The passage just asked for holds the way back for its cooldown.
			assertEquals(0, Launcher.runCommand(player, "/evento sair"));
			assertTrue(Palco.ultima(player).startsWith("[Evento] espere "), Palco.ultima(player));
		} finally {
			Launcher.runCommand(admin, "/eventoadm fechar");
		}
	}

	@Test
	void thePassageLandsAtTheDestinationJustSet() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "DestinoAdm", 2);
		ServerPlayer antes = Palco.jogador(server, "Primeiro", 0);
		ServerPlayer depois = Palco.jogador(server, "Segundo", 0);
		Launcher.runCommand(admin, "/eventoadm destino limpar");
		Launcher.runCommand(admin, "/eventoadm abrir");
		// The configured wait is saved and restored in finally, because EvConfig.get() holds
		// shared state that other tests read.
		double espera = EvConfig.get().evento.teleporteEm;
		EvConfig.get().evento.teleporteEm = 0;
		try {
			assertEquals(1, Launcher.runCommand(antes, "/evento"));
			Launcher.tick(server);
			assertEquals("dragonminez:evento", antes.m_9236_().m_46472_().m_135782_().toString());
			// The destination becomes the admin's spot. The check below compares only the
			// dimension, so the second player must land in the admin's.
			Launcher.runCommand(admin, "/eventoadm destino aqui");
			assertEquals(1, Launcher.runCommand(depois, "/evento"));
			Launcher.tick(server);
			assertEquals(admin.m_9236_().m_46472_(), depois.m_9236_().m_46472_(), "the passage went to the destination of before");
		} finally {
			EvConfig.get().evento.teleporteEm = espera;
			Launcher.runCommand(admin, "/eventoadm destino limpar");
			Launcher.runCommand(admin, "/eventoadm fechar");
		}
	}
}
