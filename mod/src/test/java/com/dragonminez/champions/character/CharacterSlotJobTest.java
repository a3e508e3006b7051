/*
 * Checks CharacterRosterService slot handling against the DMZ stats of a test player. Creating
 * slot 1 leaves blank data, switching back to slot 0 restores the original data, and a fused
 * player is blocked.
 */
package com.dragonminez.champions.character;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dbchampions.core.api.character.CharacterResult;
import com.dbchampions.core.server.character.CharacterRosterService;
import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Character slots: switching in the core's roster blanks and restores the player's DMZ data. */
class CharacterSlotJobTest {

	/**
	 * Throws IllegalStateException when the player has no stats capability.
	 */
	private static StatsData dados(ServerPlayer p) {
		return StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
	}

	@Test
	void aNewSlotStartsBlankAndSwitchingBackRestoresTheFirst() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Alt", 0);
		dados(p).getStatus().setHasCreatedCharacter(true);
		// The 4321 training points mark slot 0. Blank data after create and the same 4321 after
		// switchTo show that the slot was stored and then brought back.
		dados(p).getResources().setTrainingPointsExact(BigInteger.valueOf(4321));
		CharacterRosterService roster = CharacterRosterService.getIfRunning();
		assertEquals(CharacterResult.SUCCESS, roster.create(p, 1, false));
		assertEquals(BigInteger.ZERO, dados(p).getResources().getTrainingPointsExact());
		assertEquals(false, dados(p).getStatus().isHasCreatedCharacter());
		assertEquals(CharacterResult.SUCCESS, roster.switchTo(p, 0, "test", false));
		assertEquals(BigInteger.valueOf(4321), dados(p).getResources().getTrainingPointsExact());
	}

	@Test
	void aFusedPlayerCannotSwitch() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Alt", 0);
		dados(p).getStatus().setHasCreatedCharacter(true);
		// Besides the created flag, only the fused flag is set here, and create returns BLOCKED.
		dados(p).getStatus().setFused(true);
		assertEquals(CharacterResult.BLOCKED, CharacterRosterService.getIfRunning().create(p, 1, false));
	}
}
