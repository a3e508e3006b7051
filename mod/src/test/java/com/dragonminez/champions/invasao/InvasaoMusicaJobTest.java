/*
 * Writes an invasion with 90 seconds of preparation, reloads the definitions, starts it and polls
 * until MusicaCombate reports a key for op. That key must be the track of InvasaoAto.REUNIAO, and
 * after the invasion is ended the key must be null.
 */
package com.dragonminez.champions.invasao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.musica.MusicaCombate;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** A player in the zone of an invasion still preparing hears the meeting's track; the end gives way to the closing cue. */
class InvasaoMusicaJobTest {

	@Test
	void theMeetingPlaysItsTrackAndTheEndStopsIt() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "InvMusica", 2);
		Path dir = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("galactic_invasions");
		// The 90 preparation seconds keep the room in its meeting act for far longer than the
		// roughly two seconds of polling below.
		Files.writeString(dir.resolve("invasao_reuniao.json"), "{\"id\":\"invasao_reuniao\",\"prepareSeconds\":90,\"introSeconds\":0,"
				+ "\"timeLimitSeconds\":600,\"maxAlive\":20,\"landing\":{\"minDistance\":4,\"maxDistance\":8,\"groups\":1},"
				+ "\"objective\":{\"capacity\":0},\"scaling\":{\"healthPerPlayer\":0,\"damagePerPlayer\":0,\"countPerPlayer\":0,"
				+ "\"playerRadius\":64},\"level\":1,\"waves\":[{\"units\":[{\"entity\":\"dragonminez:saga_friezasoldier01\","
				+ "\"count\":1,\"countPerPlayer\":0,\"health\":\"1000\"}]}]}");
		Launcher.runCommand(op, "/dmzgalactic reload");
		try {
			assertEquals(1, Launcher.runCommand(op, "/dmzgalactic start invasao_reuniao"), Palco.falas(op));
			// At most 8 rounds of 250 ms; the loop stops at the first round where any key is set.
			for (int i = 0; i < 8 && MusicaCombate.chaveDe(op) == null; i++) {
				Thread.sleep(250);
				Palco.ticks(server, 5);
			}
			assertEquals(InvasaoAto.REUNIAO.musica(), MusicaCombate.chaveDe(op));
		} finally {
			Launcher.runCommand(op, "/dmzgalactic invasao encerrar");
		}
		// Placed after finally, so it runs only when the try block passed, and checks the state
		// left by the encerrar call there.
		assertNull(MusicaCombate.chaveDe(op));
	}
}
