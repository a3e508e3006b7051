/*
 * Runs the earth set through every phase of the dragon cycle. It writes a dragon.json with zero
 * fall and ritual delays and a single wish, deletes the saved dragon state, then starts the
 * server. A floor and an altar are built at the origin, and the hunter waits elsewhere until the
 * balls fall. He then steps onto each ball, uses the altar and sends the wish through EsferasRede.
 * After each step the phase is read from ChampionsDragonApi.snapshot, and the rewards are read
 * from ChampionsResourceBridgeApi.
 */
package com.dragonminez.champions.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.api.ChampionsDragonApi;
import com.dbchampions.core.api.ChampionsResourceBridgeApi;
import com.dbchampions.core.common.CoreBlocks;
import com.dbchampions.core.server.dragon.DragonCycle;
import com.dragonminez.champions.esferas.EsferasRede;
import com.dragonminez.common.network.NetworkHandler;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * The earth set's cycle from its fall to a wish: the balls fall around the altar by themselves,
 * the hunter picks all seven, seats them at the altar, and the wish he sends through the dragon
 * ball menu's message pays its zeni into the ledger.
 */
class DragonCycleTest {

	private static void ticks(MinecraftServer server, int n) {
		for (int i = 0; i < n; i++) Launcher.tick(server);
	}

	@Test
	void dragonCycleRunsFromTheFallToAWish() throws Exception {
		Path config = Path.of("config", "championscore", "dragon.json");
		Files.createDirectories(config.getParent());
		// The config is written before the server starts. It sets radius 20 with no fall or ritual
		// wait, and a single resources wish paying 1000 to 5000 zeni plus 5 essences.
		Files.writeString(config, """
				{"sets": {"earth": {"dimension": "minecraft:overworld", "radius": 20, "fallDelaySeconds": 0,
				  "ritualSeconds": 0, "selectionSeconds": 120, "restSeconds": 3600, "wishes": 1}},
				 "wishes": [{"id": "resources", "title": "championscore.dragon.wish.resources",
				  "category": "championscore.dragon.category.general", "effect": "resources", "zeni": "1000",
				  "essences": "5", "durationMillis": 0, "params": {"zeni_min": "1000", "zeni_max": "5000"}}]}
				""");
		// Deleting the saved dragons file makes the set start fresh instead of resuming a phase
		// left by an earlier run.
		Files.deleteIfExists(Path.of("world", "championscore", "dragons.json"));
		MinecraftServer server = Launcher.start("Visitor").server();
		String run = Long.toString(System.nanoTime(), 36);
		ServerPlayer hunter = TournamentFeeLedgerTest.add(server, "Hunt" + run, 0);
		ServerLevel level = server.overworld();
		// The floor spans x and z from -21 to 21 at y 63, which covers the 20-block radius around
		// the altar with one block to spare.
		for (int x = -21; x <= 21; x++) {
			for (int z = -21; z <= 21; z++) level.m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
		}
		BlockPos altar = new BlockPos(0, 64, 0);
		level.m_46597_(altar, CoreBlocks.DRAGON_ALTAR.get().m_49966_());

		// He waits on a floor of his own: over air he would fall, and the fall would kill him as he lands at a ball.
		level.m_46597_(new BlockPos(200, 63, 200), Blocks.f_50069_.m_49966_());
		hunter.m_6021_(200.5, 64, 200.5);
		// With fallDelaySeconds 0, 30 ticks are enough for the set to reach SURGE with all seven
		// balls placed.
		ticks(server, 30);
		DragonCycle.State fallen = ChampionsDragonApi.snapshot("earth");
		assertEquals(DragonCycle.Phase.SURGE, fallen.phase());
		assertEquals(7, fallen.balls().size());

		for (DragonCycle.Ball b : fallen.balls()) {
			// The hunter is moved onto each ball with 10 ticks to pick it up. After the seventh
			// the phase is HUNT and canTravel is false for him.
			hunter.m_6021_(b.position().x() + 0.5, b.position().y(), b.position().z() + 0.5);
			ticks(server, 10);
		}
		assertEquals(DragonCycle.Phase.HUNT, ChampionsDragonApi.snapshot("earth").phase());
		assertFalse(ChampionsDragonApi.canTravel(hunter));

		hunter.m_6021_(1.5, 65, 0.5);
		// The altar is used while he stands beside it at x 1.5, and CONSUME shows the seated balls
		// started the ritual.
		InteractionResult used = level.m_8055_(altar).m_60664_(level, hunter, InteractionHand.MAIN_HAND,
				new BlockHitResult(new Vec3(0.5, 65, 0.5), Direction.UP, altar, false));
		assertEquals(InteractionResult.CONSUME, used);
		assertEquals(DragonCycle.Phase.RITUAL, ChampionsDragonApi.snapshot("earth").phase());
		// With ritualSeconds at 0, 10 ticks take the set from RITUAL to SELECTION.
		ticks(server, 10);
		assertEquals(DragonCycle.Phase.SELECTION, ChampionsDragonApi.snapshot("earth").phase());

		// No tick follows the send, and the assertions after it show the wish was handled within
		// the send, moving the set to REST and paying out.
		NetworkHandler.sendToServer(new EsferasRede.Pedido(List.of("resources")));

		assertEquals(DragonCycle.Phase.REST, ChampionsDragonApi.snapshot("earth").phase());
		long zeni = ChampionsResourceBridgeApi.balanceOf(hunter.m_20148_(), "zeni");
		// Zeni is drawn between zeni_min and zeni_max, so only the range is checked, while
		// essences are a fixed 5 stored under the key essencias.
		assertTrue(zeni >= 1000 && zeni <= 5000, "zeni " + zeni);
		assertEquals(5L, ChampionsResourceBridgeApi.balanceOf(hunter.m_20148_(), "essencias"));
		assertTrue(ChampionsDragonApi.canTravel(hunter));
		Launcher.stop(server);
	}
}
