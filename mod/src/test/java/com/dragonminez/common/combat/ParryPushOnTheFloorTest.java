/*
 * Builds a server with a defender who has a created character and an active block, lays a floor
 * layer under it and spawns a zombie nearby. The defender then takes an 8.0 hit tied to the
 * zombie, and after twenty ticks the zombie must have been pushed away and still be at the 64.0 it
 * was placed at, just above the floor layer at y 63.
 */
package com.dragonminez.common.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** An attacker pushed away by a parry slides along the floor and stays on it. */
class ParryPushOnTheFloorTest {

	@Test
	void theParriedAttackerSlidesAlongTheFloor() {
		Launcher host = Launcher.start("Owner");
		ServerLevel level = host.server().overworld();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer defender = new ServerPlayer(host.server(), level, new GameProfile(UUID.nameUUIDFromBytes("FloorParrier".getBytes(StandardCharsets.UTF_8)), "FloorParrier"));
		host.server().getPlayerList().addPlayer(defender);
		defender.m_6034_(0.5, 64.0, 0.5);
		// The floor covers x from -4 to 12 and z from -4 to 16 at y 63, a wide area so the zombie
		// still has floor under it after it is pushed.
		for (int x = -4; x <= 12; x++) for (int z = -4; z <= 16; z++) level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, defender).orElseThrow(IllegalStateException::new);
		data.getStatus().setHasCreatedCharacter(true);
		data.getStatus().setBlocking(true);
		// The block start is stamped with the current clock, so the hit below lands right after
		// the block began.
		data.getStatus().setLastBlockTime(System.currentTimeMillis());
		Zombie zombie = new Zombie(level);
		zombie.m_6034_(3.5, 64.0, 4.5);
		level.m_7967_(zombie);

		// The zombie is passed into the source of the 8.0 hit, which makes it the attacker the
		// parry is expected to push back.
		defender.m_6469_(defender.m_269291_().m_269333_(zombie), 8.0F);
		// Twenty ticks give the push time to play out before the positions are read.
		for (int i = 0; i < 20; i++) host.tick();

		assertTrue(zombie.m_20189_() > 5.0, "pushed away from the defender");
		// The 1.0E-6 tolerance allows no visible rise or fall, so the zombie must end at the same
		// 64.0 it was placed at.
		assertEquals(64.0, zombie.m_20186_(), 1.0E-6);
	}
}
