package com.dragonminez.champions.cutscene;

import com.dragonminez.champions.combat.ChampionsCombatClock;

import java.util.Locale;

import net.minecraft.server.MinecraftServer;

/** Chooses the time source for cutscenes.
 *
 * <p>In real-time mode the combat clock is used; otherwise the server tick count.
 * The mode can be set per family or globally through system properties.</p>
 */
public final class CutsceneClock {
	public static final String PROPERTY = "dragonminez.champions.cutsceneRealTime";

	public enum Family {
		TRAVESSIA,
		DUEL,
		FUSION,
		PRESTIGE,
		GALACTIC,
		SHENLONG,
		GRAB,
		TRANSMISSAO,
		MENTAL,
		COSMOS,
		FASTTRAVEL,
		BOSSES,
		REALIDADES;

		public String key() {
			return name().toLowerCase(Locale.ROOT);
		}

		public boolean realTime() {
			return enabled(this);
		}
	}

	private CutsceneClock() {
	}

	public static boolean enabled(Family family) {
		String value = System.getProperty(PROPERTY + "." + family.key());
		if (value == null || value.isBlank()) value = System.getProperty(PROPERTY);
		return value == null || value.isBlank() || !"false".equalsIgnoreCase(value.trim());
	}

	/** Ticks from the combat clock in real-time mode, otherwise from the server (0 without one). */
	public static long ticks(MinecraftServer server, boolean realTime) {
		if (realTime) return ChampionsCombatClock.ticks();
		return server == null ? 0L : server.m_129921_();
	}
}
