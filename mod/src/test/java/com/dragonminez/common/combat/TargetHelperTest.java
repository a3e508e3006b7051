/*
 * Each test places a freshly joined player at the same spot and spawns zombies through zombieAt,
 * varying only the first argument. It then asks TargetHelper either for the relation between two
 * entities or whether the player can attack a target within a given range. The reach test derives
 * its range from the zombie's box so the two checks straddle the exact boundary. The sight test
 * puts a block between the player and the zombie and checks the result again.
 */
package com.dragonminez.common.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.combat.logic.player.TargetHelper;

import host.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Who a player may strike: relation, reach and line of sight. */
class TargetHelperTest {

	private static ServerPlayer player(String name) {
		MinecraftServer server = Launcher.startServer();
		ServerPlayer player = Launcher.join(server, name);
		// Every player gets the same 0.5, 100.0, 0.5, and zombieAt reuses 100.0 and 0.5, so the
		// only difference between player and zombie is the x value passed in.
		player.m_6034_(0.5D, 100.0D, 0.5D);
		return player;
	}

	private static Zombie zombieAt(ServerPlayer player, double x) {
		Zombie zombie = new Zombie(player.m_9236_());
		zombie.m_6034_(x, 100.0D, 0.5D);
		player.m_9236_().m_7967_(zombie);
		return zombie;
	}

	@Test
	void aMonsterIsHostileAndTheSelfFriendly() {
		ServerPlayer player = player("RelationTester");
		assertEquals(TargetHelper.Relation.HOSTILE, TargetHelper.getRelation(player, zombieAt(player, 3.0D)));
		// The player against itself is FRIENDLY, while a zombie at 3.0 is HOSTILE.
		assertEquals(TargetHelper.Relation.FRIENDLY, TargetHelper.getRelation(player, player));
	}

	@Test
	void aTargetCountsOnlyWithinReachOfItsNearestBoxPoint() {
		ServerPlayer player = player("ReachTester");
		Zombie zombie = zombieAt(player, 4.5D);
		// Straight ahead at eye height, so the nearest box point is the box's near face.
		double near = zombie.m_20191_().f_82288_ - player.m_146892_().f_82479_;
		// A range 0.1 past the near face reaches the zombie and one 0.1 short does not, so reach
		// is measured to the box and not to the zombie's placement point at 4.5.
		assertTrue(TargetHelper.canAttack(player, zombie, near + 0.1D));
		assertFalse(TargetHelper.canAttack(player, zombie, near - 0.1D));
	}

	@Test
	void aWallBetweenHidesTheTarget() {
		ServerPlayer player = player("SightTester");
		Zombie zombie = zombieAt(player, 4.5D);
		// At a range of 6.0 the zombie is reachable while the view is clear, so the later false
		// can only come from the added block.
		assertTrue(TargetHelper.canAttack(player, zombie, 6.0D));
		// The block at x 2 sits between the player at 0.5 and the zombie at 4.5, at y 101, on the
		// eye-height line the reach comment describes.
		player.m_9236_().m_46597_(new BlockPos(2, 101, 0), Blocks.f_50069_.m_49966_());
		assertFalse(TargetHelper.canAttack(player, zombie, 6.0D));
	}

	@Test
	void theSelfCannotBeAttacked() {
		ServerPlayer player = player("SelfTester");
		// Even a range of 10.0 does not make the player a valid target for itself.
		assertFalse(TargetHelper.canAttack(player, player, 10.0D));
	}
}
