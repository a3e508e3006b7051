/*
 * Overrides the camera during each setup call for the mod's cinematic and gameplay views. At HEAD
 * it stores partial ticks and the previous roll. At TAIL it tries a fixed priority list of
 * cinematic cameras, and the first shot it takes sets position and rotation and ends the method.
 * Otherwise it updates flight roll, adjusts the third-person position for dashes, and computes a
 * first-person eye shift that stops short of walls. A redirect of setup's first move call adds the
 * over-shoulder and flight offsets, and getRoll gives RollCamera users the interpolated, scaled
 * roll.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.DashClashCamera;
import com.dragonminez.champions.client.FlowCamera;
import com.dragonminez.champions.client.FusionClient;
import com.dragonminez.champions.client.SuperDashClientState;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaCamera;
import com.dragonminez.champions.duel.client.DuelCinematicCamera;
import com.dragonminez.champions.fight.ameaca.client.InvestidaCliente;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.voo.client.VooCameraEventos;
import com.dragonminez.champions.voo.client.VooCliente;
import com.dragonminez.client.clash.BeamClashCinematicCamera;
import com.dragonminez.client.flight.FlightRollHandler;
import com.dragonminez.client.flight.RollCamera;
import com.dragonminez.client.render.camera.OverShoulderCamera;
import com.dragonminez.client.render.firstperson.dto.DMZCameraBuffer;
import com.dragonminez.client.render.firstperson.dto.FirstPersonManager;

import net.minecraft.client.Camera;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraMixin implements RollCamera {

	/**
	 * Roll target for the current frame, in degrees; rebaseRoll keeps it wrapped while flight roll
	 * is active.
	 */
	@Unique
	private float dragonminez$roll = 0;

	/**
	 * Roll at the start of this setup call, which getRoll interpolates from. It is shifted
	 * together with roll so the gap between them is kept.
	 */
	@Unique
	private float dragonminez$lastRoll = 0;

	/**
	 * Partial ticks from the latest setup call, used by getRoll as the interpolation factor.
	 */
	@Unique
	private float dragonminez$tickDelta = 0;

	/**
	 * Camera methods called by their runtime names: m_90581_ takes a position, m_90583_ returns
	 * one, m_90572_ takes yaw and pitch, and m_90568_ takes three offsets.
	 */
	@Shadow protected abstract void m_90581_(Vec3 pPos);
	@Shadow public abstract Vec3 m_90583_();
	@Shadow protected abstract void m_90572_(float pYaw, float pPitch);
	@Shadow protected abstract void m_90568_(double pX, double pY, double pZ);

	@Inject(method = "setup", at = @At("HEAD"))
	private void dragonminez$captureTickDelta(BlockGetter pLevel, Entity pRenderedEntity, boolean pIsDetached,
			boolean pIsThirdPersonReverse, float pPartialTicks, CallbackInfo ci) {
		// Refreshing at HEAD brings BeamClashCinematicCamera up to date before both the move
		// redirect and the TAIL handler call isActive.
		BeamClashCinematicCamera.refresh();
		this.dragonminez$tickDelta = pPartialTicks;
		// Copying roll here makes last frame's final roll the starting point of this frame's
		// interpolation.
		this.dragonminez$lastRoll = dragonminez$roll;
	}

	@Inject(method = "setup", at = @At("TAIL"))
	private void dragonminez$modifyCamera(BlockGetter pLevel, Entity pRenderedEntity, boolean pIsDetached,
			boolean pIsThirdPersonReverse, float pPartialTicks, CallbackInfo ci) {
		// Each cinematic receives the position vanilla setup just computed. The order sets
		// priority, so a travel shot wins over a duel shot, and so on down the list. Each shot
		// that is taken zeroes both roll fields, so no flight roll carries into the cinematic.
		TravessiaCamera.Shot travessia = TravessiaCamera.shot(pLevel, pRenderedEntity, pPartialTicks, m_90583_());
		if (travessia != null) {
			dragonminez$lastRoll = 0;
			dragonminez$roll = 0;
			m_90581_(travessia.pos());
			m_90572_(travessia.yaw(), travessia.pitch());
			return;
		}


		DuelCinematicCamera.Shot duelo = DuelCinematicCamera.shot(pLevel, pRenderedEntity, pPartialTicks, m_90583_());
		if (duelo != null) {
			dragonminez$lastRoll = 0;
			dragonminez$roll = 0;
			m_90581_(duelo.pos());
			m_90572_(duelo.yaw(), duelo.pitch());
			return;
		}

		com.dragonminez.champions.dragon.ShenlongCinematic.Shot shenlong =
				com.dragonminez.champions.dragon.ShenlongCinematic.shot(pLevel, pRenderedEntity, pPartialTicks, m_90583_());
		if (shenlong != null) {
			dragonminez$lastRoll = 0;
			dragonminez$roll = 0;
			m_90581_(shenlong.pos());
			m_90572_(shenlong.yaw(), shenlong.pitch());
			return;
		}

		com.dragonminez.champions.fusion.client.FusionCinematicCamera.Shot fusao =
				com.dragonminez.champions.fusion.client.FusionCinematicCamera.shot(pLevel, pRenderedEntity, pPartialTicks, m_90583_());
		if (fusao != null) {
			dragonminez$lastRoll = 0;
			dragonminez$roll = 0;
			m_90581_(fusao.pos());
			m_90572_(fusao.yaw(), fusao.pitch());
			return;
		}

		com.dragonminez.champions.galactic.cinematic.client.GalacticCinematicCamera.Shot galactica =
				com.dragonminez.champions.galactic.cinematic.client.GalacticCinematicCamera.shot(pLevel, pRenderedEntity, pPartialTicks, m_90583_());
		if (galactica != null) {
			dragonminez$lastRoll = 0;
			dragonminez$roll = 0;
			m_90581_(galactica.pos());
			m_90572_(galactica.yaw(), galactica.pitch());
			return;
		}

		com.dragonminez.champions.prestige.client.PrestigeCinematicCamera.Shot prestigio =
				com.dragonminez.champions.prestige.client.PrestigeCinematicCamera.shot(pLevel, pRenderedEntity, pPartialTicks, m_90583_());
		if (prestigio != null) {
			dragonminez$lastRoll = 0;
			dragonminez$roll = 0;
			m_90581_(prestigio.pos());
			m_90572_(prestigio.yaw(), prestigio.pitch());
			return;
		}

		com.dragonminez.champions.fight.client.FightCamera.CameraShot luta =
				com.dragonminez.champions.fight.client.FightCamera.shot(pLevel, pRenderedEntity, pPartialTicks, m_90583_());
		if (luta != null) {
			dragonminez$lastRoll = 0;
			dragonminez$roll = 0;
			m_90581_(luta.pos());
			m_90572_(luta.yaw(), luta.pitch());
			return;
		}

		DashClashCamera.Shot clashDash =
				DashClashCamera.shot(pLevel, pRenderedEntity, pPartialTicks, m_90583_());
		if (clashDash != null) {
			dragonminez$lastRoll = 0;
			dragonminez$roll = 0;
			m_90581_(clashDash.pos());
			m_90572_(clashDash.yaw(), clashDash.pitch());
			return;
		}

		FlowCamera.CameraShot fluxo =
				FlowCamera.shot(pLevel, pRenderedEntity, pPartialTicks, m_90583_());
		if (fluxo != null) {
			dragonminez$lastRoll = 0;
			dragonminez$roll = 0;
			m_90581_(fluxo.pos());
			m_90572_(fluxo.yaw(), fluxo.pitch());
			return;
		}

		// A beam clash shot needs all three checks. If computeShot still returns null, control
		// falls through to the gameplay handling below.
		if (pRenderedEntity instanceof Player transformado
				&& FusionClient.gameplayCamera(pRenderedEntity)
				&& BeamClashCinematicCamera.isActive()) {
			BeamClashCinematicCamera.Shot disparo = BeamClashCinematicCamera.computeShot(pLevel, transformado, pPartialTicks);
			if (disparo != null) {
				dragonminez$lastRoll = 0;
				dragonminez$roll = 0;
				m_90581_(disparo.pos());
				m_90572_(disparo.yaw(), disparo.pitch());
				return;
			}
		}

		// Any entity other than the local player gets no roll or later adjustments. Resetting both
		// fields keeps getRoll at zero.
		if (!(pRenderedEntity instanceof LocalPlayer)) {
			dragonminez$roll = 0.0F;
			dragonminez$lastRoll = 0.0F;
			return;
		}

		// Only the local player reaches the two transformation cameras, which are tried in this
		// order.
		com.dragonminez.champions.transformation.client.TransformacaoCamera.Shot cena =
				com.dragonminez.champions.transformation.client.TransformacaoCamera.shot(pLevel, (LocalPlayer) pRenderedEntity, pPartialTicks, m_90583_());
		if (cena != null) {
			dragonminez$lastRoll = 0;
			dragonminez$roll = 0;
			m_90581_(cena.pos());
			m_90572_(cena.yaw(), cena.pitch());
			return;
		}

		com.dragonminez.champions.client.TransformationCamera.Shot shot =
				TransformationCamera.shot(pLevel, (LocalPlayer) pRenderedEntity, pPartialTicks, m_90583_());
		if (shot != null) {
			dragonminez$lastRoll = 0;
			dragonminez$roll = 0;
			m_90581_(shot.pos());
			m_90572_(shot.yaw(), shot.pitch());
			return;
		}

		// Worked case: lastRoll 170 and newRoll -170 give a raw difference of -340, which wraps to
		// 20, so roll becomes 190. rebaseRoll then stores -170 and moves lastRoll to -190, so
		// getRoll blends across 20 degrees instead of sweeping 340.
		if (FlightRollHandler.hasActiveRoll()) {
			float newRoll = FlightRollHandler.getRoll(pPartialTicks);
			float delta = Mth.m_14177_(newRoll - dragonminez$lastRoll);
			dragonminez$roll = dragonminez$lastRoll + delta;
			dragonminez$rebaseRoll();
			// When rolaCamera is true, lastRoll is set to roll, so getRoll returns the new roll
			// with no blend from the previous frame.
			if (VooCliente.rolaCamera()) {
				dragonminez$lastRoll = dragonminez$roll;
			}

		} else {
			// With no active roll, the value eases a tenth of the way toward zero on each setup
			// call, for example 20 to 18 to 16.2.
			dragonminez$roll = Mth.m_14179_(0.1f, dragonminez$roll, 0f);
		}

		// The dash and charge adjustments run in order. The second reads the position the first
		// may have set, and each writes only when its result differs.
		if (pIsDetached && pRenderedEntity instanceof LocalPlayer) {
			Vec3 posicaoReta = SuperDashClientState.adjustRearCamera(m_90583_(), pPartialTicks);
			if (!posicaoReta.equals(m_90583_())) {
				m_90581_(posicaoReta);
			}
			Vec3 posicaoInvestida = InvestidaCliente.ajustarCamera(m_90583_(), pPartialTicks);
			if (!posicaoInvestida.equals(m_90583_())) {
				m_90581_(posicaoInvestida);
			}
		}

		// The camera itself is not moved here. The computed shift is only stored in
		// DMZCameraBuffer.
		if (!pIsDetached && pRenderedEntity instanceof LocalPlayer player) {
			if (FirstPersonManager.shouldRenderFirstPerson(player)) {
				Vec3 baseEyePos = this.m_90583_();

				Vector3f targetOffset = FirstPersonManager.offsetFirstPersonView(player);
				Vector3f smoothedOffset = DMZCameraBuffer.getSmoothedOffset(targetOffset, 0.6f);

				Vec3 forward = Vec3.m_82498_(0, player.m_5675_(pPartialTicks));
				Vec3 left = Vec3.m_82498_(0, player.m_5675_(pPartialTicks) - 90);

				// Offset z scales the forward vector and offset x scales the vector built from the
				// angle minus 90, so the shift follows the player's facing.
				Vec3 movement = forward.m_82490_(smoothedOffset.z())
						.m_82549_(left.m_82490_(smoothedOffset.x()));

				double movementLen = movement.m_82553_();
				Vec3 appliedShift = Vec3.f_82478_;
				// A shift of length 0.001 or less counts as none: the ray cast is skipped and
				// appliedShift keeps its initial value.
				if (movementLen > 0.001) {
					// Cut the shift short of any block in its path so the eye never enters a wall
					Vec3 dir = movement.m_82541_();
					double safeMargin = 0.35;
					// The ray reaches 0.35 past the shift, so a wall just beyond it still counts.
					Vec3 rayEnd = baseEyePos.m_82549_(dir.m_82490_(movementLen + safeMargin));

					ClipContext context = new ClipContext(
							baseEyePos, rayEnd,
							ClipContext.Block.COLLIDER,
							ClipContext.Fluid.NONE, player
					);
					net.minecraft.world.phys.BlockHitResult hit = pLevel.m_45547_(context);
					if (hit.m_6662_() != HitResult.Type.MISS) {
						double distance = hit.m_82450_().m_82554_(baseEyePos);
						// Example: a 0.5 shift with a wall 0.6 away is allowed 0.25. With the wall
						// 1.0 away, allowed is 0.65, so the full shift is used. A wall closer than
						// 0.35 allows zero.
						double allowed = Math.max(0.0, distance - safeMargin);
						if (allowed < movementLen) {
							appliedShift = dir.m_82490_(allowed);
						} else {
							appliedShift = movement;
						}
					} else {
						appliedShift = movement;
					}
				}
				DMZCameraBuffer.setFirstPersonShift(appliedShift);

			}
		}
	}

	/**
	 * Replaces the first move call inside setup with the mod's offset pipeline; setup's own
	 * arguments follow the call's arguments so they can be used here.
	 */
	@Redirect(method = "setup",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;move(DDD)V", ordinal = 0))
	private void dragonminez$shoulderSurf(Camera camera, double dx, double dy, double dz,
			BlockGetter pLevel, Entity pRenderedEntity, boolean pIsDetached,
			boolean pIsThirdPersonReverse, float pPartialTicks) {

		// While a beam clash is active on the gameplay camera, the original offsets pass through
		// unchanged.
		if (BeamClashCinematicCamera.isActive() && FusionClient.gameplayCamera(pRenderedEntity)) {
			this.m_90568_(dx, dy, dz);
			return;
		}


		// A non-null result is a yaw and pitch pair. It is applied before computeMove, so that
		// call reads the rotated camera.
		float[] entregasVooGiro = VooCameraEventos.giroNoOlho(pRenderedEntity, pIsThirdPersonReverse,
				camera.m_90590_(), camera.m_90589_(), pPartialTicks);
		if (entregasVooGiro != null) {

			this.m_90572_(entregasVooGiro[0], entregasVooGiro[1]);
		}


		Vec3 pos = OverShoulderCamera.computeMove(camera, pLevel, pRenderedEntity,
				pIsThirdPersonReverse, dx, dy, dz, pPartialTicks);


		// recuar makes the final change to the offset before m_90568_ applies it.
		pos = VooCameraEventos.recuar(camera, pLevel, pRenderedEntity,
				pIsThirdPersonReverse, pos, pPartialTicks);
		this.m_90568_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
	}

	@Override
	public float dragonminez$getRoll() {

		// A scale of zero or less turns roll off. Otherwise the roll interpolated by the stored
		// partial ticks is multiplied by the scale, so 0.5 halves it.
		float scale = FightCamera.rollScale();
		if (scale <= 0f) {
			return 0f;
		}
		return Mth.m_14179_(this.dragonminez$tickDelta, this.dragonminez$lastRoll, this.dragonminez$roll) * scale;
	}

	// Wraps the roll back into degree range and shifts lastRoll by the same amount so interpolation stays continuous
	@Unique
	private void dragonminez$rebaseRoll() {
		float wrapped = Mth.m_14177_(dragonminez$roll);
		float offset = dragonminez$roll - wrapped;
		if (offset != 0f) {
			dragonminez$roll = wrapped;
			dragonminez$lastRoll -= offset;
		}
	}
}
