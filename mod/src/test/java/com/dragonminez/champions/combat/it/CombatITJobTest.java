/*
 * Checks that a hit links two fighters for combat transmission, and that the tap message then
 * carries the attacker to within 4 blocks of the linked partner. lutador places each fighter along
 * x with the CombatITService.TECNICA skill: goku at 0, cell 20 away on one side and longe 20 away
 * on the other. Because cell and longe are equally far, only the hit decides who is linked. The
 * tap goes out with goku as sender, and the code waits up to 100 ticks for the distance to close.
 */
package com.dragonminez.champions.combat.it;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.combat.it.net.CombatITTapC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

import org.junit.jupiter.api.Test;

/** Combat transmission: a hit links two fighters, and the tap then takes the attacker next to the linked partner. */
class CombatITJobTest {

	private static ServerPlayer lutador(MinecraftServer server, String nome, double x) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		p.m_6034_(x, 64.0D, 0.0D);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		d.getResources().refill();
		d.getSkills().setSkillLevel(CombatITService.TECNICA, 1);
		return p;
	}

	@Test
	void aHitLinksTheFightersAndTheTapTravelsToThePartner() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer goku = lutador(server, "ITGoku", 0.0D);
		ServerPlayer cell = lutador(server, "ITCell", 20.0D);
		ServerPlayer longe = lutador(server, "ITLonge", -20.0D);
		assertFalse(CombatITService.ehParceiro(goku, cell));
		// The hit is a posted LivingDamageEvent of 3.0 from goku on cell.
		MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(cell, goku.m_269291_().m_269075_(goku), 3.0F));
		assertTrue(CombatITService.ehParceiro(goku, cell));
		// longe is just as far away but was never hit, so it must stay unlinked.
		assertFalse(CombatITService.ehParceiro(goku, longe));

		Palco.remetente(goku);
		NetworkHandler.sendToServer(new CombatITTapC2S(cell.m_19879_()));
		// Right after the tap, goku is in preparation rather than already next to cell.
		assertTrue(CombatITService.emPreparo(goku));
		for (int i = 0; i < 100 && goku.m_20270_(cell) > 4.0F; i++) {
			// Sleeps 50 ms per tick, the length of a tick on a server running 20 ticks per second.
			Thread.sleep(50);
			Palco.ticks(server, 1);
		}
		// On failure, the message reports the final distance.
		assertTrue(goku.m_20270_(cell) <= 4.0F, "distance " + goku.m_20270_(cell));
	}
}
