/*
 * In exact mode the player summons a shadow dummy through the summon message, then takes a hit of
 * 1.0e9F sourced from that shadow. The checks expect the owner alive at exactly 1 exact health and
 * knocked down, the shadow entity reporting m_213877_ true, and the stored active shadow UUID
 * cleared. The knocked-down flag is reset at the end of the body so the player is not left in that
 * state.
 */
package com.dragonminez.common.numeric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.network.C2S.SummonPlayerShadowDummyC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** The friendly fist: in the EXACT mode the player's own shadow never kills; its lethal blow leaves 1 HP, knocks down and ends the shadow. */
class ShadowKnockdownJobTest {

	@Test
	void theShadowsLethalBlowKnocksItsOwnerDownAtOneHp() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "SombraDono", 0);
		Palco.remetente(p);
		StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		dados.getStatus().setHasCreatedCharacter(true);
		ModoNumerico.com("exact", () -> {
			// 50 goes into the summon message; the UUID of the dummy it creates is stored in the
			// player's status and read back on the next line.
			NetworkHandler.sendToServer(new SummonPlayerShadowDummyC2S(50));
			// Finds the shadow in the overworld by the UUID the summon left in the status, cast to
			// LivingEntity.
			LivingEntity sombra = (LivingEntity) server.overworld().m_8791_(dados.getStatus().getActiveShadowDummyUUID());
			p.f_19802_ = 0;
			// The amount is huge so the blow counts as lethal; the shadow rule must turn it into a
			// knockdown.
			p.m_6469_(p.m_269291_().m_269333_(sombra), 1.0e9F);
			assertTrue(p.m_6084_());
			// Compared with BigDecimal.ONE by value, so 1 and 1.00 both pass.
			assertEquals(0, BigDecimal.ONE.compareTo(ChampionsExactHealthService.current(p)));
			assertTrue(dados.getStatus().isKnockedDown());
			assertTrue(sombra.m_213877_());
			assertNull(dados.getStatus().getActiveShadowDummyUUID());
			dados.getStatus().setKnockedDown(false);
		});
	}
}
