/*
 * Reads the fight timing config and the combat clocks for real-time combat. Each flag accessor
 * returns false when LutaConfig.timing() is null, and cenaReal also needs a non-null scene flagged
 * as real-time. The millisecond helpers fall back in order: the dash arrival time, then the end of
 * the current tick span, then the clock's current time. The scene helpers leave ticks unchanged
 * and use one step when real time is off.
 */
package com.dragonminez.champions.fight.tempo;

import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.combat.ChampionsUltimateRealTime;
import com.dragonminez.champions.fight.FightRealTime;
import com.dragonminez.common.config.LutaConfig;
import com.dragonminez.common.config.LutaTimingConfig;
import com.dragonminez.common.network.C2S.DashC2S;

public final class TempoCombate {

	private TempoCombate() {
	}

	public static LutaTimingConfig config() {
		return LutaConfig.timing();
	}

	public static boolean janelas() {
		LutaTimingConfig c = config();
		return c != null && c.realTimeWindows();
	}

	public static boolean postura() {
		LutaTimingConfig c = config();
		return c != null && c.realTimePosture();
	}

	public static boolean recargas() {
		LutaTimingConfig c = config();
		return c != null && c.realTimeCooldowns();
	}

	public static boolean recargasDash() {
		LutaTimingConfig c = config();
		return c != null && c.realTimeDashCooldowns();
	}

	public static boolean elos() {
		LutaTimingConfig c = config();
		return c != null && c.pursuitLinksEnabled();
	}

	public static boolean cenaReal(FightRealTime.Scene scene) {
		return janelas() && scene != null && scene.realTime();
	}

	public static long agoraMs() {
		return ChampionsCombatClock.nowMs();
	}

	public static long inicioDoTickMs() {
		long spanEnd = ChampionsCombatClock.spanEndNs();
		// The span end is in nanoseconds and 0 means unset, so the current time is used instead.
		return spanEnd == 0L ? agoraMs() : spanEnd / 1_000_000L;
	}

	public static long entradaMs() {
		long chegada = DashC2S.chegadaAtual();
		// An arrival of 0 means none is recorded, so the tick start is used.
		return chegada == 0L ? inicioDoTickMs() : ChampionsCombatClock.msOf(chegada);
	}

	public static long chegadaOuTick(long chegadaMs) {
		// Only a positive arrival time is taken; 0 or less falls back to the tick start.
		return chegadaMs > 0L ? chegadaMs : inicioDoTickMs();
	}

	public static long cenaAgora() {
		return ChampionsUltimateRealTime.sceneTicks();
	}

	public static int ticksDoServidor(boolean real, int ticks) {
		return real ? ChampionsUltimateRealTime.toServerTicks(ticks) : ticks;
	}

	public static int passos(boolean real) {
		return real ? ChampionsUltimateRealTime.sceneSteps() : 1;
	}
}
