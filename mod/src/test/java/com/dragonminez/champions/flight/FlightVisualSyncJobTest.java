/*
 * Checks, on a started client, that a flight state sent for a player reaches another client
 * watching him only when that player's "fly" skill is active. voa builds each flyer, sets the
 * skill on or off, and sends the fast-flight state as that player. The test then lets one server
 * tick pass and connects a watcher. It posts a start-tracking event for each flyer and ticks
 * again. Last, it reads the client-side state keyed by each flyer's number.
 */
package com.dragonminez.champions.flight;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.client.RemoteFlightVisualState;
import com.dragonminez.champions.network.FlightVisualStateC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skills;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** A flyer's fast flight reaches the client watching him, only while his "fly" skill is on. */
class FlightVisualSyncJobTest {

	/**
	 * Both flyers get "fly" at level 1, so the active flag is the only thing that tells them
	 * apart. The message goes out only after Palco.remetente has made p the sender.
	 */
	private static ServerPlayer voa(MinecraftServer server, String nome, boolean skill) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		Skills s = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new).getSkills();
		s.setSkillLevel("fly", 1);
		s.setSkillActive("fly", skill);
		Palco.remetente(p);
		NetworkHandler.sendToServer(new FlightVisualStateC2S(true, 0, 0, 1));
		return p;
	}

	@Test
	void fastFlightReachesTheWatcherOnlyWithTheFlySkillOn() throws Exception {
		// The language file is written ahead of Launcher.startClient, which reads from config. The
		// directory is created first because Files.writeString does not create missing parents.
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		try {
			MinecraftServer server = host.server();
			ServerPlayer voador = voa(server, "Voador", true);
			ServerPlayer semSkill = voa(server, "Caminhante", false);
			// This tick separates the flyers' setup from the watcher's tracking. The second tick,
			// after the tracking events, gives the sync its turn before the client is read.
			Palco.ticks(server, 1);
			ServerPlayer vigia = Palco.jogador(server, "Vigia", 0);
			Launcher.connectClient(vigia);
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(vigia, voador));
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(vigia, semSkill));
			Palco.ticks(server, 1);

			// Only Voador, whose skill is on, reads as fast. The same message sent by Caminhante
			// must not show on the watcher's client.
			assertTrue(RemoteFlightVisualState.isFast(voador.m_19879_()));
			assertFalse(RemoteFlightVisualState.isFast(semSkill.m_19879_()));
		} finally {
			host.stop();
		}
	}
}
