/*
 * Checks what the quest dialogue and master screens send. Each built message is encoded into a
 * FriendlyByteBuf and its fields are read back in write order. SCREEN is one shared dialogue for
 * roshi, with one quest to turn in, one on offer and one under way. options() builds the list for
 * the same quests through the static factory, so index 0 is turn-in, 1 accept, 2 in progress, 3
 * training and 4 goodbye.
 */
package com.dragonminez.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dragonminez.client.gui.quest.QuestNPCDialogueScreen;
import com.dragonminez.common.network.C2S.NPCActionC2S;
import com.dragonminez.common.network.C2S.QuestActionC2S;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

/** What the dialogue and master screens' buttons send. */
class DialogueButtonsTest {

	private static final QuestNPCDialogueScreen SCREEN =
			new QuestNPCDialogueScreen("roshi", List.of("q_offer"), List.of("q_done"), List.of("q_busy"), true, 7);

	private static List<QuestNPCDialogueScreen.Option> options() {
		return QuestNPCDialogueScreen.options(List.of("q_offer"), List.of("q_done"), List.of("q_busy"), true);
	}

	@Test
	void optionsListTurnInsThenOffersThenQuestsUnderWayThenTrainingAndGoodbye() {
		List<QuestNPCDialogueScreen.Kind> kinds = options().stream().map(QuestNPCDialogueScreen.Option::kind).toList();
		assertEquals(List.of(QuestNPCDialogueScreen.Kind.TURN_IN, QuestNPCDialogueScreen.Kind.ACCEPT,
				QuestNPCDialogueScreen.Kind.IN_PROGRESS, QuestNPCDialogueScreen.Kind.TRAINING,
				QuestNPCDialogueScreen.Kind.GOODBYE), kinds);
		// The quest under way, at index 2, is listed but not enabled.
		assertFalse(options().get(2).enabled());
	}

	@Test
	void acceptingStartsTheQuest() {
		FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
		// The reads follow the write order: action type, quest id, then a second string, which is
		// empty for START.
		QuestActionC2S.encode(SCREEN.message(options().get(1)), buf);
		assertEquals(QuestActionC2S.ActionType.START, buf.m_130066_(QuestActionC2S.ActionType.class));
		assertEquals("q_offer", buf.m_130277_());
		assertEquals("", buf.m_130277_());
	}

	@Test
	void turningInNamesTheNpc() {
		FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
		QuestActionC2S.encode(SCREEN.message(options().get(0)), buf);
		assertEquals(QuestActionC2S.ActionType.TURN_IN, buf.m_130066_(QuestActionC2S.ActionType.class));
		assertEquals("q_done", buf.m_130277_());
		// For TURN_IN the second string carries the screen's NPC id, where START left it empty.
		assertEquals("roshi", buf.m_130277_());
	}

	@Test
	void goodbyeSendsNothing() {
		// Goodbye, at index 4, builds no message, so nothing is encoded.
		assertNull(SCREEN.message(options().get(4)));
	}

	@Test
	void aMastersTrainingAsksPopoForTheShadowAndHealersHeal() {
		// roshi has exactly one service, shadow training through popo at 1; dende's second service
		// names dende itself. The encoded message reads back as popo, then the 1.
		assertEquals(List.of(new MastersSkillsScreen.Service("shadow_training", "popo", 1)), MastersSkillsScreen.services("roshi"));
		assertEquals("dende", MastersSkillsScreen.services("dende").get(1).npcId());
		FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
		NPCActionC2S.encode(MastersSkillsScreen.message(MastersSkillsScreen.services("roshi").get(0)), buf);
		assertEquals("popo", buf.m_130277_());
		assertEquals(1, buf.m_130242_());
	}
}
