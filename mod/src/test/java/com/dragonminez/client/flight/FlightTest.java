/*
 * Runs pure unit checks on three client helpers, none of which needs a client:
 * CombatFlightHandler.direction, the static FlightRollHandler and OverShoulderCamera.shoulderMove.
 */
package com.dragonminez.client.flight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dragonminez.client.render.camera.OverShoulderCamera;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Combat-flight dash direction, camera bank and the shoulder camera. */
class FlightTest {

	@Test
	void aDashWithNothingHeldGoesForwardAndBackGoesBack() {
		// With no input the z part is 1, the first flag flips it to -1, and a sideways input of 1
		// gives x 1 with z 0.
		Vec3 forward = CombatFlightHandler.direction(false, 0, 0);
		assertEquals(1.0, forward.f_82481_, 1.0E-9);
		Vec3 back = CombatFlightHandler.direction(true, 0, 0);
		assertEquals(-1.0, back.f_82481_, 1.0E-9);
		Vec3 strafe = CombatFlightHandler.direction(false, 1, 0);
		assertEquals(1.0, strafe.f_82479_, 1.0E-9);
		assertEquals(0.0, strafe.f_82481_, 1.0E-9);
	}

	@Test
	void theBankIsCappedAndEasesBackToLevel() {
		// reset comes first because FlightRollHandler keeps static state between tests.
		FlightRollHandler.reset();
		// A yaw of 1000 goes far past the cap, so the roll reads exactly MAX_ROLL.
		FlightRollHandler.addYaw(1000.0F);
		assertEquals(FlightRollHandler.MAX_ROLL, FlightRollHandler.getRoll(1.0F), 1.0E-6F);
		// 200 ticks with no new yaw must ease the roll back to none.
		for (int i = 0; i < 200; i++) {
			FlightRollHandler.tick();
		}
		assertFalse(FlightRollHandler.hasActiveRoll());
	}

	@Test
	void theShoulderViewSitsCloserAndToTheSide() {
		// From -4 the move is -2.5 on x and -SIDE on z; from -1 the x move is 0.
		Vec3 move = OverShoulderCamera.shoulderMove(-4.0, 0.0, 0.0);
		assertEquals(-2.5, move.f_82479_, 1.0E-9);
		assertEquals(-OverShoulderCamera.SIDE, move.f_82481_, 1.0E-9);
		assertEquals(0.0, OverShoulderCamera.shoulderMove(-1.0, 0.0, 0.0).f_82479_, 1.0E-9);
	}
}
