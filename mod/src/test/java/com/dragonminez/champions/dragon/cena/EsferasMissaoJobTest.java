/*
 * Checks the gt_saga:31 mission balls on a Palco server. Accepting the mission must scatter balls
 * around the player with none found, and stepping onto the first ball's position must raise the
 * found count to one. A separate check covers the ring centre with no height and no ground. The
 * first test clears the player's mission balls at its end.
 */
package com.dragonminez.champions.dragon.cena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** GT 31's own balls: taking the mission scatters seven around the player, and walking onto one finds it. */
class EsferasMissaoJobTest {

	private static final String MISSAO = "gt_saga:31";

	@Test
	void theBallsAreScatteredAndOneIsFoundOnThePath() {
		MinecraftServer server = Palco.servidor();
		ServerLevel level = server.overworld();
		// Lays a 241 by 241 stone floor at y 63 around 3000, 3000, so the area where balls are
		// scattered around the player has ground.
		for (int x = 2880; x <= 3120; x++) {
			for (int z = 2880; z <= 3120; z++) level.m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
		}
		ServerPlayer p = Palco.jogador(server, "CacadorGt", 0);
		p.m_6021_(3000.5, 64, 3000.5);
		p.m_6853_(true);
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getPlayerQuestData().acceptQuest(MISSAO);
		// Twenty-one ticks give the mission time to scatter its balls.
		Palco.ticks(server, 21);
		EsferasMissaoRegras.Estado est = EsferasMissao.estado(p, MISSAO);
		assertNotNull(est, "no balls were scattered");
		// Right after scattering, the count found is 0.
		assertEquals(0, est.quantas());

		// The position holds x and z only. y is set to 64, on the floor.
		double[] bola = est.posicao(0);
		p.m_6021_(bola[0], 64, bola[1]);
		p.m_6853_(true);
		Palco.ticks(server, 20);
		// One ball counted shows that walking onto its spot picked it up.
		assertEquals(1, EsferasMissao.estado(p, MISSAO).quantas(), Palco.falas(p));
		EsferasMissao.limpar(p, MISSAO);
	}

	@Test
	void aRingCentreWithNoHeightAndNoGroundStaysUnknown() {
		// With NaN height and null ground, centroY returns null instead of a number.
		assertNull(EsferasMissaoRegras.centroY(Double.NaN, null));
	}
}
