/*
 * Starts a one-wave invasion as a player created at level 2 and follows its room, an InvasaoSala
 * found in InvasaoDiretor.salas by the id the start command replies with. One test checks the act
 * sequence: REUNIAO, then ABERTURA after two ticks, then PONTE within 25 seconds, followed by the
 * estado report. The other registers two listeners with InvasaoDiretor.ouvir and checks that one
 * throwing on its tick does not stop the next one from being called.
 */
package com.dragonminez.champions.invasao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** An invasion started by staff: the new mode's room goes through its acts. */
class InvasaoDiretorJobsTest {

	/** A one-wave invasion with no preparation, started where the staff stands; returns its room. */
	private static InvasaoSala invasao(MinecraftServer server, ServerPlayer op) throws Exception {
		Path dir = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("galactic_invasions");
		Files.writeString(dir.resolve("invasao_diretor.json"), "{\"id\":\"invasao_diretor\",\"prepareSeconds\":0,\"introSeconds\":0,"
				+ "\"timeLimitSeconds\":600,\"maxAlive\":20,\"landing\":{\"minDistance\":4,\"maxDistance\":8,\"groups\":1},"
				+ "\"objective\":{\"capacity\":0},\"scaling\":{\"healthPerPlayer\":0,\"damagePerPlayer\":0,\"countPerPlayer\":0,"
				+ "\"playerRadius\":64},\"level\":1,\"waves\":[{\"units\":[{\"entity\":\"dragonminez:saga_friezasoldier01\","
				+ "\"count\":1,\"countPerPlayer\":0,\"health\":\"1000\"}]}]}");
		Launcher.runCommand(op, "/dmzgalactic reload");
		assertEquals(1, Launcher.runCommand(op, "/dmzgalactic start invasao_diretor"), Palco.falas(op));
		// The reply is OK: followed by the room id.
		String id = Palco.ultima(op).substring("OK:".length());
		InvasaoSala sala = null;
		// Scans every room without stopping, so if two rooms shared the id, the last one would be
		// kept.
		for (InvasaoSala s : InvasaoDiretor.salas()) if (s.id().equals(id)) sala = s;
		assertNotNull(sala, id);
		return sala;
	}

	/** Server ticks at the game's pace (the room's clock is real time) until the room reaches that act. */
	private static void ate(MinecraftServer server, InvasaoSala sala, InvasaoAto ato, int segundos) throws InterruptedException {
		// Stops as soon as the act is reached; segundos * 4 rounds of 250 ms and five ticks each,
		// so 25 seconds allows 100 rounds and 500 ticks.
		for (int i = 0; i < segundos * 4 && sala.ato() != ato; i++) {
			Thread.sleep(250);
			Palco.ticks(server, 5);
		}
		// Asserted after the loop so a timeout fails showing the act the room is actually in.
		assertEquals(ato, sala.ato());
	}

	@Test
	void theRoomGoesFromTheMeetingThroughTheOpeningToTheBridge() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "InvDiretor", 2);
		InvasaoSala sala = invasao(server, op);
		assertEquals(InvasaoAto.REUNIAO, sala.ato());
		Palco.ticks(server, 2);
		assertEquals(InvasaoAto.ABERTURA, sala.ato());
		ate(server, sala, InvasaoAto.PONTE, 25);
		Launcher.runCommand(op, "/dmzgalactic invasao estado");
		// The estado line for this room must show PONTE and the text 1 na zona.
		assertTrue(Palco.ultima(op).contains(sala.id() + ": PONTE, 1 na zona"), Palco.ultima(op));
		Launcher.runCommand(op, "/dmzgalactic invasao encerrar");
	}

	@Test
	void aListenerThatThrowsOnTickLeavesTheLaterListenersTheirTick() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "InvOuvinte", 2);
		InvasaoSala sala = invasao(server, op);
		AtomicInteger tiques = new AtomicInteger();
		InvasaoDiretor.ouvir(new InvasaoOuvinte() {
			@Override
			public void aoTique(InvasaoSala s) {
				// Only the test's own room triggers the throw; other rooms pass through this
				// listener untouched.
				if (s == sala) throw new IllegalStateException("ouvinte quebrado");
			}
		});
		InvasaoDiretor.ouvir(new InvasaoOuvinte() {
			@Override
			public void aoTique(InvasaoSala s) {
				if (s == sala) tiques.incrementAndGet();
			}
		});
		try {
			Palco.ticks(server, 3);
			assertTrue(tiques.get() > 0);
		} finally {
			Launcher.runCommand(op, "/dmzgalactic invasao encerrar");
		}
	}
}
