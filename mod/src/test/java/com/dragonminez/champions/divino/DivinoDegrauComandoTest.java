package com.dragonminez.champions.divino;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /dmzdivino degrau records a step id of the receipt's form once, and refuses a malformed one. */
class DivinoDegrauComandoTest {

	@Test
	void stepIsGrantedOnceAndMalformedIdRefused() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Degrau".getBytes(StandardCharsets.UTF_8)), "Degrau");
		ServerPlayer staff = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(staff);
		server.getPlayerList().op(profile, 2);

		Launcher.runCommand(staff, "/dmzdivino degrau Degrau m40");
		assertEquals("degrau m40 de Degrau: concedido", last(staff));
		Launcher.runCommand(staff, "/dmzdivino degrau Degrau m40");
		assertEquals("degrau m40 de Degrau: já tinha ou id inválido", last(staff));
		Launcher.runCommand(staff, "/dmzdivino degrau Degrau M41");
		assertEquals("degrau M41 de Degrau: já tinha ou id inválido", last(staff));
	}

	private static String last(ServerPlayer player) {
		List<Component> replies = player.receivedMessages();
		return replies.get(replies.size() - 1).getString();
	}
}
