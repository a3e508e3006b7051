/*
 * Uses pigs as planet creatures, either scaled as fauna at normal rank through
 * ChampionsPlanetPowerApi.scaleEntityHere or left plain. The ledger test posts
 * ChampionsDamageCommittedEvent directly, so the totals come only from these hits. It checks
 * per-player sums, that a plain pig is not tracked, and that a removed pig's totals are dropped
 * after a tick. The posture test deletes dmz_planet_posture and expects it back after 21 ticks.
 */
package com.dragonminez.champions.planet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.planet.ChampionsPlanetPowerApi;
import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** Planet creatures in a fight: the damage ledger sums each player's committed hits, and the posture tick fills in a missing combat profile. */
class PlanetCombateJobTest {

	/**
	 * When escalado is true, the scaling call must return true, so a failed scaling stops the test
	 * here and not at a later assertion.
	 */
	private static LivingEntity bicho(MinecraftServer server, boolean escalado) {
		LivingEntity b = (LivingEntity) EntityType.m_20632_("minecraft:pig").orElseThrow().m_20615_(server.overworld());
		server.overworld().m_7967_(b);
		if (escalado) assertTrue(ChampionsPlanetPowerApi.scaleEntityHere(b.m_20149_(), "fauna", "normal"));
		return b;
	}

	/**
	 * Each hit gets a fresh random id and the label soco. The amount is given as a string so
	 * BigDecimal keeps its exact digits and scale.
	 */
	private static void golpe(ServerPlayer p, LivingEntity alvo, String dano) {
		MinecraftForge.EVENT_BUS.post(new ChampionsDamageCommittedEvent(UUID.randomUUID(), p, alvo,
				new BigDecimal(dano), "soco", p.m_269291_().m_269075_(p)));
	}

	@Test
	void theLedgerSumsEachPlayersHitsOnPlanetCreaturesOnly() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer ana = Palco.jogador(server, "LedgerAna", 0);
		ServerPlayer bia = Palco.jogador(server, "LedgerBia", 0);
		LivingEntity escalado = bicho(server, true);
		LivingEntity comum = bicho(server, false);

		golpe(ana, escalado, "2.5");
		golpe(ana, escalado, "1.25");
		golpe(bia, escalado, "4");
		golpe(ana, comum, "9");
		// 2.5 + 1.25 gives exactly 3.75 with scale 2, and BigDecimal.equals also compares scale,
		// so the expected values are written with the same digits the sums produce.
		assertEquals(new BigDecimal("3.75"), PlanetFightLedger.dealt(escalado.m_20148_(), ana.m_20148_()));
		assertEquals(new BigDecimal("4"), PlanetFightLedger.dealt(escalado.m_20148_(), bia.m_20148_()));
		// Ana's 9-point hit on the plain pig must leave no entry at all.
		assertFalse(PlanetFightLedger.known(comum.m_20148_()), "a plain creature is not tracked");

		escalado.m_146870_();
		// One tick runs after removal before the ledger is checked.
		Palco.ticks(server, 1);
		assertFalse(PlanetFightLedger.known(escalado.m_20148_()), "leaving the level drops its totals");
	}

	@Test
	void aPlanetCreatureMissingItsPostureGetsItBackOnItsTick() {
		MinecraftServer server = Palco.servidor();
		LivingEntity b = bicho(server, true);
		b.getPersistentData().m_128473_("dmz_planet_posture");
		// 21 ticks run before the tag is looked for again.
		Palco.ticks(server, 21);
		assertTrue(b.getPersistentData().m_128441_("dmz_planet_posture"));
	}
}
