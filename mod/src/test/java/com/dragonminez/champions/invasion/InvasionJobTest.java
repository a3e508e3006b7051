package com.dragonminez.champions.invasion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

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

/** An ambush started on a player standing on Namek lands its wave; his kill is credited; staff stop it and it is recorded. */
class InvasionJobTest {

	@Test
	void anAmbushLandsItsKillsAreCreditedAndItIsRecorded() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Defensor", 2);
		ServerLevel namek = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "namek")));
		for (int x = -8; x <= 8; x++) {
			for (int z = -8; z <= 8; z++) namek.m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
		}
		staff.m_8999_(namek, 0.5, 64, 0.5, 0F, 0F);
		Palco.ticks(server, 2);

		assertEquals(1, Launcher.runCommand(staff, "/dmzplanet invasion start patrulha_freeza"));
		String id = Palco.ultima(staff).substring("OK:".length());
		// The landed soldiers fight back: the player's health is filled before each tick, so he outlives the wait.
		for (int i = 0; i < 200; i++) {
			staff.m_21153_(staff.m_21233_());
			Palco.ticks(server, 1);
		}
		LivingEntity invasor = null;
		for (Entity e : namek.m_8583_()) {
			if (e.getPersistentData().m_128461_("dmz_invasion").equals(id)) invasor = (LivingEntity) e;
		}
		assertTrue(invasor != null, "nenhum invasor pousou");
		// The soldier may guard a frontal blow (a random roll of its fight rhythm): the player strikes until it falls.
		for (int i = 0; i < 40 && !invasor.m_21224_(); i++) {
			if (!invasor.m_6469_(staff.m_269291_().m_269075_(staff), Float.MAX_VALUE)) {
				staff.m_21153_(staff.m_21233_());
				Palco.ticks(server, 5);
			}
		}
		Launcher.runCommand(staff, "/dmzplanet invasion active");
		assertTrue(Palco.ultima(staff).contains("\"kills\":1"), Palco.ultima(staff));

		assertEquals(1, Launcher.runCommand(staff, "/dmzplanet invasion stop " + id + " victory"));
		Launcher.runCommand(staff, "/dmzplanet invasion history");
		assertTrue(Palco.ultima(staff).contains("\"invasion\":\"patrulha_freeza\",\"result\":\"victory\""), Palco.ultima(staff));
	}
}
