/*
 * Simulates a world boss fight cut by a server restart and checks the fighter's pay. The test
 * switches numeric.json to exact and sets bosses.json so no minimum active time is needed and a
 * refused payment is retried after one second. It then opens an event, has one fighter hit the
 * body over 20 ticks, and stops the server. On the fresh server it asserts that the event is not
 * open again and that the fighter's "tp" balance stays 0 until he joins, then becomes 1. The
 * finally block restores both files and the mode lock on the new server.
 */
package com.dragonminez.champions.bosses.servidor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.api.ChampionsResourceBridgeApi;
import com.dragonminez.champions.Palco;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.recorte.RecorteCorpoEntity;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** A world boss fight cut by a server restart is saved, closed at the next start, and paid to the fighter when back. */
class BossReinicioJobTest {

	@Test
	void aFightCutByARestartIsPaidWhenTheFighterComesBack() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "ReinicioOp", 2);
		// One GameProfile is used for both joins, so the fighter is the same UUID on both servers
		// and the balances are read for that account.
		GameProfile perfil = new GameProfile(UUID.randomUUID(), "ReinicioLuta");
		ServerPlayer lutador = entrar(server, perfil);
		Path numeric = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("numeric.json");
		String numericOriginal = Files.readString(numeric, StandardCharsets.UTF_8);
		Path bosses = BossesConfig.arquivoPadrao();
		String bossesOriginal = Files.readString(bosses, StandardCharsets.UTF_8);
		try {
			// Hits count in the EXACT mode only; a medal asks for 45 s of fighting and a refused payment is retried a
			// minute later: here any time will do.
			JsonObject exact = JsonParser.parseString(numericOriginal).getAsJsonObject();
			exact.addProperty("mode", "exact");
			Files.writeString(numeric, exact.toString(), StandardCharsets.UTF_8);
			ExactNumericPolicy.unlockMode();
			ConfigManager.load();
			JsonObject semEspera = JsonParser.parseString(bossesOriginal).getAsJsonObject();
			// minimo_ativo_ms 0 drops the active-time minimum, so 20 ticks of hits are enough.
			semEspera.getAsJsonObject("conta").addProperty("minimo_ativo_ms", 0);
			// A one-second retry is what the 1100 ms sleep after the rejoin waits out.
			semEspera.getAsJsonObject("diretor").addProperty("reenvio_seg", 1);
			Files.writeString(bosses, semEspera.toString(), StandardCharsets.UTF_8);
			Launcher.runCommand(op, "/admbosses recarregar");
			Launcher.runCommand(op, "/admbosses ligar");
			Palco.ticks(server, 2);
			// x 34000 keeps this point apart from other tests; the body search below filters on x
			// above 33000.
			op.m_8999_(server.overworld(), 34000.5, 64, 0.5, 0f, 0f);
			Launcher.runCommand(op, "/admbosses ponto criar ri_praca boss aqui");
			Launcher.runCommand(op, "/admbosses iniciar mundial recorte ri_praca");
			EventoBoss ev = BossesServico.eventos().stream().filter(e -> "ri_praca".equals(e.pontoId)).findFirst().orElseThrow();
			Launcher.runCommand(op, "/admbosses fase luta \"" + ev.id + "\"");
			RecorteCorpoEntity corpo = (RecorteCorpoEntity) server.overworld().allEntities().stream()
					.filter(e -> e instanceof RecorteCorpoEntity && e.m_20185_() > 33000).findFirst().orElseThrow();
			lutador.m_8999_(server.overworld(), corpo.m_20185_() + 2, corpo.m_20186_(), corpo.m_20189_(), 0f, 0f);
			// Twenty hits of 10, one tick apart, give the fighter recorded hits in the exact mode.
			for (int i = 0; i < 20; i++) {
				corpo.m_6469_(lutador.m_269291_().m_269075_(lutador), 10.0F);
				Palco.ticks(server, 1);
			}
			// After the stop, server and op refer to a stopped server, so both are reassigned. The
			// finally block then runs its commands through the new op.
			Launcher.stop(server);

			server = Palco.servidor();
			op = Palco.jogador(server, "ReinicioOp2", 2);
			Palco.ticks(server, 2);
			assertTrue(BossesServico.eventos().stream().noneMatch(e -> e.id.equals(ev.id)), "the cut event is open again");
			// A balance of 0 before the fighter joins shows that the pay waits for his return.
			assertEquals(0, ChampionsResourceBridgeApi.balanceOf(perfil.getId(), "tp"));
			entrar(server, perfil);
			// 1100 ms passes the one-second retry set above; the two ticks that follow let the
			// payment run.
			Thread.sleep(1100);
			Palco.ticks(server, 2);
			assertEquals(1, ChampionsResourceBridgeApi.balanceOf(perfil.getId(), "tp"), "the fighter was not paid on coming back");
		} finally {
			Launcher.runCommand(op, "/admbosses ponto remover ri_praca confirmar");
			Files.writeString(numeric, numericOriginal, StandardCharsets.UTF_8);
			// The restart locked the mode it started in.
			ExactNumericPolicy.unlockMode();
			ConfigManager.load();
			Files.writeString(bosses, bossesOriginal, StandardCharsets.UTF_8);
			// Reloading after the file is restored brings back the original waiting times on the
			// running server.
			Launcher.runCommand(op, "/admbosses recarregar");
			ExactNumericPolicy.lockMode();
		}
		assertEquals(ExactNumericPolicy.Mode.LEGACY, ExactNumericPolicy.mode());
	}

	/** The same account each time, added behind the login's build check as the other tests add players. */
	private static ServerPlayer entrar(MinecraftServer server, GameProfile perfil) {
		// The player is built and handed straight to the player list, so the same profile can join
		// either server.
		ServerPlayer p = new ServerPlayer(server, server.overworld(), perfil);
		server.getPlayerList().addPlayer(p);
		return p;
	}
}
