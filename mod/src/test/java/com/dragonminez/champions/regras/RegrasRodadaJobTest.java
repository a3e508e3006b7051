/*
 * Checks the between-rounds restore and the freeze. The first test binds a player to duplasZ and
 * drains him. It then calls restaurarRodada with a health share of 0 and a Ki share of 100, and
 * afterwards with COMPLETO, which must bring health to its maximum. The second test gives a frozen
 * player a connection and queues a move packet of 3 blocks along x onto the server. After two
 * ticks his x must be back where it started. The binding key is released after each test.
 */
package com.dragonminez.champions.regras;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.regras.api.ChampionsRegrasApi;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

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
		// Health 2, energy 0 and a knockdown are each set away from their normal values, so every
		// part of the restore shows in the assertions.
		p.m_21153_(2.0F);
		d.getResources().setCurrentEnergy(0);
		d.getStatus().setKnockedDown(true);

		// no health share: health stays as it is, Ki is refilled
		ChampionsRegrasApi.restaurarRodada(p, new RestauroOpcoes(0, 100, true, true, true, true));
		assertEquals(2.0F, p.m_21223_());
		// A Ki share of 100 means a full refill: current energy equals the maximum.
		assertEquals(d.getMaxEnergy(), d.getResources().getCurrentEnergy(), 1e-6);
		assertFalse(d.getStatus().isKnockedDown());

		// COMPLETO also covers health, which the 0 share left at 2.
		ChampionsRegrasApi.restaurarRodada(p, RestauroOpcoes.COMPLETO);
		assertEquals(p.m_21233_(), p.m_21223_());
	}

	@Test
	void aFrozenPlayerWhoMovesDuringATickIsPulledBack() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Congelado", 0);
		// The new listener gives the player a connection whose handler processes the move packet
		// below.
		new ServerGamePacketListenerImpl(server, p);
		double x = p.m_20185_();
		ChampionsRegrasApi.congelar(p.m_20148_(), true);
		try {
			// the move arrives while the tick runs
			server.m_6937_(() -> p.connection.m_7185_(new ServerboundMovePlayerPacket.Pos(x + 3.0, p.m_20186_(), p.m_20189_(), false)));
			Palco.ticks(server, 2);
			// Within 0.01 of the starting x, not 3 blocks away, so the move was undone rather than
			// kept.
			assertEquals(x, p.m_20185_(), 0.01);
		} finally {
			// Unfreezing in finally keeps a failed assertion from leaving this player frozen.
			ChampionsRegrasApi.congelar(p.m_20148_(), false);
		}
	}
}
