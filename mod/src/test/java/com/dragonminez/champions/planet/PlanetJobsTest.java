/*
 * Drives /dmzplanet from admins at permission level 2 and checks what planet kills pay. The power
 * test saves the current level, sets 42, reads it back and restores the old value in a finally.
 * The kill test compares exact training points around a plain kill and a scaled kill. The boss
 * test fills the inventory so only part of a ten-ingot reward fits and counts the gold dropped.
 * The invasion test starts, lists, stops and finds an invasion in the history, then reloads.
 */
package com.dragonminez.champions.planet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.planet.ChampionsPlanetPowerApi;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import com.google.gson.JsonParser;
import java.math.BigInteger;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /dmzplanet: the planet level is set and read back, an invasion is started and stopped, the configs reload; a scaled creature's kill pays. */
class PlanetJobsTest {

	@Test
	void thePlanetLevelIsSetAndReadBack() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "PlanetAdm", 2);
		Palco.ticks(server, 5);
		// The read command returns the current level, which is why its result can be restored with
		// set in the finally.
		int antes = Launcher.runCommand(admin, "/dmzplanet power");
		try {
			assertEquals(42, Launcher.runCommand(admin, "/dmzplanet power set 42"));
			assertEquals(42, Launcher.runCommand(admin, "/dmzplanet power"));
			// The recorded reply starts with the message key, the id dragonminez:earth and the
			// level 42, then a space before further text the test ignores.
			assertTrue(Palco.ultima(admin).startsWith("dragonminez.planet.cmd.power dragonminez:earth 42 "), Palco.ultima(admin));
		} finally {
			Launcher.runCommand(admin, "/dmzplanet power set " + antes);
		}
	}

	@Test
	void aScaledCreatureKilledByAPlayerPaysTpAPlainOneDoesNot() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "Cacador", 0);
		// Training points are read as an exact BigInteger, so even large totals compare without
		// rounding.
		BigInteger antes = tp(player);
		// The plain pig is killed first, so an unchanged total shows it paid nothing before the
		// scaled kill raises it.
		matar(server, player, false);
		assertEquals(antes, tp(player));
		matar(server, player, true);
		assertTrue(tp(player).compareTo(antes) > 0, antes + " -> " + tp(player));
	}

	@Test
	void aBossRewardThatFitsOnlyInPartDropsTheRestAtThePlayer() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "Mochila", 0);
		Item ouro = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:gold_ingot"));
		Item papel = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:paper"));
		// Room for 4 ingots only: one slot holds 60, every other slot is full of paper.
		for (int i = 0; i < 36; i++) player.m_150109_().m_6836_(i, new ItemStack(i == 0 ? ouro : papel, i == 0 ? 60 : 64));
		// The boss is a pig marked with dmz_planet_rank boss and given a rule that grants 10 gold
		// ingots.
		LivingEntity chefe = (LivingEntity) EntityType.m_20632_("minecraft:pig").orElseThrow().m_20615_(server.overworld());
		server.overworld().m_7967_(chefe);
		chefe.getPersistentData().m_128359_("dmz_planet_rank", "boss");
		PlanetRewards.setEntityRule(chefe, PlanetRewardRule.parse(JsonParser.parseString(
				"{\"items\": [{\"item\": \"minecraft:gold_ingot\", \"count\": 10}]}").getAsJsonObject()));
		// Repeats the 1.0E9 hit up to 100 times, ending early once the loop's check on the entity
		// fails; 1.0E9 is far beyond a pig's health.
		for (int i = 0; i < 100 && chefe.m_6084_(); i++) chefe.m_6469_(player.m_269291_().m_269075_(player), 1.0E9F);
		// Sums the gold in every item entity in the overworld. The expected 6 is 10 minus the 4
		// that fit, and it holds only if no other gold lies in the level.
		int caidos = 0;
		for (Entity e : server.overworld().m_8583_())
			if (e instanceof ItemEntity item && item.m_32055_().m_41720_() == ouro) caidos += item.m_32055_().m_41613_();
		// Slot 0 goes from 60 to 64, the ingot stack limit, so 4 of the 10 fit.
		assertEquals(64, player.m_150109_().m_8020_(0).m_41613_());
		assertEquals(6, caidos);
	}

	/**
	 * Kills a pig as the boss test does; when escalado is true, the scaling must succeed before
	 * the hits.
	 */
	private static void matar(MinecraftServer server, ServerPlayer player, boolean escalado) {
		LivingEntity bicho = (LivingEntity) EntityType.m_20632_("minecraft:pig").orElseThrow().m_20615_(server.overworld());
		server.overworld().m_7967_(bicho);
		if (escalado) assertTrue(ChampionsPlanetPowerApi.scaleEntityHere(bicho.m_20149_(), "fauna", "normal"));
		for (int i = 0; i < 100 && bicho.m_6084_(); i++) bicho.m_6469_(player.m_269291_().m_269075_(player), 1.0E9F);
	}

	private static BigInteger tp(ServerPlayer player) {
		// orElseThrow fails the test at once if the player has no stats capability.
		return StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow().getResources().getTrainingPointsExact();
	}

	@Test
	void anInvasionIsStartedListedAndStopped() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "InvasaoAdm", 2);
		Palco.ticks(server, 5);
		// cacadores_fauna names the invasion to start. The reply is OK: followed by the new
		// instance's id, so the prefix is cut off to get the id.
		assertEquals(1, Launcher.runCommand(admin, "/dmzplanet invasion start cacadores_fauna"));
		String id = Palco.ultima(admin).substring("OK:".length());
		Launcher.runCommand(admin, "/dmzplanet invasion active");
		assertTrue(Palco.ultima(admin).contains("\"id\":\"" + id + "\""), Palco.ultima(admin));
		// Stops the invasion with the result cancelled, which the history line checked below must
		// record.
		assertEquals(1, Launcher.runCommand(admin, "/dmzplanet invasion stop " + id + " cancelled"));
		Launcher.runCommand(admin, "/dmzplanet invasion active");
		// After the stop, the id must be gone from the active list.
		assertTrue(!Palco.ultima(admin).contains(id), Palco.ultima(admin));
		Launcher.runCommand(admin, "/dmzplanet invasion history");
		assertTrue(Palco.ultima(admin).contains("\"invasion\":\"cacadores_fauna\",\"result\":\"cancelled\""), Palco.ultima(admin));
		// reload returns 1 and replies with the bare reloaded key.
		assertEquals(1, Launcher.runCommand(admin, "/dmzplanet reload"));
		assertEquals("dragonminez.planet.cmd.reloaded", Palco.ultima(admin));
	}
}
