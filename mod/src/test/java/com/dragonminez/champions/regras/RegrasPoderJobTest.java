/*
 * Measures how much health one hit from the same strong attacker takes off two victims: one
 * outside an "equalised" rule binding, one inside it. The bound hit must land but be smaller.
 * lutador makes a player with a created character at a chosen x, so the three stand apart. perda
 * applies a 4-point hit sourced from the attacker and returns the victim's drop in health. The
 * binding key "poder" is released after each test.
 */
package com.dragonminez.champions.regras;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.regras.api.ChampionsRegrasApi;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigInteger;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Power scaling: between two players bound to an "equalised" rule sheet, a much stronger attacker's hit is scaled down. */
class RegrasPoderJobTest {

	@AfterEach
	void soltar() {
		ChampionsRegrasApi.desvincular("poder");
	}

	private static StatsData stats(ServerPlayer p) {
		return StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
	}

	private static ServerPlayer lutador(MinecraftServer server, String nome, double x) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		p.m_6034_(x, 64.0D, 0.0D);
		stats(p).getStatus().setHasCreatedCharacter(true);
		return p;
	}

	private static float perda(ServerPlayer a, ServerPlayer v) {
		float antes = v.m_21223_();
		// The damage source names the attacker, so the binding can see who struck whom; the free
		// victim loses the raw 4.0 unchanged, as the assertion below expects.
		v.m_6469_(v.m_269291_().m_269075_(a), 4.0F);
		return antes - v.m_21223_();
	}

	@Test
	void anEqualisedFightScalesDownTheStrongerAttackersHit() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer forte = lutador(server, "PoderForte", 0.0D);
		// STR of 100000 leaves the attacker far above the fresh victims, the gap the equalised
		// rule has to scale down.
		stats(forte).getStats().setStatExact("STR", BigInteger.valueOf(100000));
		ServerPlayer livre = lutador(server, "PoderLivre", 1.5D);
		ServerPlayer ligado = lutador(server, "PoderLigado", -1.5D);
		// Poder.IGUALADO is the setting this test exercises; the remaining positional values fill
		// out the sheet's other options.
		RegrasDeCombate igualado = new RegrasDeCombate(RegrasDeCombate.Poder.IGUALADO, 120, RegrasDeCombate.Formas.LIVRES, 0, true,
				RegrasDeCombate.Ultimates.POR_ROUND, 1, List.of(), RegrasDeCombate.Tecnicas.LIVRES, List.of(),
				RegrasDeCombate.Voo.COMBATE, true, true, true, true, true, true, true, true, false, false, false);
		// Only forte and ligado are bound; livre stays outside, so forte's hit on livre is the
		// unscaled baseline.
		ChampionsRegrasApi.vincular("poder", List.of(forte.m_20148_(), ligado.m_20148_()), igualado);
		float semRegra = perda(forte, livre);
		float comRegra = perda(forte, ligado);
		assertEquals(4.0F, semRegra, 1.0E-4F);
		// The bound hit must still do damage (above 0) yet less than the baseline; the exact
		// amount is left open.
		assertTrue(comRegra > 0.0F && comRegra < semRegra, "com regra " + comRegra);
	}
}
