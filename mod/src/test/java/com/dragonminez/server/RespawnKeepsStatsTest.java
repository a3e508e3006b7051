package com.dragonminez.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import org.junit.jupiter.api.Test;

/** A player who dies comes back after the death screen, alive and with the stats he had. */
class RespawnKeepsStatsTest {

	@Test
	void aDeadPlayerRespawnsWithHisStats() {
		Launcher host = Launcher.start("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(),
			new GameProfile(UUID.nameUUIDFromBytes("Phoenix".getBytes(StandardCharsets.UTF_8)), "Phoenix"));
		host.server().getPlayerList().addPlayer(player);
		host.server().getPlayerList().op(player.m_36316_(), 2);
		assertEquals(1, Launcher.runCommand(player, "/ultimatesadmin points Phoenix set 9"));

		player.m_6469_(player.m_269291_().m_269079_(DamageTypes.f_286979_), Float.MAX_VALUE);
		for (int i = 0; i < 30; i++) host.tick();

		ServerPlayer back = host.server().getPlayerList().getPlayer(player.m_20148_());
		assertNotSame(player, back);
		assertTrue(back.m_6084_());
		assertEquals(9, StatsProvider.get(StatsCapability.INSTANCE, back).orElseThrow(IllegalStateException::new).getUltimateTree().free());
	}
}
