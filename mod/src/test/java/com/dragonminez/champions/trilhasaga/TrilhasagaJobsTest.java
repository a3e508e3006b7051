/*
 * Checks the saga soundtrack and the form-change sound by reading the packets a test player's
 * connection would send. Each test gives its player a game packet listener on an embedded channel,
 * drains the channel and then looks only at packets queued after a step. The first test posts
 * quest start and fail events and compares TrilhaSaga's playing count before and after. The second
 * plays a form sound and ticks the server across SomTroca.TIQUES to catch the stop packet.
 */
package com.dragonminez.champions.trilhasaga;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.events.DMZEvent;
import io.netty.channel.embedded.EmbeddedChannel;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** The saga soundtrack follows a Beerus quest's start and failure; a form-change sound is cut after 16 ticks. */
class TrilhasagaJobsTest {

	/**
	 * Drains every queued outbound message, so each call returns only what was sent since the
	 * previous call.
	 */
	private static List<Object> enviados(ServerPlayer p) {
		EmbeddedChannel canal = (EmbeddedChannel) p.connection.connection.channel();
		List<Object> out = new ArrayList<>();
		for (Object o; (o = canal.readOutbound()) != null; ) out.add(o);
		return out;
	}

	@Test
	void aSagaQuestStartsItsTrackAndItsFailureStopsIt() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "TrilhaOuvinte", 0);
		// Without a listener the player has no connection, and enviados would have no channel to
		// read.
		new ServerGamePacketListenerImpl(server, p);
		enviados(p);
		// The count is compared relative to this value, so tracks left playing by earlier tests in
		// the same server do not break the check.
		int antes = TrilhaSaga.tocando();
		MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestStartEvent(p, "beerus_saga:1", null, List.of()));
		assertEquals(antes + 1, TrilhaSaga.tocando());
		// A custom payload packet is taken as the track being sent; its content is not checked.
		assertTrue(enviados(p).stream().anyMatch(o -> o instanceof ClientboundCustomPayloadPacket), "the track is sent");

		MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestFailEvent(p, "beerus_saga:1", null, List.of(),
				DMZEvent.QuestFailEvent.FailureReason.ABANDONED));
		// Abandoning the same quest id must bring the count back to exactly where it started.
		assertEquals(antes, TrilhaSaga.tocando());
	}

	@Test
	void aRisingSaiyanFormSoundIsStoppedSixteenTicksLater() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "TrilhaTroca", 0);
		new ServerGamePacketListenerImpl(server, p);
		SomTroca.tocar(p, "saiyan", true, false);
		// Stopping one tick short and draining leaves only packets from the next two ticks. With
		// TIQUES of 16, those are ticks 16 and 17, which cover the expected stop.
		Palco.ticks(server, SomTroca.TIQUES - 1);
		enviados(p);
		Palco.ticks(server, 2);
		assertTrue(enviados(p).stream().anyMatch(o -> o instanceof ClientboundStopSoundPacket
				&& o.toString().startsWith("stop sound dragonminez:rof.troca.sobe.saiyan ")), "the form sound is stopped");
	}
}
