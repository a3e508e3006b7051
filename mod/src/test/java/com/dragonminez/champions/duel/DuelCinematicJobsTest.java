/*
 * Checks a duel opening through ChampionsDuelCinematicApi. A spec with match m_abertura, a boss
 * point and one clan holding the fighter's UUID opens once, and a second open of the same match is
 * refused. While the opening is active it has time remaining and the member is locked, and 5
 * damage leaves his health unchanged. Cancelling frees him, ends the match and leaves finaleState
 * "none".
 */
package com.dragonminez.champions.duel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.duel.ChampionsDuelCinematicApi;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The duel opening holds the clan's players, who cannot be hurt until the scene is cancelled or they leave. */
class DuelCinematicJobsTest {

	@Test
	void openingHoldsAndShieldsThePlayersUntilCancelled() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer fighter = Palco.jogador(server, "Duelista", 0);
		String id = fighter.m_20148_().toString();
		// Members are listed by UUID string, the same id that locked is later queried with.
		String spec = "{\"match\":\"m_abertura\",\"boss\":{\"x\":0,\"y\":64,\"z\":0},"
				+ "\"clans\":[{\"x\":12,\"y\":64,\"z\":0,\"members\":[\"" + id + "\"]}]}";
		assertTrue(ChampionsDuelCinematicApi.opening(spec));
		// Opening the same match id again returns false while it is active.
		assertFalse(ChampionsDuelCinematicApi.opening(spec));
		assertTrue(ChampionsDuelCinematicApi.active("m_abertura"));
		assertTrue(ChampionsDuelCinematicApi.remaining("m_abertura") > 0);
		assertTrue(ChampionsDuelCinematicApi.locked(id));
		float health = fighter.m_21223_();
		// Five points of damage are applied, and health must stay at the value read just before.
		fighter.m_6469_(fighter.m_269291_().m_269264_(), 5.0F);
		assertEquals(health, fighter.m_21223_());
		ChampionsDuelCinematicApi.cancel("m_abertura");
		assertFalse(ChampionsDuelCinematicApi.locked(id));
		assertFalse(ChampionsDuelCinematicApi.active("m_abertura"));
		// A cancelled opening never reaches a finale, so finaleState is "none".
		assertEquals("none", ChampionsDuelCinematicApi.finaleState("m_abertura"));
	}
}
