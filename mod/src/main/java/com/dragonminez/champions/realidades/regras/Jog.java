/*
 * Snapshot of one player's position and state, with squared full and horizontal distances so
 * callers can compare against a squared radius without taking a square root.
 */
package com.dragonminez.champions.realidades.regras;

import java.util.UUID;

public record Jog(UUID uuid, double x, double y, double z, boolean carregando, String forma, boolean voando, boolean naAgua, double vidaFracao) {
	public Jog {
		forma = forma == null ? "" : forma;
	}

	public double dist2(double ox, double oy, double oz) {
		double dx = x - ox, dy = y - oy, dz = z - oz;
		return dx * dx + dy * dy + dz * dz;
	}

	public double distH2(double ox, double oz) {
		double dx = x - ox, dz = z - oz;
		return dx * dx + dz * dz;
	}
}
