/*
 * Each test joins a new player through Launcher.startServer and Launcher.join, then queries
 * PlayerAttackHelper. The queries cover the combo step for a given swing count, the reach for a
 * given weapon range, the capped attack cooldown, and the two empty-hand checks.
 */
package com.dragonminez.common.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.player.AttackHand;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The swing a player throws: combo order, reach and cadence. */
class PlayerAttackHelperTest {

	private static ServerPlayer player(String name) {
		MinecraftServer server = Launcher.startServer();
		return Launcher.join(server, name);
	}

	@Test
	void theFistComboRunsInOrderAndWrapsAround() {
		ServerPlayer player = player("ComboTester");
		AttackHand first = PlayerAttackHelper.getCurrentAttack(player, 0);
		// Combo steps count from 1: swing 0 is step 1, and swing total - 1 is the last step,
		// numbered total.
		int total = first.combo().total();
		assertEquals(1, first.combo().current());
		assertFalse(first.isOffHand());
		// With a combo of 3 steps, for example, swing index 3 wraps back to step 1 and to the same
		// attack as swing 0.
		AttackHand wrapped = PlayerAttackHelper.getCurrentAttack(player, total);
		assertEquals(1, wrapped.combo().current());
		assertEquals(first.attack(), wrapped.attack());
		assertEquals(total, PlayerAttackHelper.getCurrentAttack(player, total - 1).combo().current());
	}

	@Test
	void reachIsTheWeaponsOrTheGamesThree() {
		ServerPlayer player = player("ReachRangeTester");
		assertEquals(4.0D, PlayerAttackHelper.getEffectiveAttackRange(player, 4.0D), 1.0E-9);
		// A positive weapon range of 4.0 is kept as given, while 0.0 falls back to DEFAULT_RANGE.
		assertEquals(PlayerAttackHelper.DEFAULT_RANGE, PlayerAttackHelper.getEffectiveAttackRange(player, 0.0D), 1.0E-9);
	}

	@Test
	void swingsNeverComeFasterThanTheIntervalCap() {
		ServerPlayer player = player("CadenceTester");
		// Only a lower bound of 6 ticks is checked, so any cooldown at or above it passes.
		assertTrue(PlayerAttackHelper.getAttackCooldownTicksCapped(player) >= 6.0F);
	}

	@Test
	void bothHandsEmptyIsTheBareFist() {
		ServerPlayer player = player("FistTester");
		// A freshly joined player holds nothing, so segundaMaoLivre and punhoBase must both return
		// true.
		assertTrue(PlayerAttackHelper.segundaMaoLivre(player));
		assertTrue(PlayerAttackHelper.punhoBase(player));
	}
}
