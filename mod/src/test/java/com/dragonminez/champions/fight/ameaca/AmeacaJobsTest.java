/*
 * Opens threats with AmeacaApi directly and settles them with resolver at the contact time. The
 * outcomes come from what happened between opening and contact. A backward dash sent through the
 * network inside a ten-tick window gives PERFEITO and clears the threatened state. No input gives
 * NADA. A clash marked with marcarClash gives CLASH. An attacker aimed at itself gets id 0.
 * Contact times are counted on AmeacaRelogio.agora().
 */
package com.dragonminez.champions.fight.ameaca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.corposdivinos.CorposDivinosEntidades;
import com.dragonminez.common.network.C2S.DashC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Threats: a charged attack opens a defence window on its target; the target's backward dash in it is a perfect dodge. */
class AmeacaJobsTest {

	/**
	 * Gives the target a created character and 1000 stamina and energy, then calls
	 * Palco.remetente(p) before any sendToServer in the tests.
	 */
	private static ServerPlayer alvo(MinecraftServer server, String nome) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		d.getStatus().setHasCreatedCharacter(true);
		d.getResources().setCurrentStamina(1000.0F);
		d.getResources().setCurrentEnergy(1000.0F);
		Palco.remetente(p);
		return p;
	}

	/**
	 * The GREGORY attacker stands 6 blocks along the first axis from the target, in the overworld.
	 */
	private static LivingEntity atacante(MinecraftServer server, ServerPlayer p) {
		LivingEntity e = CorposDivinosEntidades.GREGORY.m_20615_(server.overworld());
		e.m_6027_(p.m_20185_() + 6, p.m_20186_(), p.m_20189_());
		server.overworld().m_7967_(e);
		return e;
	}

	@Test
	void aBackwardDashInTheWindowIsAPerfectDodge() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = alvo(server, "AmeacaAlvo");
		LivingEntity atk = atacante(server, p);
		// Contact is 10 clock units ahead; the final argument of abrir, also 10, is the window the
		// dodge must land in.
		long contato = AmeacaRelogio.agora() + 10;
		int id = AmeacaApi.abrir(atk, p, AmeacaTipo.ULTIMATE, contato, 10);
		assertTrue(AmeacaApi.ameacada(p));

		// The dodge is timed by its arrival after the last tick, so it is sent right after one.
		DashC2S recuo = new DashC2S(0.0F, -1.0F, false);
		Palco.ticks(server, 1);
		NetworkHandler.sendToServer(recuo);
		// Resolving at the contact time itself, after the dash, yields PERFEITO, and resolving
		// also ends the threat.
		assertEquals(AmeacaResultado.PERFEITO, AmeacaApi.resolver(id, contato));
		assertFalse(AmeacaApi.ameacada(p));
	}

	@Test
	void noDefenceIsNothingAndAClashWinsOverEverything() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = alvo(server, "AmeacaParado");
		LivingEntity atk = atacante(server, p);
		long contato = AmeacaRelogio.agora() + 6;
		// With window 0 and nothing sent, the threat resolves to NADA.
		int id = AmeacaApi.abrir(atk, p, AmeacaTipo.SUPER_DASH, contato, 0);
		assertEquals(AmeacaResultado.NADA, AmeacaApi.resolver(id, contato));

		// A new threat is opened because the previous id was already resolved; marcarClash on it
		// makes CLASH win at resolution.
		id = AmeacaApi.abrir(atk, p, AmeacaTipo.SUPER_DASH, contato, 0);
		AmeacaApi.marcarClash(id);
		assertEquals(AmeacaResultado.CLASH, AmeacaApi.resolver(id, contato));
		// An attacker aimed at itself gets id 0, so no threat is opened.
		assertEquals(0, AmeacaApi.abrir(atk, atk, AmeacaTipo.ULTIMATE, contato, 0));
	}
}
