package com.dragonminez.champions.fight.client;

import com.dragonminez.champions.armas.cliente.ArmasAnimacao;
import com.dragonminez.champions.armas.cliente.ArmasPorte;
import com.dragonminez.champions.duel.client.DuelCinematicClient;
import com.dragonminez.champions.fight.ameaca.client.InvestidaCliente;
import com.eliotlash.mclib.math.Constant;
import com.eliotlash.mclib.math.IValue;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoModel;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.EasingType;
import software.bernie.geckolib.core.keyframe.AnimationPoint;
import software.bernie.geckolib.core.keyframe.BoneAnimation;
import software.bernie.geckolib.core.keyframe.BoneAnimationQueue;
import software.bernie.geckolib.core.keyframe.Keyframe;
import software.bernie.geckolib.core.keyframe.KeyframeStack;
import software.bernie.geckolib.core.molang.MolangParser;
import software.bernie.geckolib.core.object.Axis;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * Tocador da luta: um {@link AnimationController} do GeckoLib que toca os clipes escolhidos
 * pelo {@link FightAnimator} e aplica o porte das armas por cima da pose do clipe.
 */
public final class FightController<T extends GeoAnimatable> extends AnimationController<T> {

    public static final String NAME = "champions_fight_controller";

    private FightAnimator.Clip last;
    /** O instante em que a carga começou a ser segurada, {@code NaN} se não tá segurando. */
    private float segurando = Float.NaN;
    /**
     * Pending start point in ticks; 0 or less means play from the beginning.
     */
    private double seek;

    public FightController(T animatable) {
        // Transition length starts at 0; each clip sets its own when it starts.
        super(animatable, NAME, 0, FightController::handle);
    }

    /** QUAL clipe toca = {@link FightAnimator#clipFor}. */
    private static <A extends GeoAnimatable> PlayState handle(AnimationState<A> state) {
        // A controller of any other type gets no clip.
        if (!(state.getController() instanceof FightController<?> self)) return PlayState.STOP;
        FightAnimator.Clip c = null;
        // só toca em entidade viva que não está numa cinemática de duelo
        if (state.getAnimatable() instanceof Entity alvo && alvo.m_6084_() && DuelCinematicClient.clipFor(alvo) == null) {
            c = FightAnimator.clipFor(alvo);
        }
        // sem clipe: garante o das armas e procura de novo
        if (c == null && state.getAnimatable() instanceof Entity alvo && alvo.m_6084_()
                && DuelCinematicClient.clipFor(alvo) == null) {
            ArmasAnimacao.garantirJa(alvo);
            c = FightAnimator.clipFor(alvo);
        }
        if (c == null) {
            FightAnimator.Clip lastClip = self.last;
            if (lastClip != null && state.getAnimatable() instanceof Entity e2 && e2.m_6084_()
                    && ArmasPorte.seguraCarga(e2, lastClip.name())) {
                // enquanto a carga é segurada, mantém o último clipe por até 5s
                float agora = FightClock.now();
                // The hold timer starts on the first frame without a clip while the load is held.
                if (Float.isNaN(self.segurando)) self.segurando = agora;
                // Cap of 5.0 in FightClock.now() units. After that, control falls through and the
                // controller stops.
                if (agora - self.segurando < 5.0F) {
                    return state.setAndContinue(self.last.animation());
                }
            }
        }
        // parou de segurar (ou passou do teto): zera e para.
        if (c == null) {
            self.segurando = Float.NaN;
            self.last = null;
            return PlayState.STOP;
        }
        // Any chosen clip ends a hold.
        self.segurando = Float.NaN;
        // Reference comparison: the same Clip object keeps playing without reset or a new
        // transition.
        if (c != self.last) {
            // clipe novo: entra com a transição, a velocidade e o ponto de início que ele pede
            state.getController().transitionLength(c.transition());
            state.getController().setAnimationSpeed(c.speed());
            state.getController().forceAnimationReset();
            self.last = c;
            // Start point in animation ticks, consumed by adjustTick and trocaParaOMeio.
            self.seek = c.from();
        }
        return state.setAndContinue(c.animation());
    }

