/*
 * Checks flight ascension as a client would ask for it. A flying player with full ki sends the
 * ascension message, and the server must charge ki and grant fast flight. A second message sent
 * right after must charge nothing while the recharge runs. Each message is processed on a server
 * tick taken 50 ms after the last one.
 */
package com.dragonminez.champions.voo;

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

/** Ascension in flight (Ctrl+Space): the client's message is granted for ki, then held back by its recharge. */
class VooAscensaoJobTest {

	/**
	 * Sleeping 50 ms before each tick matches the spacing of a running server, since the recharge
	 * is measured in real time.
	 */
	private static void ticks(MinecraftServer server, int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			Thread.sleep(50L);
			Launcher.tick(server);
		}
	}

	@Test
	void ascensionChargesKiAndGrantsFastFlightOnceUntilRecharged() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "Ascendente", 0);
		Palco.remetente(player);
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow();
		stats.getStatus().setHasCreatedCharacter(true);
		stats.getSkills().setSkillLevel("fly", 1);
		stats.getSkills().setSkillActive("fly", true);
		// Maximum energy means the charge can never be refused for lack of ki.
		stats.getResources().setCurrentEnergy(Float.MAX_VALUE);
		player.m_150110_().f_35937_ = true;
		ticks(server, 1);

		// Energy is read just before the message, so the drop measured after one tick comes from
		// the ascension's charge.
		float before = stats.getResources().getCurrentEnergy();
		NetworkHandler.sendToServer(VooC2S.ascensao(0, false, null));
		ticks(server, 1);
		float after = stats.getResources().getCurrentEnergy();
		assertTrue(after < before, "ki charged: " + before + " -> " + after);
		assertTrue(VooServico.concedeRapido(player));

		NetworkHandler.sendToServer(VooC2S.ascensao(0, false, null));
		ticks(server, 1);
		float third = stats.getResources().getCurrentEnergy();
		// The check uses >= rather than equality, because ki may regenerate during the tick while
		// no new charge is taken.
		assertTrue(third >= after, "no second charge while recharging: " + after + " -> " + third);
	}
}
