package com.dragonminez.client.events;

import com.dragonminez.client.flight.FlightOrientationHandler;
import com.dragonminez.client.flight.FlightRollHandler;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.C2S.FlyToggleC2S;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the fly skill: tells whether a player is in fast flight (the fly skill on, the
 * free flight mode, airborne and sprinting) and ticks the flight bank each client tick.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FlySkillEvent {
	/** The free flight mode of the status; 1 is combat flight. */
	public static final int FREE_FLIGHT = 0;

	private static final FlySkillEvent INSTANCE = new FlySkillEvent();

	private FlySkillEvent() {
	}

	public static FlySkillEvent getInstance() {
		return INSTANCE;
	}

	private static StatsData stats(Player player) {
		return player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
	}

	/** Whether the player flies with the fly skill in free flight. */
	public static boolean isFlying(Player player) {
		StatsData data = stats(player);
		return data != null && data.getSkills().isSkillActive("fly")
				&& data.getStatus().getFlightMode() == FREE_FLIGHT && !player.m_20096_();
	}

	/** Fast flight: flying and sprinting. */
	public boolean isFlyingFast(Player player) {
		return isFlying(player) && player.m_20142_();
	}

	public boolean isLocalFlyingFast() {
		return isFlyingFast(Minecraft.m_91087_().f_91074_);
	}

	/**
	 * A cosmos navigation ended: the flight steering it used is dropped, so the mouse turns the
	 * player normally again.
	 */
	public static void navigationFinished() {
		FlightOrientationHandler.reset();
	}

	/**
	 * Whether the player, flying, is stunned or knocked down: movement input is cleared while
	 * its momentum carries on.
	 */
	public static boolean isAirbornePostureSuspended(LocalPlayer player) {
		StatsData data = stats(player);
		return data != null && data.getSkills().isSkillActive("fly") && !player.m_20096_()
				&& (data.getStatus().isStunEffect() || data.getStatus().isKnockedDown());
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		// The fly key takes off or lands (FlyToggleC2S).
		LocalPlayer local = Minecraft.m_91087_().f_91074_;
		while (KeyBinds.FLY_KEY.m_90859_()) {
			StatsData data = stats(local);
			if (data != null) {
				NetworkHandler.sendToServer(new FlyToggleC2S(!data.getSkills().isSkillActive("fly")));
			}
		}
		FlightRollHandler.tick();
		if (!INSTANCE.isLocalFlyingFast() && FlightRollHandler.hasActiveRoll() && FlightRollHandler.getRoll(1.0F) == 0.0F) {
			FlightRollHandler.reset();
		}
	}
}
