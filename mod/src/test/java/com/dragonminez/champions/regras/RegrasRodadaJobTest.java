package com.dragonminez.champions.regras;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.regras.api.ChampionsRegrasApi;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Between rounds a ruled fighter is restored: health and Ki refilled by the given share, a knockdown cleared. */
class RegrasRodadaJobTest {

	@AfterEach
	void soltar() {
		ChampionsRegrasApi.desvincular("rodada_teste");
	}

	@Test
	void theRoundResetRestoresHealthKiAndState() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Rodada", 0);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		ChampionsRegrasApi.vincular("rodada_teste", List.of(p.m_20148_()), RegrasPresets.duplasZ());
		p.m_21153_(2.0F);
		d.getResources().setCurrentEnergy(0);
		d.getStatus().setKnockedDown(true);

		// no health share: health stays as it is, Ki is refilled
		ChampionsRegrasApi.restaurarRodada(p, new RestauroOpcoes(0, 100, true, true, true, true));
		assertEquals(2.0F, p.m_21223_());
		assertEquals(d.getMaxEnergy(), d.getResources().getCurrentEnergy(), 1e-6);
		assertFalse(d.getStatus().isKnockedDown());

		ChampionsRegrasApi.restaurarRodada(p, RestauroOpcoes.COMPLETO);
		assertEquals(p.m_21233_(), p.m_21223_());
	}
}
