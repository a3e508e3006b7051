/*
 * Checks beam clash outcomes through the static BeamClashManager. A clash is started between two
 * participants, each with a power. It is advanced until neither side is clashing, and the last
 * result, a winner's id or null, is compared. Press timing scores are checked too, as is the rule
 * that a participant already in a clash cannot start another.
 */
package com.dragonminez.common.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.combat.clash.BeamClashManager;
import com.dragonminez.common.combat.clash.ClashParticipant;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Who wins a beam clash. */
class BeamClashManagerTest {

	/**
	 * Advances the clash found for a until a is no longer clashing, and returns the last value
	 * from advance: the winner's id, or null for a tie.
	 */
	private static UUID runToEnd(ClashParticipant a) {
		BeamClashManager.Clash clash = BeamClashManager.clashOf(a.id());
		UUID winner = null;
		while (BeamClashManager.isClashing(a.id())) winner = BeamClashManager.advance(clash);
		return winner;
	}

	@Test
	void theStrongerBeamDrivesTheClashHome() {
		ClashParticipant strong = new ClashParticipant(UUID.randomUUID(), 300.0D);
		ClashParticipant weak = new ClashParticipant(UUID.randomUUID(), 100.0D);
		assertTrue(BeamClashManager.start(strong, weak));
		assertTrue(BeamClashManager.isClashing(weak.id()));
		// 300 against 100 ends with the stronger side winning, and the weaker side is released
		// from the clash.
		assertEquals(strong.id(), runToEnd(strong));
		assertFalse(BeamClashManager.isClashing(weak.id()));
	}

	@Test
	void wellTimedPressesTurnAnEvenClash() {
		ClashParticipant presser = new ClashParticipant(UUID.randomUUID(), 100.0D);
		ClashParticipant idle = new ClashParticipant(UUID.randomUUID(), 100.0D);
		BeamClashManager.start(presser, idle);
		// One press at PERFECT_PHASE is enough to decide an even clash of 100 against 100.
		BeamClashManager.press(presser.id(), ClashParticipant.PERFECT_PHASE);
		assertEquals(presser.id(), runToEnd(presser));
	}

	@Test
	void anExactTieHasNoWinner() {
		ClashParticipant a = new ClashParticipant(UUID.randomUUID(), 100.0D);
		ClashParticipant b = new ClashParticipant(UUID.randomUUID(), 100.0D);
		BeamClashManager.start(a, b);
		// Equal power and no presses end with a null winner.
		assertNull(runToEnd(a));
	}

	@Test
	void aPressScoresBestAtThePerfectPhaseAndNothingOutsideTheWindow() {
		assertEquals(1.0D, ClashParticipant.scoreEfficiency(ClashParticipant.PERFECT_PHASE), 1.0E-9);
		// Halfway from the perfect phase to the window's edge scores 0.75, and phase 0.5 lies
		// outside the window and scores 0.
		assertEquals(0.75D, ClashParticipant.scoreEfficiency(ClashParticipant.PERFECT_PHASE + ClashParticipant.HALF_WINDOW / 2), 1.0E-6);
		assertEquals(0.0D, ClashParticipant.scoreEfficiency(0.5F));
	}

	@Test
	void aSideCannotJoinTwoClashes() {
		ClashParticipant a = new ClashParticipant(UUID.randomUUID(), 1.0D);
		ClashParticipant b = new ClashParticipant(UUID.randomUUID(), 1.0D);
		ClashParticipant c = new ClashParticipant(UUID.randomUUID(), 1.0D);
		assertTrue(BeamClashManager.start(a, b));
		// a is already clashing with b, so a clash between a and c is refused.
		assertFalse(BeamClashManager.start(a, c));
		// Ends the clash between a and b so its static entry doesn't carry into other tests.
		runToEnd(a);
	}
}
