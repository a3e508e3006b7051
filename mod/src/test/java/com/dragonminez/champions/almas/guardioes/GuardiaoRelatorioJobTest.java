/*
 * Posts two guardian reports on the Forge event bus for one player and reads back what the server
 * wrote to that player's connection. The first report has three fields split by "|" and its name
 * must appear in the output. The second has only two fields and its name must not. Each read
 * drains the channel, so every check sees only the packets sent since the previous read.
 */
package com.dragonminez.champions.almas.guardioes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.api.event.SoulEvent;
import com.dragonminez.champions.Palco;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** A guardian report from the core reaches the guardian's owner as a soul notice; a malformed one is dropped. */
class GuardiaoRelatorioJobTest {

	@Test
	void theCoresGuardianReportReachesTheOwner() {
		ServerPlayer dono = Palco.jogador(Palco.servidor(), "DonoGuardiao", 0);
		// Drains whatever the join already queued, so the next read holds only packets caused by
		// the report.
		enviado(dono);
		MinecraftForge.EVENT_BUS.post(new SoulEvent("alma.guardiao.relatorio", dono.m_20148_(), "guardiao_sentinela|caiu|5"));
		assertTrue(enviado(dono).contains("guardiao_sentinela"));
		MinecraftForge.EVENT_BUS.post(new SoulEvent("alma.guardiao.relatorio", dono.m_20148_(), "guardiao_torto|caiu"));
		assertFalse(enviado(dono).contains("guardiao_torto"));
	}

	/** The text of everything the mod sent the player since the last call. */
	private static String enviado(ServerPlayer player) {
		// In this host a player's connection runs on a Netty EmbeddedChannel, so outbound packets
		// stay queued and can be read here.
		EmbeddedChannel connection = (EmbeddedChannel) player.connection.connection.channel();
		StringBuilder text = new StringBuilder();
		// readOutbound removes each message it returns and gives null once the queue is empty,
		// which ends the loop.
		for (Object out; (out = connection.readOutbound()) != null; ) {
			if (out instanceof ClientboundCustomPayloadPacket packet) {
				ByteBuf data = packet.m_132045_();
				// Decodes the whole readable payload as UTF-8 without moving the reader index; any
				// binary prefix comes through as stray characters, which is why the checks use
				// contains.
				text.append(data.toString(data.readerIndex(), data.readableBytes(), StandardCharsets.UTF_8)).append('\n');
			}
		}
		return text.toString();
	}
}
