/*
 * Starts a client host, connects a diver and moves him between three heights in the configured
 * space dimension. After a few server and client steps at each height it reads
 * LeviataClient.frame(): null at y -12000, present at -12900, null again at 0. The host is stopped
 * in finally so it does not outlive a failed assertion.
 */
package com.dragonminez.champions.leviata;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import com.dragonminez.champions.leviata.client.LeviataClient;

/** The Leviatã as its diver sees it on the started client: sinking below the trigger depth brings the scene's frames, climbing back ends them. */
class LeviataClienteJobTest {

	@Test
	void theDiverSeesTheEncounterUntilHeClimbsBack() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer diver = Palco.jogador(host.server(), "Abissal", 0);
		Launcher.connectClient(diver);
		ServerLevel space = host.server().getLevel(ResourceKey.m_135785_(Registries.f_256858_,
			new ResourceLocation(ChampionsCosmosConfig.get().spaceDimension)));
		try {
			// -12000 must show no frame, which ties the frame seen later to the deeper move alone.
			diver.teleportTo(space, 0.0D, -12000.0D, 0.0D, 0.0F, 0.0F);
			passos(host, 3);
			assertNull(LeviataClient.frame());
			// -12900 is the depth that must bring the scene; five steps give the server and client
			// time to show it.
			diver.teleportTo(space, 0.0D, -12900.0D, 0.0D, 0.0F, 0.0F);
			passos(host, 5);
			assertNotNull(LeviataClient.frame(), "the diver's client shows no encounter");
			diver.teleportTo(space, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F);
			passos(host, 5);
			assertNull(LeviataClient.frame(), "the encounter stays after the diver climbed back");
		} finally {
			host.stop();
		}
	}

	/**
	 * Each step ticks the server, then the client, then sleeps 20 ms, so real time also passes
	 * between steps and not only ticks.
	 */
	private static void passos(Launcher host, int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			Launcher.tick(host.server());
			Launcher.clientTick();
			Thread.sleep(20);
		}
	}
}
