/*
 * Decides whether a trail Path would draw anything visible at the given time, so rendering can be
 * skipped otherwise. After rejecting a null path, a non-finite time, zero alpha or fewer than two
 * samples, it looks for one ribbon segment with both ends not in the future, nonzero length and
 * some opacity left. Failing that, it looks for any particle with opacity above zero.
 */
package com.dragonminez.champions.cosmeticos.client;

import java.util.List;

final class CosmeticTrailReadiness {
	private CosmeticTrailReadiness() {
	}

	static boolean drawable(CosmeticTrailHistory.Path path, double seconds,
							boolean ribbonTexture, boolean particleTexture) {
		if (path == null || !Double.isFinite(seconds) || path.settings().alpha() <= 0.0
				|| path.samples().size() < 2) {
			return false;
		}
		CosmeticTrailHistory.Settings settings = path.settings();
		List<CosmeticTrailHistory.Sample> nodes = path.samples();
		if (ribbonTexture && settings.ribbons() > 0) {
			for (int i = 1; i < nodes.size(); i++) {
				CosmeticTrailHistory.Sample a = nodes.get(i - 1);
				CosmeticTrailHistory.Sample b = nodes.get(i);
				if (a.time() <= seconds && b.time() <= seconds
						&& a.point().distance(b.point()) > 1.0e-6
						&& (CosmeticTrailHistory.opacity(settings, seconds - a.time()) > 0.0
						|| CosmeticTrailHistory.opacity(settings, seconds - b.time()) > 0.0)) {
					return true;
				}
			}
		}
		// Builds the full particle list, so this check is the costlier one and runs only when no
		// ribbon segment qualified.
		return particleTexture && settings.particleCount() > 0
				&& CosmeticTrailGeometry.particles(path, seconds).stream()
				.anyMatch(p -> p.opacity() > 0.0);
	}
}
