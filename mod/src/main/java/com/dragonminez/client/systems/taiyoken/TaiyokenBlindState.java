/*
 * Counts down the local player's remaining Solar Flare blindness, one tick per client tick.
 */
package com.dragonminez.client.systems.taiyoken;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The local player blinded by a Solar Flare (Taiyoken): how many ticks of blindness remain. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TaiyokenBlindState {
	private static int ticksLeft;

	private TaiyokenBlindState() {
	}

	public static void blind(int ticks) {
		// Taking the larger value means a shorter new blind never cuts a longer one still running.
		ticksLeft = Math.max(ticksLeft, ticks);
	}

	public static void tick() {
		// Stops at zero, so ticks with no blindness do not drive the count negative.
		if (ticksLeft > 0) {
			ticksLeft--;
		}
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Only the END phase counts, so each client tick lowers the count once rather than twice.
		if (event.phase == TickEvent.Phase.END) {
			tick();
		}
	}

	public static boolean isActive() {
		return ticksLeft > 0;
	}

	public static void clear() {
		ticksLeft = 0;
	}
}
