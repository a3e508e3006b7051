package com.dragonminez.champions.desafios;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.desafios.api.ChampionsDesafiosApi;
import com.dragonminez.champions.desafios.comum.DsEstadoMembro;
import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.desafios.servidor.DsMembro;
import com.dragonminez.champions.desafios.servidor.DsService;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** A member who logs out of a run is kept "out" with a deadline; logging back in within it puts him back in the run's instance. */
class DesafiosReconexaoJobTest {

	@Test
	void aMemberWhoLogsOutAndBackIsReturnedToTheRun() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer a = Palco.jogador(server, "DsVolta", 0);
		// His first login meets the official build check, which turns him away; he is added back behind it, as tests begin.
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(a));
		server.getPlayerList().addPlayer(a);
		ServerPlayer admin = Palco.jogador(server, "DsVoltaAdm", 2);
		assertEquals("", ChampionsDesafiosApi.iniciar("dsvolta", "{\"sistema\":\"laststand\",\"catalogo\":\"sobrevivencia_1\","
				+ "\"arena\":\"sobrevivencia_1\",\"destino\":{\"dim\":\"minecraft:overworld\",\"x\":0.5,\"y\":64,\"z\":0.5},"
				+ "\"membros\":[{\"uuid\":\"" + a.m_20148_() + "\",\"nome\":\"DsVolta\"}]}"));
		try {
			// The run's clock follows real time: staff skips the entry scene to the first wave.
			for (int i = 0; i < 8 && DsService.corrida("dsvolta").fase() != DsFase.ONDA; i++) {
				Launcher.runCommand(admin, "/desafiosadm forcar dsvolta pular");
				for (int t = 0; t < 6; t++) {
					Thread.sleep(50);
					Launcher.tick(server);
				}
			}
			assertEquals(DsFase.ONDA, DsService.corrida("dsvolta").fase());
			DsMembro m = DsService.corrida("dsvolta").membro(a.m_20148_());

			MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(a));
			assertEquals(DsEstadoMembro.FORA, m.estado());
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(a));
			assertEquals(DsEstadoMembro.OK, m.estado());
			assertEquals("champions_run:dsvolta", ChampionsInstanceService.instanceId(a));
		} finally {
			Launcher.runCommand(admin, "/desafiosadm forcar dsvolta derrota");
		}
	}
}
