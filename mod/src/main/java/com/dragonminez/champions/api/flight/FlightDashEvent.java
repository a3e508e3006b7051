/*
 * Adds a flight dash's mode, side and prediction flag to the base dash data, and stores a null
 * mode as SEARCH.
 */
package com.dragonminez.champions.api.flight;

import com.dragonminez.common.events.DMZEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Cancelable dash event for flight dashes, carrying the flight mode, side and whether the dash
 * was predicted.
 */
@Cancelable
public class FlightDashEvent extends DMZEvent.PlayerDashEvent {
	public enum Mode { SEARCH, COMBAT }

	private final Mode mode;
	private final int side;
	private final boolean predicted;

	public FlightDashEvent(ServerPlayer player, double distance, int kiCost, Mode mode, int side,
						   boolean predicted) {
		// Always passed to the base event as a NORMAL dash, so listeners tell flight dashes apart
		// by this class.
		super(player, DashType.NORMAL, distance, kiCost);
		this.mode = mode == null ? Mode.SEARCH : mode;
		// The side is stored exactly as given, with no range check.
		this.side = side;
		this.predicted = predicted;
	}

	public Mode getMode() { return mode; }
	public boolean isCombatFlight() { return mode == Mode.COMBAT; }
	public int getSide() { return side; }
	public boolean isPredicted() { return predicted; }
}
