/*
 * Drives a GeckoLib controller from a per-frame request instead of GeckoLib's own clock. Each
 * frame the handler fills the shared Pedido through decidir. It falls back to reserva for empty or
 * repeatedly failing clips, decides whether a request restarts or continues the clip, and stores
 * the target time in tempoTicks. process and adjustTick feed that time back to GeckoLib. During
 * transitions, paraOTempo retargets the bone queues to the pose at that time.
 */
package com.dragonminez.champions.bosses.executor.cliente.anim;

import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.client.animation.AnimationCache;
import com.eliotlash.mclib.math.Constant;
import com.eliotlash.mclib.math.IValue;

import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoModel;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.EasingType;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.keyframe.AnimationPoint;
import software.bernie.geckolib.core.keyframe.BoneAnimation;
import software.bernie.geckolib.core.keyframe.BoneAnimationQueue;
import software.bernie.geckolib.core.keyframe.Keyframe;
import software.bernie.geckolib.core.keyframe.KeyframeStack;
import software.bernie.geckolib.core.object.Axis;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.core.state.BoneSnapshot;

public abstract class Diretor<T extends GeoAnimatable> extends AnimationController<T> {

	/**
	 * Request filled by decidir: clip name, loop flag, time in seconds, a seq whose change forces
	 * a restart, transition length, and an optional raw animation that overrides the cached clip.
	 */
	public static final class Pedido {
		public String clipe = "";
		public boolean laco;
		public double tempo;
		public int seq;
		public double troca;
		public RawAnimation bruto;
	}

	private static final boolean LOG_CLIPES = Boolean.getBoolean("dragonminez.champions.bosses.logClipes");

	public static final double REENVIO_S = CenaClipe.CONTINUA_S;

	/**
	 * deslize is the seconds offset carried over a re-send so playback does not jump. deslizeDesde
	 * is when that offset began, and deslizeFixo stops it easing out for loops.
	 */
	private double deslize, deslizeDesde;
	private boolean deslizeFixo;
	private final Pedido pedido = new Pedido();
	private String clipeAtual = "";
	private int seqAtual = Integer.MIN_VALUE;
	private boolean lacoAtual;
	private double tempoTicks;
	private long trocas;
	private double trocaDur;
	/**
	 * Stays NaN until the first process call, which stores the clock at that moment so animation
	 * time counts from zero.
	 */
	private double baseTicks = Double.NaN;
	/**
	 * Counts frames where the controller is stopped while the same clip is still requested.
	 * Reaching 3 marks that clip in clipeRuim, and reserva then replaces it.
	 */
	private int falhas;
	private String clipeRuim = "";

	protected Diretor(T animatable, String nome) {
		super(animatable, nome, 0, Diretor::manejar);
	}

	protected abstract void decidir(T animavel, Pedido pedido, double segundos, double dt);

	protected abstract String reserva();

	public long trocas() {
		return trocas;
	}

	public double trocaDur() {
		return trocaDur;
	}

	public String clipeAtual() {
		return clipeAtual;
	}

	public double duracaoAtual() {
		return currentAnimation == null ? 0.0 : currentAnimation.animation().length() / 20.0;
	}

	private static <A extends GeoAnimatable> PlayState manejar(AnimationState<A> estado) {
		if (!(estado.getController() instanceof Diretor<?> diretor)) return PlayState.STOP;
		@SuppressWarnings("unchecked")
		Diretor<A> d = (Diretor<A>) diretor;
		return d.quadro(estado);
	}

