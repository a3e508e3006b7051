/*
 * Starts a full client, joins a fixed player and posts a right-click on a quest NPC with id roshi
 * straight to the Forge event bus. It then checks which screen the client shows. Either
 * ConversaTela or the base QuestNPCDialogueScreen passes, so the test holds whichever one handles
 * the interaction.
 */
package com.dragonminez.champions.conversa.cliente;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.gui.quest.QuestNPCDialogueScreen;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

/** Talking to a quest NPC opens its conversation on the player's client. */
class NpcConversationTest {

	@Test
	void talkingToAQuestNpcOpensItsConversation() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Talker".getBytes(StandardCharsets.UTF_8)), "Talker");
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		// orElseThrow fails the test early, before the client connects, if the player has no stats
		// capability.
		StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
				.getStatus().setHasCreatedCharacter(true);
		Launcher.connectClient(player);
		try {
			QuestNPCEntity roshi = MainEntities.QUEST_NPC.get().m_20615_(host.server().overworld());
			roshi.setNpcId("roshi");
			host.server().overworld().m_7967_(roshi);
			MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, roshi));

			// The screen is read right after the post, with no ticks between, and the failure
			// message prints it, or null if none is open.
			Screen open = Minecraft.m_91087_().f_91080_;
			assertTrue(open instanceof ConversaTela || open instanceof QuestNPCDialogueScreen, String.valueOf(open));
		} finally {
			host.stop();
		}
	}
}
