/*
 * Checks that the /dmzchampions instance and cosmos commands read a namespace:path id as one
 * argument. staff starts a server, adds a player to its list directly and makes it an operator at
 * level 2. last reads the text of the newest reply the player received. The instance test creates,
 * inspects and destroys arena:duel_1 in that order, so info sees what create made.
 */
package com.dragonminez.server.commands;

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

/** The instance and cosmos commands take namespaced ids, "arena:duel_1" and "dragonminez:earth". */
class ChampionsIdArgumentsTest {

	private static ServerPlayer staff() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("IdStaff".getBytes(StandardCharsets.UTF_8)), "IdStaff");
		ServerPlayer staff = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(staff);
		// The op call uses the same profile the player was built from, after the player is on the
		// list.
		server.getPlayerList().op(profile, 2);
		return staff;
	}

	private static String last(ServerPlayer player) {
		List<Component> replies = player.receivedMessages();
		// Needs at least one reply: with none, get(-1) throws.
		return replies.get(replies.size() - 1).getString();
	}

	@Test
	void instanceIsCreatedUnderItsNamespacedId() {
		ServerPlayer staff = staff();
		assertEquals(1, Launcher.runCommand(staff, "/dmzchampions instance create arena:duel_1 minecraft:overworld"));
		assertEquals("Instance command completed: create", last(staff));
		assertEquals(1, Launcher.runCommand(staff, "/dmzchampions instance info arena:duel_1"));
		// A freshly created instance is expected to report no players and no entities.
		assertEquals("arena:duel_1: players=0, entities=0", last(staff));
		// Only the result code of destroy is checked.
		assertEquals(1, Launcher.runCommand(staff, "/dmzchampions instance destroy arena:duel_1"));
	}

	@Test
	void cosmosInfoReadsTheWholeBodyId() {
		ServerPlayer staff = staff();
		assertEquals(1, Launcher.runCommand(staff, "/dmzchampions cosmos info dragonminez:earth"));
		// Only the start of the reply is compared: the whole id followed by type=PLANET shows the
		// id was not split at its colon.
		assertTrue(last(staff).startsWith("dragonminez:earth type=PLANET "));
	}
}
