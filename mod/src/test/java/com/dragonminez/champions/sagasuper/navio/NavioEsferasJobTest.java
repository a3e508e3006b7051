/*
 * Checks the ship's sphere hunt. Staff anchor the ship at 6000 64 6000, and a player accepts the
 * configured sphere mission. NavioEsferas then gives his context, and NavioEsferasRegras picks the
 * first sphere visible at step 0 as the target. A normal player held at that point through server
 * ticks gets the sphere's bit in his mask and an item in slot 0. A spectator advanced through
 * NavioEsferas.passo gets no bit. Each test swaps the config to a temp file and in finally resets
 * it and loads the default again.
 */
package com.dragonminez.champions.sagasuper.navio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** While the ship's sphere mission runs, a player who walks into a sphere finds it: it is kept in his data and handed to him. */
class NavioEsferasJobTest {

	@Test
	void walkingIntoASphereFindsIt() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "SphereAnchor", 2);
		ServerPlayer goku = Palco.jogador(server, "SphereWalker", 0);
		Path pasta = Files.createTempDirectory("navio");
		// The file is not created beforehand; the anchor command writes to this temp path, so the
		// real config is not touched.
		NavioSagaConfig.usarArquivo(pasta.resolve("navio_saga.json"));
		try {
			assertEquals(1, Launcher.runCommand(staff, "/dmzsaga navio ancora 6000 64 6000"));
			String missao = NavioSagaConfig.get().esferas.missao;
			StatsProvider.get(StatsCapability.INSTANCE, goku).orElseThrow().getPlayerQuestData().acceptQuest(missao);
			NavioEsferas.Contexto c = NavioEsferas.contexto(goku);
			// A null context means the hunt does not run for this player, which would end the test
			// here.
			assertNotNull(c, "the sphere hunt runs for a player on the mission");
			// Only the first sphere visible at step 0 for the current objective is used.
			NavioEsferasRegras.Esfera esfera = NavioEsferasRegras.visiveis(0, c.lista(), c.objetivoAtual()).get(0);

			// The inventory check before the loop must find nothing, so the item found in slot 0
			// afterwards can only come from the hunt.
			assertTrue(goku.m_150109_().m_36056_().m_41619_());
			// Held where the sphere floats (nothing to stand on there).
			goku.m_20242_(true);
			// Twenty ticks, with the player moved back onto the sphere's point before each one so
			// he stays in range for every tick.
			for (int i = 0; i < 20; i++) {
				goku.m_6021_(esfera.x(), esfera.y(), esfera.z());
				Launcher.tick(server);
			}
			// Bit i of the mask stands for the sphere with indice i, and masking isolates it from
			// any other found spheres. For example, indice 2 gives 1 << 2 = 4.
			assertEquals(1 << esfera.indice(), NavioEsferas.mascara(goku, missao) & (1 << esfera.indice()),
					esfera + " " + goku.m_20182_() + " " + Palco.falas(goku));
			assertFalse(goku.m_150109_().m_8020_(0).m_41619_(), "the found sphere is handed to the player");
		} finally {
			// Null undoes the temp path, and carregar reads the default again so the anchor
			// written here does not stay in memory.
			NavioSagaConfig.usarArquivo(null);
			NavioSagaConfig.carregar();
		}
	}

	@Test
	void aSpectatorNearASphereDoesNotFindItByTheNet() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "NetAnchor", 2);
		ServerPlayer olho = Palco.jogador(server, "NetSpectator", 0);
		Path pasta = Files.createTempDirectory("navio");
		NavioSagaConfig.usarArquivo(pasta.resolve("navio_saga.json"));
		try {
			assertEquals(1, Launcher.runCommand(staff, "/dmzsaga navio ancora 6000 64 6000"));
			String missao = NavioSagaConfig.get().esferas.missao;
			StatsProvider.get(StatsCapability.INSTANCE, olho).orElseThrow().getPlayerQuestData().acceptQuest(missao);
			NavioEsferas.Contexto c = NavioEsferas.contexto(olho);
			NavioEsferasRegras.Esfera esfera = NavioEsferasRegras.visiveis(0, c.lista(), c.objetivoAtual()).get(0);
			// Spectator mode is set after the mission is accepted and before the player is put on
			// the sphere.
			olho.m_143403_(GameType.SPECTATOR);
			olho.m_6021_(esfera.x(), esfera.y(), esfera.z());
			// The net needs 60 s in range; each step counts at most 2 s.
			for (long ms = 0; ms <= 70_000; ms += 2_000) NavioEsferas.passo(olho, ms);
			// The loop makes 36 steps from 0 to 70 000 ms, more than the 60 s the net needs. A
			// zero mask therefore shows the spectator was left out, not that time ran short.
			assertEquals(0, NavioEsferas.mascara(olho, missao));
		} finally {
			NavioSagaConfig.usarArquivo(null);
			NavioSagaConfig.carregar();
		}
	}
}
