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
 * In an invasion's zone a player brought down falls instead of dying. His pact ally crouching beside him raises him;
 * once out of the pact, standing beside him does nothing and crouching beside him for two seconds executes him.
 */
class InvasaoExecucaoJobTest {

	private static void passar(MinecraftServer server, int quartos) throws InterruptedException {
		for (int i = 0; i < quartos; i++) {
			Thread.sleep(250);
			Palco.ticks(server, 5);
		}
	}

	@Test
	void anAllyRaisesTheFallenPlayerAndOutOfThePactACrouchExecutesHim() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer a = Palco.jogador(server, "InvExecA", 2);
		ServerPlayer b = Palco.jogador(server, "InvExecB", 0);
		Path dir = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("galactic_invasions");
		Files.writeString(dir.resolve("invasao_execucao.json"), "{\"id\":\"invasao_execucao\",\"prepareSeconds\":90,\"introSeconds\":0,"
				+ "\"timeLimitSeconds\":600,\"maxAlive\":20,\"landing\":{\"minDistance\":4,\"maxDistance\":8,\"groups\":1},"
				+ "\"objective\":{\"capacity\":0},\"scaling\":{\"healthPerPlayer\":0,\"damagePerPlayer\":0,\"countPerPlayer\":0,"
				+ "\"playerRadius\":64},\"level\":1,\"waves\":[{\"units\":[{\"entity\":\"dragonminez:saga_friezasoldier01\","
				+ "\"count\":1,\"countPerPlayer\":0,\"health\":\"1000\"}]}]}");
		Launcher.runCommand(a, "/dmzgalactic reload");
		try {
			assertEquals(1, Launcher.runCommand(a, "/dmzgalactic start invasao_execucao"), Palco.falas(a));
			// Both stand on a floor at the room's centre, a block apart.
			for (int x = -8; x <= 8; x++)
				for (int z = -8; z <= 8; z++) a.m_284548_().m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
			a.m_6021_(0.5, 64, 0.5);
			b.m_6021_(1.5, 64, 0.5);
			passar(server, 6);
			// They are in a pact: the gesture invites, /pacto aceitar seals it.
			Palco.remetente(a);
			InvasaoRede.aoServidor(new InvasaoAcaoC2S("gesto", "{\"alvo\":\"" + b.m_20148_() + "\"}"));
			assertEquals(1, Launcher.runCommand(b, "/pacto aceitar"), Palco.falas(b));
			b.m_6469_(b.m_269291_().m_269425_(), Float.MAX_VALUE);
			assertTrue(EstadoCaido.caido(b) && b.m_6084_(), "the player died instead of falling");
			// His ally crouching beside him raises him.
			a.m_20260_(true);
			passar(server, 16);
			assertTrue(!EstadoCaido.caido(b) && b.m_6084_(), "the ally did not raise him");
			a.m_20260_(false);

			// Out of the pact (and past his protection) he falls again: standing beside him does nothing now,
			// crouching beside him for two seconds executes him.
			Launcher.runCommand(a, "/pacto sair");
			assertEquals("invasao.pacto.saiu", Palco.ultima(a));
			passar(server, 14);
			b.m_6469_(b.m_269291_().m_269425_(), Float.MAX_VALUE);
			assertTrue(EstadoCaido.caido(b) && b.m_6084_(), "the player died instead of falling");
			passar(server, 8);
			assertTrue(EstadoCaido.caido(b) && b.m_6084_());
			a.m_20260_(true);
			passar(server, 12);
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
