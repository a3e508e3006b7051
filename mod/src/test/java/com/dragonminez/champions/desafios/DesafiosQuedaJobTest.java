/*
 * Checks how a fall is counted inside a two-member last-stand run. The test starts the run and
 * skips the entry scene with staff commands until the wave phase. It then calls queda twice for
 * the same member and compares his state and lives after each call. The finally block forces a
 * defeat so the run does not outlive the test on the shared server.
 */
package com.dragonminez.champions.desafios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.desafios.api.ChampionsDesafiosApi;
import com.dragonminez.champions.desafios.comum.DsEstadoMembro;
import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.desafios.servidor.DsMembro;
import com.dragonminez.champions.desafios.servidor.DsService;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A fall in a run: with a partner to revive him the member is downed, keeping his lives; a downed member's fall costs nothing more. */
class DesafiosQuedaJobTest {

	@Test
	void aFallWithAPartnerDownsTheMemberAndKeepsHisLives() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer a = Palco.jogador(server, "DsCaido", 0);
		ServerPlayer b = Palco.jogador(server, "DsParceiro", 0);
		ServerPlayer admin = Palco.jogador(server, "DsQuedaAdm", 2);
		// Both members are listed so that the falling one has a partner in the run.
		assertEquals("", ChampionsDesafiosApi.iniciar("dsqueda", "{\"sistema\":\"laststand\",\"catalogo\":\"sobrevivencia_1\","
				+ "\"arena\":\"sobrevivencia_1\",\"destino\":{\"dim\":\"minecraft:overworld\",\"x\":0.5,\"y\":64,\"z\":0.5},"
				+ "\"membros\":[{\"uuid\":\"" + a.m_20148_() + "\",\"nome\":\"DsCaido\"},{\"uuid\":\"" + b.m_20148_() + "\",\"nome\":\"DsParceiro\"}]}"));
		try {
			// The run's clock follows real time: staff skips the entry scene to the first wave.
			for (int i = 0; i < 8 && DsService.corrida("dsqueda").fase() != DsFase.ONDA; i++) {
				Launcher.runCommand(admin, "/desafiosadm forcar dsqueda pular");
				// Six 50 ms sleeps, each followed by a server tick, give the real-time clock about
				// 0.3 s per skip.
				for (int t = 0; t < 6; t++) {
					Thread.sleep(50);
					Launcher.tick(server);
				}
			}
			assertEquals(DsFase.ONDA, DsService.corrida("dsqueda").fase());
			DsMembro m = DsService.corrida("dsqueda").membro(a.m_20148_());
			// Lives are read before either fall, so both checks compare against the same starting
			// count.
			int vidas = m.vidas();

			// The first call downs the member without touching his lives. The second call, made
			// while he is already downed, still returns true and leaves the count unchanged.
			assertTrue(ChampionsDesafiosApi.queda("DsCaido", "vazio"));
			assertEquals(DsEstadoMembro.DERRUBADO, m.estado());
			assertEquals(vidas, m.vidas());
			assertTrue(ChampionsDesafiosApi.queda("DsCaido", "vazio"));
			assertEquals(vidas, m.vidas());
		} finally {
			Launcher.runCommand(admin, "/desafiosadm forcar dsqueda derrota");
		}
	}
}
