/*
 * Creates a tournament and takes its draft id from the staff's last message. It then checks that
 * /torneio chave fails for the player while the tournament is a draft and succeeds after it is
 * force-opened. enviado drains the player's embedded channel and decodes custom payloads as text,
 * so the tournament name can be found in what was sent.
 */
package com.dragonminez.champions.torneio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.torneio.cliente.tela.ChaveLayout;
import host.Launcher;
import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /torneio chave <id> sends the player the bracket of an open tournament; a draft has none to show. */
class TorneioChaveJobTest {

	@Test
	void theBracketOfAnOpenTournamentReachesThePlayer() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "ChaveJuiz", 2);
		ServerPlayer fa = Palco.jogador(server, "ChaveFa", 0);
		assertEquals(1, Launcher.runCommand(staff, "/torneio criar budokai_igualado +40m CopaDaChave"), Palco.falas(staff));
		// For example, a reply containing "rascunho #7" gives the id string "7".
		Matcher m = Pattern.compile("rascunho #(\\d+)").matcher(Palco.ultima(staff));
		assertTrue(m.find(), Palco.ultima(staff));
		String id = m.group(1);

		assertEquals(0, Launcher.runCommand(fa, "/torneio chave " + id));
		// Drains what was sent so far, so the later read holds only the answer to the successful
		// chave.
		enviado(fa);
		assertEquals(1, Launcher.runCommand(staff, "/torneio abrir " + id + " forcar"), Palco.falas(staff));
		enviado(fa);
		assertEquals(1, Launcher.runCommand(fa, "/torneio chave " + id));
		String texto = enviado(fa);
		assertTrue(texto.contains("CopaDaChave"), texto);
	}

	@Test
	void aBracketTooNarrowForItsRoundsStillGetsALayout() {
		// Only the area and the round count are set; the test requires a non-null layout and
		// nothing more.
		ChaveLayout.Entrada e = new ChaveLayout.Entrada();
		e.area = new int[]{0, 0, 60, 200};
		e.rodadas = 3;
		assertNotNull(ChaveLayout.calcular(e));
	}

	/** The text of everything the mod sent the player since the last call. */
	private static String enviado(ServerPlayer player) {
		EmbeddedChannel connection = (EmbeddedChannel) player.connection.connection.channel();
		StringBuilder text = new StringBuilder();
		// readOutbound returns null once the queue is empty, ending the loop; whatever is read is
		// consumed.
		for (Object out; (out = connection.readOutbound()) != null; ) {
			if (out instanceof ClientboundCustomPayloadPacket packet) {
				ByteBuf data = packet.m_132045_();
				// The whole payload is decoded from readerIndex without moving it, so non-text
				// bytes come along too; the test therefore only looks for a substring.
				text.append(data.toString(data.readerIndex(), data.readableBytes(), StandardCharsets.UTF_8)).append('\n');
			}
		}
		return text.toString();
	}
}
