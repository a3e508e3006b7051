package com.dragonminez.champions.natal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.natal.api.ChampionsNatalApi;
import com.dragonminez.champions.natal.comum.NatalMotor;
import com.dragonminez.champions.natal.servidor.NatalServico;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * A gift prize waits in the queue while no prize command is set; once one is, the server tick hands it out through it.
 * A script gives a player shards through the API and reads them back.
 */
class NatalEntregasJobTest {

	@Test
	void aQueuedGiftIsDeliveredThroughThePrizeCommand() throws Exception {
		MinecraftServer server = Palco.servidor();
		NatalMotor motor = NatalServico.motor();
		ChampionsNatalApi.setComandoPremio("");
		// The day's gift is drawn at random, and shards are credited at once: new players open theirs until one is queued.
		ServerPlayer p = null;
		for (int i = 0; i < 12 && p == null; i++) {
			ServerPlayer n = Palco.jogador(server, "NatalEntrega" + i, 0, "10.9." + (int) (Math.random() * 250) + "." + (int) (Math.random() * 250));
			assertEquals(1, Launcher.runCommand(n, "/natal presente"));
			if (!motor.entregasDe(n.m_20149_()).isEmpty()) p = n;
		}
		assertNotNull(p, "no gift was queued");
		try {
			ChampionsNatalApi.setComandoPremio("/natalevento dar {jogador} lascas 7");
			for (int i = 0; i < 140 && !motor.entregasDe(p.m_20149_()).isEmpty(); i++) {
				Thread.sleep(50);
				Launcher.tick(server);
			}
			assertTrue(motor.entregasDe(p.m_20149_()).isEmpty(), "the prize is still queued");
			assertEquals(7, motor.ficha(p.m_20149_()).lascas);
		} finally {
			ChampionsNatalApi.setComandoPremio("");
		}
	}

	@Test
	void aScriptGivesShardsAndReadsThem() {
		MinecraftServer server = Palco.servidor();
		String uuid = Palco.jogador(server, "NatalScript", 0).m_20149_();
		assertTrue(ChampionsNatalApi.darLascas(uuid, 25, "skript"));
		assertEquals(25, ChampionsNatalApi.lascas(uuid));
		assertFalse(ChampionsNatalApi.darLascas(uuid, 0, "skript"));
	}
}