	private PlayState quadro(AnimationState<T> estado) {
		// The Pedido is reused every frame, so each field is reset before decidir; any field
		// decidir leaves alone keeps these defaults.
		pedido.clipe = ""; pedido.laco = false; pedido.tempo = 0;pedido.seq = 0; pedido.troca = REENVIO_S;
		pedido.bruto = null;
		decidir(animatable, pedido, BossQuadro.segundos(), BossQuadro.dt());
		if (getAnimationState() == AnimationController.State.STOPPED && !clipeAtual.isEmpty() && pedido.clipe.equals(clipeAtual)) {
			if (++falhas >= 3) clipeRuim = clipeAtual;
		}
		if (pedido.clipe.isEmpty() || pedido.clipe.equals(clipeRuim)) {
			pedido.clipe = reserva(); pedido.laco = true; pedido.bruto = null; pedido.seq = 0; pedido.tempo = BossQuadro.segundos();
		}

		double agoral = BossQuadro.segundos();
		// A new seq for the same clip and loop flag with no raw animation is a re-send. hand is
		// where the old timeline stands this frame minus the requested time; for example,
		// tempoTicks 40 (2.0 s), dt 0.05 and a request of 1.9 give 0.15 s. Loops always continue,
		// while one-shots continue only within REENVIO_S. Adopting seqAtual here stops the next
		// check from resetting.
		if (pedido.clipe.equals(clipeAtual) && pedido.laco == lacoAtual && pedido.seq != seqAtual && pedido.bruto == null) {
			double hand = tempoTicks / 20.0 + BossQuadro.dt() - pedido.tempo;
			if (pedido.laco || Math.abs(hand) < REENVIO_S) {
				seqAtual = pedido.seq; deslize = hand; deslizeDesde = agoral; deslizeFixo = pedido.laco;
				if (LOG_CLIPES) LoggerFactory.getLogger("DMZ/Bosses").info("[CLIPE] {} {} seq={} reenvio (continua, {}s)", getName(), clipeAtual, seqAtual, String.format("%.2f", hand));
			}
		}
		// Any remaining change of clip, seq or loop flag restarts the animation, counts a switch
		// and records its transition length, clamped to zero or more.
		if (!pedido.clipe.equals(clipeAtual) || pedido.seq != seqAtual || pedido.laco != lacoAtual) {
			clipeAtual = pedido.clipe; seqAtual = pedido.seq; lacoAtual = pedido.laco; deslize = 0; trocas++; trocaDur = Math.max(0, pedido.troca);
			falhas = 0;
			if (LOG_CLIPES) LoggerFactory.getLogger("DMZ/Bosses").info("[CLIPE] {} {} seq={} laco={} troca={}s tempo={}s", getName(), clipeAtual, seqAtual, lacoAtual, String.format("%.2f", trocaDur), String.format("%.2f", pedido.tempo));
			forceAnimationReset();
		}
		double skip = deslize;
		// With an offset of 0.2 s at lamed 0.5 the smoothstep factor is 0.5, so skip becomes 0.1.
		// From lamed 1 the offset is zero and gets cleared. Looped re-sends keep the full offset.
		if (skip != 0 && !deslizeFixo) {
			// Smoothstep the offset back to zero over REENVIO_S seconds
			double lamed = (agoral - deslizeDesde) / REENVIO_S;
			skip = lamed >= 1 ? 0 : skip * (1 - lamed * lamed * (3 - 2 * lamed));
			if (skip == 0) deslize = 0;
		}
		tempoTicks = Math.max(0, pedido.tempo + skip) * 20.0;
		return estado.setAndContinue(pedido.bruto != null ? pedido.bruto : pedido.laco ? AnimationCache.getLoop(clipeAtual) : AnimationCache.getPlayAndHold(clipeAtual));
	}

	public static boolean emLaco(RawAnimation anim) {
		if (anim == null) return false;
		List<RawAnimation.Stage> stages = anim.getAnimationStages();
		return !stages.isEmpty() && stages.get(0).loopType() == Animation.LoopType.LOOP;
	}

	@Override
	public void process(CoreGeoModel<T> model, AnimationState<T> state, Map<String, CoreGeoBone> bones, Map<String, BoneSnapshot> snapshots, double seekTime, boolean crashWhenCantFindBone) {
		// seekTime is replaced by the boss clock in ticks, counted from this controller's first
		// call.
		double gm = BossQuadro.segundos() * 20.0;
		if (Double.isNaN(baseTicks)) baseTicks = gm;
		super.process(model, state, bones, snapshots, gm - baseTicks, crashWhenCantFindBone);
		// While GeckoLib transitions toward the clip start, a driven time past zero rewrites the
		// queues to target the pose at that time instead.
		if (this.getAnimationState() == AnimationController.State.TRANSITIONING && this.currentAnimation != null && tempoDoClipe() > 1.0E-3) {
			paraOTempo(bones);
		}
	}

	@Override
	protected double adjustTick(double ajusteNoContraquadro) {
		if (shouldResetTick) {
			if (getAnimationState() != AnimationController.State.STOPPED) {
				this.tickOffset = ajusteNoContraquadro;
			}
			shouldResetTick = false;
		}
		// While running, time comes from tempoTicks rather than from elapsed controller ticks, so
		// requests can seek freely.
		if (getAnimationState() == AnimationController.State.RUNNING) return tempoDoClipe();
		return Math.max(ajusteNoContraquadro - this.tickOffset, 0.0);
	}

