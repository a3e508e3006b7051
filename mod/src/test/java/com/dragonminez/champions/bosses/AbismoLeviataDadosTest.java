package com.dragonminez.champions.bosses;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.bosses.leviata.LeviataCorpoEntity;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

/** The shipped rift room map is read by the room commands; the shipped rig lets the Leviathan body be made. */
class AbismoLeviataDadosTest {

	@Test
	void theRiftRoomMapIsReadFromTheShippedMarkers() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("SalaAdmin".getBytes(StandardCharsets.UTF_8)), "SalaAdmin");
		ServerPlayer admin = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(admin);
		server.getPlayerList().op(profile, 2);

		Launcher.runCommand(admin, "/admsala mapa recarregar");
		String r = admin.receivedMessages().get(admin.receivedMessages().size() - 1).getString();
		assertTrue(r.contains("mapa abismo v1") && r.contains("1 vagas, 1 retornos, 1 corpos, 1 pontos"), r);
	}

	@Test
	void theLeviathanBodyIsCreatedWithItsRig() {
		MinecraftServer server = Launcher.start("Visitor").server();
		Object corpo = EntityType.m_20632_("dragonminez:leviata_fenda").orElseThrow().m_20615_(server.overworld());
		assertNotNull(corpo);
		assertTrue(corpo instanceof LeviataCorpoEntity);
	}
}