    @Override
    public void process(CoreGeoModel<T> model, AnimationState<T> state, Map<String, CoreGeoBone> bones,
            Map<String, BoneSnapshot> snapshots, double seekTime, boolean crashWhenCantFindBone) {
        Map<String, BoneSnapshot> instantaneos = snapshots;
        // nas trocas de clipe das armas (ou da investida ativa), a transição parte da pose
        // que este controlador desenhou no frame anterior
        if (this.desenhou && !this.desenhado.isEmpty() && state.getAnimatable() instanceof Entity alvo) {
            String nome = FightAnimator.clipName(alvo);
            // && binds tighter than ||, so InvestidaCliente.ATIVO only gates the "combat.ulp_"
            // checks, not the "armas." ones.
            if (nome != null && nome.startsWith("armas.")
                    || this.last != null && this.last.name() != null && this.last.name().startsWith("armas.")
                    || InvestidaCliente.ATIVO
                    && (nome != null && nome.startsWith("combat.ulp_")
                    || this.last != null && this.last.name() != null && this.last.name().startsWith("combat.ulp_"))) {
                // Reused map: live snapshots first, then the pose drawn last frame overrides them
                // bone by bone.
                this.paraTroca.clear();
                this.paraTroca.putAll(snapshots);
                this.paraTroca.putAll(this.desenhado);
                instantaneos = this.paraTroca;
            }
        }
        super.process(model, state, bones, instantaneos, seekTime, crashWhenCantFindBone);
        // Only while the transition to a mid-clip start is still pending, meaning seek has not yet
        // been consumed by adjustTick.
        if (this.seek > 0.0 && this.animationState == AnimationController.State.TRANSITIONING && this.currentAnimation != null) {
            trocaParaOMeio(bones, seekTime);
        }
        if (this.currentAnimation != null && this.animationState != AnimationController.State.STOPPED
                && state.getAnimatable() instanceof Entity ent) {
            porte(ent, state, bones);
        }
        // Gets the unmerged snapshots and runs after porte, so the stored pose includes the weapon
        // pose.
        lembrarDesenho(snapshots);
    }

    /** A pose que este controlador desenhou no último frame, por osso. */
    private final Map<String, BoneSnapshot> desenhado = new HashMap<>();
    /** Cópias reaproveitadas por osso para montar o {@link #desenhado}. */
    private final Map<String, BoneSnapshot> copias = new HashMap<>();

    /** Snapshots mesclados (vivo + desenhado) usados como partida da troca de clipe. */
    private final Map<String, BoneSnapshot> paraTroca = new HashMap<>();
    private boolean desenhou;
    /**
     * Shared by every instance.
     */
    private static boolean porteFalhou;

    /**
     * Guarda a pose que o clipe está desenhando nos ossos que ele mexe (rotação viva na fila),
     * com a pose da arma por cima quando houver.
     */
    private void lembrarDesenho(Map<String, BoneSnapshot> snapshots) {
        // Reset every frame; a stopped controller leaves desenhou false, so the next frame does no
        // merge.
        this.desenhado.clear();
        this.desenhou = false;
        if (this.currentAnimation == null || this.animationState == software.bernie.geckolib.core.animation.AnimationController.State.STOPPED) return;
        software.bernie.geckolib.core.animation.EasingType facil = this.overrideEasingTypeFunction.apply(this.animatable);
        for (software.bernie.geckolib.core.keyframe.BoneAnimationQueue q : this.boneAnimationQueues.values()) {
            software.bernie.geckolib.core.keyframe.AnimationPoint rx = q.rotationXQueue().peekLast();
            software.bernie.geckolib.core.keyframe.AnimationPoint ry = q.rotationYQueue().peekLast();
            software.bernie.geckolib.core.keyframe.AnimationPoint rz = q.rotationZQueue().peekLast();
            if (rx == null || ry == null || rz == null) continue;
            software.bernie.geckolib.core.animatable.model.CoreGeoBone osso = q.bone();
            BoneSnapshot g = snapshots.get(osso.getName());
            if (g == null) continue;
            BoneSnapshot d = this.copias.get(osso.getName());
            // A copy is reused per bone name and only remade when the bone instance under that
            // name changes.
            if (d == null || d.getBone() != osso) this.copias.put(osso.getName(), d = BoneSnapshot.copy(g));
            BoneSnapshot ini = osso.getInitialSnapshot();
            // Queue values are relative to the bone's initial pose, so the initial rotation is
            // added back.
            d.updateRotation((float) EasingType.lerpWithOverride(rx, facil) + ini.getRotX(),
                    (float) EasingType.lerpWithOverride(ry, facil) + ini.getRotY(),
                    (float) EasingType.lerpWithOverride(rz, facil) + ini.getRotZ());
            // posição viva na fila: guarda o que tá sendo desenhado; sem ela, fica a do snapshot
            software.bernie.geckolib.core.keyframe.AnimationPoint ox = q.positionXQueue().peekLast();
            software.bernie.geckolib.core.keyframe.AnimationPoint oy = q.positionYQueue().peekLast();
            software.bernie.geckolib.core.keyframe.AnimationPoint oz = q.positionZQueue().peekLast();
            if (ox != null && oy != null && oz != null) {
                d.updateOffset((float) EasingType.lerpWithOverride(ox, facil),
                        (float) EasingType.lerpWithOverride(oy, facil),
                        (float) EasingType.lerpWithOverride(oz, facil));
            } else d.updateOffset(g.getOffsetX(), g.getOffsetY(), g.getOffsetZ());
            software.bernie.geckolib.core.keyframe.AnimationPoint sx = q.scaleXQueue().peekLast();
            software.bernie.geckolib.core.keyframe.AnimationPoint sy = q.scaleYQueue().peekLast();
            software.bernie.geckolib.core.keyframe.AnimationPoint sz = q.scaleZQueue().peekLast();
            if (sx != null && sy != null && sz != null) {
                d.updateScale((float) EasingType.lerpWithOverride(sx, facil),
                        (float) EasingType.lerpWithOverride(sy, facil),
                        (float) EasingType.lerpWithOverride(sz, facil));
            } else d.updateScale(g.getScaleX(), g.getScaleY(), g.getScaleZ());
            // a pose da arma (graus e offset, com o X negado) vale por cima da do clipe
            if (animatable instanceof Entity arma) {
                double[] em = ArmasPorte.poseParaTroca(arma, osso.getName());
                if (em != null) {
                    d.updateRotation((float) Math.toRadians(em[0]) + ini.getRotX(),
                            (float) Math.toRadians(em[1]) + ini.getRotY(),
                            (float) Math.toRadians(em[2]) + ini.getRotZ());
                    // Degrees become radians above; here the X offset is negated to match the
                    // clip's space.
                    d.updateOffset((float) -em[3], (float) em[4], (float) em[5]);
                }
            }
            this.desenhado.put(osso.getName(), d);
        }
        this.desenhou = !this.desenhado.isEmpty();
    }

