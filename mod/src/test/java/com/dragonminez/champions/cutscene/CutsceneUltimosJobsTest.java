/*
 * Checks CutsceneClock's per-family switch, set through a system property, and CenaPulada's
 * PORUNGA mark, which lets an altar scene be skipped only when it is watched again from the same
 * angle while the mark is valid.
 */
package com.dragonminez.champions.cutscene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** The cutscene APIs: a scene's clock follows its family's switch; an altar scene already watched from the same direction can be skipped. */
class CutsceneUltimosJobsTest {

	@Test
	void aFamilySwitchedOffRunsOnTheServersTicks() {
		MinecraftServer server = Palco.servidor();
		// Only DUEL is switched off; FUSION has no property and stays on real time.
		System.setProperty(CutsceneClock.PROPERTY + ".duel", "false");
		try {
			assertFalse(CutsceneClock.Family.DUEL.realTime());
			assertTrue(CutsceneClock.Family.FUSION.realTime());
			// With real time off, ticks returns the server's tick count.
			assertEquals(server.m_129921_(), CutsceneClock.ticks(server, CutsceneClock.Family.DUEL.realTime()));
		} finally {
			System.clearProperty(CutsceneClock.PROPERTY + ".duel");
		}
		// Once the property is cleared DUEL is back on real time.
		assertTrue(CutsceneClock.Family.DUEL.realTime());
	}

	@Test
	void aWatchedAltarSceneIsSkippedFromTheSameDirectionOnly() {
		String altar = CenaPulada.altar("porunga_teste", 77L);
		long agora = 1_000_000L;
		CenaPulada.PORUNGA.marcar(altar, 90F, 30_000L, agora);
		// Two seconds later from the same 90 degrees: skipped.
		assertTrue(CenaPulada.PORUNGA.pulada(altar, 90F, 32_000L, agora + 2_000L));
		assertFalse(CenaPulada.PORUNGA.pulada(altar, 180F, 34_000L, agora + 4_000L));
		// Seen from another direction, the mark is forgotten.
		assertFalse(CenaPulada.PORUNGA.pulada(altar, 90F, 36_000L, agora + 6_000L));
		// A fresh mark, then a check one millisecond past VALIDADE_MS is no longer skipped.
		CenaPulada.PORUNGA.marcar(altar, 90F, 0L, agora);
		assertFalse(CenaPulada.PORUNGA.pulada(altar, 90F, 0L, agora + CenaPulada.VALIDADE_MS + 1L));
	}
}
