package com.dragonminez.champions.colheita;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The harvest field: built at the start, kept by a plain generate and rebuilt by a forced one. */
class ColheitaCampoJobTest {

	@Test
	void aForcedGenerateRebuildsTheFieldAPlainOneKeepsIt() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "ColheitaCampo", 2);
		ServerLevel evento = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "evento")));
		// The field's centre (config x 0.5, z 1730.5), its top one below the config's y 64.
		BlockPos centro = new BlockPos(0, 63, 1730);
		assertFalse(evento.m_8055_(centro).m_60795_(), "the start builds the field");

		evento.m_46597_(centro, Blocks.f_50016_.m_49966_());
		assertEquals(1, Launcher.runCommand(op, "/noiteadm campo gerar"));
		assertTrue(evento.m_8055_(centro).m_60795_(), "a plain generate keeps a built field as it is");

		assertEquals(1, Launcher.runCommand(op, "/noiteadm campo gerar forcar"), Palco.falas(op));
		assertTrue(Palco.ultima(op).contains("campo refeito"), Palco.ultima(op));
		assertFalse(evento.m_8055_(centro).m_60795_());
	}
}