    private void porte(Entity ent, AnimationState<T> state, Map<String, CoreGeoBone> bones) {
        try {
            // o porte recebe também pra onde a cabeça olha
            EntityModelData olhar = state.getData(DataTickets.ENTITY_MODEL_DATA);
            ArmasPorte.processar(ent, this.currentAnimation.animation().name(),
                    bones, this.boneAnimationQueues,
                    this.overrideEasingTypeFunction.apply(this.animatable), state.getPartialTick(),
                    olhar == null ? 0.0 : olhar.headPitch(),
                    olhar == null ? 0.0 : Mth.m_14177_(olhar.netHeadYaw()));
        } catch (RuntimeException | LinkageError e) {
            // loga só a primeira falha; o clipe segue sem o porte
            if (!porteFalhou) {
                // Static flag: logs once for all controllers, not once per entity.
                porteFalhou = true;
                LogUtils.getLogger().error("[armas] o porte falhou (fica a pose do clipe)", e);
            }
        }
    }

    /**
     * Quando o clipe começa no meio ({@link #seek}), o relógio dele já parte do ponto pedido,
     * levando em conta a velocidade.
     */
    @Override
    protected double adjustTick(double tick) {
        // Runs once per clip start. Clearing seek and shouldResetTick sends later ticks through
        // super, which counts on from the shifted tickOffset.
        if (this.shouldResetTick && !(this.seek <= 0d) && this.animationState == software.bernie.geckolib.core.animation.AnimationController.State.RUNNING) {
            double de = this.seek;
            // Floors the speed so that a zero or negative modifier cannot divide by zero or flip
            // the offset.
            double velocidade = Math.max(0.0001D, this.animationSpeedModifier.apply(this.animatable));
            this.seek = 0d;
            this.shouldResetTick = false;
            // Shifts the clock so that super's speed times (tick minus tickOffset) equals the seek
            // point right now. With seek 10 and speed 2, tickOffset becomes tick minus 5, and (5)
            // times 2 gives 10.
            this.tickOffset = tick - de / velocidade;
            return de;
        }
        return super.adjustTick(tick);
    }

