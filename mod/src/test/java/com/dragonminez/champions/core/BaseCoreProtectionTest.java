/*
 * Tests block placement around a clan base core by posting an EntityPlaceEvent on the Forge bus
 * and checking whether a handler cancelled it. A leader creates a clan and a core at his own
 * position. Then the stranger and the leader each try a spot near the core, and the stranger tries
 * one far away. ViaAprendizVetos is checked against the same ground.
 */
package com.dragonminez.champions.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.api.model.ClanSnapshot;
import com.dbchampions.core.server.clan.ClanService;
import com.dbchampions.core.server.core.BaseCoreService;
import com.dragonminez.champions.herdeiro.via.ViaAprendizVetos;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

/** A clan's base core placed through the core protects its ground: a stranger's block is refused, a member's is not. */
class BaseCoreProtectionTest {

	private static boolean placed(ServerPlayer who, BlockPos pos) {
		ServerLevel level = who.serverLevel();
		BlockEvent.EntityPlaceEvent e = new BlockEvent.EntityPlaceEvent(new BlockSnapshot(level, pos, Blocks.f_50069_.m_49966_()),
				Blocks.f_50069_.m_49966_(), who);
		// post returns true when a listener cancelled the event, so placed is true only when
		// nothing refused the block.
		return !MinecraftForge.EVENT_BUS.post(e);
	}

	@Test
	void protectedBaseRefusesAStrangersBlock() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Base-36 nanoTime makes player names and the clan tag unique each run, and the tag takes
		// the last four characters.
		String run = Long.toString(System.nanoTime(), 36);
		ServerPlayer leader = TournamentFeeLedgerTest.add(server, "Lead" + run, 0);
		ServerPlayer stranger = TournamentFeeLedgerTest.add(server, "Stra" + run, 0);
		// x is a multiple of 16 drawn from nanoTime, so bases from different runs on the same
		// server land at different positions.
		int x = (int) (System.nanoTime() % 1_000_000L) * 16;
		leader.m_6021_(x, 70, 0);
		ClanSnapshot clan = ClanService.INSTANCE.create(leader.m_20148_(), "B" + run.substring(run.length() - 4), "Base " + run);
		assertNotNull(BaseCoreService.INSTANCE.create(clan.id(), "minecraft:overworld", leader.m_20183_()));

		BlockPos near = new BlockPos(x + 10, 70, 5);
		assertFalse(placed(stranger, near));
		assertTrue(placed(leader, near));
		// 500 blocks further along x the stranger's block is accepted, so the refusal near the
		// core is tied to distance from it.
		assertTrue(placed(stranger, new BlockPos(x + 500, 70, 5)));
		// The heir apprentice's guard reads the same protection: foreign ground for the stranger only.
		assertTrue(ViaAprendizVetos.territorioAlheio(stranger, stranger.serverLevel(), near));
		Launcher.stop(server);
	}
}
