/*
 * Checks that starting a quest sends its story toast by comparing raw outbound packets. The player
 * gets a game connection backed by an embedded channel. The quest START message is handled
 * directly as if it came from him. Each custom payload written to the channel is turned into a
 * string and compared with the expected toast, which is encoded through the same network handler,
 * so a match means identical bytes.
 */
package com.dragonminez.champions.missoes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.network.C2S.QuestActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StoryToastS2C;
import com.dragonminez.common.quest.QuestRegistry;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;

/** A quest taken through the quest message sends its story toast, which the client hands to the mission card. */
class StoryToastJoinTest {

	@Test
	void takingAQuestSendsItsStoryToast() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Storyteller".getBytes(StandardCharsets.UTF_8)), "Storyteller");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		// Building the listener attaches a connection to the player, and its channel is an
		// EmbeddedChannel whose outbound queue can be read back.
		new ServerGamePacketListenerImpl(server, player);
		EmbeddedChannel connection = (EmbeddedChannel) player.connection.connection.channel();

		// The handler is called directly with a server-bound context, so no client is involved.
		QuestActionC2S.handle(new QuestActionC2S(QuestActionC2S.ActionType.START, "saiyan_saga:1", ""),
				() -> new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, player));

		StoryToastS2C expected = new StoryToastS2C(StoryToastS2C.EventType.QUEST_STARTED, "saiyan_saga:1",
				QuestRegistry.getQuest("saiyan_saga:1").getTitle());
		// Encoding the expected toast the same way gives the exact string to look for.
		String wanted = bytes((ClientboundCustomPayloadPacket) NetworkHandler.INSTANCE.toVanillaPacket(expected,
				NetworkDirection.PLAY_TO_CLIENT));
		List<String> sent = new ArrayList<>();
		// Drains the whole outbound queue and skips other packet kinds.
		for (Object out; (out = connection.readOutbound()) != null; ) {
			if (out instanceof ClientboundCustomPayloadPacket packet) sent.add(bytes(packet));
		}
		assertTrue(sent.contains(wanted), "no story toast among " + sent.size() + " messages");
	}

	/**
	 * Joins m_132042_ of the packet, a space, and the hex of the readable bytes of its m_132045_
	 * buffer. hexDump with an explicit index and length leaves the reader index where it was.
	 */
	private static String bytes(ClientboundCustomPayloadPacket packet) {
		ByteBuf data = packet.m_132045_();
		return packet.m_132042_() + " " + ByteBufUtil.hexDump(data, data.readerIndex(), data.readableBytes());
	}
}
