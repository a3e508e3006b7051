package com.dragonminez.champions.garimpo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.bosses.fenda.AbismoBlocos;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/**
 * The collection event in its own dimension: the shipped map's floor is pasted where the admin
 * stands, the map is anchored there and a test event starts.
 */
class GarimpoColetaJobTest {

	@Test
	void anchoredShippedMapLetsTheCollectionEventStartInTheGarimpoDimension() {
		MinecraftServer server = Launcher.start("Visitor").server();
		ServerLevel garimpo = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
				new ResourceLocation("dragonminez", "garimpo")));
		assertNotNull(garimpo, "the server has no dragonminez:garimpo level");

		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Digger".getBytes(StandardCharsets.UTF_8)), "Digger");
		ServerPlayer admin = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(admin);
		server.getPlayerList().op(profile, 2);

		// The shipped build is pasted with its bottom centre at the admin's feet.
		BlockState rocha = AbismoBlocos.ROCHA.get().m_49966_();
		for (int x = -8; x < 8; x++) {
			for (int z = -8; z < 8; z++) garimpo.m_46597_(new BlockPos(x, 64, z), rocha);
		}
		admin.m_8999_(garimpo, 0.5, 64, 0.5, 0F, 0F);

		assertEquals(1, Launcher.runCommand(admin, "/admcoleta mapa ancorar"));
		assertEquals(1, Launcher.runCommand(admin, "/admcoleta iniciar teste"));
		try {
			String last = admin.receivedMessages().get(admin.receivedMessages().size() - 1).getString();
			assertTrue(last.contains("Coleta iniciada"), last);
		} finally {
			Launcher.runCommand(admin, "/admcoleta parar teste");
		}
	}
}
