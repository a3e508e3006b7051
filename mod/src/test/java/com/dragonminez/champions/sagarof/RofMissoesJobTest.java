/*
 * Exercises the shipped Ring of Fire saga on a test server. The mission test takes the player's
 * quest data from his stats capability and completes the Beerus saga directly. It then sends a
 * START action and kills a spawned fighter to finish the first mission. The replay test runs the
 * reprise command and scans overworld entities for the replay mark. The encounter tests read
 * BossFightService descriptions after a few ticks. The last two tests call RepriseTentativa and
 * RofDefinicoes directly, with no commands.
 */
package com.dragonminez.champions.sagarof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.sagarof.missoes.RofDefinicoes;
import com.dragonminez.champions.sagarof.missoes.RofSagaConfig;
import com.dragonminez.champions.sagarof.reprise.RepriseServico;
import com.dragonminez.champions.sagarof.reprise.RepriseTentativa;
import com.dragonminez.common.network.C2S.QuestActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import host.Launcher;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** The shipped rof_saga.json: a RoF mission is taken and won against its saga fighter; Whis's replay opens a boss. */
class RofMissoesJobTest {

	/**
	 * Throws IllegalStateException when the player has no stats capability, so a missing
	 * attachment fails the test at once instead of giving null quest data.
	 */
	private static PlayerQuestData missoes(ServerPlayer p) {
		return StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new).getPlayerQuestData();
	}

	@Test
	void theFirstRingOfFireMissionIsTakenAndWonAfterTheBeerusSaga() {
		MinecraftServer server = Palco.servidor();
		// The shipped saga file must yield exactly 40 quests; the generation test at the end of
		// this class expects the same count.
		assertEquals(40, QuestRegistry.getSaga("rof_saga").getQuests().size());
		ServerPlayer player = Palco.jogador(server, "RofFan", 0);
		Palco.remetente(player);
		PlayerQuestData data = missoes(player);
		// The saga opens once the whole Beerus saga before it is done.
		for (var q : QuestRegistry.getSaga("beerus_saga").getQuests()) data.completeQuest("beerus_saga:" + q.getId());

		// Quest keys join the saga id and the quest id with a colon, the same form used for the
		// beerus_saga keys above.
		NetworkHandler.sendToServer(new QuestActionC2S(QuestActionC2S.ActionType.START, "rof_saga:1", ""));
		assertTrue(data.isQuestAccepted("rof_saga:1"), Palco.falas(player));
		ServerLevel level = server.overworld();
		// The soldier is made from its registry id, placed 3 blocks along x from the player and
		// added to the world. The player then hits it for 1.0E9 damage, so one blow kills it and
		// the kill counts for the accepted mission.
		LivingEntity soldado = (LivingEntity) EntityType.m_20632_("dragonminez:saga_friezasoldier_super_1").orElseThrow().m_20615_(level);
		soldado.m_6034_(player.m_20185_() + 3.0D, player.m_20186_(), player.m_20189_());
		level.m_7967_(soldado);
		soldado.m_6469_(player.m_269291_().m_269075_(player), 1.0E9F);
		assertTrue(data.isQuestCompleted("rof_saga:1"));
	}

	@Test
	void whisReplayOpensAWonBossAndRefusesOneNotWonOrNotListed() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "ReprStaff", 2);
		ServerPlayer player = Palco.jogador(server, "ReprFan", 0);

		// With nothing won yet, rof_golden_r24 is refused as a boss not beaten and rof_sorbet_r25
		// as invalid. Both commands return 0, and each reason is read from the staff's last chat
		// line.
		assertEquals(0, Launcher.runCommand(staff, "/dmzsaga reprise ReprFan rof_golden_r24"));
		assertTrue(Palco.ultima(staff).contains("chefe_nao_vencido"), Palco.ultima(staff));
		assertEquals(0, Launcher.runCommand(staff, "/dmzsaga reprise ReprFan rof_sorbet_r25"));
		assertTrue(Palco.ultima(staff).contains("chefe_invalido"), Palco.ultima(staff));

		// Only completing mission 24 is needed for the golden replay to open; no fight takes
		// place.
		missoes(player).completeQuest("rof_saga:24");
		assertEquals(1, Launcher.runCommand(staff, "/dmzsaga reprise ReprFan rof_golden_r24"), Palco.ultima(staff));
		Entity chefe = null;
		// The replay boss is found by the string stored under RepriseServico.MARCA in its
		// persistent data. If several entities match, the last one scanned is kept.
		for (Entity e : server.overworld().m_8583_()) {
			if ("rof_golden_r24".equals(e.getPersistentData().m_128461_(RepriseServico.MARCA))) chefe = e;
		}
		assertNotNull(chefe, "no replay boss in the world");
		assertEquals("dragonminez:saga_frieza_golden", EntityType.m_20613_(chefe.m_6095_()).toString());
		// The encounter is read only after three server ticks; the next test waits the same three
		// ticks before its check.
		Palco.ticks(server, 3);
		// A replay encounter's description carries the boss id with the _reprise suffix, the
		// sem_fraqueza_do_ouro rule and a brilho= gauge.
		assertTrue(BossFightService.descricoesDo(player).stream().anyMatch(d -> d.contains("rof_golden_r24_reprise")
				&& d.contains("reprise regra=sem_fraqueza_do_ouro") && d.contains("brilho=")), BossFightService.descricoesDo(player).toString());
	}

	@Test
	void aMissionBossJoiningTheWorldOpensItsEncounterWithTheGoldGauge() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "GoldFan", 0);
		ServerLevel level = server.overworld();
		Entity golden = EntityType.m_20632_("dragonminez:saga_frieza_golden").orElseThrow().m_20615_(level);
		golden.m_6034_(player.m_20185_() + 4.0D, player.m_20186_(), player.m_20189_());
		// The three tags tie the boss to mission 24, objective 0 and the player's UUID string.
		// With them, the spawn opens an encounter whose description joins the boss id and the
		// quest key.
		golden.getPersistentData().m_128359_("dmz_quest_key", "rof_saga:24");
		golden.getPersistentData().m_128405_("dmz_quest_objective_index", 0);
		golden.getPersistentData().m_128359_("dmz_quest_owner", player.m_20149_());
		level.m_7967_(golden);
		Palco.ticks(server, 3);
		assertTrue(BossFightService.descricoesDo(player).stream().anyMatch(d -> d.contains("rof_golden_r24 rof_saga:24")
				&& d.contains("brilho=")), BossFightService.descricoesDo(player).toString());
	}

	@Test
	void aLonePlayersReplayKeepsTheTimeStarWhenAnOnlookerFalls() {
		// An attempt on rof_golden_r24 built with the numbers 0 and 60 000. It receives one fall
		// from an unrelated player, then the solo player's participation.
		RepriseTentativa tentativa = new RepriseTentativa("rof_golden_r24", 0L, 60_000L);
		UUID solo = UUID.randomUUID();
		tentativa.caiu(UUID.randomUUID());
		tentativa.participa(solo);
		// Masking with 4 keeps only bit 2, so the test passes only when solo's bits, asked at 1
		// 000, still have that bit set after the onlooker fell.
		assertEquals(4, tentativa.bits(solo, true, 1_000L) & 4);
	}

	@Test
	void aMissionWithANullParallelFlagStillLetsTheWholeSagaBeGenerated() {
		// The default config's first mission gets a JSON null for paralelo. Generation with a
		// filter that accepts every id must still give all 40 missions.
		JsonObject cfg = RofSagaConfig.padrao();
		cfg.getAsJsonArray("missoes").get(0).getAsJsonObject().add("paralelo", JsonNull.INSTANCE);
		assertEquals(40, RofDefinicoes.missoes(cfg, id -> true).size());
	}
}
