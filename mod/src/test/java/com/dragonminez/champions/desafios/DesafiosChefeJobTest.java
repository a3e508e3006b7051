/*
 * Starts a one-player rift run through ChampionsDesafiosApi.iniciar and forces it to the room
 * numbered by the run's total. The server then ticks at real pace until a ChefeDesafioEntity
 * stands in the player's level. Staff sets its health to 40 with /desafiosadm vida and the health
 * ratio is checked. The run is forced to fim in finally.
 */
package com.dragonminez.champions.desafios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.desafios.api.ChampionsDesafiosApi;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.servidor.DsService;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** The rift's last room: its challenge boss comes out, and staff sets its health. */
class DesafiosChefeJobTest {

	@Test
	void theLastRoomBringsOutTheBossWhoseHealthStaffSets() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "DsChefeJogador", 0);
		ServerPlayer admin = Palco.jogador(server, "DsChefeAdm", 2);
		// An empty answer means the run was accepted.
		assertEquals("", ChampionsDesafiosApi.iniciar("dschefe", "{\"sistema\":\"rifts\",\"catalogo\":\"rift_1\",\"arena\":\"rift_1\","
				+ "\"destino\":{\"dim\":\"minecraft:overworld\",\"x\":0.5,\"y\":64,\"z\":0.5},"
				+ "\"membros\":[{\"uuid\":\"" + p.m_20148_() + "\",\"nome\":\"DsChefeJogador\"}]}"));
		try {
			Launcher.runCommand(admin, "/desafiosadm forcar dschefe sala:" + DsService.corrida("dschefe").total());
			ChefeDesafioEntity chefe = null;
			// The run's clock follows real time: the server ticks at its pace until the boss stands.
			for (int i = 0; i < 400 && chefe == null; i++) {
				Thread.sleep(50);
				Launcher.tick(server);
				// Scenes are skipped until the boss stands.
				if (i % 10 == 0 && DsService.corrida("dschefe").fase().cinematica()) Launcher.runCommand(admin, "/desafiosadm forcar dschefe pular");
				// Scans the level's entities each pass; the last boss found is kept.
				for (Entity e : p.m_284548_().m_8583_()) if (e instanceof ChefeDesafioEntity c) chefe = c;
			}
			assertNotNull(chefe, ChampionsDesafiosApi.estadoJson("dschefe") + Palco.falas(admin));
			Launcher.runCommand(admin, "/desafiosadm vida dschefe 40");
			// 40 is taken as a percentage: health over max health must be 0.4 within 0.01.
			assertEquals(0.4F, chefe.m_21223_() / chefe.m_21233_(), 0.01F, Palco.falas(admin));
		} finally {
			Launcher.runCommand(admin, "/desafiosadm forcar dschefe fim");
		}
	}
}
