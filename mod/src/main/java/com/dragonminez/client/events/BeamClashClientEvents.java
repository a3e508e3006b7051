/*
 * Forge client hooks that drive the cinematic camera. Each client tick advances the cinematic
 * state and then refreshes the beam clash camera and its FOV, and the FOV event reads that
 * camera's value back. While the local camera is locked, the camera-angle event adds a shake-based
 * roll. Render ticks present actors before each frame and restore them afterwards. Logging out
 * clears both states so nothing carries into the next session.
 */
package com.dragonminez.client.events;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.combat.ChampionsCinematicImpact;
import com.dragonminez.champions.combat.ChampionsUltimateRumble;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.client.clash.BeamClashCinematicCamera;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class BeamClashClientEvents {

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		ChampionsCinematicClientState.clear();
		BeamClashCinematicCamera.reset();
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Only the END phase passes, so the state advances once per tick instead of twice.
		if (event.phase != TickEvent.Phase.END) return;
		// The cinematic state ticks before the camera refreshes, so the refresh sees this tick's
		// state.
		ChampionsCinematicClientState.tick();
		BeamClashCinematicCamera.refresh();
		BeamClashCinematicCamera.tickFov();
	}

	@SubscribeEvent
	public static void onComputeFov(ViewportEvent.ComputeFov event) {
		event.setFOV(BeamClashCinematicCamera.applyFov(event.getFOV()));
	}

	@SubscribeEvent
	public static void cinematicRoll(ViewportEvent.ComputeCameraAngles event) {
		// Outside a locked cinematic the incoming roll passes through untouched.
		if (!ChampionsCinematicClientState.isLocalCameraLocked()) return;
		float presentationTicks = ChampionsCinematicClientState.presentationTicks((float) event.getPartialTick());
		ChampionsCinematicImpact.Shake shake = ChampionsCinematicImpact.shake(
				ChampionsCinematicClientState.definition(), presentationTicks,
				ChampionsCinematicClientState.impactPulse((float) event.getPartialTick()),
				ChampionsCinematicClientState.sessionId().getLeastSignificantBits(),
				8.0D);
		GeneralUserConfig config = ConfigManager.getUserConfig();
		// The shake amplitude combines the user's shake intensity, a client option value, the
		// timeline's "shake" track at this time and the screen-effects toggle, and is then scaled
		// by the fight camera's motion and roll factors.
		double shaken = ChampionsUltimateRumble.scale(config.getCinematicShakeIntensity(),
				Minecraft.m_91087_().f_91066_.m_231924_().m_231551_().doubleValue(),
				ChampionsCinematicClientState.definition().timeline().sample("shake", presentationTicks, 1.0D),
				config.getCinematicScreenEffects());
		shaken *= FightCamera.motionScale() * FightCamera.rollScale();
		// The shake is added to the existing roll, so roll set by other handlers is kept.
		event.setRoll(event.getRoll() + (float) (shake.roll() * shaken));
	}

	/**
	 * LOWEST priority makes this the last listener in both phases.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRenderStart(TickEvent.RenderTickEvent event) {
		if (event.phase == TickEvent.Phase.START) {
			// Actors are presented for this frame only and are put back at END, so the changes
			// never outlast the render.
			ChampionsCinematicClientState.presentActors(event.renderTickTime);
		} else {
			ChampionsCinematicClientState.restoreActors();
		}
	}
}
