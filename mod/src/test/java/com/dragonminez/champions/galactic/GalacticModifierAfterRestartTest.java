package com.dragonminez.champions.galactic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A galactic modifier an admin sets is still in force after the server stops and starts again. */
class GalacticModifierAfterRestartTest {

	@Test
	void theModifierOutlivesARestart() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer admin = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.nameUUIDFromBytes("Galactic".getBytes(StandardCharsets.UTF_8)), "Galactic"));
		server.getPlayerList().addPlayer(admin);
		server.getPlayerList().op(admin.m_36316_(), 2);
		// A factor of its own each run, so only this run's save can bring it back.
		double factor = 2.0 + ThreadLocalRandom.current().nextInt(1, 80) / 10.0;
		assertEquals(1, Launcher.runCommand(admin, "/dmzgalactic modifier " + factor + " 60"));

		Launcher.stop(server);
		Launcher.startServer();

		assertEquals(factor, GalacticModifiers.factor(), 1.0E-9);
	}
}
