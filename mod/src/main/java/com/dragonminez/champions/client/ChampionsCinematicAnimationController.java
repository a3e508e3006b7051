/*
 * Drives GeckoLib animations from cinematic clocks, so a pose follows scripted scene time rather
 * than the controller's own tick count. A clock value that is not finite means "no scene time",
 * and GeckoLib's normal timing is used instead. Each frame, process lets MicroDash,
 * standing-flight and exit helpers adjust the pending bone snapshots around the base GeckoLib
 * pass. adjustTick and tempoDoPasso both read scene time through relogioDaCena.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.armas.cliente.ArmasPorte;
import com.dragonminez.champions.armas.cliente.ArmasVooBase;
import com.dragonminez.champions.duel.client.DuelCinematicClient;
import com.dragonminez.champions.esferas.porunga.PorungaGesto;
import com.dragonminez.champions.microdash.client.MicroDashDesfecho;
import com.dragonminez.champions.microdash.client.MicroDashPostura;
import com.dragonminez.champions.microdash.client.MicroDashSaida;
import com.dragonminez.champions.rostos.client.RostoCliente;

import java.util.Map;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoModel;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;

public final class ChampionsCinematicAnimationController<T extends GeoAnimatable> extends AnimationController<T> {
	private final DoubleSupplier cinematicClock;
	private ArmasVooBase vooArmas;
	private MicroDashDesfecho<T> desfecho;

	/**
	 * Default clock order: PorungaGesto's clock if finite, then cinematic animation time when the
	 * entity owns a cinematic pose or is a living entity in the neutral NPC pose, otherwise NaN.
	 */
	public ChampionsCinematicAnimationController(final T animatable, final String name, final int transitionTicks,
			final AnimationStateHandler<T> handler) {
		this(animatable, name, transitionTicks, handler, () -> {
			final double stairsTime = animatable instanceof Entity entity ? PorungaGesto.relogio(entity) : Double.NaN;
			if (Double.isFinite(stairsTime)) return stairsTime;
			return animatable instanceof Entity entity
					&& (ChampionsCinematicClientState.ownsPose(entity)
					|| entity instanceof LivingEntity livingEntity
					&& ChampionsCinematicNpcPose.isNeutral(livingEntity))
					? ChampionsCinematicClientState.animationTime(entity,
					Minecraft.m_91087_().m_91296_()) : Double.NaN;
		});
	}

	/**
	 * A finite duel death time overrides the given clock. Custom keyframe instructions are
	 * forwarded to face and cue handling only for entity animatables.
	 */
	ChampionsCinematicAnimationController(final T animatable, final String name, final int transitionTicks,
			final AnimationStateHandler<T> handler, final DoubleSupplier clock) {
		super(animatable, name, transitionTicks, handler);
		this.cinematicClock = () -> {
			final double deathTime = animatable instanceof Entity entity
					? DuelCinematicClient.deathAnimationTime(entity) : Double.NaN;
			return Double.isFinite(deathTime) ? deathTime : clock.getAsDouble();
		};
		setCustomInstructionKeyframeHandler(event -> {
			if (animatable instanceof Entity entity) {
				RostoCliente.instrucao(entity, event.getKeyframeData().getInstructions());
				ChampionsCinematicClientState.animationCue(entity, event.getKeyframeData().getInstructions());
			}
		});
	}

	/**
	 * Returns false until standing flight has created the capture, and after that whatever
	 * ArmasVooBase.copiar reports.
	 */
	public boolean copiarVooArmas(final double[][] destino) {
		return this.vooArmas != null && this.vooArmas.copiar(destino);
	}

	@Override
	public void process(final CoreGeoModel<T> model, final AnimationState<T> cinematicAnimationState,
			final Map<String, CoreGeoBone> bones, final Map<String, BoneSnapshot> pendingBoneSnapshots,
			final double tick, final boolean crash) {
		// The root is normalized and the exit pose is applied before the animation name and step
		// time are read, because super.process can change currentAnimation.
		MicroDashPostura.normalizarRaiz(this.animatable, pendingBoneSnapshots);
		if (this.saindoDaCena()) PoseSemVoltas.aplicar(bones, pendingBoneSnapshots);
		final String animationName = this.currentAnimation == null ? null : this.currentAnimation.animation().name();
		final double microDashClock = this.tempoDoPasso(animationName, tick);
		final boolean vooDePe = this.animatable instanceof Player jogador && ArmasPorte.vooDePe(jogador);
		// Outside standing flight, the flight capture is cleared so stale offsets are not reused
		// when flight resumes. When a MicroDash ending exists, it filters the snapshots fed to the
		// base pass.
		if (!vooDePe) {
			if (this.vooArmas != null) this.vooArmas.limpar();
			super.process(model, cinematicAnimationState, bones,
					this.desfecho == null ? pendingBoneSnapshots : this.desfecho.instantaneos(pendingBoneSnapshots),
					tick, crash);
			this.saidaDoMicroDash(model, cinematicAnimationState, bones, pendingBoneSnapshots, tick, crash,
					animationName, microDashClock);
			return;
		}

		// In standing flight, the snapshots are first passed through the flight helper and then
		// through the ending helper if there is one. The resulting bone state is captured after
		// the exit hook has run.
		if (this.vooArmas == null) this.vooArmas = new ArmasVooBase();
		final Map<String, BoneSnapshot> offsets = this.vooArmas.instantaneos(pendingBoneSnapshots);
		super.process(model, cinematicAnimationState, bones,
				this.desfecho == null ? offsets : this.desfecho.instantaneos(offsets), tick, crash);
		this.saidaDoMicroDash(model, cinematicAnimationState, bones, pendingBoneSnapshots, tick, crash,
				animationName, microDashClock);
		this.vooArmas.capturar(this.currentAnimation == null ? null : this.currentAnimation.animation(),
				bones, this.boneAnimationQueues, this.overrideEasingTypeFunction.apply(this.animatable),
				tick, this.transitionLength);
	}

	/**
	 * The exit hook receives the animation name as it is after the base pass, while the ending
	 * helper gets the name and clock taken before it. The ending helper is created only once the
	 * animatable enters an ending, and it is kept from then on.
	 */
	private void saidaDoMicroDash(final CoreGeoModel<T> model,
			final AnimationState<T> cinematicAnimationState, final Map<String, CoreGeoBone> bones,
			final Map<String, BoneSnapshot> pendingBoneSnapshots, final double tick, final boolean crash,
			final String animationName, final double microDashClock) {
		MicroDashSaida.depoisDoBase(this.animatable, this,
				this.currentAnimation == null ? null : this.currentAnimation.animation().name(),
				this.transitionLength, this.boneAnimationQueues,
				this.overrideEasingTypeFunction.apply(this.animatable));
		if (this.desfecho == null) {
			if (!MicroDashPostura.emDesfecho(this.animatable)) return;
			this.desfecho = new MicroDashDesfecho<>(this.animatable);
		}
		this.desfecho.depoisDoBase(model, cinematicAnimationState, bones, pendingBoneSnapshots, tick, crash,
				animationName, microDashClock,
				this.getAnimationState() != AnimationController.State.STOPPED, this.boneAnimationQueues,
				this.overrideEasingTypeFunction.apply(this.animatable));
	}

	/**
	 * Only "microdash.k." animations that are RUNNING or PAUSED and not awaiting a tick reset get
	 * a step time, and everything else gets NaN. Without a scene clock, with speed 1, tick 50 and
	 * tickOffset 40, the result is 10.
	 */
	private double tempoDoPasso(final String animationName, final double tick) {
		final boolean asset = animationName != null && animationName.startsWith("microdash.k.");
		if (!asset || this.shouldResetTick || this.getAnimationState() != AnimationController.State.RUNNING
				&& this.getAnimationState() != AnimationController.State.PAUSED)
			return Double.NaN;
		final double cinematic = this.relogioDaCena();
		return Double.isFinite(cinematic) ? Math.max(0.0D, cinematic)
				: this.animationSpeedModifier.apply(this.animatable)
				* Math.max(tick - this.tickOffset, 0.0D);
	}

	@Override
	protected double adjustTick(final double tick) {
		// shouldResetTick is read before the base call, which may clear it.
		final boolean reset = this.shouldResetTick;
		final double result = super.adjustTick(tick);
		// On a restart, scene time is used only while it is below the animation length. With
		// length 40 and a clock at 55, the base result is kept, so a new animation is not skipped
		// to its end.
		if (reset && this.currentAnimation != null
				&& this.getAnimationState() == AnimationController.State.RUNNING) {
			final double cinematic = this.relogioDaCena();
			return Double.isFinite(cinematic) && cinematic < this.currentAnimation.animation().length()
					? Math.max(0.0D, cinematic) : result;
		}
		// Positive-length transitions keep GeckoLib's tick so blending is not overridden by scene
		// time.
		if (reset || this.currentAnimation == null
				|| this.transitionLength > 0.0D
				&& this.getAnimationState() == AnimationController.State.TRANSITIONING)
			return result;
		final double cinematic = this.relogioDaCena();
		return Double.isFinite(cinematic) ? Math.max(0.0D, cinematic) : result;
	}

	/**
	 * An "ult." animation whose clock has stopped being finite is treated as leaving the scene.
	 */
	private boolean saindoDaCena() {
		return this.currentAnimation != null
				&& this.currentAnimation.animation().name().startsWith("ult.")
				&& !Double.isFinite(this.cinematicClock.getAsDouble());
	}

	/**
	 * The MicroDash clock for the current animation takes priority over the cinematic clock.
	 */
	private double relogioDaCena() {
		final double microDash = this.currentAnimation == null ? Double.NaN
				: MicroDashPostura.relogio(this.animatable, this.currentAnimation.animation().name());
		return Double.isFinite(microDash) ? microDash : this.cinematicClock.getAsDouble();
	}
}
