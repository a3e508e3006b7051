/*
 * Runs a recorte world boss event from start to payout with patched config files. It checks that
 * hits feed the event's shared life bar and the fighter's hit count, and that the rastro phase
 * pays TP by medal. The test rewrites bosses.json and numeric.json and reloads both. The finally
 * block writes the original text back, reloads, and locks the numeric mode again. The last assert
 * confirms the mode is back to LEGACY, so later tests run under the default.
 */
package com.dragonminez.champions.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.api.ChampionsResourceBridgeApi;
import com.dragonminez.champions.Palco;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.recorte.RecorteCorpoEntity;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** Hits on a world boss feed its shared bar and the fighter's count; a won event pays the fighter by medal, the watcher nothing. */
class BossPremioJobTest {

	@Test
	void aWonEventPaysTheFighterByMedal() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "PremioOp", 2);
		ServerPlayer lutador = Palco.jogador(server, "PremioLuta", 0);
		ServerPlayer olhando = Palco.jogador(server, "PremioOlha", 0);
		Launcher.runCommand(op, "/admbosses ligar");
		Palco.ticks(server, 2);
		// The op stands at x 20000.5, so the point created "aqui" is far from other tests' points.
		// The body search later keeps only bodies past x 19000 to pick this event's body.
		op.m_8999_(server.overworld(), 20000.5, 64, 0.5, 0f, 0f);
		Launcher.runCommand(op, "/admbosses ponto criar pm_praca boss aqui");
		Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("numeric.json");
		// The original texts are read before any edit, so the finally block can write back exactly
		// what was there.
		String original = Files.readString(file, StandardCharsets.UTF_8);
		Path bosses = BossesConfig.arquivoPadrao();
		String bossesOriginal = Files.readString(bosses, StandardCharsets.UTF_8);
		EventoBoss ev = null;
		try {
			// A medal asks for 45 s of fighting; here any time will do. The win's TP bonus is left out (it would
			// outlast the test).
			JsonObject semEspera = JsonParser.parseString(bossesOriginal).getAsJsonObject();
			// minimo_ativo_ms 0 drops the active-time requirement, so 30 ticks of fighting is
			// enough for a medal.
			semEspera.getAsJsonObject("conta").addProperty("minimo_ativo_ms", 0);
			JsonObject cena = new JsonObject();
			cena.addProperty("bonus_ms", 0);
			semEspera.add("cena", cena);
			Files.writeString(bosses, semEspera.toString(), StandardCharsets.UTF_8);
			assertEquals(1, Launcher.runCommand(op, "/admbosses recarregar"));
			// The shared bar is fed by exact damage, which only the EXACT numeric mode gives boss bodies.
			JsonObject exact = JsonParser.parseString(original).getAsJsonObject();
			exact.addProperty("mode", "exact");
			Files.writeString(file, exact.toString(), StandardCharsets.UTF_8);
			// The mode is unlocked and the config reloaded before the event starts, so the boss
			// body comes up under EXACT.
			ExactNumericPolicy.unlockMode();
			ConfigManager.load();
			Launcher.runCommand(op, "/admbosses iniciar mundial recorte pm_praca");
			// The event is picked by its point id, since other events may be running on the same
			// server.
			ev = BossesServico.eventos().stream().filter(e -> "pm_praca".equals(e.pontoId)).findFirst().orElseThrow();
			Launcher.runCommand(op, "/admbosses fase luta \"" + ev.id + "\"");
			RecorteCorpoEntity corpo = (RecorteCorpoEntity) server.overworld().allEntities().stream()
					.filter(e -> e instanceof RecorteCorpoEntity && e.m_20185_() > 19000).findFirst().orElseThrow();
			for (ServerPlayer p : new ServerPlayer[] {lutador, olhando}) p.m_8999_(server.overworld(), corpo.m_20185_() + 2, corpo.m_20186_(), corpo.m_20189_(), 0f, 0f);
			// Thirty hits of 10 damage are dealt, with one server tick after each. The count check
			// only needs 15, the bronze threshold named below.
			for (int i = 0; i < 30; i++) {
				corpo.f_19802_ = 0;
				corpo.m_6469_(lutador.m_269291_().m_269075_(lutador), 10.0F);
				Palco.ticks(server, 1);
			}
			assertTrue(ev.vida < ev.vidaMax, "the hits did not feed the shared bar");
			// top(1) gives the leading entry of the event's count. Only the fighter hit the boss,
			// so that entry is the fighter's.
			assertTrue(ev.conta.top(1).get(0).golpesNoBoss >= 15, "the hits were not counted to the fighter");
			// Moving to rastro settles the won event. Five ticks give the payout time to run
			// before the balances are read.
			Launcher.runCommand(op, "/admbosses fase rastro \"" + ev.id + "\"");
			Palco.ticks(server, 5);
			// Bronze (15 hits) pays 1 TP in the core's prize table; the watcher made no hit and gets nothing.
			assertEquals(1, ChampionsResourceBridgeApi.balanceOf(lutador.m_20148_(), "tp"));
			assertEquals(0, ChampionsResourceBridgeApi.balanceOf(olhando.m_20148_(), "tp"));
		} finally {
			// ev is still null if the event never started, and then there is nothing to stop.
			if (ev != null) Launcher.runCommand(op, "/admbosses parar \"" + ev.id + "\"");
			Launcher.runCommand(op, "/admbosses ponto remover pm_praca confirmar");
			Files.writeString(file, original, StandardCharsets.UTF_8);
			ConfigManager.load();
			Files.writeString(bosses, bossesOriginal, StandardCharsets.UTF_8);
			Launcher.runCommand(op, "/admbosses recarregar");
			ExactNumericPolicy.lockMode();
		}
		// lockMode in the finally block must leave the numeric mode at LEGACY again.
		assertEquals(ExactNumericPolicy.Mode.LEGACY, ExactNumericPolicy.mode());
	}
}
