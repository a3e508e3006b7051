package com.dragonminez.champions.voo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.voo.network.VooC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Flight boost turns on and off through the client's message; its switch interval runs on the real-time combat clock. */
class VooBoostOffTest {

	/** One server tick as a running server has it, 50 ms after the one before. */
	private static void tick(MinecraftServer server) throws InterruptedException {
		Thread.sleep(50L);
		Launcher.tick(server);
	}

	@Test
	void boostOffStopsBoosting() throws InterruptedException {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Flier".getBytes(StandardCharsets.UTF_8)), "Flier");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow();
		stats.getStatus().setHasCreatedCharacter(true);
		stats.getSkills().setSkillLevel("fly", 1);
		stats.getSkills().setSkillActive("fly", true);
		player.m_150110_().f_35937_ = true;
		tick(server);

		NetworkHandler.sendToServer(VooC2S.boost(true));
		tick(server);
		assertTrue(VooServico.boosting(player));
		// Off comes one tick after on; the switch interval of four ticks lets it through three ticks later.
		NetworkHandler.sendToServer(VooC2S.boost(false));
		for (int i = 0; i < 3; i++) tick(server);
		assertFalse(VooServico.boosting(player));
	}
}
