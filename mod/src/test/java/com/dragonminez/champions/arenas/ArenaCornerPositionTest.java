package com.dragonminez.champions.arenas;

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

/** An arena template's corner, typed as a position relative to the builder or to where he looks, is taken. */
class ArenaCornerPositionTest {

	@Test
	void relativeAndLocalPositionsSetTheCorners() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Builder".getBytes(StandardCharsets.UTF_8)), "Builder");
		ServerPlayer builder = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(builder);
		server.getPlayerList().op(profile, 2);
		builder.m_7678_(10.5, 64.0, 20.5, 0.0F, 0.0F);
		assertEquals(1, Launcher.runCommand(builder, "/arenas modelo novo canto_teste"));

		assertEquals(1, Launcher.runCommand(builder, "/arenas modelo canto 1 ~1.5 ~ ~-2"));
		assertEquals(1, Launcher.runCommand(builder, "/arenas modelo canto 2 ^ ^ ^3"));

		List<Component> replies = builder.receivedMessages();
		assertEquals("arenas.cmd.canto arenas.alvo.modelo 1 12 64 18", replies.get(replies.size() - 2).getString());
		// Facing south (yaw 0), three blocks forwards is three blocks further along z.
		assertTrue(replies.get(replies.size() - 1).getString().startsWith("arenas.cmd.canto arenas.alvo.modelo 2 10 64 23 "));
	}
}
