/*
 * Runs /dmzrosto as a level-2 player against another player, first setting the "raiva" expression
 * and then clearing it. The test then reads the target's embedded channel for payloads on the
 * "dragonminez:rostos" channel. Both commands must succeed, and exactly two such payloads must
 * have been sent: the first names the expression, the second does not.
 */
package com.dragonminez.champions.rostos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.junit.jupiter.api.Test;

/** /dmzrosto sets and clears an expression: it reaches the target player on the faces channel. */
class RostosJobsTest {

	@Test
	void anExpressionIsSentToTheTargetAndCleared() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "RostoAdm", 2);
		ServerPlayer alvo = Palco.jogador(server, "Expressivo", 0);
		// Gives the target a connection, so payloads sent to him queue on its embedded channel.
		new ServerGamePacketListenerImpl(server, alvo);
		EmbeddedChannel connection = (EmbeddedChannel) alvo.connection.connection.channel();

		assertEquals(1, Launcher.runCommand(admin, "/dmzrosto Expressivo raiva 100 combate"));
		// The reply echoes the expression, 100 ticks, channel 2 for "combate", and the number of
		// players reached, 1.
		assertEquals("[rostos] raiva (100 ticks, canal 2) em 1", Palco.ultima(admin));
		assertEquals(1, Launcher.runCommand(admin, "/dmzrosto Expressivo limpar"));
		List<String> sent = new ArrayList<>();
		for (Object out; (out = connection.readOutbound()) != null; ) {
			// Payloads on other custom channels are skipped, so only the faces channel is counted.
			if (out instanceof ClientboundCustomPayloadPacket p && p.m_132042_().toString().equals("dragonminez:rostos")) {
				ByteBuf data = p.m_132045_();
				sent.add(data.toString(data.readerIndex(), data.readableBytes(), StandardCharsets.ISO_8859_1));
			}
		}
		// Exactly one payload per command; a repeated or missing send would change the count.
		assertEquals(2, sent.size(), sent.toString());
		assertTrue(sent.get(0).contains("raiva"));
		assertTrue(!sent.get(1).contains("raiva"));
	}
}
