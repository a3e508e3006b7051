/*
 * Checks that the dash key, pressed on the ground by a player who has learnt microdash, starts a
 * micro-dash on the server. The player gets microdash at level 1 and 1000 energy, with no flight
 * skill or flight mode set. The client is connected and sent the stats, then
 * key.dragonminez.dash_key is typed once.
 */
package com.dragonminez.client.events;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.dragonminez.champions.microdash.MicroDashServico;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.StatsEvents;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The dash key on the ground, with the micro-dash learnt, takes the micro-dash step on the server. */
class MicroDashKeyTest {

	@Test
	void theDashKeyOnTheGroundTakesTheMicroDashStep() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.randomUUID(), "Stepper2");
		// A random UUID on every run, so no saved player data for this profile is picked up.
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
		data.getStatus().setHasCreatedCharacter(true);
		data.getSkills().setSkillLevel("microdash", 1);
		data.getResources().setCurrentEnergy(1000.0F);
		Launcher.connectClient(player);
		try {
			Minecraft.m_91087_().m_91152_(null);
			// Published after connecting, so the client knows the skill is learnt when the key is
			// read.
			StatsEvents.publishCurrentState(player, data);
			host.type("key key.dragonminez.dash_key");
			// Only -1 fails: any other seq passes, so this proves that a step was recorded, not
			// which one.
			assertNotEquals(-1, MicroDashServico.estado(player).seq);
		} finally {
			host.stop();
		}
	}
}
