package com.dragonminez.champions.eventoaovivo;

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

/** The shipped live event script lets an admin schedule the event, and a rehearsal of it runs through the ticks. */
class EventoAoVivoDadosTest {

	@Test
	void adminStartsTheLiveEvent() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("EventoAdmin".getBytes(StandardCharsets.UTF_8)), "EventoAdmin");
		ServerPlayer admin = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(admin);
		server.getPlayerList().op(profile, 2);

		Launcher.runCommand(admin, "/eventoadm iniciar 70");
		for (int i = 0; i < 20; i++) Launcher.tick(server);
		Launcher.runCommand(admin, "/eventoadm status");
		List<String> r = admin.receivedMessages().stream().map(Component::getString).toList();
		assertTrue(r.stream().anyMatch(m -> m.contains("o show come\u00e7a em 70 s")), r.toString());
		assertTrue(r.get(r.size() - 1).contains("CONTAGEM") && r.get(r.size() - 1).contains("roteiro halloween_2026"), r.toString());
		Launcher.runCommand(admin, "/eventoadm cancelar");

		Launcher.runCommand(admin, "/eventoadm teste 0");
		for (int i = 0; i < 20; i++) Launcher.tick(server);
		r = admin.receivedMessages().stream().map(Component::getString).toList();
		assertTrue(r.stream().anyMatch(m -> m.contains("TESTE a partir de t = 0.0 s")), r.toString());
	}
}
