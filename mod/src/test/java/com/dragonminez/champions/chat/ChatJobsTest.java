/*
 * Checks the chat mode from server to client: ChatServidor.modo sets a player's mode, and
 * ChatCliente.ativo follows it with no tick in between. Then /dmzchat is typed on the client and
 * its notice is read from captured standard output.
 */
package com.dragonminez.champions.chat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.chat.cliente.ChatCliente;
import com.dragonminez.champions.chat.servidor.ChatServidor;
import host.Launcher;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The new chat: the server's choice for a player reaches that player's client; /dmzchat leaves its grey notice in the chat. */
class ChatJobsTest {

	@Test
	void thePlayersChatModeReachesTheClientAndDmzchatLeavesItsNotice() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer player = Palco.jogador(host.server(), "ChatNovo", 0);
		Launcher.connectClient(player);
		PrintStream out = System.out;
		ByteArrayOutputStream chat = new ByteArrayOutputStream();
		try {
			ChatServidor.modo(player.m_20148_(), "ChatNovo", "novo", "ChatJobsTest");
			assertTrue(ChatCliente.ativo());
			ChatServidor.modo(player.m_20148_(), "ChatNovo", "classico", "ChatJobsTest");
			assertFalse(ChatCliente.ativo());

			// Output is captured only around the typed command, so printed holds what /dmzchat
			// caused. The notice shows up as its translation key.
			System.setOut(new PrintStream(chat, true, StandardCharsets.UTF_8));
			host.type("/dmzchat");
		} finally {
			System.setOut(out);
			// The finally block restores System.out, puts the mode back to padrao and stops the
			// host, whether or not an assertion failed.
			ChatServidor.modo(player.m_20148_(), "ChatNovo", "padrao", "ChatJobsTest");
			host.stop();
		}
		String printed = chat.toString(StandardCharsets.UTF_8);
		assertTrue(printed.contains("[chat] chat.dragonminez.comando.servidor"), printed);
	}
}
