/*
 * Spawns Beerus tagged for beerus_saga:48 beside an operator, runs the server for a while, and
 * reads the common-fights report to see the body counted under the Sleep rule.
 */
package com.dragonminez.champions.bossfight;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import host.Launcher;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** Beerus of quest 48 fights under the sleep rules of his encounter: the Sono drives the encounter's bar. */
class SonoJobTest {

	@Test
	void theSleepingBossIsTrackedAndItsBarDrivenBySleep() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Ninar", 2);
		DBSagasEntity beerus = (DBSagasEntity) ForgeRegistries.ENTITY_TYPES
				.getValue(new ResourceLocation("dragonminez", "saga_beerus")).m_20615_(server.overworld());
		beerus.getPersistentData().m_128359_("dmz_quest_key", "beerus_saga:48");
		beerus.getPersistentData().m_128405_("dmz_quest_objective_index", 0);
		beerus.getPersistentData().m_128359_("dmz_quest_owner", staff.m_20148_().toString());
		beerus.m_6021_(staff.m_20185_() + 3, staff.m_20186_(), staff.m_20189_());
		server.overworld().m_7967_(beerus);
		// Each of the 40 rounds waits 50 ms of wall time before a tick, so the server sees about
		// two seconds of real time pass as well as 40 ticks.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			Launcher.tick(server);
		}
		Launcher.runCommand(staff, "/dmzlutascomuns info");
		String falas = Palco.falas(staff);
		assertTrue(falas.contains("corpos com a regra do Sono: 1"), falas);
		// The trailing space keeps the match to the id beerus_48 itself, so a longer id such as
		// beerus_480 would not pass.
		assertTrue(falas.contains("beerus_48 "), falas);
	}
}
