/*
 * Covers two patrol flows run by staff through /admmundo patrulha, each on an 81 by 81 square of
 * blocks laid at height 63. The first adds a named point where the admin stands and opens a minor
 * rift there from the first configured minor template. It reads the rift id from the reply, forces
 * the rift open and ticks the server until status shows living enemies, then closes it. The second
 * sets a 10 fragment cost and a recording economy callback, then sends a player waiting in space
 * to a rift on Earth. The refused trip must debit and then credit the same 10. Each test undoes
 * its point and config changes in finally.
 */
package com.dragonminez.champions.mundo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.mundo.ChampionsPatrulhaApi;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelConfig;
import com.dragonminez.champions.mundo.patrulha.PatrulhaConfig;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Patrol rifts: staff mark a point where they stand, a rift opens there, is listed and run, and is closed. */
class PatrulhaFendaJobTest {

	@Test
	void aRiftOpensAtTheMarkedPointAndIsClosed() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerLevel level = server.overworld();
		// Lays the same block state at every x and z from -4040 to -3960, an 81 by 81 square at
		// height 63. The coordinates -3999.5 and -3999.5 used below fall on its middle block,
		// -4000.
		for (int x = -4040; x <= -3960; x++) {
			for (int z = -4040; z <= -3960; z++) level.m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
		}
		ServerPlayer adm = Palco.jogador(server, "PatrulhaAdm", 2);
		adm.m_6021_(-3999.5, 64, -3999.5);
		assertEquals(1, Launcher.runCommand(adm, "/admmundo patrulha ponto adicionar testefenda Teste"), Palco.falas(adm));
		try {
			// Takes the id of the first template whose class is menor; orElseThrow fails the test
			// if the config has none.
			String modelo = PatrulhaConfig.get().modelos.stream().filter(m -> m.classe.equals("menor")).findFirst().orElseThrow().id;
			assertEquals(1, Launcher.runCommand(adm, "/admmundo patrulha abrir menor " + modelo + " testefenda"), Palco.falas(adm));
			// The rift id is the word starting with f after "ok "; for example, the reply "ok fabc
			// rest" gives fabc.
			Matcher m = Pattern.compile("ok (f\\w+) ").matcher(Palco.ultima(adm));
			assertTrue(m.find(), Palco.ultima(adm));
			String id = m.group(1);
			Launcher.runCommand(adm, "/admmundo patrulha status");
			// The status line must show the id with its class and the point it was opened at.
			assertTrue(Palco.ultima(adm).contains(id + " menor/") && Palco.ultima(adm).contains("@testefenda sinais"), Palco.ultima(adm));
			// Moves the rift straight to the ABERTA phase that the loop below waits for.
			Launcher.runCommand(adm, "/admmundo patrulha fase " + id + " ABERTA");
			// The director runs once a real-time second: the server ticks at the game's pace until the first enemies are out.
			String aberta = "(?s).*" + id + " .*aberta .*vivos=[1-9].*";
			// Polls for at most 30 seconds of wall time, with one tick and one status read every
			// 50 ms, and leaves as soon as the status matches. If time runs out, the assert after
			// the loop reports the last status.
			for (long fim = System.currentTimeMillis() + 30000L; System.currentTimeMillis() < fim; Thread.sleep(50L)) {
				Palco.ticks(server, 1);
				Launcher.runCommand(adm, "/admmundo patrulha status");
				if (Palco.ultima(adm).matches(aberta)) break;
			}
			assertTrue(Palco.ultima(adm).matches(aberta), Palco.ultima(adm));
			assertEquals(1, Launcher.runCommand(adm, "/admmundo patrulha encerrar " + id + " teste"), Palco.falas(adm));
			Launcher.runCommand(adm, "/admmundo patrulha status");
			// After closing, the id must be gone from the status.
			assertFalse(Palco.ultima(adm).contains(id), Palco.ultima(adm));
		} finally {
			// The point is removed in finally, so a failed run does not leave testefenda behind.
			Launcher.runCommand(adm, "/admmundo patrulha ponto remover testefenda");
		}
	}

	@Test
	void aPaidJumpWhoseTripDoesNotStartIsRefunded() {
		MinecraftServer server = Palco.servidor();
		ServerLevel level = server.overworld();
		for (int x = -4140; x <= -4060; x++) {
			for (int z = -4140; z <= -4060; z++) level.m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
		}
		ServerPlayer adm = Palco.jogador(server, "PatrulhaIrAdm", 2);
		ServerPlayer viajante = Palco.jogador(server, "PatrulhaIrViajante", 0);
		adm.m_6021_(-4099.5, 64, -4099.5);
		List<String> movimentos = new ArrayList<>();
		ChampionsPatrulhaApi.configure(new ChampionsPatrulhaApi.Callback() {
			// Reports a balance of 100 and logs each credit as +n and each debit as -n in call
			// order, so the exact movements can be checked.
			public String saldo(String nome, String moeda) { return "100"; }
			public String creditar(String nome, String moeda, int qtd, String motivo) { movimentos.add("+" + qtd); return "ok"; }
			public String debitar(String nome, String moeda, int qtd, String motivo) { movimentos.add("-" + qtd); return "ok"; }
		});
		// The 10 fragment cost and the "*" entry in alwaysUnlocked are both undone in finally.
		PatrulhaConfig.get().ir.custoFragmentos = 10;
		FastTravelConfig.get().alwaysUnlocked.add("*");
		assertEquals(1, Launcher.runCommand(adm, "/admmundo patrulha ponto adicionar testeir Teste"), Palco.falas(adm));
		try {
			String modelo = PatrulhaConfig.get().modelos.stream().filter(m -> m.classe.equals("menor")).findFirst().orElseThrow().id;
			Launcher.runCommand(adm, "/admmundo patrulha abrir menor " + modelo + " testeir");
			Matcher m = Pattern.compile("ok (f\\w+) ").matcher(Palco.ultima(adm));
			assertTrue(m.find(), Palco.ultima(adm));
			Launcher.runCommand(adm, "/admmundo patrulha fase " + m.group(1) + " ABERTA");
			// The rift stays on Earth while the player waits in space, so the jump needs a fast trip.
			viajante.m_8999_(server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
				ResourceLocation.parse(ChampionsCosmosConfig.get().spaceDimension))), 0.5, 100, 0.5, 0.0F, 0.0F);
			Launcher.runCommand(adm, "/admmundo patrulha ir PatrulhaIrViajante " + m.group(1));
			assertTrue(Palco.ultima(adm).contains("recusado: viagem"), Palco.ultima(adm));
			// The refused trip must leave exactly a debit of 10 followed by a credit of 10, so the
			// net charge is zero.
			assertEquals(List.of("-10", "+10"), movimentos);
			Launcher.runCommand(adm, "/admmundo patrulha encerrar " + m.group(1) + " teste");
		} finally {
			Launcher.runCommand(adm, "/admmundo patrulha ponto remover testeir");
			FastTravelConfig.get().alwaysUnlocked.remove("*");
			PatrulhaConfig.get().ir.custoFragmentos = 0;
			ChampionsPatrulhaApi.clear();
		}
	}
}
