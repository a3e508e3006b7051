/*
 * Checks that breaking a player's posture in the air suspends them with gravity off. Gravity must
 * come back on logout, or on the next login for a player whom a lost session left suspended.
 * Players come from airborne, which gives them a created character high above the ground and not
 * marked as on the ground.
 */
package com.dragonminez.common.numeric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** Airborne stun: a player whose posture breaks in the air hangs there with gravity off until the stun ends or they leave. */
class AirborneStunJobTest {

	private static ServerPlayer airborne(MinecraftServer server, String name) {
		ServerPlayer player = Palco.jogador(server, name, 0);
		StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow().getStatus().setHasCreatedCharacter(true);
		// Height 120 with the on-ground flag cleared makes the player airborne when the posture
		// breaks.
		player.m_6021_(0.5, 120, 0.5);
		player.m_6853_(false);
		return player;
	}

	@Test
	void aBrokenPostureInTheAirSuspendsGravityUntilLogout() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = airborne(server, "Suspenso");
		ChampionsPostureService.breakPosture(player);
		// Two ticks give the stun time to take hold before the checks.
		Palco.ticks(server, 2);
		assertTrue(ChampionsAirborneStun.isSuspended(player));
		assertTrue(player.m_20068_());
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
		assertFalse(player.m_20068_());
	}

	@Test
	void gravityLeftSuspendedByALostSessionIsRestoredOnLogin() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = airborne(server, "Orfao");
		// Stands for a session that ended while suspended. The saved earlier gravity state is
		// false and gravity is still off, so the login handler must restore it.
		player.getPersistentData().m_128379_("ChampionsAirborneStunPreviousNoGravity", false);
		player.m_20242_(true);
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
		assertFalse(player.m_20068_());
	}
}
