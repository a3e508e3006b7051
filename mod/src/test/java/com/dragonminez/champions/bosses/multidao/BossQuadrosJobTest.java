/*
 * Checks that, in the EXACT numeric mode, a boss body keeps hit frames per attacker instead of in
 * one shared field. The test switches numeric.json to exact, unlocks and reloads the policy, and
 * opens a world event at a new point before moving it to the fight phase. A then hits the body;
 * A's next hit must be refused while B's still lands. The finally block undoes the event, the
 * point, the file and the mode lock. The last assertion confirms the mode is back to LEGACY for
 * later tests.
 */
package com.dragonminez.champions.bosses.multidao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.bosses.recorte.RecorteCorpoEntity;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Launcher;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** In the EXACT numeric mode each attacker of a boss body has its own hit frames: one's hit never shuts the others out. */
class BossQuadrosJobTest {

	@Test
	void eachAttackerOfTheBodyHasItsOwnFrames() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "QuadrosOp", 2);
		ServerPlayer a = Palco.jogador(server, "QuadrosA", 0);
		ServerPlayer b = Palco.jogador(server, "QuadrosB", 0);
		Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("numeric.json");
		// The text is kept as read so finally can write the same text back.
		String original = Files.readString(file, StandardCharsets.UTF_8);
		// The boss system is switched on and given two ticks before the point is created at the
		// admin's spot.
		Launcher.runCommand(op, "/admbosses ligar");
		Palco.ticks(server, 2);
		op.m_8999_(server.overworld(), 8000.5, 64, 0.5, 0f, 0f);
		Launcher.runCommand(op, "/admbosses ponto criar qd_praca boss aqui");
		EventoBoss ev = null;
		try {
			JsonObject exact = JsonParser.parseString(original).getAsJsonObject();
			exact.addProperty("mode", "exact");
			Files.writeString(file, exact.toString(), StandardCharsets.UTF_8);
			// unlockMode comes before ConfigManager.load so the reload may switch the mode to
			// exact. In finally the order is reversed: restore the file, load, then lock.
			ExactNumericPolicy.unlockMode();
			ConfigManager.load();

			// The start command returns 1 when it succeeds, and that is asserted so a refused
			// start fails here and not later.
			assertEquals(1, Launcher.runCommand(op, "/admbosses iniciar mundial recorte qd_praca"));
			ev = BossesServico.eventos().stream().filter(e -> "qd_praca".equals(e.pontoId)).findFirst().orElseThrow();
			Launcher.runCommand(op, "/admbosses fase luta \"" + ev.id + "\"");
			// x above 7000 picks the body near this point at 8000.
			RecorteCorpoEntity corpo = (RecorteCorpoEntity) server.overworld().allEntities().stream()
					.filter(e -> e instanceof RecorteCorpoEntity && e.m_20182_().f_82479_ > 7000).findFirst().orElseThrow();
			// Both attackers stand 2 blocks from the body, so only the frames can tell their hits
			// apart.
			for (ServerPlayer p : new ServerPlayer[] {a, b}) p.m_8999_(server.overworld(), corpo.m_20185_() + 2, corpo.m_20186_(), corpo.m_20189_(), 0f, 0f);
			assertTrue(ChampionsExactHealthService.isExact(corpo));

			BigDecimal antes = ChampionsExactHealthService.current(corpo);
			// A's first hit goes through the entity's own damage method. The later hits go through
			// ChampionsCombatDamageGateway, whose boolean says whether the hit landed.
			corpo.m_6469_(a.m_269291_().m_269075_(a), 5.0F);
			BigDecimal depoisA = ChampionsExactHealthService.current(corpo);
			assertTrue(depoisA.compareTo(antes) < 0, "A's hit did not land");
			// A holds its own frames; the body's shared field stays clear for everyone else.
			assertEquals(BossQuadros.QUADROS_GOLPE, BossQuadros.quadros(corpo, a));
			assertEquals(0, BossQuadros.quadros(corpo, b));
			// The body-wide field stays 0, so nothing shared stands in B's way.
			assertEquals(0, corpo.f_19802_);
			assertFalse(ChampionsCombatDamageGateway.hurt(a, corpo, BigDecimal.valueOf(5), false), "A got in through its own frames");
			// compareTo of 0 means A's refused hit took no health at all. BigDecimal.compareTo
			// ignores scale, so 5.0 and 5.00 count as equal.
			assertEquals(0, depoisA.compareTo(ChampionsExactHealthService.current(corpo)));
			assertTrue(ChampionsCombatDamageGateway.hurt(b, corpo, BigDecimal.valueOf(5), false), "A's frames shut B out");
			assertTrue(ChampionsExactHealthService.current(corpo).compareTo(depoisA) < 0);
		} finally {
			// ev is still null if the failure came before the event was found, so the stop command
			// runs only for an event that exists.
			if (ev != null) Launcher.runCommand(op, "/admbosses parar \"" + ev.id + "\"");
			Launcher.runCommand(op, "/admbosses ponto remover qd_praca confirmar");
			Files.writeString(file, original, StandardCharsets.UTF_8);
			ConfigManager.load();
			// Locking after the load fixes whatever mode the restored file holds, which the
			// assertion after finally expects to be LEGACY.
			ExactNumericPolicy.lockMode();
		}
		assertEquals(ExactNumericPolicy.Mode.LEGACY, ExactNumericPolicy.mode());
	}
}
