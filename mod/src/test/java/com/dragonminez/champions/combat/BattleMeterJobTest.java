/*
 * Checks the battle meter through the Forge event bus. The test posts LivingDamageEvent for a hit
 * that player p deals to a zombie, waits 20 ticks, then posts a hit p takes from the zombie, and
 * last a LivingDeathEvent for p. After each event it reads ChampionsBattleMeterService.points for
 * p. The points must rise after each hit and fall to zero at death.
 */
package com.dragonminez.champions.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

import org.junit.jupiter.api.Test;

/** The Ultimates' battle meter: damage dealt and taken fills it, death empties it. */
class BattleMeterJobTest {

	@Test
	void damageFillsTheMeterAndDeathEmptiesIt() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Medidor", 0);
		// The player is marked as having a created character before any event is posted.
		StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(d -> d.getStatus().setHasCreatedCharacter(true));
		Zombie z = EntityType.f_20501_.m_20615_(p.m_284548_());
		assertEquals(0, ChampionsBattleMeterService.points(p));

		// The zombie is the damaged entity and p is the source, so this counts as damage dealt.
		MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(z, p.m_269291_().m_269075_(p), 5.0F));
		int depoisDoGolpe = ChampionsBattleMeterService.points(p);
		assertTrue(depoisDoGolpe > 0);
		// the meter takes one gain per cadence window
		Palco.ticks(server, 20);
		// Now p is the damaged entity and the zombie is the source: damage taken.
		MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(p, p.m_269291_().m_269333_(z), 2.0F));
		assertTrue(ChampionsBattleMeterService.points(p) > depoisDoGolpe);

		MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(p, p.m_269291_().m_269333_(z)));
		// Death brings the meter back to zero, whatever points it held.
		assertEquals(0, ChampionsBattleMeterService.points(p));
	}
}
