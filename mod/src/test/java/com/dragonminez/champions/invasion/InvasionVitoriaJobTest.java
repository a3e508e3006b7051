/*
 * Registers a one-soldier ambush from inline JSON and starts it on a player on a stone floor in
 * Namek. It waits up to 300 ticks for the invader tagged with this invasion's id to land, then
 * strikes it for Float.MAX_VALUE damage from the player. It then waits up to 60 more ticks for the
 * service to close the invasion on its own. The first test checks the victory in history, the TP
 * reward message and a rise in training points. The second checks that a diamond reward larger
 * than the free inventory room is split between inventory and dropped items.
 */
package com.dragonminez.champions.invasion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.numeric.ChampionsNumericApi;

import host.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** An ambush whose last wave falls ends in victory on its own, and its defender is paid the reward's TP. */
class InvasionVitoriaJobTest {

	@Test
	void clearingTheLastWaveIsAVictoryThatPaysTheDefender() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Vitorioso", 2);
		ServerLevel namek = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "namek")));
		// A 49 by 49 floor reaches well past the 4 to 8 block landing distance, so the pod comes
		// down on stone.
		for (int x = -24; x <= 24; x++)
			for (int z = -24; z <= 24; z++) namek.m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
		p.m_8999_(namek, 0.5, 64, 0.5, 0F, 0F);
		// prepareSeconds 0 and one wave with delay 0 make the soldier land without waiting; tp is
		// a decimal string, like the training points read below.
		assertEquals("OK", InvasionService.register("{\"id\":\"teste_vitoria\",\"target\":\"player\",\"weight\":1,\"prepareSeconds\":0,"
				+ "\"timeLimitSeconds\":300,\"landing\":{\"minDistance\":4,\"maxDistance\":8,\"groups\":1,\"effect\":\"pod\"},"
				+ "\"waves\":[{\"delaySeconds\":0,\"units\":[{\"entity\":\"dragonminez:saga_friezasoldier01\",\"count\":1}]}],"
				+ "\"rewards\":{\"tp\":\"100\",\"items\":[]}}"));
		try {
			// Training points come back as a decimal string, so they are compared as BigInteger,
			// which stays exact for any size.
			java.math.BigInteger antes = new java.math.BigInteger(ChampionsNumericApi.getTrainingPoints("Vitorioso"));
			assertEquals(1, Launcher.runCommand(p, "/dmzplanet invasion start teste_vitoria"));
			String id = Palco.ultima(p).substring("OK:".length());
			LivingEntity invasor = null;
			// Polls each tick and stops at the first live entity whose persistent dmz_invasion tag
			// equals this invasion's id; 300 ticks bound the wait.
			for (int i = 0; i < 300 && invasor == null; i++) {
				Palco.ticks(server, 1);
				for (Entity e : namek.m_8583_())
					if (e.m_6084_() && id.equals(e.getPersistentData().m_128461_("dmz_invasion"))) invasor = (LivingEntity) e;
			}
			assertNotNull(invasor, "nenhum invasor pousou");
			invasor.m_6469_(p.m_269291_().m_269075_(p), Float.MAX_VALUE);
			// The loop ends as soon as the service drops the invasion from active(), which is how
			// the automatic victory shows; if it never ends, the history check below fails.
			for (int i = 0; i < 60 && InvasionService.active().containsKey(id); i++) Palco.ticks(server, 1);
			Launcher.runCommand(p, "/dmzplanet invasion history");
			assertTrue(Palco.ultima(p).contains("\"invasion\":\"teste_vitoria\",\"result\":\"victory\""), Palco.ultima(p));
			assertTrue(Palco.falas(p).contains("dragonminez.planet.reward.tp"), Palco.falas(p));
			assertTrue(new java.math.BigInteger(ChampionsNumericApi.getTrainingPoints("Vitorioso")).compareTo(antes) > 0);
		} finally {
			InvasionService.unregister("teste_vitoria");
			// Cancels only invasions of this definition, so one left running by a failed assertion
			// does not carry into later tests.
			for (String id : InvasionService.active().keySet())
				if (InvasionService.active().get(id).definition().id().equals("teste_vitoria")) InvasionService.stop(id, "cancelled");
		}
	}

	@Test
	void aRewardStackThatOnlyPartlyFitsDropsTheRest() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Recompensado", 2);
		ServerLevel namek = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "namek")));
		for (int x = -24; x <= 24; x++)
			for (int z = -24; z <= 24; z++) namek.m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
		p.m_8999_(namek, 0.5, 64, 0.5, 0F, 0F);
		// Slot 0 is filled with 60 diamonds and slots 1 to 35 with full stacks of 64 emeralds, so
		// of the 36 main slots only slot 0 has room, for 4 more diamonds.
		Item diamante = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "diamond"));
		Item esmeralda = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "emerald"));
		// Room for 4 of the 10 rewarded diamonds.
		for (int i = 0; i < 36; i++) p.m_150109_().f_35974_.set(i, new ItemStack(i == 0 ? diamante : esmeralda, i == 0 ? 60 : 64));
		// chance 1 makes all ten diamonds certain, and tp 0 keeps this test to items alone.
		assertEquals("OK", InvasionService.register("{\"id\":\"teste_itens\",\"target\":\"player\",\"weight\":1,\"prepareSeconds\":0,"
				+ "\"timeLimitSeconds\":300,\"landing\":{\"minDistance\":4,\"maxDistance\":8,\"groups\":1,\"effect\":\"pod\"},"
				+ "\"waves\":[{\"delaySeconds\":0,\"units\":[{\"entity\":\"dragonminez:saga_friezasoldier01\",\"count\":1}]}],"
				+ "\"rewards\":{\"tp\":\"0\",\"items\":[{\"item\":\"minecraft:diamond\",\"count\":10,\"chance\":1}]}}"));
		try {
			assertEquals(1, Launcher.runCommand(p, "/dmzplanet invasion start teste_itens"));
			String id = Palco.ultima(p).substring("OK:".length());
			LivingEntity invasor = null;
			for (int i = 0; i < 300 && invasor == null; i++) {
				Palco.ticks(server, 1);
				for (Entity e : namek.m_8583_())
					if (e.m_6084_() && id.equals(e.getPersistentData().m_128461_("dmz_invasion"))) invasor = (LivingEntity) e;
			}
			assertNotNull(invasor, "nenhum invasor pousou");
			invasor.m_6469_(p.m_269291_().m_269075_(p), Float.MAX_VALUE);
			for (int i = 0; i < 60 && InvasionService.active().containsKey(id); i++) Palco.ticks(server, 1);
			// Counts diamonds in the main slots plus live dropped diamond items in Namek: 60 held,
			// 4 that fit and 6 dropped give 70, so none were lost or doubled.
			int total = 0;
			for (ItemStack s : p.m_150109_().f_35974_) if (s.m_150930_(diamante)) total += s.m_41613_();
			for (Entity e : namek.m_8583_())
				if (e instanceof ItemEntity item && item.m_6084_() && item.m_32055_().m_150930_(diamante)) total += item.m_32055_().m_41613_();
			assertEquals(70, total);
		} finally {
			InvasionService.unregister("teste_itens");
			for (String id : InvasionService.active().keySet())
				if (InvasionService.active().get(id).definition().id().equals("teste_itens")) InvasionService.stop(id, "cancelled");
		}
	}
}
