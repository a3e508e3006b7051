/*
 * Intercepts Entity.turn for the local player only. While any of the cinematic or combat cameras
 * checked below reports a lock, the turn is cancelled and FlightOrientationHandler is reset, so
 * the view does not rotate. With no lock, fast flight sends the mouse deltas to
 * FlightOrientationHandler instead of the vanilla rotation; in every other state the handler is
 * reset and vanilla turning proceeds.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsCombatClientState;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaCamera;
import com.dragonminez.champions.dragon.ShenlongCinematic;
import com.dragonminez.champions.duel.client.DuelCinematicCamera;
import com.dragonminez.champions.fusion.client.FusionCinematicCamera;
import com.dragonminez.champions.galactic.cinematic.client.GalacticCinematicCamera;
import com.dragonminez.champions.prestige.client.PrestigeCinematicCamera;
import com.dragonminez.client.events.FlySkillEvent;
import com.dragonminez.client.flight.FlightOrientationHandler;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public class EntityMouseHandlerMixin {

	@Inject(method = "turn", at = @At("HEAD"), cancellable = true)
	private void KiWaveControls(double yawDelta, double pitchDelta, CallbackInfo ci) {
		// Entities that are not a LocalPlayer skip every branch and always turn normally.
		if ((Object) this instanceof LocalPlayer player) {
			// An opponent id of zero or more locks turning; only a negative id means no clash or
			// flow camera.
			if (ChampionsCinematicClientState.isLocalCameraLocked()
					|| ChampionsCombatClientState.clashCameraOpponentId() >= 0
					|| ChampionsCombatClientState.flowCameraOpponentId() >= 0) {
				// Each lock branch resets the flight handler, cancels and returns, so the first
				// true check in this order decides and later cameras are not queried.
				FlightOrientationHandler.reset();
				ci.cancel();
				return;
			}
			if (TravessiaCamera.travaMouse()) {
				FlightOrientationHandler.reset();
				ci.cancel();
				return;
			}
			if (DuelCinematicCamera.locksMouse()) {
				FlightOrientationHandler.reset();
				ci.cancel();
				return;
			}
			if (ShenlongCinematic.locksMouse()) {
				FlightOrientationHandler.reset();
				ci.cancel();
				return;
			}
			if (FusionCinematicCamera.locksMouse()) {
				FlightOrientationHandler.reset();
				ci.cancel();
				return;
			}
			if (PrestigeCinematicCamera.locksMouse()) {
				FlightOrientationHandler.reset();
				ci.cancel();
				return;
			}
			if (TransformationCamera.locksMouse()) {
				FlightOrientationHandler.reset();
				ci.cancel();
				return;
			}
			if (GalacticCinematicCamera.locksMouse()) {
				FlightOrientationHandler.reset();
				ci.cancel();
				return;
			}
			// Only reached when no lock applies; fast flight consumes the deltas itself and
			// cancels vanilla rotation.
			if (FlySkillEvent.getInstance().isFlyingFast(player)) {
				FlightOrientationHandler.applyMouseDelta(player, yawDelta, pitchDelta);
				ci.cancel();
			} else {
				// Not flying fast, so the handler is reset on every turn call and vanilla rotation
				// runs.
				FlightOrientationHandler.reset();
			}
		}
	}
}
