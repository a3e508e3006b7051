/*
 * Drives the invasion admin commands through Launcher.runCommand as a player created with level 2
 * by Palco.jogador. It checks each return code of 1 and the text Palco.ultima gives back. It
 * writes a one-wave invasion definition into the galactic_invasions config folder, reloads, starts
 * it and then ends it with encerrar. InvasaoDiretor.algumaAtiva shows the running state before and
 * after.
 */
package com.dragonminez.champions.invasao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** /dmzgalactic invasao chaves lists the keys with their defaults; encerrar ends the running invasion and closes its room. */
class InvasaoAdminJobTest {

	@Test
	void chavesListsTheKeysAndEncerrarEndsEverything() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "InvAdmin", 2);
		assertEquals(1, Launcher.runCommand(op, "/dmzgalactic invasao chaves"));
		assertTrue(Palco.ultima(op).contains("chefes.golpeConjuntoFracao = 0.05"), Palco.ultima(op));

		Path dir = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("galactic_invasions");
		// The definition is written before the reload below so that start can find invasao_fim.
		Files.writeString(dir.resolve("invasao_fim.json"), "{\"id\":\"invasao_fim\",\"prepareSeconds\":90,\"introSeconds\":0,"
				+ "\"timeLimitSeconds\":600,\"maxAlive\":20,\"landing\":{\"minDistance\":4,\"maxDistance\":8,\"groups\":1},"
				+ "\"objective\":{\"capacity\":0},\"scaling\":{\"healthPerPlayer\":0,\"damagePerPlayer\":0,\"countPerPlayer\":0,"
				+ "\"playerRadius\":64},\"level\":1,\"waves\":[{\"units\":[{\"entity\":\"dragonminez:saga_friezasoldier01\","
				+ "\"count\":1,\"countPerPlayer\":0,\"health\":\"1000\"}]}]}");
		Launcher.runCommand(op, "/dmzgalactic reload");
		assertEquals(1, Launcher.runCommand(op, "/dmzgalactic start invasao_fim"), Palco.falas(op));
		// The start reply is read as OK: followed by the room id, and the encerrar reply must then
		// name that same id.
		String id = Palco.ultima(op).substring("OK:".length());
		assertTrue(InvasaoDiretor.algumaAtiva());
		assertEquals(1, Launcher.runCommand(op, "/dmzgalactic invasao encerrar"));
		assertTrue(Palco.ultima(op).startsWith("[Invasao] invasão " + id + ": OK."), Palco.ultima(op));
		assertFalse(InvasaoDiretor.algumaAtiva());
	}
}
