package com.dragonminez.champions.invasao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/**
 * In an invasion's zone a player brought down by another falls instead of dying; his foe, outside any pact with him,
 * executes him by crouching beside him for the room's two seconds — standing beside him does nothing.
 */
class InvasaoExecucaoJobTest {

	private static void passar(MinecraftServer server, int quartos) throws InterruptedException {
		for (int i = 0; i < quartos; i++) {
			Thread.sleep(250);
			Palco.ticks(server, 5);
		}
	}

	@Test
	void aFoeCrouchingBesideTheFallenPlayerExecutesHim() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer a = Palco.jogador(server, "InvExecA", 2);
		ServerPlayer b = Palco.jogador(server, "InvExecB", 0);
		Path dir = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("galactic_invasions");
		Files.writeString(dir.resolve("g8e_execucao.json"), "{\"id\":\"g8e_execucao\",\"prepareSeconds\":90,\"introSeconds\":0,"
				+ "\"timeLimitSeconds\":600,\"maxAlive\":20,\"landing\":{\"minDistance\":4,\"maxDistance\":8,\"groups\":1},"
				+ "\"objective\":{\"capacity\":0},\"scaling\":{\"healthPerPlayer\":0,\"damagePerPlayer\":0,\"countPerPlayer\":0,"
				+ "\"playerRadius\":64},\"level\":1,\"waves\":[{\"units\":[{\"entity\":\"dragonminez:saga_friezasoldier01\","
				+ "\"count\":1,\"countPerPlayer\":0,\"health\":\"1000\"}]}]}");
		Launcher.runCommand(a, "/dmzgalactic reload");
		try {
			assertEquals(1, Launcher.runCommand(a, "/dmzgalactic start g8e_execucao"), Palco.falas(a));
			// Both stand on a floor at the room's centre, a block apart.
			for (int x = -8; x <= 8; x++)
				for (int z = -8; z <= 8; z++) a.m_284548_().m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
			a.m_6021_(0.5, 64, 0.5);
			b.m_6021_(1.5, 64, 0.5);
			passar(server, 6);
			b.m_6469_(b.m_269291_().m_269075_(a), Float.MAX_VALUE);
			assertTrue(EstadoCaido.caido(b) && b.m_6084_(), "the player died instead of falling");

			// Standing beside him is not enough.
			passar(server, 12);
			assertTrue(EstadoCaido.caido(b) && b.m_6084_());
			// Crouching beside him for two seconds executes him.
			a.m_20260_(true);
			passar(server, 14);
			assertFalse(EstadoCaido.caido(b));
			assertFalse(b.m_6084_(), "the fallen player was not executed");
		} finally {
			a.m_20260_(false);
			Launcher.runCommand(a, "/dmzgalactic invasao encerrar");
			for (int x = -8; x <= 8; x++)
				for (int z = -8; z <= 8; z++) a.m_284548_().m_46597_(new BlockPos(x, 63, z), Blocks.f_50016_.m_49966_());
		}
	}
}
