package com.dragonminez.champions.colheita;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.colheita.criatura.ColheitaCriatura;
import com.dragonminez.champions.colheita.servidor.ColheitaNpcs;
import host.Launcher;
import java.util.stream.StreamSupport;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The harvest field: kept by a plain generate and rebuilt by a forced one; its NPCs stand there while the event is open. */
class ColheitaCampoJobTest {

	@Test
	void theMapsNpcsStandInTheFieldOnlyWhileTheEventIsOpen() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "ColheitaNpcOp", 2);
		ServerLevel evento = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "evento")));
		assertEquals(1, Launcher.runCommand(op, "/noiteadm campo gerar forcar"));
		assertEquals(1, Launcher.runCommand(op, "/noiteadm fase ativo"));
		try {
			// The NPCs are placed every 2 s of the real clock.
			for (long fim = System.currentTimeMillis() + 30000L; System.currentTimeMillis() < fim && npcs(evento) == 0; Thread.sleep(50L)) {
				Launcher.tick(server);
			}
			assertTrue(npcs(evento) > 0, "no NPC of the map stands in the field");
		} finally {
			Launcher.runCommand(op, "/noiteadm fase auto");
		}
		for (long fim = System.currentTimeMillis() + 30000L; System.currentTimeMillis() < fim && npcs(evento) > 0; Thread.sleep(50L)) {
			Launcher.tick(server);
		}
		assertEquals(0, npcs(evento));
	}

	private static long npcs(ServerLevel evento) {
		return StreamSupport.stream(evento.m_8583_().spliterator(), false)
				.filter(e -> e instanceof ColheitaCriatura c && c.m_6084_() && !c.getPersistentData().m_128461_(ColheitaNpcs.TAG).isEmpty()).count();
	}

	@Test
	void aForcedGenerateRebuildsTheFieldAPlainOneKeepsIt() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "ColheitaCampo", 2);
		ServerLevel evento = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "evento")));
		// The field's centre (config x 0.5, z 1730.5), its top one below the config's y 64.
		BlockPos centro = new BlockPos(0, 63, 1730);
		// The host keeps no block changes between runs while the saved data remembers the field as built: forced first.
		assertEquals(1, Launcher.runCommand(op, "/noiteadm campo gerar forcar"));
		assertFalse(evento.m_8055_(centro).m_60795_());

		evento.m_46597_(centro, Blocks.f_50016_.m_49966_());
		assertEquals(1, Launcher.runCommand(op, "/noiteadm campo gerar"));
		assertTrue(evento.m_8055_(centro).m_60795_(), "a plain generate keeps a built field as it is");

		assertEquals(1, Launcher.runCommand(op, "/noiteadm campo gerar forcar"), Palco.falas(op));
		assertTrue(Palco.ultima(op).contains("campo refeito"), Palco.ultima(op));
		assertFalse(evento.m_8055_(centro).m_60795_());
	}
}
