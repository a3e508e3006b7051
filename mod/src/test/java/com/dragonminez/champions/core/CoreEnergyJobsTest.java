/*
 * Sets up a clan base core, then posts a RightClickBlock event on it while the leader holds three
 * energy crystals. The result is read in three places: the held stack count, the core's energy
 * from ChampionsBaseCoreApi.details, and the message keys Palco.falas collects for the player.
 */
package com.dragonminez.champions.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.api.ChampionsBaseCoreApi;
import com.dbchampions.core.api.model.BaseCoreSnapshot;
import com.dbchampions.core.api.model.ClanSnapshot;
import com.dbchampions.core.server.clan.ClanService;
import com.dbchampions.core.server.core.BaseCoreService;
import com.dragonminez.champions.Palco;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** An energy crystal used on the clan's base core: one crystal is taken and the core refilled by its value. */
class CoreEnergyJobsTest {

	@Test
	void aCrystalUsedOnTheCoreRefillsIt() {
		MinecraftServer server = Palco.servidor();
		String run = Long.toString(System.nanoTime(), 36);
		ServerPlayer leader = Palco.jogador(server, "Cristal" + run.substring(run.length() - 5), 0);
		// Adding 8,000,000 shifts the range this x is drawn from, compared with the same nanoTime
		// formula used without the offset in the other base tests.
		int x = (int) (System.nanoTime() % 1_000_000L) * 16 + 8_000_000;
		leader.m_6021_(x, 70, 0);
		ClanSnapshot clan = ClanService.INSTANCE.create(leader.m_20148_(), "E" + run.substring(run.length() - 4), "Energia " + run);
		assertNotNull(BaseCoreService.INSTANCE.create(clan.id(), "minecraft:overworld", leader.m_20183_()));
		// One tick passes before the lookup, and the core is then found in
		// ChampionsBaseCoreApi.list by matching its x to the one chosen here.
		Palco.ticks(server, 1);
		BaseCoreSnapshot core = ChampionsBaseCoreApi.list().stream()
				.filter(c -> c.position().m_123341_() == x).findFirst().orElseThrow();

		leader.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ForgeRegistries.ITEMS.getValue(
				new ResourceLocation("dragonminez", "champions_cristalde_energia2")), 3));
		BlockPos pos = core.position();
		MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(leader, InteractionHand.MAIN_HAND, pos,
				new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));

		// One use on the core leaves 2 of the 3 crystals, so exactly one was taken.
		assertEquals(2, leader.m_21205_().m_41613_());
		assertEquals(30L, ChampionsBaseCoreApi.details(core.id()).energy());
		assertTrue(Palco.falas(leader).contains("message.dragonminez.core_energy_refilled"), Palco.falas(leader));
	}
}
