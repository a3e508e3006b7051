/*
 * Drives player-on-player hits through golpe and watches ChampionsPostureService. In legacy mode a
 * hit adds no posture; in exact mode each hit lowers exact health and adds posture until it
 * breaks, within at most thirteen exact hits. The defender, placed at y 120, is then suspended
 * while the break lasts and falls again once brokenTicksRemaining has run out. A second test in
 * shadow mode checks that native health drops while exact health and posture stay as they were.
 */
package com.dragonminez.common.numeric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Posture: in the EXACT mode each committed hit wears the defender's posture down; a break in the air leaves them hanging. */
class PostureJobTest {

	/**
	 * Makes a player through Palco.jogador and marks its character as created; orElseThrow fails
	 * the test if the stats capability is absent.
	 */
	private static ServerPlayer lutador(MinecraftServer server, String nome) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getStatus().setHasCreatedCharacter(true);
		return p;
	}

	/**
	 * Resets the target's f_19802_ to 0 before each call, so every hit starts from the same value
	 * of that field however close together the hits come.
	 */
	private static void golpe(ServerPlayer atacante, ServerPlayer alvo, float valor) {
		alvo.f_19802_ = 0;
		alvo.m_6469_(atacante.m_269291_().m_269075_(atacante), valor);
	}

	@Test
	void exactHitsWearPostureDownAndABreakInTheAirSuspendsTheDefender() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer atacante = lutador(server, "PosturaAtk");
		ServerPlayer alvo = lutador(server, "PosturaAlvo");
		// Places the defender two blocks along x at y 120 before any hit, which is what puts the
		// later break in the air.
		alvo.m_6021_(atacante.m_20185_() + 2, 120, atacante.m_20189_());
		alvo.m_6853_(false);
		golpe(atacante, alvo, 3.0F);
		// This hit happens before the mode switch, so it is the legacy case.
		assertEquals(0, ChampionsPostureService.accumulated(alvo).signum(), "LEGACY takes no posture");
		ModoNumerico.com("exact", () -> {
			BigDecimal vida = ChampionsExactHealthService.current(alvo);
			golpe(atacante, alvo, 3.0F);
			assertTrue(ChampionsPostureService.accumulated(alvo).signum() > 0);
			assertTrue(ChampionsExactHealthService.current(alvo).compareTo(vida) < 0);
			// Hits at most 12 more times and stops as soon as posture breaks; the assertion after
			// it fails if twelve were not enough.
			for (int i = 0; i < 12 && !ChampionsPostureService.isBroken(alvo); i++) golpe(atacante, alvo, 3.0F);
			assertTrue(ChampionsPostureService.isBroken(alvo));
			// Two ticks pass before the suspension is checked.
			Palco.ticks(server, 2);
			assertTrue(ChampionsAirborneStun.isSuspended(alvo));
			assertTrue(alvo.m_20068_());
			// The break ends on its own: posture returns, the player falls again.
			Palco.ticks(server, (int) ChampionsPostureService.brokenTicksRemaining(alvo) + 2);
			assertFalse(ChampionsPostureService.isBroken(alvo));
			// After the break, remaining posture must be positive again.
			assertTrue(ChampionsPostureService.remaining(alvo).signum() > 0);
			assertFalse(alvo.m_20068_());
		});
		server.getPlayerList().m_11286_(alvo);
	}

	@Test
	void inShadowModeTheNativeHitStandsAndPostureIsLeftAlone() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer atacante = lutador(server, "SombraAtk");
		ServerPlayer alvo = lutador(server, "SombraAlvo");
		ModoNumerico.com("shadow", () -> {
			// Native and exact health are read before the hit; afterwards native must be lower and
			// exact equal in value.
			float nativa = alvo.m_21223_();
			BigDecimal exata = ChampionsExactHealthService.current(alvo);
			golpe(atacante, alvo, 3.0F);
			assertTrue(alvo.m_21223_() < nativa);
			assertEquals(0, exata.compareTo(ChampionsExactHealthService.current(alvo)));
			assertEquals(0, ChampionsPostureService.accumulated(alvo).signum());
		});
	}
}
