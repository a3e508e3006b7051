/*
 * Two tests run inside an invasion that stays in its 90-second preparation. The first shows /pacto
 * aceitar failing without an invitation. op then sends a "gesto" action aimed at b's UUID through
 * InvasaoRede.aoServidor, after Palco.remetente(op). b receives an invitation, accepts it, and
 * appears in op's /pacto list. After b runs /pacto sair, op has no pact. The second test has op
 * invite b and then c, and checks that b, already in the pact, is told that c joined.
 */
package com.dragonminez.champions.invasao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** In an invasion's zone one player's pact gesture invites another, who accepts with /pacto aceitar; /pacto lists the ally and /pacto sair leaves. */
class InvasaoPactoJobTest {

	@Test
	void aGestureInvitesAndPactoAceitarSealsThePactUntilPactoSair() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "InvPactoA", 2);
		// The second player is created with 0 as the third argument, where op has 2.
		ServerPlayer b = Palco.jogador(server, "InvPactoB", 0);
		Path dir = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("galactic_invasions");
		Files.writeString(dir.resolve("invasao_pacto.json"), "{\"id\":\"invasao_pacto\",\"prepareSeconds\":90,\"introSeconds\":0,"
				+ "\"timeLimitSeconds\":600,\"maxAlive\":20,\"landing\":{\"minDistance\":4,\"maxDistance\":8,\"groups\":1},"
				+ "\"objective\":{\"capacity\":0},\"scaling\":{\"healthPerPlayer\":0,\"damagePerPlayer\":0,\"countPerPlayer\":0,"
				+ "\"playerRadius\":64},\"level\":1,\"waves\":[{\"units\":[{\"entity\":\"dragonminez:saga_friezasoldier01\","
				+ "\"count\":1,\"countPerPlayer\":0,\"health\":\"1000\"}]}]}");
		Launcher.runCommand(op, "/dmzgalactic reload");
		try {
			assertEquals(1, Launcher.runCommand(op, "/dmzgalactic start invasao_pacto"), Palco.falas(op));
			// A second and more, so the room has both in its zone.
			for (int i = 0; i < 6; i++) {
				Thread.sleep(250);
				Palco.ticks(server, 5);
			}
			// The command returns 0 and sends the "semConvite" key, because no gesture has named b
			// yet.
			assertEquals(0, Launcher.runCommand(b, "/pacto aceitar"));
			assertEquals("invasao.pacto.semConvite", Palco.ultima(b));

			// InvasaoRede.aoServidor is given no player, so the action is attributed to op by this
			// prior call.
			Palco.remetente(op);
			// The payload names the target by its UUID under "alvo", built by string
			// concatenation.
			InvasaoRede.aoServidor(new InvasaoAcaoC2S("gesto", "{\"alvo\":\"" + b.m_20148_() + "\"}"));
			// startsWith is used because the invitation message carries more text after its key.
			assertTrue(Palco.ultima(b).startsWith("invasao.pacto.convite"), Palco.ultima(b));
			assertEquals(1, Launcher.runCommand(b, "/pacto aceitar"));
			Launcher.runCommand(op, "/pacto");
			assertTrue(Palco.ultima(op).contains("InvPactoB"), Palco.ultima(op));

			Launcher.runCommand(b, "/pacto sair");
			assertEquals("invasao.pacto.saiu", Palco.ultima(b));
			Launcher.runCommand(op, "/pacto");
			// With b gone, op has no ally left, so /pacto answers with the "sem" key instead of a
			// list.
			assertEquals("invasao.pacto.sem", Palco.ultima(op));
		} finally {
			Launcher.runCommand(op, "/dmzgalactic invasao encerrar");
		}
	}

	@Test
	void theOtherMembersAreToldWhoJoinedAnExistingPact() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "InvTrioA", 2);
		ServerPlayer b = Palco.jogador(server, "InvTrioB", 0);
		ServerPlayer c = Palco.jogador(server, "InvTrioC", 0);
		Path dir = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("galactic_invasions");
		Files.writeString(dir.resolve("invasao_trio.json"), "{\"id\":\"invasao_trio\",\"prepareSeconds\":90,\"introSeconds\":0,"
				+ "\"timeLimitSeconds\":600,\"maxAlive\":20,\"landing\":{\"minDistance\":4,\"maxDistance\":8,\"groups\":1},"
				+ "\"objective\":{\"capacity\":0},\"scaling\":{\"healthPerPlayer\":0,\"damagePerPlayer\":0,\"countPerPlayer\":0,"
				+ "\"playerRadius\":64},\"level\":1,\"waves\":[{\"units\":[{\"entity\":\"dragonminez:saga_friezasoldier01\","
				+ "\"count\":1,\"countPerPlayer\":0,\"health\":\"1000\"}]}]}");
		Launcher.runCommand(op, "/dmzgalactic reload");
		try {
			assertEquals(1, Launcher.runCommand(op, "/dmzgalactic start invasao_trio"), Palco.falas(op));
			for (int i = 0; i < 6; i++) {
				Thread.sleep(250);
				Palco.ticks(server, 5);
			}
			Palco.remetente(op);
			// op invites b first; once b accepts, a pact exists for c to join.
			InvasaoRede.aoServidor(new InvasaoAcaoC2S("gesto", "{\"alvo\":\"" + b.m_20148_() + "\"}"));
			assertEquals(1, Launcher.runCommand(b, "/pacto aceitar"));
			InvasaoRede.aoServidor(new InvasaoAcaoC2S("gesto", "{\"alvo\":\"" + c.m_20148_() + "\"}"));
			assertEquals(1, Launcher.runCommand(c, "/pacto aceitar"));
			// The last message b received must be the join notice carrying c's name.
			assertEquals("invasao.pacto.entrou InvTrioC", Palco.ultima(b));
		} finally {
			Launcher.runCommand(op, "/dmzgalactic invasao encerrar");
		}
	}
}
