package com.dragonminez.champions.vistalonge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A far-view scene: /vistalonge cena switches on a temporary view for its target alone, which goes away when its time is up. */
class VistaLongeCenaJobTest {

	@Test
	void aSceneViewIsOnForItsTargetUntilItsTimeRunsOut() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "CenaLonge", 2);
		String id = "cena:comando:" + op.m_20148_();
		assertEquals(1, Launcher.runCommand(op, "/vistalonge cena CenaLonge 500 500 64 1"));
		assertEquals("[VistaLonge] ok cena para 1 jogador(es)", Palco.ultima(op));
		String status = VlServico.status(server, id);
		assertTrue(status.contains("· ligada") && status.contains("· público lista"), status);

		Thread.sleep(1100);
		Palco.ticks(server, 1);
		assertEquals("vista não existe: " + id, VlServico.status(server, id));
	}
}
