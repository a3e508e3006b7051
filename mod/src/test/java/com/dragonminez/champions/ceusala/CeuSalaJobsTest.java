/*
 * Checks room skies on the server. One test watches the outgoing messages logged to standard
 * output after a player is sent to a room; the other rewrites the sky config file and waits for it
 * to be read again.
 */
package com.dragonminez.champions.ceusala;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.ceusala.servidor.CeuSalaConfig;

import host.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.junit.jupiter.api.Test;

/** Room skies: a player taken into a room whose scenery names a sky gets that profile; the sky file is hot-reloaded. */
class CeuSalaJobsTest {

	@Test
	void aPlayerInARoomWithASkyGetsItsProfile() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Celeste", 2);
		new ServerGamePacketListenerImpl(server, p);
		PrintStream antes = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// Outgoing messages are logged as lines starting with [packet -> name], so redirecting
		// System.out captures them. The finally block always restores the old stream.
		System.setOut(new PrintStream(saida, true, StandardCharsets.UTF_8));
		try {
			Launcher.runCommand(p, "/salas ir planeta_kaio");
			// Ticks until the player is in dragonminez:arenas, giving up after 200 ticks, then
			// runs 40 more ticks for the sky profile to go out.
			for (int i = 0; i < 200 && !p.m_9236_().m_46472_().m_135782_().toString().equals("dragonminez:arenas"); i++)
				Launcher.tick(server);
			Palco.ticks(server, 40);
		} finally {
			System.setOut(antes);
		}
		assertEquals("dragonminez:arenas", p.m_9236_().m_46472_().m_135782_().toString(), Palco.falas(p));
		String enviado = saida.toString(StandardCharsets.UTF_8);
		assertTrue(enviado.lines().anyMatch(l -> l.startsWith("[packet -> Celeste]") && l.contains("SagaMotorS2C")
			&& l.contains("outro_mundo")), enviado);
	}

	@Test
	void anEditedSkyFileIsReloadedAndABadValueKeepsThePreviousOne() throws Exception {
		MinecraftServer server = Palco.servidor();
		Path arquivo = CeuSalaConfig.arquivo();
		String antes = Files.exists(arquivo) ? Files.readString(arquivo) : null;
		Files.createDirectories(arquivo.getParent());
		// intervaloTicks gets a string where a number belongs, so it must stay at 10 while entrarS
		// takes the new value 3. The old file text, or null if there was none, is kept so the
		// finally block can restore it.
		Files.writeString(arquivo, "{\"intervaloTicks\": \"rapido\", \"transicao\": {\"entrarS\": 3}}");
		try {
			Palco.ticks(server, 41);
			assertEquals(3.0F, CeuSalaConfig.get().entrarS, 1.0E-4F);
			assertEquals(10, CeuSalaConfig.get().intervaloTicks);
		} finally {
			if (antes == null) Files.deleteIfExists(arquivo);
			else Files.writeString(arquivo, antes);
			Palco.ticks(server, 41);
		}
	}
}