	private double tempoDoClipe() {
		// For a 40-tick clip, a tempoTicks of 100 gives 20 when looped. When not looped it clamps
		// to 39.999, which keeps sampling inside the last keyframe. A length of zero or NaN gives
		// 0.
		double tam = currentAnimation == null ? 0.0 : currentAnimation.animation().length();
		if (!(tam > 0)) return 0.0;
		double tt = tempoTicks;
		if (lacoAtual) { tt %= tam; if (tt < 0) tt += tam; }
		return tt < 0 ? 0.0 : Math.min(tt, tam - 1e-3);
	}

	private void paraOTempo(Map<String, CoreGeoBone> bones) {
		double t = tempoDoClipe();
		// For each kind a bone has keyframes for, its three queues are cleared and one fixed point
		// is pushed per axis.
		EasingType easing = overrideEasingTypeFunction.apply(animatable);
		for (BoneAnimation ba : currentAnimation.animation().boneAnimations()) {
			BoneAnimationQueue fila = boneAnimationQueues.get(ba.boneName());
			BoneSnapshot snap = boneSnapshots.get(ba.boneName());
			CoreGeoBone bone = bones.get(ba.boneName());
			if (fila == null || snap == null || bone == null) continue;
			KeyframeStack rot = ba.rotationKeyFrames(), pos = ba.positionKeyFrames(), esc = ba.scaleKeyFrames();
			if (!rot.xKeyframes().isEmpty()) {
				fila.rotationXQueue().clear(); fila.rotationYQueue().clear(); fila.rotationZQueue().clear();
				fila.addNextRotation(null, 0, 0, snap, bone.getInitialSnapshot(),
						ponto(rot.xKeyframes(), t, Axis.X, true, easing), ponto(rot.yKeyframes(), t, Axis.Y, true, easing), ponto(rot.zKeyframes(), t, Axis.Z, true, easing));
			}
			if (!pos.xKeyframes().isEmpty()) {
				fila.positionXQueue().clear(); fila.positionYQueue().clear(); fila.positionZQueue().clear();
				fila.addNextPosition(null, 0, 0, snap,
						ponto(pos.xKeyframes(), t, Axis.X, false, easing), ponto(pos.yKeyframes(), t, Axis.Y, false, easing), ponto(pos.zKeyframes(), t, Axis.Z, false, easing));
			}
			if (!esc.xKeyframes().isEmpty()) {
				fila.scaleXQueue().clear(); fila.scaleYQueue().clear(); fila.scaleZQueue().clear();
				fila.addNextScale(null, 0, 0, snap,
						ponto(esc.xKeyframes(), t, Axis.X, false, easing), ponto(esc.yKeyframes(), t, Axis.Y, false, easing), ponto(esc.zKeyframes(), t, Axis.Z, false, easing));
			}
		}
	}

	// Samples the keyframe track at time t and returns it as a fixed point
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static AnimationPoint ponto(List kfs, double t, Axis axis, boolean grau, EasingType easing) {
		// Adds up keyframe lengths until the sum passes t, then samples that keyframe at t minus
		// its start. For example, lengths 10 and 10 with t 15 pick the second keyframe at 5. Past
		// the end, the last keyframe is used with t unchanged.
		Keyframe<IValue> alvo = (Keyframe<IValue>) kfs.get(kfs.size() - 1); double inicio = t, acumulo = 0;
		for (Object o : kfs) {
			Keyframe<IValue> kf = (Keyframe<IValue>) o; acumulo += kf.length();
			if (acumulo > t) { alvo = kf; inicio = t - (acumulo - kf.length()); break; }
		}
		double de = alvo.startValue().get(), para = alvo.endValue().get();
		// Rotation values that are not Constant go from degrees to radians, and X and Y are
		// negated; Constant values stay as stored.
		if (grau) {
			boolean flip = axis == Axis.X || axis == Axis.Y;
			if (!(alvo.startValue() instanceof Constant)) { de = Math.toRadians(de); if (flip) de = -de; }
			if (!(alvo.endValue() instanceof Constant)) { para = Math.toRadians(para); if (flip) para = -para; }
		}
		double r = EasingType.lerpWithOverride(new AnimationPoint(alvo, inicio, alvo.length(), de, para), easing);
		// Start and end are both r, so this point yields r whatever progress is applied.
		return new AnimationPoint(null, 0, 0, r, r);
	}
}
