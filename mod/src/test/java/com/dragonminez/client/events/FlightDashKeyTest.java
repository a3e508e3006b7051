/*
 * Checks end to end that the dash key, pressed during combat flight, reaches the server's flight
 * dash. The player gets the fly skill learnt and active, flight mode 1 and 1000 energy. The client
 * is then connected, its screen is closed and the stats are published to it. Next, f_20916_ on the
 * client player is set to 10 and key.dragonminez.dash_key is typed. Finally,
 * VooDashServico.dashDoVooRecente must report a recent flight dash for that server player.
 */
package com.dragonminez.client.events;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.voo.VooDashServico;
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

/** The dash key in combat flight, with the press not free (just hit), sends the flight dash the server then takes. */
class FlightDashKeyTest {

	@Test
	void theDashKeyInCombatFlightReachesTheServersFlightDash() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.randomUUID(), "Dasher");
		// The profile's UUID is random on every run, so no player data saved under an earlier
		// run's id matches it.
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
		data.getStatus().setHasCreatedCharacter(true);
		data.getSkills().setSkillLevel("fly", 1);
		data.getSkills().setSkillActive("fly", true);
		data.getStatus().setFlightMode(1);
		data.getResources().setCurrentEnergy(1000.0F);
		Launcher.connectClient(player);
		try {
			Minecraft.m_91087_().m_91152_(null);
			// The stats are published after connecting, so the client holds the flight state
			// before the key is read.
			StatsEvents.publishCurrentState(player, data);
			// This value is set on the client's player, not on the server's, just before the
			// press.
			Minecraft.m_91087_().f_91074_.f_20916_ = 10;
			host.type("key key.dragonminez.dash_key");
			assertTrue(VooDashServico.dashDoVooRecente(player));
		} finally {
			// The host is stopped in finally, so a failed assertion still shuts it down.
			host.stop();
		}
	}
}
