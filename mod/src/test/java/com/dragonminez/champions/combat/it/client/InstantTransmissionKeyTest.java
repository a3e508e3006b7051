package com.dragonminez.champions.combat.it.client;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The instant transmission key, with no partner to reach, makes the short step on the server. */
class InstantTransmissionKeyTest {

	@Test
	void theInstantTransmissionKeyStepsThePlayerOnTheServer() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Stepper".getBytes(StandardCharsets.UTF_8)), "Stepper");
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
		data.getStatus().setHasCreatedCharacter(true);
		data.getSkills().setSkillLevel("instant_transmission", 1);
		// Creative: no dash cooldown or ki cost left from an earlier run of the saved world.
		player.m_143403_(GameType.CREATIVE);
		Launcher.connectClient(player);
		try {
			// In game: no screen left open.
			Minecraft.m_91087_().m_91152_(null);
			Vec3 before = player.m_20182_();
			host.type("key key.dragonminez.instant_transmission");
			assertNotEquals(before, player.m_20182_());
		} finally {
			host.stop();
		}
	}
}
