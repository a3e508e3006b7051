/*
 * Checks that RewardChoicePersistence.schedule writes the player's quest data to his .dat file
 * within the next ticks. A connected human records 46 GT and 17 Daima saga completions, and a
 * REQUEST gives the ledger its entries. One more completion then makes memory differ from disk.
 * After the save is scheduled and two ticks pass, the in-memory PlayerQuestData tag must equal the
 * tag questOnDisk reads back from ForgeCaps under the stats capability id.
 */
package com.dragonminez.champions.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.io.File;
import java.io.IOException;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

/** Save checkpoints: a ledger change whose save is scheduled is written to the player's file on the next server tick. */
class RewardsCheckpointJobTest {

	@Test
	void aScheduledLedgerSaveIsWrittenOnTheNextTick() throws IOException {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer player = Palco.jogador(server, "GuardaEscolha", 0);
		Palco.remetente(player);
		// A new listener gives the player a connection, so the server's reply to the REQUEST has
		// somewhere to go.
		new ServerGamePacketListenerImpl(server, player).connection.channel();
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow();
		data.getCharacter().setRace("human");
		RewardChoiceData ledger = data.getPlayerQuestData().getRewardChoices();
		for (int i = 1; i <= 46; i++) ledger.recordQuestCompletion("gt_saga:" + i);
		for (int i = 1; i <= 17; i++) ledger.recordQuestCompletion("daima_saga:" + i);
		// A REQUEST with its text fields empty asks for the list; handling it is what fills the
		// ledger's entries, checked right after.
		NetworkHandler.sendToServer(new RewardChoiceActionC2S(RewardChoiceActionC2S.Action.REQUEST, "", "", "", "", 1));
		Palco.ticks(server, 1);
		assertFalse(ledger.entries().isEmpty());

		ledger.recordQuestCompletion("daima_saga:18");
		// Disk must differ before the save is scheduled; otherwise the final equality would pass
		// without any write.
		assertFalse(data.save().m_128423_("PlayerQuestData").equals(questOnDisk(server, player)));
		RewardChoicePersistence.schedule(player, data);
		// Two ticks give the scheduled save its next tick plus one spare.
		Palco.ticks(server, 2);
		assertEquals(data.save().m_128423_("PlayerQuestData"), questOnDisk(server, player));
	}

	private static Tag questOnDisk(MinecraftServer server, ServerPlayer player) throws IOException {
		// The file is the player's UUID plus ".dat" inside the world folder the server resolves,
		// read as compressed NBT.
		File file = server.m_129843_(LevelResource.f_78176_).resolve(player.m_20148_() + ".dat").toFile();
		return NbtIo.m_128937_(file).m_128469_("ForgeCaps").m_128469_(StatsProvider.ID.toString()).m_128423_("PlayerQuestData");
	}
}
