/*
 * Covers the collection event's commands and its API: the player command during a test event, the
 * teleport block in the garimpo dimension, and the thread check in ChampionsGarimpoApi. The first
 * test lays a 16 by 16 floor at y 64 in garimpo and moves the admin onto it. It then anchors the
 * map and starts a test event, stopping it in finally.
 */
package com.dragonminez.champions.garimpo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.garimpo.ChampionsGarimpoApi;
import com.dragonminez.champions.bosses.fenda.AbismoBlocos;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** The collection event: the player command tells the next start and the player's band; in its dimension, teleports are refused; the API bridge works on the server thread only. */
class GarimpoJobsTest {

	@Test
	void plainCommandTellsTheNextStartAndThePlayersBand() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer admin = Palco.jogador(server, "ColetaAdm", 2);
		ServerPlayer player = Palco.jogador(server, "ColetaJogador", 0);
		ServerLevel garimpo = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
				new ResourceLocation("dragonminez", "garimpo")));
		BlockState rocha = AbismoBlocos.ROCHA.get().m_49966_();
		// x and z run from -8 to 7, a 16 by 16 square around the origin, the spot the admin is
		// then moved to at 0.5, 64, 0.5.
		for (int x = -8; x < 8; x++) {
			for (int z = -8; z < 8; z++) garimpo.m_46597_(new BlockPos(x, 64, z), rocha);
		}
		admin.m_8999_(garimpo, 0.5, 64, 0.5, 0F, 0F);
		// These results are not asserted; the test checks only the /coleta reply that follows.
		Launcher.runCommand(admin, "/admcoleta mapa ancorar");
		Launcher.runCommand(admin, "/admcoleta iniciar teste");
		try {
			assertEquals(1, Launcher.runCommand(player, "/coleta"));
			String proximo = Palco.ultima(player);
			// The reply must start with the next-start key and a space, and end with
			// garimpo.aviso.sem_faixa for ColetaJogador, who has had nothing set up.
			assertTrue(proximo.startsWith("garimpo.cmd.proximo ") && proximo.endsWith(" garimpo.aviso.sem_faixa"), proximo);
		} finally {
			Launcher.runCommand(admin, "/admcoleta parar teste");
		}
	}

	@Test
	void aPlayerInTheDimensionCannotTeleportAway() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "ColetaPreso", 0);
		ServerLevel garimpo = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
				new ResourceLocation("dragonminez", "garimpo")));
		// The player is moved into garimpo at y 65 with no floor laid. /spawn must then return 0
		// and answer with garimpo.aviso.sair_so_na_doca.
		player.m_8999_(garimpo, 0.5, 65, 0.5, 0F, 0F);

		assertEquals(0, Launcher.runCommand(player, "/spawn"));
		assertEquals("garimpo.aviso.sair_so_na_doca", Palco.ultima(player));
	}

	@Test
	void theApiAnswersOnTheServerThreadAndRefusesOtherThreads() throws Exception {
		Palco.servidor();
		assertTrue(ChampionsGarimpoApi.estado().contains("\"mapaPronto\""), ChampionsGarimpoApi.estado());
		// A one-slot array carries the other thread's result out of the lambda. Thread.join makes
		// the value written there visible to the read after it.
		String[] fora = new String[1];
		Thread outra = new Thread(() -> fora[0] = ChampionsGarimpoApi.recarregar());
		outra.start();
		outra.join();
		// Called off the server thread, recarregar must return the string fora_da_thread. estado,
		// called on the test's own thread, must answer with the map state.
		assertEquals("fora_da_thread", fora[0]);
	}
}
