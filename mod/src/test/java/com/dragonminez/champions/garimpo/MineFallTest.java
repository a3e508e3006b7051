package com.dragonminez.champions.garimpo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.garimpo.servidor.GarimpoServico;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A player who falls ten blocks in the mine's dimension lands unhurt; the same fall elsewhere hurts. */
class MineFallTest {

	/** A player ten blocks over a floor of the level, past the login's official build check (it turns every joining player away here). */
	private static ServerPlayer overAFloor(MinecraftServer server, ServerLevel level, String name) {
		level.m_7731_(new BlockPos(0, 63, 0), Blocks.f_50069_.m_49966_(), 3);
		ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
		server.getPlayerList().addPlayer(player);
		player.m_6034_(0.5, 74.0, 0.5);
		return player;
	}

	@Test
	void aFallInTheMineDoesNoDamage() {
		Launcher host = Launcher.start("Visitor");
		MinecraftServer server = host.server();
		ServerLevel mine = server.addLevel(new ServerLevel(server, GarimpoServico.DIMENSAO));
		ServerPlayer miner = overAFloor(server, mine, "Miner");
		ServerPlayer walker = overAFloor(server, server.overworld(), "Walker");
		float health = miner.m_21223_();

		for (int i = 0; i < 40; i++) host.tick();

		assertEquals(64.0, miner.m_20186_(), 1.0E-6);
		assertEquals(health, miner.m_21223_());
		assertTrue(walker.m_21223_() < health, "the same fall in the overworld hurts");
	}
}
