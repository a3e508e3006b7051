/*
 * Checks that after creating slot 1, the server's ticks move the player to the spawn reported by
 * CharacterSpawnService.describeSpawn.
 */
package com.dragonminez.champions.character;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.api.character.CharacterResult;
import com.dbchampions.core.server.character.CharacterRosterService;
import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** After a committed character switch, the server's tick moves the player to the spawn. */
class CharacterSpawnJobTest {

	@Test
	void aSwitchedPlayerIsMovedToTheSpawn() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "AltSpawn", 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getStatus().setHasCreatedCharacter(true);
		// describeSpawn is split on spaces, and tokens 1 and 3 are compared with the player's x
		// and z, so at least four tokens are needed.
		String[] spawn = CharacterSpawnService.describeSpawn(server).split(" ");
		assertTrue(spawn.length >= 4, CharacterSpawnService.describeSpawn(server));
		// The player starts at 777.5, 120, -777.5 so that a move to the spawn shows in x and z;
		// two ticks are then given for the move.
		p.m_6021_(777.5, 120, -777.5);

		assertEquals(CharacterResult.SUCCESS, CharacterRosterService.getIfRunning().create(p, 1, false));
		Palco.ticks(server, 2);
		assertEquals(Double.parseDouble(spawn[1]), p.m_20185_(), 0.01);
		assertEquals(Double.parseDouble(spawn[3]), p.m_20189_(), 0.01);
		// Switching back to slot 0 is not checked; it returns the player to the first slot after
		// the test.
		CharacterRosterService.getIfRunning().switchTo(p, 0, "test", false);
	}
}
