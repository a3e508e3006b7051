/*
 * Checks that the fly key toggles the fly skill's active flag on the server. The player gets the
 * fly skill at level 1 with only the level set, and the client is then connected and sent the
 * stats. Two presses of key.dragonminez.fly_key must turn the flag on and then off. Both
 * assertions read the StatsData object taken from the server player, so they see the server's side
 * directly.
 */
package com.dragonminez.client.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.StatsEvents;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The fly key takes the player off on the server, and a second press lands them. */
class FlyKeyTest {

	@Test
	void theFlyKeyTogglesTheFlightSkillOnTheServer() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Flyer".getBytes(StandardCharsets.UTF_8)), "Flyer");
		// The UUID is derived from the name "Flyer", so every run uses the same id.
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
		data.getStatus().setHasCreatedCharacter(true);
		// Only the level is set here; the active flag is left for the first key press to turn on.
		data.getSkills().setSkillLevel("fly", 1);
		Launcher.connectClient(player);
		try {
			// In game: no screen left open.
			Minecraft.m_91087_().m_91152_(null);
			// Sent after connecting, so the client knows the skill is learnt before the key is
			// read.
			StatsEvents.publishCurrentState(player, data);
			host.type("key key.dragonminez.fly_key");
			assertTrue(data.getSkills().isSkillActive("fly"));
			// The same key, pressed a second time on the same data, must clear the flag again.
			host.type("key key.dragonminez.fly_key");
			assertFalse(data.getSkills().isSkillActive("fly"));
		} finally {
			host.stop();
		}
	}
}
