/*
 * Equips a Goku soul in the call slot, has the player hit a zombie and fills the charge, then
 * sends the call packet and waits until the zombie's health drops. A second call comes straight
 * after, during the recharge, with the charge set full again. That charge must stay at 1.0, so the
 * refused call spent nothing. The player and the zombie share one level, and the player is the
 * sender of both packets.
 */
package com.dragonminez.champions.almas.servidor.combate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.api.ChampionsAlmaApi;
import com.dbchampions.core.server.soul.SoulService;
import com.dragonminez.champions.Palco;
import com.dragonminez.champions.almas.rede.AlmaAcaoC2S;
import com.dragonminez.champions.almas.rede.AlmaChamarC2S;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/**
 * Calling the soul, as the soul key sends it: with the charge full, the soul in the call slot strikes the mob the player
 * fought; called again during its recharge it does not come, and the charge is kept.
 */
class AlmaChamadoJobTest {

	@Test
	void theCalledSoulStrikesTheFoughtMobThenRecharges() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "ChamadoGoku", 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(d -> d.getStatus().setHasCreatedCharacter(true));
		// The player stands at (0, 64, 0) with yaw -90, which in Minecraft faces +X, so the zombie
		// two blocks along X is in front of him.
		p.m_6034_(0.0D, 64.0D, 0.0D);
		p.m_146922_(-90.0F);
		assertNotNull(SoulService.INSTANCE.receber(p.m_20148_(), "championscore:goku_ssj"));
		String alma = ChampionsAlmaApi.perfil(p).almas().get(0).id();
		Palco.remetente(p);
		NetworkHandler.sendToServer(new AlmaAcaoC2S("equipar", "slot=CHAMADO;alma=" + alma, "chamado-equipar"));

		Zombie z = EntityType.f_20501_.m_20615_(p.m_284548_());
		z.m_6034_(2.0D, 64.0D, 0.0D);
		z.m_21557_(true);
		p.m_284548_().m_7967_(z);
		// A 1-point hit from the player makes the zombie the mob he fought, the one the called
		// soul goes after.
		z.m_6469_(p.m_269291_().m_269075_(p), 1.0F);
		AlmasCombate.definirCarga(p, 1.0F);
		// Health after the player's own hit, so any later drop can only come from the soul.
		float antes = z.m_21223_();

		NetworkHandler.sendToServer(new AlmaChamarC2S(1));
		// Runs at most 40 rounds of one combat clock tick of sleep and one server tick, and stops
		// as soon as the health falls below the recorded value.
		for (int i = 0; i < 40 && z.m_21223_() >= antes; i++) {
			Thread.sleep(ChampionsCombatClock.TICK_MS);
			Palco.ticks(server, 1);
		}
		assertTrue(z.m_21223_() < antes, "the soul struck the mob");

		// The charge is refilled, so a call that did go through would leave it below 1.0 and fail
		// the next check.
		AlmasCombate.definirCarga(p, 1.0F);
		NetworkHandler.sendToServer(new AlmaChamarC2S(2));
		assertEquals(1.0F, AlmasCombate.carga(p), "a call during the recharge is refused");
	}
}
