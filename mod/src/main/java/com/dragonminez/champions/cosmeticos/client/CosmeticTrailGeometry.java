/*
 * Turns a trail Path into render shapes without keeping any state. Ribbon nodes are offset into
 * lanes that spread and wave as they age, and particles are jittered by hashes of their sample
 * time. Both builders use age(), the time since a sample's birth as a fraction of lifetime, and
 * both fade with CosmeticTrailHistory.opacity.
 */
package com.dragonminez.champions.cosmeticos.client;

import java.util.ArrayList;
import java.util.List;

public final class CosmeticTrailGeometry {
	public record RibbonNode(CosmeticTrailHistory.Point center, double halfWidth, double age, double opacity) {}

	public record Particle(CosmeticTrailHistory.Point center, double size, double angle, int frame, double opacity,
						   double birth) {}

	private CosmeticTrailGeometry() {
	}

	/**
	 * Clamped to [0, 1]: with lifetime 0.5, seconds 2.0 and birth 1.8 the age is 0.4; future
	 * births give 0 and older ones give 1.
	 */
	public static double age(CosmeticTrailHistory.Settings settings, double seconds, double birth) {
		return Math.max(0.0, Math.min(1.0, (seconds - birth) / settings.lifetime()));
	}

	public static RibbonNode ribbon(CosmeticTrailHistory.Sample sample, CosmeticTrailHistory.Settings settings,
									int index, double seconds) {
		// With ribbons 0, every index throws.
		if (index < 0 || index >= settings.ribbons()) {
			throw new IllegalArgumentException("ribbon_index");
		}
		double age = age(settings, seconds, sample.time());
		// Centres the lanes on the path: 3 ribbons give lanes -1, 0 and 1, and 2 ribbons give -0.5
		// and 0.5.
		double lane = index - (settings.ribbons() - 1) / 2.0;
		CosmeticTrailHistory.Point p = sample.point();
		// Each ribbon gets a phase offset of 2π·index/ribbons. Lateral spread and wave both scale
		// with sqrt(age), so a fresh node sits on its sample point.
		double wave = Math.sin(sample.time() * settings.waveFrequency() * Math.PI * 2.0
				+ index * Math.PI * 2.0 / Math.max(1, settings.ribbons())) * settings.waveAmplitude()
				* Math.sqrt(age);
		// Half-width tapers from width·0.5 at age 0 to 12% of that at age 1; width 0.16 gives 0.08
		// down to 0.0096.
		return new RibbonNode(
				new CosmeticTrailHistory.Point(
						p.x() + lane * settings.ribbonSpacing() * Math.sqrt(age),
						p.y() + wave,
						p.z()),
				settings.width() * (0.12 + 0.88 * Math.sqrt(1.0 - age)) * 0.5,
				age,
				CosmeticTrailHistory.opacity(settings, seconds - sample.time()));
	}

	/**
	 * Fractional part of a sine hash, in [0, 1). Birth is floored to twentieths of a second, so
	 * samples within the same twentieth share seeds, and salt gives a separate value for each use.
	 */
	public static double seed(double birth, int salt) {
		double n = Math.sin(Math.floor(birth * 20.0) * 12.9898 + salt * 78.233) * 43758.5453;
		return n - Math.floor(n);
	}

	public static List<Particle> particles(CosmeticTrailHistory.Path path, double seconds) {
		CosmeticTrailHistory.Settings settings = path.settings();
		if (settings.particleCount() == 0 || !Double.isFinite(seconds)) return List.of();
		List<CosmeticTrailHistory.Sample> nodes = path.samples();
		ArrayList<Particle> result = new ArrayList<>(settings.particleCount());
		// Only the newest particleCount samples emit, one particle each; future and expired ones
		// are skipped.
		for (int i = Math.max(0, nodes.size() - settings.particleCount()); i < nodes.size(); i++) {
			CosmeticTrailHistory.Sample sample = nodes.get(i);
			double lived = seconds - sample.time();
			double age = age(settings, seconds, sample.time());
			if (lived < 0.0 || age >= 1.0) continue;
			double s1 = seed(sample.time(), 1);
			double s2 = seed(sample.time(), 2);
			double s3 = seed(sample.time(), 3);
			double spread = settings.particleSpread() * Math.sqrt(age);
			CosmeticTrailHistory.Point p = sample.point();
			CosmeticTrailHistory.Point center = new CosmeticTrailHistory.Point(
					p.x() + (s1 - 0.5) * 2.0 * spread,
					p.y() + settings.particleRise() * lived
							+ Math.sin(s2 * Math.PI * 2.0) * spread * 0.25,
					p.z() + (s2 - 0.5) * 2.0 * spread * 0.4);
			// Smoothstep fade-in over the first 7% of life; age 0.035 gives 0.5, which the curve
			// leaves unchanged.
			double spawn = Math.max(0.0, Math.min(1.0, age / 0.07));
			spawn = spawn * spawn * (3.0 - 2.0 * spawn);
			// Size pulses from 0.55 to 1.0 of particleSize and peaks at mid-life; the frame index
			// lies in [0, particleFrames - 1].
			result.add(new Particle(center,
					settings.particleSize() * (0.55 + 0.45 * Math.sin(Math.PI * age)),
					s3 * Math.PI * 2.0 + settings.particleSpin() * lived,
					(int) Math.floor(s3 * settings.particleFrames()),
					CosmeticTrailHistory.opacity(settings, lived) * spawn,
					sample.time()));
		}
		return List.copyOf(result);
	}
}
