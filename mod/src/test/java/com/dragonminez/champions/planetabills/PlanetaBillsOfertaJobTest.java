/*
 * A right-click on Whis is posted as an entity-interact event for two players, and each player's
 * outgoing packets are decoded to text and searched for "oferta". The player made with level 2
 * must get an offer and the one made with level 0 must not. enviado is called before each click to
 * empty the queue, so that only what the click itself sends is checked.
 */
package com.dragonminez.champions.planetabills;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.init.MainEntities;
import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** Travel offers: a right-click on Whis offers the trip to Bills' planet to a player who may go, and nothing to one who may not. */
class PlanetaBillsOfertaJobTest {

	@Test
	void whisOffersTheTripOnlyToAPlayerWhoMayGo() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer pode = Palco.jogador(server, "OfertaPode", 2);
		ServerPlayer naoPode = Palco.jogador(server, "OfertaNaoPode", 0);
		// Whis is created from the mod's entity type and added to the overworld, so the click has
		// a live target.
		Entity whis = MainEntities.MASTER_WHIS.get().m_20615_(server.overworld());
		server.overworld().m_7967_(whis);

		// This drains whatever the player was sent on joining, leaving only the click's output for
		// the next read.
		enviado(naoPode);
		MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(naoPode, InteractionHand.MAIN_HAND, whis));
		assertFalse(enviado(naoPode).contains("oferta"));
		enviado(pode);
		MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(pode, InteractionHand.MAIN_HAND, whis));
		String texto = enviado(pode);
		assertTrue(texto.contains("oferta"), texto);
	}

	/** The text of everything the mod sent the player since the last call. */
	private static String enviado(ServerPlayer player) {
		// The cast holds only where the player's connection runs on a Netty EmbeddedChannel, whose
		// outbound queue can be read directly.
		EmbeddedChannel connection = (EmbeddedChannel) player.connection.connection.channel();
		StringBuilder text = new StringBuilder();
		// readOutbound returns null once the queue is empty, so the loop consumes every message
		// sent so far, and the next call starts fresh.
		for (Object out; (out = connection.readOutbound()) != null; ) {
			// Only custom payload packets are decoded, and any other outbound message is dropped
			// unread.
			if (out instanceof ClientboundCustomPayloadPacket packet) {
				ByteBuf data = packet.m_132045_();
				// The readable bytes are decoded as UTF-8 without moving the reader index, with
				// one line per packet.
				text.append(data.toString(data.readerIndex(), data.readableBytes(), StandardCharsets.UTF_8)).append('\n');
			}
		}
		return text.toString();
	}
}
