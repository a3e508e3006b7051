/*
 * Starts the prestige ascension scene through ChampionsPrestigeApi and probes it by posting a
 * zombie-sourced LivingAttackEvent, which counts as a hit only if nothing cancels it. While the
 * scene plays the attack is cancelled, and after 300 server ticks the scene is over and the attack
 * goes through. A second start while one plays is refused, and finishCinematic ends it at once but
 * returns false for a name with no scene.
 */
package com.dragonminez.champions.prestige;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.prestige.ChampionsPrestigeApi;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

import org.junit.jupiter.api.Test;

/** The prestige ascension scene: started through the API, the player is held unharmed until it ends. */
class PrestigeCinematicJobTest {

	/**
	 * The zombie is created but never added to the level, and it serves only as the source of a
	 * 5-damage mob attack.
	 */
	private static boolean atingido(ServerPlayer p) {
		Zombie z = EntityType.f_20501_.m_20615_(p.m_284548_());
		// atingido returns true when no listener cancels the event, meaning the player can be
		// hurt.
		LivingAttackEvent ataque = new LivingAttackEvent(p, p.m_269291_().m_269333_(z), 5.0F);
		MinecraftForge.EVENT_BUS.post(ataque);
		return !ataque.isCanceled();
	}

	/**
	 * The character is marked as created, and the tests rely on that for the scene to start.
	 */
	private static ServerPlayer heroi(MinecraftServer server) {
		ServerPlayer p = Palco.jogador(server, "Heroi", 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(d -> d.getStatus().setHasCreatedCharacter(true));
		return p;
	}

	@Test
	void theSceneHoldsThePlayerUnharmedUntilItEnds() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = heroi(server);
		// the scene counts server ticks instead of wall-clock time
		System.setProperty("dragonminez.champions.cutsceneRealTime.prestige", "false");
		try {
			assertTrue(ChampionsPrestigeApi.playCinematic("Heroi", 1, "0", ""));
		} finally {
			System.clearProperty("dragonminez.champions.cutsceneRealTime.prestige");
		}
		assertTrue(ChampionsPrestigeApi.isPlayingCinematic("Heroi"));
		assertFalse(atingido(p));
		// 300 ticks is where this test expects the scene, counted in ticks, to be over.
		Palco.ticks(server, 300);
		assertFalse(ChampionsPrestigeApi.isPlayingCinematic("Heroi"));
		assertTrue(atingido(p));
	}

	@Test
	void aSecondSceneCannotStartAndFinishingEndsItAtOnce() {
		MinecraftServer server = Palco.servidor();
		heroi(server);
		assertTrue(ChampionsPrestigeApi.playCinematic("Heroi", 1, "0", ""));
		// While a scene plays, canPlayCinematic and a second playCinematic both refuse.
		assertFalse(ChampionsPrestigeApi.canPlayCinematic("Heroi"));
		assertFalse(ChampionsPrestigeApi.playCinematic("Heroi", 1, "0", ""));
		assertTrue(ChampionsPrestigeApi.finishCinematic("Heroi"));
		assertFalse(ChampionsPrestigeApi.isPlayingCinematic("Heroi"));
		// A player with no scene, here one who is not online, cannot be finished.
		assertFalse(ChampionsPrestigeApi.finishCinematic("Ninguem"));
	}
}
