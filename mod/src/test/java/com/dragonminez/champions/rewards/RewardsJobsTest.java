/*
 * Tests the reward-choice messages on the server. ganhou builds a connected human with GT and
 * Daima saga completions and sends a REQUEST, which leaves the final-form choice under CHOICE_ID
 * pending in the ledger. sent drains the player's embedded channel and returns every custom
 * payload as text. Each call therefore sees only what arrived since the previous call. The second
 * test answers with a SELECT carrying the ledger's character token and the entry's receipt. It
 * then checks the entry is GRANTED with that option, the "superforms" group is granted, and the
 * reply carries the granted key.
 */
package com.dragonminez.champions.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.forms.ChampionsSagaRewardForms;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.junit.jupiter.api.Test;

/**
 * The reward choice message: a request reconciles the earned final-form choice and lists it with the character's option;
 * selecting that option saves the ledger and grants it.
 */
class RewardsJobsTest {

	@Test
	void theEarnedChoiceIsListedWithItsOptions() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "Escolhe", 0);
		StatsData data = ganhou(server, player);
		// The REQUEST handled in ganhou created this entry; it must still be pending, not chosen.
		RewardChoiceData.Entry entry = data.getPlayerQuestData().getRewardChoices().entry(ChampionsSagaRewardForms.CHOICE_ID);
		assertEquals(RewardChoiceData.State.PENDING, entry.state());

		String snapshot = sent(player);
		// Both the choice id and the human's option must appear in what was sent; the whole
		// snapshot is printed on failure.
		assertTrue(snapshot.contains(ChampionsSagaRewardForms.CHOICE_ID) && snapshot.contains("champions:human_ancestral_spirit"), snapshot);
	}

	@Test
	void choosingTheOptionGrantsIt() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "Escolhido", 0);
		StatsData data = ganhou(server, player);
		RewardChoiceData ledger = data.getPlayerQuestData().getRewardChoices();
		// Drains the REQUEST reply, so the final sent call holds only what the SELECT produced.
		sent(player);
		// Without the pause the SELECT could arrive inside the 100 ms window after the REQUEST.
		Thread.sleep(150); // the server takes one reward message per player every 100 ms

		// SELECT echoes back the character token and the entry's receipt as the server left them
		// in the ledger, and names the option to take.
		NetworkHandler.sendToServer(new RewardChoiceActionC2S(RewardChoiceActionC2S.Action.SELECT, ledger.characterToken(),
				ChampionsSagaRewardForms.CHOICE_ID, ledger.entry(ChampionsSagaRewardForms.CHOICE_ID).receipt(), "champions:human_ancestral_spirit", 2));
		Palco.ticks(server, 1);
		RewardChoiceData.Entry entry = ledger.entry(ChampionsSagaRewardForms.CHOICE_ID);
		assertEquals(RewardChoiceData.State.GRANTED, entry.state());
		assertEquals("champions:human_ancestral_spirit", entry.optionId());
		assertTrue(ChampionsSagaRewardForms.hasGrantedGroup(data, "superforms"));
		// The granted key must be in the SELECT reply, so the client is told, not only the ledger
		// changed.
		assertTrue(sent(player).contains("gui.dragonminez.rewards.granted"));
	}

	/** A human who finished the GT and Daima sagas, connected, after asking for the reward list. */
	private static StatsData ganhou(MinecraftServer server, ServerPlayer player) {
		Palco.remetente(player);
		// The connection of the new listener sits on an embedded channel, which sent later reads
		// outbound messages from.
		new ServerGamePacketListenerImpl(server, player).connection.channel();
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow();
		data.getCharacter().setRace("human");
		RewardChoiceData ledger = data.getPlayerQuestData().getRewardChoices();
		// Completions gt_saga:1..46 and daima_saga:1..17 are recorded straight on the ledger, with
		// no quest actually played.
		for (int i = 1; i <= 46; i++) ledger.recordQuestCompletion("gt_saga:" + i);
		for (int i = 1; i <= 17; i++) ledger.recordQuestCompletion("daima_saga:" + i);

		NetworkHandler.sendToServer(new RewardChoiceActionC2S(RewardChoiceActionC2S.Action.REQUEST, "", "", "", "", 1));
		Palco.ticks(server, 1);
		return data;
	}

	/** What the player's connection was sent since the last call, as text. */
	private static String sent(ServerPlayer player) {
		EmbeddedChannel connection = (EmbeddedChannel) player.connection.connection.channel();
		StringBuilder b = new StringBuilder();
		// readOutbound removes each message and returns null once the queue is empty, which ends
		// the loop and clears it for the next call.
		for (Object out; (out = connection.readOutbound()) != null; ) {
			if (out instanceof ClientboundCustomPayloadPacket p) {
				ByteBuf data = p.m_132045_();
				// ISO-8859-1 maps each byte to one character, so binary bytes in the payload do
				// not break the text and ASCII ids still show; this read leaves the reader index
				// unmoved.
				b.append(data.toString(data.readerIndex(), data.readableBytes(), StandardCharsets.ISO_8859_1)).append('\n');
			}
		}
		return b.toString();
	}
}
