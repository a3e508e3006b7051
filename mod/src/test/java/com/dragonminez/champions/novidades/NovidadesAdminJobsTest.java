/*
 * Checks the news trailer by reading what reaches a player's embedded channel: a player replaying
 * it, and staff sending it and then resetting the player's state. A last check needs no server: it
 * adds a card to a fresh news core in a temporary folder and removes it again, both with saving,
 * and confirms the saved file no longer mentions the card.
 */
package com.dragonminez.champions.novidades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The trailer replayed by the player and sent by staff; the per-player state after a reset. */
class NovidadesAdminJobsTest {

	@Test
	void playerReplaysTheTrailer() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Espectador", 0);
		// Drains whatever is already queued so that only the trailer command's packets are
		// searched.
		sent(p);
		assertEquals(1, Launcher.runCommand(p, "/novidades trailer"));
		assertTrue(sent(p).contains("trailer_v16.dmzv"));
	}

	@Test
	void staffSendsAndResetsTheTrailer() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Noticiario", 2);
		sent(staff);
		assertEquals(1, Launcher.runCommand(staff, "/novidades tocar Noticiario"));
		// "1 de 1" means the trailer was requested for one of the one matched player.
		assertTrue(Palco.ultima(staff).startsWith("[Novidades] trailer v16 pedido para 1 de 1"), Palco.ultima(staff));
		assertTrue(sent(staff).contains("trailer_v16.dmzv"));
		Launcher.runCommand(staff, "/novidades resetar Noticiario");
		Launcher.runCommand(staff, "/novidades estado Noticiario");
		// After the reset the player counts as never having seen a trailer, and it plays on his
		// next login.
		assertTrue(Palco.ultima(staff).contains("nenhum trailer visto · próximo login: TOCA"), Palco.ultima(staff));
	}

	@Test
	void aCardAddedAndRemovedWithSavingLeavesTheFile(@TempDir Path pasta) throws Exception {
		NovidadesAbaServidor.Nucleo nucleo = new NovidadesAbaServidor.Nucleo();
		nucleo.carregar(pasta, null);
		// An empty string is the success reply; true asks for the change to be saved.
		assertEquals("", nucleo.adicionar("{\"id\":\"evento\",\"tipo\":\"notas\",\"titulo\":\"Evento\"}", true));
		assertEquals("", nucleo.remover("evento", true));
		// The file named by NovidadesIds.CONFIG in the temporary folder must no longer hold the
		// removed id.
		assertFalse(Files.readString(pasta.resolve(NovidadesIds.CONFIG)).contains("evento"));
	}

	/**
	 * Drains the channel and keeps only custom payload packets, joining their contents one per
	 * line.
	 */
	private static String sent(ServerPlayer player) {
		EmbeddedChannel connection = (EmbeddedChannel) player.connection.connection.channel();
		StringBuilder text = new StringBuilder();
		for (Object out; (out = connection.readOutbound()) != null; ) {
			if (out instanceof ClientboundCustomPayloadPacket packet) {
				ByteBuf data = packet.m_132045_();
				// Reads the readable bytes without moving the buffer's indices; ISO-8859-1 maps
				// each byte to one character, so ASCII names such as the trailer file survive
				// whatever the payload's own encoding is.
				text.append(data.toString(data.readerIndex(), data.readableBytes(), StandardCharsets.ISO_8859_1)).append('\n');
			}
		}
		return text.toString();
	}
}
