package com.dragonminez.champions.salas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** A player who disconnects inside a mind room (which waits for no reconnection) is brought back at his next login to where he came from. */
class SalasVoltaJobTest {

	private static String dim(ServerPlayer p) {
		return p.m_9236_().m_46472_().m_135782_().toString();
	}

	@Test
	void aPlayerWhoDisconnectsInARoomIsReturnedAtLogin() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "SalaQueda", 2);
		// His first login meets the official build check, which turns him away; he is added back behind it, as tests begin.
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
		server.getPlayerList().addPlayer(p);

		Launcher.runCommand(p, "/salas ir sintonia_branca");
		for (int i = 0; i < 200 && !dim(p).equals("dragonminez:mente"); i++) Launcher.tick(server);
		assertEquals("dragonminez:mente", dim(p));

		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
		Palco.ticks(server, 5);
		assertEquals("dragonminez:mente", dim(p), "an offline player is not moved");
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
		for (int i = 0; i < 100 && !dim(p).equals("minecraft:overworld"); i++) {
			Thread.sleep(20);
			Launcher.tick(server);
		}
		assertEquals("minecraft:overworld", dim(p), Palco.falas(p));
	}
}
