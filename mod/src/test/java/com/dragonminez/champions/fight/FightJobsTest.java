/*
 * Starts a real client next to the server and drives lock-on through the same FightInputC2S
 * message the client sends. Two GREGORY bodies are spawned 4 and 100 blocks from the player. A
 * lock on the near one must be stored by EngageService. A later lock request on the far one must
 * leave no lock, shown as -1. The host is stopped in finally.
 */
package com.dragonminez.champions.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.corposdivinos.CorposDivinosEntidades;
import com.dragonminez.champions.fight.engage.EngageService;
import com.dragonminez.champions.fight.engage.EngageTimelines;
import com.dragonminez.common.network.NetworkHandler;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** Lock-on: the client's lock message is admitted on the server for a near target, and a target out of reach releases it. */
class FightJobsTest {

	@Test
	void theLockMessageLocksANearTargetAndAFarOneReleasesIt() throws Exception {
		Files.createDirectories(Path.of("config"));
		// The language file is written before startClient, so the client reads a configured en_us
		// language when it starts.
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer player = Palco.jogador(server, "TravaAlvo", 0);
		Entity perto = alvo(server, player, 4);
		Entity longe = alvo(server, player, 100);
		// The client connects only after both targets exist, so their entity ids are known to it
		// when messages name them.
		Launcher.connectClient(player);
		try {
			NetworkHandler.sendToServer(new FightInputC2S(EngageTimelines.CENA_LOCK, perto.m_19879_()));
			// One server tick lets the queued lock message be handled before EngageService.lockDe
			// is read.
			Palco.ticks(server, 1);
			assertEquals(perto.m_19879_(), EngageService.lockDe(player));

			// Three more ticks pass with the lock held before the far request, so the release
			// follows an established lock.
			Palco.ticks(server, 3);
			NetworkHandler.sendToServer(new FightInputC2S(EngageTimelines.CENA_LOCK, longe.m_19879_()));
			Palco.ticks(server, 1);
			// A request for a target 100 blocks away does not just fail; it leaves the player with
			// no lock at all, -1.
			assertEquals(-1, EngageService.lockDe(player));
		} finally {
			host.stop();
		}
	}

	/**
	 * Creates a GREGORY body in the overworld. It is placed at the player's coordinates with
	 * distancia added to the first one, then added to the level.
	 */
	private static Entity alvo(MinecraftServer server, ServerPlayer player, double distancia) {
		Entity e = CorposDivinosEntidades.GREGORY.m_20615_(server.overworld());
		e.m_6027_(player.m_20185_() + distancia, player.m_20186_(), player.m_20189_());
		server.overworld().m_7967_(e);
		return e;
	}
}
