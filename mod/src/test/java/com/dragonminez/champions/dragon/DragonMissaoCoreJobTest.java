package com.dragonminez.champions.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.api.ChampionsDragonApi;
import com.dbchampions.core.server.dragon.DragonCycle;
import com.dragonminez.champions.Palco;
import com.dragonminez.champions.dragon.cena.CenaDragao;
import com.dragonminez.champions.dragon.cena.DragonBallBlocksHuntTest;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Core DRAGON_SUMMON missions: the dragon appearing at the altar credits the summoner's mission, not a bystander's. */
class DragonMissaoCoreJobTest {

	private static final String MISSAO = "gt_saga:31";

	private static PlayerQuestData missoes(ServerPlayer p) {
		return StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getPlayerQuestData();
	}

	@Test
	void onlyTheAltarSummonerGetsTheMissionCredit(@TempDir Path dir) throws Exception {
		// GT 31 has its own mission balls and hunt by default; with both off the server's real summon counts for it.
		Path cena = dir.resolve("cena_dragao.json");
		Files.writeString(cena, "{\"esferasMissao\": {\"ativo\": false}, \"caca\": {\"ativo\": false}}");
		CenaDragao.usarArquivo(cena);
		try {
			MinecraftServer server = DragonBallBlocksHuntTest.start("[]");
			try {
				ServerPlayer hunter = DragonBallBlocksHuntTest.hunter(server);
				ServerPlayer outro = Palco.jogador(server, "DragaoOutro", 0);
				// The bystander waits where the hunter started, away from the balls (at the spawn he could pick one up).
				outro.m_6021_(200.5, 64, 200.5);
				for (ServerPlayer p : new ServerPlayer[] {hunter, outro}) {
					StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getStatus().setHasCreatedCharacter(true);
					missoes(p).acceptQuest(MISSAO);
				}
				DragonBallBlocksHuntTest.hunt(server, hunter, () -> { });
				// The core opens the selection on a 10-tick beat; the credit is handed to the following tick.
				Palco.ticks(server, 12);
				assertEquals(DragonCycle.Phase.SELECTION, ChampionsDragonApi.snapshot("earth").phase());
				assertTrue(missoes(hunter).isQuestCompleted(MISSAO) || missoes(hunter).getObjectiveProgress(MISSAO, 0) >= 1,
						"summoner not credited");
				assertFalse(missoes(outro).isQuestCompleted(MISSAO), "bystander credited");
				assertEquals(0, missoes(outro).getObjectiveProgress(MISSAO, 0));
			} finally {
				DragonBallBlocksHuntTest.stop(server);
			}
		} finally {
			CenaDragao.usarArquivo(null);
		}
	}
}
