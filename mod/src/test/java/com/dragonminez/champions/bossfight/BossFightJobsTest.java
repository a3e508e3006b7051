/*
 * Drives the boss-fight feature on a running server: a saga body carrying quest tags is spawned
 * beside a staff player, given a few ticks, then checked through BossFightService and the
 * /dmzbossfight commands. The second test only reads the info output of the common-fights bridge
 * and the four showcase bridges, and checks that a level-0 player is refused.
 */
package com.dragonminez.champions.bossfight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import host.Launcher;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** A quest-tagged saga body opens its boss encounter; staff inspect it and set its life; the bridges answer. */
class BossFightJobsTest {

	/**
	 * Palco.ticks(server, 3) gives the server time to attach an encounter to the new body. The
	 * info line must then pair the encounter id frieza_ginyu with the quest key set in the tags,
	 * the same mapping SagaEncontrosTest reads from BossFightDefs.
	 */
	@Test
	void aQuestBossOpensItsEncounterAndStaffSetItsLife() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Mestre", 2);
		DBSagasEntity ginyu = (DBSagasEntity) ForgeRegistries.ENTITY_TYPES
				.getValue(new ResourceLocation("dragonminez", "saga_ginyu")).m_20615_(server.overworld());
		ginyu.getPersistentData().m_128359_("dmz_quest_key", "frieza_saga:1");
		ginyu.getPersistentData().m_128405_("dmz_quest_objective_index", 0);
		ginyu.getPersistentData().m_128359_("dmz_quest_owner", staff.m_20148_().toString());
		ginyu.m_6021_(staff.m_20185_() + 3, staff.m_20186_(), staff.m_20189_());
		server.overworld().m_7967_(ginyu);
		Palco.ticks(server, 3);

		assertTrue(BossFightService.encontroDoCorpo(ginyu) != null, "sem encontro");
		Launcher.runCommand(staff, "/dmzbossfight info");
		assertTrue(Palco.falas(staff).contains("frieza_ginyu frieza_saga:1"), Palco.falas(staff));
		// The command returns 1 on success. Its effect is pinned only as a 0.5 ratio (±0.01)
		// between the two values the body reports, not as an absolute amount.
		assertEquals(1, Launcher.runCommand(staff, "/dmzbossfight vida 500"));
		assertEquals(0.5f, ginyu.m_21223_() / ginyu.m_21233_(), 0.01f);
	}

	@Test
	void showcaseAndSleepBridgesReportTheirState() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Vitrinista", 2);
		Launcher.runCommand(staff, "/dmzlutascomuns info");
		// A body another fight left with the Sleep rule adds its own line after the header.
		assertTrue(Palco.falas(staff).contains("[lutas comuns] ativo=true sono=true"), Palco.falas(staff));
		for (String c : new String[] {"dmzvitrines", "dmzvitrinesb", "dmzvitrinesc", "dmzvitrinesd"}) {
			Launcher.runCommand(staff, "/" + c + " info");
			assertTrue(Palco.ultima(staff).startsWith("[vitrines"), c + ": " + Palco.ultima(staff));
		}
		// The staff player above is made with a third argument of 2. The same command from a
		// player made with 0 returns 0, so the bridge command is refused at that level.
		assertEquals(0, Launcher.runCommand(Palco.jogador(server, "Curioso", 0), "/dmzlutascomuns info"));
	}
}
