package com.dragonminez.champions.ultimates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.ultimates.ChampionsUltimateTreeApi;
import com.dragonminez.champions.ultimates.net.UltimateTreeActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The ultimates screen's unlock request: bought with a point, refused without one. */
class UltimatesJobsTest {

	@Test
	void theScreensUnlockBuysWithAPointAndIsRefusedWithout() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Ultimo", 0);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		d.getStatus().setHasCreatedCharacter(true);
		String id = p.m_20148_().toString();
		Palco.remetente(p);

		NetworkHandler.sendToServer(new UltimateTreeActionC2S(UltimateTreeActionC2S.UNLOCK, "calmaria_ultimate"));
		assertFalse(ChampionsUltimateTreeApi.owns(id, "calmaria_ultimate"));
		d.getUltimateTree().adjustPoints(1);
		NetworkHandler.sendToServer(new UltimateTreeActionC2S(UltimateTreeActionC2S.UNLOCK, "calmaria_ultimate"));
		assertTrue(ChampionsUltimateTreeApi.owns(id, "calmaria_ultimate"));
		assertEquals(0, d.getUltimateTree().free());
		assertTrue(d.getTechniques().hasPersonalTechnique("calmaria_ultimate"));
	}
}
