/*
 * Checks protection through the plank item's own use path rather than a posted event. Using planks
 * on a floor block inside a base returns FAIL for a stranger and CONSUME for the clan's leader.
 * The setup matches BaseCoreProtectionTest: a run name unique to this run, a tag from its last
 * four characters and an x drawn from nanoTime.
 */
package com.dragonminez.champions.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dbchampions.core.api.model.ClanSnapshot;
import com.dbchampions.core.server.clan.ClanService;
import com.dbchampions.core.server.core.BaseCoreService;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A stranger's planks placed inside a clan's base is refused and taken back; the clan's leader places his. */
class BasePlacementRefusedTest {

	private static InteractionResult place(ServerPlayer who, BlockPos floor) {
		// Each call builds a fresh plank stack and uses it against the UP face at floor's centre,
		// so a placed block would go one above floor.
		ItemStack planks = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("oak_planks")));
		return planks.m_41720_().m_6225_(new UseOnContext(who.m_9236_(), who, InteractionHand.MAIN_HAND, planks,
				new BlockHitResult(Vec3.m_82512_(floor), Direction.UP, floor, false)));
	}

	@Test
	void aStrangersBlockInsideABaseIsRefused() {
		MinecraftServer server = Launcher.start("Visitor").server();
		String run = Long.toString(System.nanoTime(), 36);
		ServerPlayer leader = TournamentFeeLedgerTest.add(server, "Lead" + run, 0);
		ServerPlayer stranger = TournamentFeeLedgerTest.add(server, "Stra" + run, 0);
		int x = (int) (System.nanoTime() % 1_000_000L) * 16;
		leader.m_6021_(x, 70, 0);
		ClanSnapshot clan = ClanService.INSTANCE.create(leader.m_20148_(), "P" + run.substring(run.length() - 4), "Place " + run);
		assertNotNull(BaseCoreService.INSTANCE.create(clan.id(), "minecraft:overworld", leader.m_20183_()));
		// floor sits at y 69, one below the leader's y 70, and 10 blocks along x from the core. A
		// block is set there so the planks have something to be placed on.
		BlockPos floor = new BlockPos(x + 10, 69, 5);
		server.overworld().m_46597_(floor, Blocks.f_50069_.m_49966_());

		assertEquals(InteractionResult.FAIL, place(stranger, floor));
		// After the refusal, the position above floor is checked, and the refused plank must not
		// have been left there.
		assertEquals(true, server.overworld().m_8055_(floor.m_7494_()).m_60795_());
		assertEquals(InteractionResult.CONSUME, place(leader, floor));
		// The leader's placement leaves a block above floor whose registry id is oak_planks.
		assertEquals(new ResourceLocation("oak_planks"),
				BuiltInRegistries.f_256975_.m_7981_(server.overworld().m_8055_(floor.m_7494_()).m_60734_()));
		Launcher.stop(server);
	}
}
