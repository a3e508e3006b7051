/*
 * Checks the ultimates screen's unlock packet and the addon facades on a test server. The first
 * test sends the unlock request for calmaria_ultimate twice through NetworkHandler, once with no
 * point and once after adding a point. It checks ownership by UUID string, the spent point and the
 * new personal technique. The second test grants the first listed divine ultimate by name, spawns
 * a zombie and asks the director API to rehearse that ultimate's technique against it.
 */
package com.dragonminez.champions.ultimates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.ultimates.ChampionsUltimateTreeApi;
import com.dragonminez.champions.ultimates.divinas.diretor.api.ChampionsDiretorApi;
import com.dragonminez.champions.ultimates.divinas.familias.api.ChampionsUltimatesDivinasApi;
import com.dragonminez.champions.ultimates.net.UltimateTreeActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** The ultimates screen's unlock request, bought with a point and refused without one, and the addon facades. */
class UltimatesJobsTest {

	@Test
	void theScreensUnlockBuysWithAPointAndIsRefusedWithout() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Ultimo", 0);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		d.getStatus().setHasCreatedCharacter(true);
		// Ownership queries take the player's UUID as a string, not their name.
		String id = p.m_20148_().toString();
		// After this call the test expects packets sent with sendToServer to be handled for p.
		Palco.remetente(p);

		NetworkHandler.sendToServer(new UltimateTreeActionC2S(UltimateTreeActionC2S.UNLOCK, "calmaria_ultimate"));
		// With zero free points the first unlock request must leave the ultimate unowned.
		assertFalse(ChampionsUltimateTreeApi.owns(id, "calmaria_ultimate"));
		// Exactly one point is added, so after the second request free must be back at 0.
		d.getUltimateTree().adjustPoints(1);
		NetworkHandler.sendToServer(new UltimateTreeActionC2S(UltimateTreeActionC2S.UNLOCK, "calmaria_ultimate"));
		assertTrue(ChampionsUltimateTreeApi.owns(id, "calmaria_ultimate"));
		assertEquals(0, d.getUltimateTree().free());
		// The purchase must also place the ultimate among the player's personal techniques.
		assertTrue(d.getTechniques().hasPersonalTechnique("calmaria_ultimate"));
	}

	@Test
	void anAddonGrantsADivineUltimateAndRehearsesIt() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Ensaiador", 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new)
				.getStatus().setHasCreatedCharacter(true);
		// The first id of the comma-separated list is used, so the list must hold at least one id.
		String divina = ChampionsUltimatesDivinasApi.ids().split(",")[0];
		assertFalse(ChampionsUltimatesDivinasApi.tem("Ensaiador", divina));
		// On failure the facade's last error text becomes the assertion message.
		assertTrue(ChampionsUltimatesDivinasApi.conceder("Ensaiador", divina), ChampionsUltimatesDivinasApi.ultimoErro());
		assertTrue(ChampionsUltimatesDivinasApi.tem("Ensaiador", divina));

		Zombie alvo = EntityType.f_20501_.m_20615_(p.m_284548_());
		alvo.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_() + 4.0);
		p.m_284548_().m_7967_(alvo);
		// The rehearsal targets the spawned zombie; the director's last error is reported if it
		// fails.
		assertTrue(ChampionsDiretorApi.ensaiar("Ensaiador", ChampionsUltimatesDivinasApi.tecnica(divina), alvo.m_20149_()),
			ChampionsDiretorApi.ultimoErro());
	}
}
