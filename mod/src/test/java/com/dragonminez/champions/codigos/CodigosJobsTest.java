/*
 * Covers the code commands. On the server, /codigo must send the player a custom payload on the
 * dragonminez:codigos channel. On a started client, typing /codigo with an argument opens
 * CodigosTela after one client tick. A staff player creates a code, finds its id in the list,
 * switches it off and reads it back as inactive. A three-character code is refused with the length
 * message.
 */
package com.dragonminez.champions.codigos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.codigos.cliente.CodigosTela;
import host.Launcher;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.junit.jupiter.api.Test;

/** /codigosadmin: a code is created, listed and switched off; a malformed id is refused. /codigo opens the player's screen. */
class CodigosJobsTest {

	@Test
	void theCodeCommandSendsThePlayerHisScreen() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "CodigosTela", 0);
		// Building the listener attaches a connection to p; the cast on the next line relies on
		// its channel being an EmbeddedChannel.
		new ServerGamePacketListenerImpl(server, p);
		EmbeddedChannel canal = (EmbeddedChannel) p.connection.connection.channel();
		// Drains packets queued while the player was set up, so the next readOutbound returns what
		// /codigo sends.
		while (canal.readOutbound() != null) { }
		assertEquals(1, Launcher.runCommand(p, "/codigo"));
		Object enviado = canal.readOutbound();
		// The payload's identifier is compared as a string with the code screen's channel.
		assertTrue(enviado instanceof ClientboundCustomPayloadPacket pacote
				&& pacote.m_132042_().toString().equals("dragonminez:codigos"), String.valueOf(enviado));
	}

	@Test
	void theCodeCommandOnTheClientOpensTheCodeScreen() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = Palco.jogador(host.server(), "CodigosCliente", 0);
		Launcher.connectClient(p);
		try {
			host.type("/codigo natal2026");
			// One client tick runs after typing so the screen can be opened before the assertion.
			Launcher.clientTick();
			assertInstanceOf(CodigosTela.class, Minecraft.m_91087_().f_91080_);
		} finally {
			host.stop();
		}
	}

	@Test
	void staffCreatesListsAndSwitchesOffACode() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "CodigosAdm", 2);
		String codigo = "ADM" + Long.toString(System.nanoTime(), 36).toUpperCase();
		assertEquals(1, Launcher.runCommand(op, "/codigosadmin criar " + codigo + " premio=zeni:5 usos=3"));
		// The create reply is "ok:" followed by the id, so stripping the prefix leaves the id used
		// by the later commands.
		String id = Palco.ultima(op).substring("ok:".length());
		Launcher.runCommand(op, "/codigosadmin listar");
		assertTrue(Palco.ultima(op).contains(id), Palco.ultima(op));
		Launcher.runCommand(op, "/codigosadmin desligar " + id);
		Launcher.runCommand(op, "/codigosadmin info " + id);
		// info is asserted to contain "ativo":false, which shows that desligar took effect.
		assertTrue(Palco.ultima(op).contains("\"ativo\":false"), Palco.ultima(op));

		// G8X has three characters, below the four-character minimum named in the reply, so the
		// command returns 0.
		assertEquals(0, Launcher.runCommand(op, "/codigosadmin criar G8X premio=zeni:5"));
		assertEquals("o código precisa ter de 4 a 32 letras ou números (sem símbolos)", Palco.ultima(op));
	}
}
