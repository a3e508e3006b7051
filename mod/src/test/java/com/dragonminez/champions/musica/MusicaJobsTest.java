/*
 * Replaces the combat music table on disk with a one-key table, reloads it, and counts the packets
 * that reach the op's embedded channel. This shows that a played key is sent once, that a repeat
 * sends nothing, and that a stop clears the listing. The original table is put back, or the file
 * is deleted if none existed, and the table is reloaded even when an assertion fails.
 */
package com.dragonminez.champions.musica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** /admmusica: who hears what, a repeated request that sends nothing, and a stop. */
class MusicaJobsTest {

	/**
	 * Reads every pending outbound message until none is left, so the count also empties the
	 * channel for the next check.
	 */
	private static int enviados(EmbeddedChannel canal) {
		int n = 0;
		while (canal.readOutbound() != null) n++;
		return n;
	}

	@Test
	void aPlayedKeyIsListedSentOnceAndStopped() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "MusicaQuem", 2);
		// Creating the listener attaches a connection to op; the cast below assumes the launcher
		// backs it with an EmbeddedChannel.
		new ServerGamePacketListenerImpl(server, op);
		EmbeddedChannel canal = (EmbeddedChannel) op.connection.connection.channel();
		Path tabela = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("musica_combate.json");
		// The previous table is kept, or null when there was no file, so the finally block knows
		// whether to restore it or delete it.
		String original = Files.isRegularFile(tabela) ? Files.readString(tabela, StandardCharsets.UTF_8) : null;
		try {
			// The only key is boss.quem, mapped to the track "quem".
			Files.writeString(tabela, "{\"chaves\": {\"boss.quem\": \"quem\"}}", StandardCharsets.UTF_8);
			Launcher.runCommand(op, "/admmusica recarregar");
			// Throws away the packets produced by setup and reload so that only what tocar sends
			// is counted next.
			enviados(canal);
			assertEquals(1, Launcher.runCommand(op, "/admmusica tocar MusicaQuem boss.quem"));
			assertTrue(enviados(canal) > 0);
			Launcher.runCommand(op, "/admmusica tocar MusicaQuem boss.quem");
			assertEquals(0, enviados(canal), "the same key again sends nothing");
			Launcher.runCommand(op, "/admmusica quem");
			assertTrue(Palco.ultima(op).contains("MusicaQuem"), Palco.ultima(op));
			Launcher.runCommand(op, "/admmusica parar MusicaQuem");
			Launcher.runCommand(op, "/admmusica quem");
			// This text is the reply when no player has music.
			assertEquals("\u00a7b[Musica] \u00a7fninguém com música", Palco.ultima(op));
		} finally {
			// Deletes the file if the test created it, otherwise writes the old content back; the
			// reload after it makes the server use that table again.
			if (original == null) Files.delete(tabela);
			else Files.writeString(tabela, original, StandardCharsets.UTF_8);
			Launcher.runCommand(op, "/admmusica recarregar");
		}
	}
}
