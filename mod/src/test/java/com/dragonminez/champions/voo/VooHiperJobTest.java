/*
 * Tests hyper flight. The helper brings a flying player into boost. askHiper then reports a
 * boosting, supersonic state and asks for hyper in the same tick. The request is granted only
 * after more than HIPER_BOOST_MIN ticks of boost, and it is refused when asked right after the
 * boost starts.
 */
package com.dragonminez.champions.voo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.voo.network.VooC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Hyper flight: asked through the client's message, granted only after a sustained supersonic boost. */
class VooHiperJobTest {

	/** One server tick as a running server has it, 50 ms after the one before. */
	private static void ticks(MinecraftServer server, int n) throws InterruptedException {
		// Each tick follows a 50 ms sleep, so timers kept in real time advance as they would on a
		// live server.
		for (int i = 0; i < n; i++) {
			Thread.sleep(50L);
			Launcher.tick(server);
		}
	}

	/**
	 * Returns a player already confirmed as boosting, with fly active and maximum energy, so that
	 * only the timing of the hyper request varies between tests.
	 */
	private static ServerPlayer boosting(MinecraftServer server, String name) throws InterruptedException {
		ServerPlayer player = Palco.jogador(server, name, 0);
		Palco.remetente(player);
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow();
		stats.getStatus().setHasCreatedCharacter(true);
		stats.getSkills().setSkillLevel("fly", 1);
		stats.getSkills().setSkillActive("fly", true);
		stats.getResources().setCurrentEnergy(Float.MAX_VALUE);
		player.m_150110_().f_35937_ = true;
		ticks(server, 1);
		NetworkHandler.sendToServer(VooC2S.boost(true));
		ticks(server, 1);
		assertTrue(VooServico.boosting(player));
		return player;
	}

	private static void askHiper(MinecraftServer server) throws InterruptedException {
		// The state message goes out before the hyper request, so the server sees both the boost
		// and supersonic flags when it decides on the request.
		NetworkHandler.sendToServer(VooC2S.estado(0f, VooRegras.FLAG_BOOST | VooRegras.FLAG_SUPERSONICO));
		NetworkHandler.sendToServer(VooC2S.hiper(true));
		ticks(server, 1);
	}

	@Test
	void hiperIsGrantedAfterASustainedSupersonicBoost() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = boosting(server, "Hipersonico");
		// One tick more than HIPER_BOOST_MIN makes the boost long enough when the request arrives.
		ticks(server, VooRegras.HIPER_BOOST_MIN + 1);
		askHiper(server);
		assertTrue(VooServico.hiper(player));
	}

	@Test
	void hiperAskedTooSoonAfterTheBoostIsRefused() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = boosting(server, "Apressado");
		askHiper(server);
		// The extra ticks give any late grant time to show, so the refusal is not just a result
		// read too early.
		ticks(server, 2);
		assertFalse(VooServico.hiper(player));
	}
}
