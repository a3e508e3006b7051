package com.dragonminez.champions.sagarof;

import static org.junit.jupiter.api.Assertions.assertFalse;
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

/** The shipped scenery and arena models let every Ring of Fire scene mount; the admin list shows them. */
class CenasRofDadosTest {

	@Test
	void everyRingOfFireSceneMountsOnItsShippedScenery() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("CenaAdmin".getBytes(StandardCharsets.UTF_8)), "CenaAdmin");
		ServerPlayer admin = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(admin);
		server.getPlayerList().op(profile, 2);

		Launcher.runCommand(admin, "/dmzsaga rof cenas");
		List<String> r = admin.receivedMessages().stream().map(Component::getString).toList();
		assertTrue(r.stream().anyMatch(m -> m.startsWith("[cenas] rof_inferno_prologo ")), r.toString());
		assertFalse(r.stream().anyMatch(m -> m.contains("NAO MONTA")), r.toString());
	}
}
