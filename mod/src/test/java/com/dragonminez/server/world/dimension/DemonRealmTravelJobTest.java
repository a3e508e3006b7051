/*
 * Drives the trip into the demon realm end to end. The player completes daima_saga:3 and stands
 * two blocks from a quest NPC whose id is bulma, then runs /dmzreino entrar. After 20 ticks the
 * player must be in DEMON_REALM_KEY, standing at y 601. A 16 by 16 floor at y 600 is placed in the
 * realm first, so the landing has ground. The finally block discards the NPC even when an
 * assertion fails.
 */
package com.dragonminez.server.world.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The Demon Realm trip: past the Daima saga's third step, a player beside Bulma enters the realm and lands on its floor. */
class DemonRealmTravelJobTest {

	@Test
	void aPlayerPastTheSagaStepEntersTheRealmBesideBulma() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "ReinoAberto", 0);
		StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
				.getPlayerQuestData().completeQuest("daima_saga:3");
		// The player is 2 blocks from bulma along x, at the same y and z.
		player.m_6034_(700.5D, 64.0D, 700.5D);
		QuestNPCEntity bulma = MainEntities.QUEST_NPC.get().m_20615_(server.overworld());
		bulma.setNpcId("bulma");
		bulma.m_6034_(702.5D, 64.0D, 700.5D);
		server.overworld().m_7967_(bulma);
		// The realm's landing chunk (the code's anchor 200, 200) with a floor at 600.
		ServerLevel reino = server.m_129880_(DemonRealmDimension.DEMON_REALM_KEY);
		// x and z from 192 to 207 fill chunk 12 on each axis (192 >> 4 = 12), the chunk holding
		// block 200, 200.
		for (int x = 192; x < 208; x++) for (int z = 192; z < 208; z++) reino.m_46597_(new BlockPos(x, 600, z), Blocks.f_50069_.m_49966_());
		try {
			assertEquals(1, Launcher.runCommand(player, "/dmzreino entrar"), Palco.falas(player));
			// The dimension is checked only after 20 server ticks have run past the command.
			Palco.ticks(server, 20);
			assertEquals(DemonRealmDimension.DEMON_REALM_KEY, player.m_9236_().m_46472_(), Palco.falas(player));
			// 601 is one above the floor's blocks at 600.
			assertEquals(601, player.m_20183_().m_123342_());
		} finally {
			bulma.m_146870_();
		}
	}
}