    /**
     * Na transição pra um clipe que começa no meio, faz os ossos irem até o valor das keyframes
     * no ponto de início, e não até o começo do clipe.
     */
    private void trocaParaOMeio(Map<String, CoreGeoBone> bones, double seekTime) {
        // Elapsed clip time scaled by speed, clamped at 0, as the starting time for the new
        // transition points.
        double tempo = this.animationSpeedModifier.apply(this.animatable)
                * Math.max(seekTime - this.tickOffset, 0D);
        double de = this.seek;
        // Molang keyframe values are read at the seek point in seconds, so seek 30 gives 1.5.
        software.bernie.geckolib.core.molang.MolangParser.INSTANCE.setValue("query.anim_time", () -> de / 20D);
        software.bernie.geckolib.core.animation.EasingType easing = this.overrideEasingTypeFunction.apply(this.animatable);
        for (software.bernie.geckolib.core.keyframe.BoneAnimation osso : this.currentAnimation.animation().boneAnimations()) {
            software.bernie.geckolib.core.keyframe.BoneAnimationQueue fila = this.boneAnimationQueues.get(osso.boneName());
            BoneSnapshot foto = this.boneSnapshots.get(osso.boneName());
            CoreGeoBone bone = bones.get(osso.boneName());
            if (fila == null || foto == null || bone == null) continue;
            KeyframeStack<Keyframe<IValue>> r = osso.rotationKeyFrames();
            KeyframeStack<Keyframe<IValue>> p = osso.positionKeyFrames();
            KeyframeStack<Keyframe<IValue>> e = osso.scaleKeyFrames();
            if (!r.xKeyframes().isEmpty()) {
                fila.rotationXQueue().clear();
                fila.rotationYQueue().clear();
                fila.rotationZQueue().clear();
                // Clears the queues so the transition targets the value at the seek point instead
                // of the clip's first keyframe.
                fila.addNextRotation(null, tempo, this.transitionLength, foto, bone.getInitialSnapshot(),
                        ponto(r.xKeyframes(), de, Axis.X, true, easing),
                        ponto(r.yKeyframes(), de, Axis.Y, true, easing),
                        ponto(r.zKeyframes(), de, Axis.Z, true, easing));
            }
            if (!p.xKeyframes().isEmpty()) {
                fila.positionXQueue().clear();
                fila.positionYQueue().clear();
                fila.positionZQueue().clear();
                fila.addNextPosition(null, tempo, this.transitionLength, foto,
                        ponto(p.xKeyframes(), de, Axis.X, false, easing),
                        ponto(p.yKeyframes(), de, Axis.Y, false, easing),
                        ponto(p.zKeyframes(), de, Axis.Z, false, easing));
            }
            if (!e.xKeyframes().isEmpty()) {
                fila.scaleXQueue().clear();
                fila.scaleYQueue().clear();
                fila.scaleZQueue().clear();
                fila.addNextScale(null, tempo, this.transitionLength, foto,
                        ponto(e.xKeyframes(), de, Axis.X, false, easing),
                        ponto(e.yKeyframes(), de, Axis.Y, false, easing),
                        ponto(e.zKeyframes(), de, Axis.Z, false, easing));
            }
        }
    }

    /**
     * O valor das keyframes no instante {@code de}, interpolado na mão, como um ponto constante.
     * Na rotação, valores não constantes viram radianos e X/Y são negados.
     */
    private static AnimationPoint ponto(List<Keyframe<IValue>> chaves, double de, Axis eixo, boolean rotacao, EasingType easing) {
        // Expects a non-empty list. If de is at or past the total length, the last keyframe is
        // used with dentro equal to de.
        Keyframe<IValue> k = chaves.get(chaves.size() - 1);
        double dentro = de;
        double soma = 0D;
        for (Keyframe<IValue> c : chaves) {
            soma += c.length();
            // Strict comparison: a de exactly on a boundary belongs to the next keyframe. With
            // lengths 10 and 10, de 15 picks the second keyframe with dentro 5.
            if (soma > de) {
                k = c;
                dentro = de - (soma - c.length());
                break;
            }
        }
        double a = k.startValue().get();
        double b = k.endValue().get();
        if (rotacao) {
            boolean nega = eixo == Axis.X || eixo == Axis.Y;
            // Constant values are used as they are. Only non-constant ones are converted to
            // radians and negated here.
            if (!(k.startValue() instanceof Constant)) {
                a = Math.toRadians(a);
                if (nega) a = -a;
            }
            if (!(k.endValue() instanceof Constant)) {
                b = Math.toRadians(b);
                if (nega) b = -b;
            }
        }
        double v = EasingType.lerpWithOverride(new AnimationPoint(k, dentro, k.length(), a, b), easing);
        // Zero-length point with equal ends, so the queue holds v steadily.
        return new AnimationPoint(null, 0.0, 0.0, v, v);
    }
}
