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
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** An ambush whose last wave falls ends in victory on its own, and its defender is paid the reward's TP. */
class InvasionVitoriaJobTest {

	@Test
	void clearingTheLastWaveIsAVictoryThatPaysTheDefender() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Vitorioso", 2);
		ServerLevel namek = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "namek")));
		for (int x = -24; x <= 24; x++)
			for (int z = -24; z <= 24; z++) namek.m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
		p.m_8999_(namek, 0.5, 64, 0.5, 0F, 0F);
		assertEquals("OK", InvasionService.register("{\"id\":\"g6_vitoria\",\"target\":\"player\",\"weight\":1,\"prepareSeconds\":0,"
				+ "\"timeLimitSeconds\":300,\"landing\":{\"minDistance\":4,\"maxDistance\":8,\"groups\":1,\"effect\":\"pod\"},"
				+ "\"waves\":[{\"delaySeconds\":0,\"units\":[{\"entity\":\"dragonminez:saga_friezasoldier01\",\"count\":1}]}],"
				+ "\"rewards\":{\"tp\":\"100\",\"items\":[]}}"));
		try {
			java.math.BigInteger antes = new java.math.BigInteger(ChampionsNumericApi.getTrainingPoints("Vitorioso"));
			assertEquals(1, Launcher.runCommand(p, "/dmzplanet invasion start g6_vitoria"));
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
			Launcher.runCommand(p, "/dmzplanet invasion history");
			assertTrue(Palco.ultima(p).contains("\"invasion\":\"g6_vitoria\",\"result\":\"victory\""), Palco.ultima(p));
			assertTrue(Palco.falas(p).contains("dragonminez.planet.reward.tp"), Palco.falas(p));
			assertTrue(new java.math.BigInteger(ChampionsNumericApi.getTrainingPoints("Vitorioso")).compareTo(antes) > 0);
		} finally {
			InvasionService.unregister("g6_vitoria");
			for (String id : InvasionService.active().keySet())
				if (InvasionService.active().get(id).definition().id().equals("g6_vitoria")) InvasionService.stop(id, "cancelled");
		}
	}
}
