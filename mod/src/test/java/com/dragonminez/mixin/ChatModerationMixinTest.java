/*
 * Adds players straight to a started server's player list, drives the connection's chat handler
 * with hand-built packets, and reads the last message a player received. One test checks that a
 * packet whose signature does not match is still broadcast and that its sender stays connected.
 * The other uses the champions commands to put an admin into the entrance hall, then checks that
 * his chat does not reach the listener while the listener's own chat still does.
 */
package com.dragonminez.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Chat moderation: the mod's mixins on the connection's chat handling (ChatAssinaturaMixin). */
class ChatModerationMixinTest {

	private static ServerPlayer join(MinecraftServer server, String name) {
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
		// nameUUIDFromBytes makes the id a fixed function of the name, so two joins with one name
		// give the same id.
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		return player;
	}

	private static String last(ServerPlayer player) {
		List<Component> received = player.receivedMessages();
		// Returns the empty string when nothing has arrived, so a comparison never fails on an
		// index; otherwise it returns the text of the newest message.
		return received.isEmpty() ? "" : received.get(received.size() - 1).getString();
	}

	@Test
	void aMessageWithABadSignatureIsSentUnsignedInsteadOfKicking() {
		MinecraftServer server = Launcher.start("Visitor").server();
		ServerPlayer talker = join(server, "Talker");

		// The signature cannot match this message; the test expects the connection to survive and
		// the text to arrive as "<Talker> oi".
		talker.connection.handleChat(new ServerboundChatPacket("oi", new MessageSignature(new byte[32])));

		assertTrue(server.getPlayerList().getPlayers().contains(talker));
		assertEquals("<Talker> oi", last(talker));
	}

	@Test
	void aPlayerHeldInTheEntranceHallCannotChat() {
		MinecraftServer server = Launcher.start("Visitor").server();
		ServerPlayer admin = join(server, "HallAdmin");
		server.getPlayerList().op(admin.m_36316_(), 2);
		ServerPlayer listener = join(server, "Listener");
		// The hall's scenario stands outside the overworld.
		admin.m_8999_(server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "otherworld"))),
			0.5, 100, 0.5, 0, 0);
		// The scenario is created, selected and switched on in this order, since usar refers to
		// the name that criar made; testar is the step after which the admin's chat is expected to
		// be held back.
		Launcher.runCommand(admin, "/champions entrada cenario criar salao_chat");
		Launcher.runCommand(admin, "/champions entrada cenario usar salao_chat");
		Launcher.runCommand(admin, "/champions entrada ligar");
		try {
			Launcher.runCommand(admin, "/champions entrada testar");
			// Taken after the commands, so any replies they sent the listener are not mistaken for
			// the admin's chat.
			String before = last(listener);

			admin.connection.handleChat(new ServerboundChatPacket("ola", null));

			// The listener's last message is unchanged, so "ola" never reached him; his own "oi"
			// right after shows the chat path itself still works.
			assertEquals(before, last(listener));
			listener.connection.handleChat(new ServerboundChatPacket("oi", null));
			assertEquals("<Listener> oi", last(listener));
		} finally {
			// An active scenario left behind would open the hall at every later login.
			Launcher.runCommand(admin, "/champions entrada cenario apagar salao_chat");
		}
	}
}
