/*
 * Adds a deliberate sleep after each server tick in development builds, with its length set
 * through set and held in two volatile fields.
 */
package com.dragonminez.server.commands;

import com.dragonminez.champions.ChampionsBuildInfo;

import java.util.Random;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsDevServerLag {
	private static volatile int baseMs;
	private static volatile int jitterMs;
	private static final Random RANDOM = new Random();

	private ChampionsDevServerLag() {}

	static void set(int base, int jitter) {
		// Both values are clamped to 0..500, e.g. set(800, -5) stores 500 and 0, so one tick
		// sleeps at most 1000 ms.
		baseMs = Math.max(0, Math.min(500, base));
		jitterMs = Math.max(0, Math.min(500, jitter));
	}

	// Simulates server lag in development builds by sleeping at the end of each tick
	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || baseMs + jitterMs <= 0 || !ChampionsBuildInfo.isDevelopment()) return;
		// The delay is baseMs plus a uniform value from 0 to jitterMs inclusive; an interrupt ends
		// the sleep early and the interrupt flag is set again.
		try { Thread.sleep(baseMs + (jitterMs == 0 ? 0 : RANDOM.nextInt(jitterMs + 1))); }
		catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
	}
}
