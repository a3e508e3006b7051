/*
 * Checks three consumers of a committed exact hit: the script damage API with its subscriber
 * callback and drained text, the attacker's battle meter, and the numeric API's committed-damage
 * ledgers and damage trace. Each test builds its players through lutador, which marks the
 * character as created before any hit. The exact-mode bodies run inside ModoNumerico.com, which
 * rewrites numeric.json and restores it afterwards. Subscriptions and watches are opened before
 * that call and closed in finally blocks, so they are removed even when an assertion fails.
 */
package com.dragonminez.common.numeric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.combat.ChampionsDamageApi;
import com.dragonminez.champions.api.numeric.ChampionsNumericApi;
import com.dragonminez.champions.combat.ChampionsBattleMeterService;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** What only a committed exact hit reaches: the scripts' damage API, the battle meter's exact branch, the damage ledgers and trace of the numeric API. */
class ExactCommittedHooksJobTest {

	/**
	 * Creates a player through Palco.jogador with 0 and sets the created-character flag on its
	 * stats capability; orElseThrow fails the test at once if the capability is absent.
	 */
	private static ServerPlayer lutador(MinecraftServer server, String nome) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getStatus().setHasCreatedCharacter(true);
		return p;
	}

	@Test
	void theScriptsDamageApiHitsOnlyInExactModeAndTellsItsListeners() throws Exception {
		MinecraftServer server = Palco.servidor();
		lutador(server, "ApiAtacante");
		ServerPlayer t = lutador(server, "ApiAlvo");
		// Sent before the mode switch, so this is the legacy half of the test name and must return
		// false; the amount travels as the string "3".
		assertFalse(ChampionsDamageApi.damageByName("ApiAtacante", "ApiAlvo", "3"));
		List<ChampionsDamageApi.CommittedHit> ouvidos = new ArrayList<>();
		// The listener id is what unsubscribe takes in the finally block; each committed hit is
		// appended to ouvidos, so index 0 below is the hit from this call.
		assertTrue(ChampionsDamageApi.subscribe("teste:exato", ouvidos::add));
		try {
			ModoNumerico.com("exact", () -> {
				BigDecimal antes = ChampionsExactHealthService.current(t);
				assertTrue(ChampionsDamageApi.damageByName("ApiAtacante", "ApiAlvo", "3"));
				// Only a strict drop of exact health is checked, not the amount taken.
				assertTrue(ChampionsExactHealthService.current(t).compareTo(antes) < 0);
				assertEquals("ApiAlvo", ouvidos.get(0).targetName());
				// drainByName returns text for the target; the checks look for fragments naming
				// the incoming direction and the attacker, and print the whole text on failure.
				String visto = ChampionsDamageApi.drainByName("ApiAlvo");
				assertTrue(visto.contains("\"direction\":\"incoming\"") && visto.contains("\"attackerName\":\"ApiAtacante\""), visto);
			});
		} finally {
			ChampionsDamageApi.unsubscribe("teste:exato");
		}
	}

	@Test
	void anExactHitFillsTheAttackersBattleMeter() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = lutador(server, "MedidorExato");
		ModoNumerico.com("exact", () -> {
			// Spawns the saga entity two blocks along x from the player, and the hit below is
			// sourced from p, so it is p's meter that is read.
			DBSagasEntity z = MainEntities.SAGA_SHIN.get().m_20615_(server.overworld());
			z.m_6034_(p.m_20185_() + 2, p.m_20186_(), p.m_20189_());
			server.overworld().m_7967_(z);
			z.m_6469_(p.m_269291_().m_269075_(p), 5.0F);
			// Any positive value passes; the number of points is not fixed here.
			assertTrue(ChampionsBattleMeterService.points(p) > 0);
			z.m_146870_();
		});
	}

	@Test
	void anExactPvpHitIsWrittenInBothLedgersAndTracedForItsWatcher() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer a = lutador(server, "LivroAtacante");
		ServerPlayer t = lutador(server, "LivroAlvo");
		// The watch is opened before the hit so the trace can hold it; stopDamageWatch in finally
		// closes it even if an assertion fails.
		assertTrue(ChampionsNumericApi.watchDamage("LivroAtacante", "LivroAlvo"));
		try {
			ModoNumerico.com("exact", () -> {
				BigDecimal antes = ChampionsExactHealthService.current(t);
				t.m_6469_(a.m_269291_().m_269075_(a), 3.0F);
				// tirado is the exact health the hit took; for example 20 before and 17 after
				// gives 3, and that same figure must appear in both ledgers.
				BigDecimal tirado = antes.subtract(ChampionsExactHealthService.current(t));
				assertTrue(tirado.signum() > 0);
				// The ledger values come back as strings and are parsed as BigDecimal; compareTo
				// ignores scale, so 3 and 3.00 count as equal. The attacker's name goes with true
				// and the target's with false.
				assertEquals(0, tirado.compareTo(new BigDecimal(ChampionsNumericApi.getCommittedDamage("LivroAtacante", true))));
				assertEquals(0, tirado.compareTo(new BigDecimal(ChampionsNumericApi.getCommittedDamage("LivroAlvo", false))));
				String rastro = String.join("\n", ChampionsNumericApi.pollDamageTrace("LivroAtacante"));
				// The trace is polled under the attacker's name, the one that opened the watch,
				// and joined with newlines for the containment check and the failure message.
				assertTrue(rastro.contains("EXACT confirmado="), rastro);
			});
		} finally {
			ChampionsNumericApi.stopDamageWatch("LivroAtacante");
		}
	}
}
