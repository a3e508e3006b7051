/*
 * Chooses how many steps each cooldown advances per tick. Passo holds one step count for the
 * combat cooldowns named in COMBATE and one for the dash cooldowns in DASH; a null or other name
 * steps by 1. TABELA precomputes a Passo for every pair of counts from 0 to 5. atual returns I34
 * without a server, when the server check fails, or when both real-time cooldown flags are off,
 * and otherwise looks up the scene steps.
 */
package com.dragonminez.champions.fight.tempo;

import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class TempoRecargas {

	private TempoRecargas() {
	}

	public static final Set<String> COMBATE = Set.of(
		"ChampionsFlowState",
		"ChampionsCombatGrab",
		"ChampionsSuperDash",
		"ChampionsCombatBurst",
		"ChampionsMeleeClash",
		"ChampionsFlowResistance",
		"ChampionsGrabResistance",
		"ChampionsControlRecovery",
		"ChampionsParryFollowup",
		"ChampionsCounterStep",
		"ChampionsFollowup"
	);

	public static final Set<String> DASH = Set.of(
		"DashCooldown",
		"DoubleDashCooldown"
	);

	public record Passo(int combate, int dash) {

		public int de(String cooldown) {
			if (cooldown == null) {
				return 1;
			}
			if (COMBATE.contains(cooldown)) {
				return this.combate;
			}
			if (DASH.contains(cooldown)) {
				return this.dash;
			}
			return 1;
		}
	}

	public static final Passo I34 = new Passo(1, 1);

	private static final int MAX = 5;
	private static final Passo[][] TABELA = new Passo[MAX + 1][MAX + 1];

	static {
		for (int c = 0; c <= MAX; c++) {
			for (int d = 0; d <= MAX; d++) {
				// Entry [1][1] holds I34 itself, so the one-step case always returns that shared
				// instance.
				TABELA[c][d] = (c == 1 && d == 1) ? I34 : new Passo(c, d);
			}
		}
	}

	public static Passo de(int passos, boolean combate, boolean dash) {
		// Counts are clamped to 0 to 5, so 7 gives 5 and -2 gives 0, and a side that is switched
		// off uses 1.
		int k = Math.max(0, Math.min(MAX, passos));
		return TABELA[combate ? k : 1][dash ? k : 1];
	}

	public static Passo atual() {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null || !server.m_18695_()) {
			return I34;
		}
		boolean combate = TempoCombate.recargas();
		boolean dash = TempoCombate.recargasDash();
		if (!combate && !dash) {
			return I34;
		}
		return de(TempoCombate.passos(true), combate, dash);
	}
}
