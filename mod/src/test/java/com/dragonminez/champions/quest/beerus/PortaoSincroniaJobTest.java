/*
 * Checks that, while the gate quest is accepted, a periodic sync keeps the form skill from the
 * Beerus saga config in line with the Divine Form gate. The skill is set by hand before the race's
 * rite and must be back at 0 after one sync interval. After the rite's completion event is posted,
 * it must be 1.
 */
package com.dragonminez.champions.quest.beerus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** While the gate quest runs, the form skill follows the Divine Form gate: taken back before the rite, given once it is done. */
class PortaoSincroniaJobTest {

	@Test
	void theFormSkillFollowsTheGateWhileTheGateQuestRuns() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer goku = Palco.jogador(server, "GateSaiyan", 0);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, goku).orElseThrow();
		data.getStatus().setHasCreatedCharacter(true);
		data.getCharacter().setRace("saiyan");
		// Only a player with this quest accepted is synced.
		data.getPlayerQuestData().acceptQuest(PortaoSincronia.QUEST_PORTAO);
		String skill = BeerusSagaConfig.get().portao.skillForma;
		// The sync interval is at least 5 ticks: a configured 0 or 3 becomes 5, and waiting
		// interval + 1 ticks then covers one full run.
		int intervalo = Math.max(5, BeerusSagaConfig.get().portao.sincroniaTiques);

		// The skill is granted by hand so that its removal can be seen.
		data.getSkills().setSkillLevel(skill, 1);
		Palco.ticks(server, intervalo + 1);
		assertEquals(0, data.getSkills().getSkillLevel(skill), "no gate yet, no form skill");

		// Completing the saiyan rite for this saiyan player opens the gate.
		MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(goku, "beerus_rito_saiyan", null, List.of()));
		Palco.ticks(server, intervalo + 1);
		assertEquals(1, data.getSkills().getSkillLevel(skill));
	}
}
