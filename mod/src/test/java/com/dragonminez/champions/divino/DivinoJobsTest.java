/*
 * Runs the divine-form staff and player commands on the shared server and checks their return
 * codes and last replies. Each test makes its own op-level player and acts on him by name. The
 * sent helper drains the outbound queue of the player's embedded connection. It keeps the raw
 * bytes of custom-payload packets as text, so the guide test can look for a form name in what went
 * out.
 */
package com.dragonminez.champions.divino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The staff command, the side swap, the Divine Tree, the tips and the "how it works" guide, run as their commands. */
class DivinoJobsTest {

	@Test
	void staffCommandGrantsAscensionOnce() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Ascende", 2);
		// ascender replies concedida the first time and já tinha after that, so a second grant is
		// not made.
		assertEquals(1, Launcher.runCommand(staff, "/dmzdivino ascender Ascende"));
		assertEquals("ascensão human de Ascende: concedida", Palco.ultima(staff));
		Launcher.runCommand(staff, "/dmzdivino ascender Ascende");
		assertEquals("ascensão human de Ascende: já tinha", Palco.ultima(staff));
		// suprimir takes a number of seconds and echoes it back in its reply.
		assertEquals(1, Launcher.runCommand(staff, "/dmzdivino suprimir Ascende 30"));
		assertEquals("suprimido Ascende por 30 s", Palco.ultima(staff));
	}

	@Test
	void sideSwapIsRefusedOutsideTheDivineForm() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Troca", 2);
		// Outside the divine form, troca returns 0 with fora_da_forma, and estado then still
		// reports side 0.
		assertEquals(0, Launcher.runCommand(staff, "/dmzdivino troca Troca 2 semcusto"));
		assertTrue(Palco.ultima(staff).contains("fora_da_forma"), Palco.ultima(staff));
		Launcher.runCommand(staff, "/dmzdivino troca Troca estado");
		assertTrue(Palco.ultima(staff).contains("\"lado\":0"), Palco.ultima(staff));
	}

	@Test
	void treeBuysANodeOnceTheRiteAndRingAreOpen() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Arvore", 2);
		// The player first gets 10 tree points. Each buy attempt checks one more gate: it is
		// refused after the points alone, refused again after the ascension and patamar2 1, and
		// accepted only once lapidacao 1 is also set.
		assertEquals(1, Launcher.runCommand(staff, "/dmzdivino arvore pd Arvore 10"));
		assertEquals(0, Launcher.runCommand(staff, "/sintonia arvore comprar erro_de_proposito"));
		Launcher.runCommand(staff, "/dmzdivino ascender Arvore");
		assertEquals(1, Launcher.runCommand(staff, "/dmzdivino patamar2 Arvore 1"), Palco.ultima(staff));
		assertEquals(0, Launcher.runCommand(staff, "/sintonia arvore comprar erro_de_proposito"));
		assertEquals(1, Launcher.runCommand(staff, "/dmzdivino lapidacao Arvore 1"), Palco.ultima(staff));
		assertEquals(1, Launcher.runCommand(staff, "/sintonia arvore comprar erro_de_proposito"));
		assertEquals("arvore.cmd.ok", Palco.ultima(staff));
		// A second purchase of the same node id returns 0.
		assertEquals(0, Launcher.runCommand(staff, "/sintonia arvore comprar erro_de_proposito"));
	}

	@Test
	void staffTipIsSentOnlyForAKnownId() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Dicas", 2);
		// testar returns 1 for a known tip id such as arvore and 0 for an unknown one.
		assertEquals(1, Launcher.runCommand(staff, "/dmzsaga dicas testar Dicas arvore"));
		assertEquals(0, Launcher.runCommand(staff, "/dmzsaga dicas testar Dicas nao_existe"));
	}

	@Test
	void guideOpensOnThePlayersScreen() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Guia", 2);
		// Drains whatever was already queued, so that only packets sent by the guide command are
		// read afterwards.
		sent(staff);
		assertEquals(1, Launcher.runCommand(staff, "/formadivina abrir Guia saiyan"));
		assertEquals("[formadivina] Guia: ok", Palco.ultima(staff));
		assertTrue(sent(staff).contains("saiyan"));
	}

	/** The text of everything the mod sent the player since the last call. */
	private static String sent(ServerPlayer player) {
		// The player's connection is read as an EmbeddedChannel. readOutbound hands back each
		// queued message in turn, and null once none is left.
		EmbeddedChannel connection = (EmbeddedChannel) player.connection.connection.channel();
		StringBuilder text = new StringBuilder();
		for (Object out; (out = connection.readOutbound()) != null; ) {
			if (out instanceof ClientboundCustomPayloadPacket packet) {
				ByteBuf data = packet.m_132045_();
				// ISO-8859-1 maps each byte to one char, so any payload becomes text in which an
				// ASCII name can be found. toString with an index and a length does not move the
				// reader index.
				text.append(data.toString(data.readerIndex(), data.readableBytes(), StandardCharsets.ISO_8859_1)).append('\n');
			}
		}
		return text.toString();
	}
}
