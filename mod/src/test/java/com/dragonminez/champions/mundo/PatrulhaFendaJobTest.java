package com.dragonminez.champions.mundo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.mundo.patrulha.PatrulhaConfig;

import host.Launcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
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
		for (int x = -4040; x <= -3960; x++) {
			for (int z = -4040; z <= -3960; z++) level.m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
		}
		ServerPlayer adm = Palco.jogador(server, "PatrulhaAdm", 2);
		adm.m_6021_(-3999.5, 64, -3999.5);
		assertEquals(1, Launcher.runCommand(adm, "/admmundo patrulha ponto adicionar testefenda Teste"), Palco.falas(adm));
		try {
			String modelo = PatrulhaConfig.get().modelos.stream().filter(m -> m.classe.equals("menor")).findFirst().orElseThrow().id;
			assertEquals(1, Launcher.runCommand(adm, "/admmundo patrulha abrir menor " + modelo + " testefenda"), Palco.falas(adm));
			Matcher m = Pattern.compile("ok (f\\w+) ").matcher(Palco.ultima(adm));
			assertTrue(m.find(), Palco.ultima(adm));
			String id = m.group(1);
			Launcher.runCommand(adm, "/admmundo patrulha status");
			assertTrue(Palco.ultima(adm).contains(id + " menor/") && Palco.ultima(adm).contains("@testefenda sinais"), Palco.ultima(adm));
			Launcher.runCommand(adm, "/admmundo patrulha fase " + id + " ABERTA");
			// The director runs once a real-time second: the server ticks at the game's pace until the first enemies are out.
			String aberta = "(?s).*" + id + " .*aberta .*vivos=[1-9].*";
			for (long fim = System.currentTimeMillis() + 30000L; System.currentTimeMillis() < fim; Thread.sleep(50L)) {
				Palco.ticks(server, 1);
				Launcher.runCommand(adm, "/admmundo patrulha status");
				if (Palco.ultima(adm).matches(aberta)) break;
			}
			assertTrue(Palco.ultima(adm).matches(aberta), Palco.ultima(adm));
			assertEquals(1, Launcher.runCommand(adm, "/admmundo patrulha encerrar " + id + " teste"), Palco.falas(adm));
			Launcher.runCommand(adm, "/admmundo patrulha status");
			assertFalse(Palco.ultima(adm).contains(id), Palco.ultima(adm));
		} finally {
			Launcher.runCommand(adm, "/admmundo patrulha ponto remover testefenda");
		}
	}
}
