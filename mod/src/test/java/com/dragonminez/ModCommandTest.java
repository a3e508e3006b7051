package com.dragonminez;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A command of the mod, typed as a player would, runs through the dispatcher and replies to that player. */
class ModCommandTest {

	@Test
	void vanishCommandTurnsVanishOnAndReportsIt() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Staff".getBytes(StandardCharsets.UTF_8)), "Staff");
		ServerPlayer staff = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(staff);
		server.getPlayerList().op(profile, 2);

		assertEquals(1, Launcher.runCommand(staff, "/dmzvanish ligar"));
		Launcher.runCommand(staff, "/dmzvanish estado");

		List<Component> replies = staff.receivedMessages();
		assertEquals("\u00a7eVanish ativado.", replies.get(replies.size() - 2).getString());
		assertTrue(replies.get(replies.size() - 1).getString().startsWith("vanish=true "));
	}
}
