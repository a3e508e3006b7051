/*
 * Plays combat clips on the client as a GeckoLib animation controller and blends them with the
 * pose the model already has. Each frame the static handle callback picks the clip from
 * FightAnimator, unless DuelCinematicClient has a clip for the entity. When a clip ends it can
 * keep the last one playing while ArmasPorte.seguraCarga holds the charge. process then runs the
 * base controller and, when a clip starts partway in, rebuilds the transition toward the clip's
 * pose at the seek point. After that it applies the weapon carry pose and records the drawn pose
 * in desenhado. The next frame's process reads that record, and adjustTick consumes seek so
 * playback starts at that point.
 */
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
import software.bernie.geckolib.core.molang.MolangParser;
import software.bernie.geckolib.core.object.Axis;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * Controller que toca os clipes de combate no cliente, com transicao entre a pose atual e o clipe.
 * Sem clipe de combate devolve STOP e o catalogo normal assume.
 */
public final class FightController<T extends GeoAnimatable> extends AnimationController<T> {
    /**
     * Controller name, passed to the superclass constructor.
     */
    public static final String NAME = "champions_fight_controller";

    /**
     * Last clip given to GeckoLib. handle compares it by reference, so a different Clip instance
     * restarts the animation even if its contents match; process also reads it to decide on
     * drawn-pose transitions.
     */
    private FightAnimator.Clip ultimo;
    /** Momento em que o clipe acabou mas a arma ainda segura a carga; NaN = nao esta segurando. */
    private float segurando = Float.NaN;
    /** Ponto do clipe onde a animacao deve comecar (entrada pelo meio). */
    private double seek;

    /**
     * The transition length of 0 is only the starting value; handle sets each clip's own
     * transition when the clip starts.
     */
    public FightController(T animatable) {
        super(animatable, NAME, 0, FightController::handle);
    }

    /**
     * State callback run by GeckoLib each frame; returning STOP hands the bones back to the other
     * controllers.
     */
    private static <A extends GeoAnimatable> PlayState handle(AnimationState<A> state) {
        if (!(state.getController() instanceof FightController<?> c)) return PlayState.STOP;
        // A clip is looked up only when the entity passes m_6084_ and the duel cinematic has no
        // clip for it; otherwise clipe stays null and the hold-or-stop branch runs.
        FightAnimator.Clip clipe = state.getAnimatable() instanceof Entity e && e.m_6084_()
                && DuelCinematicClient.clipFor(e) == null ? FightAnimator.clipFor(e) : null;
        if (clipe == null && state.getAnimatable() instanceof Entity est && est.m_6084_()
                && DuelCinematicClient.clipFor(est) == null) {
            // garante a animacao da arma e tenta de novo no mesmo frame
            ArmasAnimacao.garantirJa(est);
            clipe = FightAnimator.clipFor(est);
        }
        // No clip this frame: either hold the previous animation or stop and forget it.
        if (clipe == null) {
            // o clipe acabou, mas a arma ainda segura a carga: continua na ultima animacao por ate 5s
            if (c.ultimo != null && state.getAnimatable() instanceof Entity ve && ve.m_6084_()
                    && ArmasPorte.seguraCarga(ve, c.ultimo.name())) {
                // segurando stamps the first frame of the hold and elapsed time is measured from
                // it; with a stamp of 10.0, the animation still continues at 14.9 and falls
                // through at 15.0.
                float agora = FightClock.now();
                if (Float.isNaN(c.segurando)) c.segurando = agora;
                if (agora - c.segurando < 5.0F) return state.setAndContinue(c.ultimo.animation());
            }
            // Resetting both here makes the next clip count as new and gives any later hold a
            // fresh timer.
            c.segurando = Float.NaN;
            c.ultimo = null;
            return PlayState.STOP;
        }
        // A clip is playing, so any earlier hold timer is dropped.
        c.segurando = Float.NaN;
        if (clipe != c.ultimo) {
            // clipe novo: aplica transicao e velocidade do clipe e reinicia a animacao
            state.getController().transitionLength(clipe.transition());
            state.getController().setAnimationSpeed(clipe.speed());
            state.getController().forceAnimationReset();
            c.ultimo = clipe;
            // Entry point in ticks; adjustTick and trocaParaOMeio act only when it is above 0, so
            // a from() of 0 plays from the start.
            c.seek = clipe.from();
        }
        return state.setAndContinue(clipe.animation());
    }

    /** Evita repetir o log quando o porte falha. */
    private static boolean porteFalhou;

    /**
     * Order matters: choose the transition source, run the base controller, retarget to the seek
     * pose, overlay the weapon carry pose, then record the drawn pose.
     */
    @Override
    public void process(CoreGeoModel<T> model, AnimationState<T> state, Map<String, CoreGeoBone> bones, Map<String, BoneSnapshot> snapshots, double seekTime, boolean crashWhenCantFindBone) {
        // By default the transition starts from the live snapshots.
        Map<String, BoneSnapshot> usado = snapshots;
        // para clipes com desenho proprio (ou investida ulp ativa), a transicao parte da pose desenhada no frame anterior
        if (desenhou && !desenhado.isEmpty() && state.getAnimatable() instanceof Entity e) {
            final String nome = FightAnimator.clipName(e);
            // && binds tighter than ||, so the ulp_ prefix only counts while
            // InvestidaCliente.ATIVO is set.
            if (ArmasAnimacao.desenhoProprio(nome) || ultimo != null && ArmasAnimacao.desenhoProprio(ultimo.name())
                    || InvestidaCliente.ATIVO && (nome != null && nome.startsWith("combat.ulp_")
                    || ultimo != null && ultimo.name() != null && ultimo.name().startsWith("combat.ulp_"))) {
                // The drawn pose is put in last, so it wins for bones that have one, and the
                // remaining bones keep their live snapshot.
                paraTroca.clear();
                paraTroca.putAll(snapshots);
                paraTroca.putAll(desenhado);
                usado = paraTroca;
            }
        }
        super.process(model, state, bones, usado, seekTime, crashWhenCantFindBone);
        // Only while transitioning into a clip with a positive seek; the queues filled by
        // super.process are replaced with targets at the seek point.
        if (seek > 0D && animationState == State.TRANSITIONING && currentAnimation != null) trocaParaOMeio(bones, seekTime);
        // Runs after super.process so the carry pose overrides the clip's bone values.
        if (currentAnimation != null && animationState != State.STOPPED
                && state.getAnimatable() instanceof Entity ae) {
            porte(ae, state, bones);
        }
        // lembra a pose final deste frame para a proxima troca
        lembrarDesenho(snapshots);
    }

    /**
     * True only when the last lembrarDesenho recorded at least one bone; gates the drawn-pose
     * transition in process.
     */
    private boolean desenhou;

    /** Pose desenhada por cada osso no ultimo frame processado. */
    private final Map<String, BoneSnapshot> desenhado = new HashMap<>();

    /** Copias reutilizadas de snapshots, uma por osso. */
    private final Map<String, BoneSnapshot> copias = new HashMap<>();
    /** Mapa de trabalho que junta os snapshots vivos com a pose desenhada. */
    private final Map<String, BoneSnapshot> paraTroca = new HashMap<>();

    /** Grava em {@link #desenhado} a pose que cada osso desenhou no frame que acabou de rodar. */
    private void lembrarDesenho(final Map<String, BoneSnapshot> snapshots) {
        // Cleared every frame, so with no animation or a stopped one the next transition uses the
        // live snapshots.
        desenhado.clear();
        desenhou = false;
        if (currentAnimation == null || animationState == State.STOPPED) return;
        final var easing = overrideEasingTypeFunction.apply(animatable);
        // peekLast gives the last point queued this frame for each axis; a bone missing any
        // rotation axis is skipped entirely.
        for (final BoneAnimationQueue fila : boneAnimationQueues.values()) {
            final AnimationPoint rx = fila.rotationXQueue().peekLast();
            final AnimationPoint ry = fila.rotationYQueue().peekLast();
            final AnimationPoint rz = fila.rotationZQueue().peekLast();
            if (rx == null || ry == null || rz == null) continue;
            final CoreGeoBone bone = fila.bone();
            final BoneSnapshot vivo = snapshots.get(bone.getName());
            if (vivo == null) continue;
            var guardada = copias.get(bone.getName());
            // Copies are reused per bone name and recreated when the stored copy belongs to a
            // different bone object.
            if (guardada == null || guardada.getBone() != bone) copias.put(bone.getName(), guardada = BoneSnapshot.copy(vivo));
            final var initial = bone.getInitialSnapshot();
            // The bone's initial rotation is added to each eased value; position and scale get no
            // such offset.
            guardada.updateRotation(
                    (float) EasingType.lerpWithOverride(rx, easing) + initial.getRotX(),
                    (float) EasingType.lerpWithOverride(ry, easing) + initial.getRotY(),
                    (float) EasingType.lerpWithOverride(rz, easing) + initial.getRotZ());
            final AnimationPoint px = fila.positionXQueue().peekLast();
            final AnimationPoint py = fila.positionYQueue().peekLast();
            final AnimationPoint pz = fila.positionZQueue().peekLast();
            if (px != null && py != null && pz != null) {
                guardada.updateOffset(
                        (float) EasingType.lerpWithOverride(px, easing),
                        (float) EasingType.lerpWithOverride(py, easing),
                        (float) EasingType.lerpWithOverride(pz, easing));
            } else guardada.updateOffset(vivo.getOffsetX(), vivo.getOffsetY(), vivo.getOffsetZ());
            final AnimationPoint sx = fila.scaleXQueue().peekLast();
            final AnimationPoint sy = fila.scaleYQueue().peekLast();
            final AnimationPoint sz = fila.scaleZQueue().peekLast();
            if (sx != null && sy != null && sz != null) {
                guardada.updateScale(
                        (float) EasingType.lerpWithOverride(sx, easing),
                        (float) EasingType.lerpWithOverride(sy, easing),
                        (float) EasingType.lerpWithOverride(sz, easing));
            } else guardada.updateScale(vivo.getScaleX(), vivo.getScaleY(), vivo.getScaleZ());
            // a pose de porte da arma, quando existe, substitui rotacao e offset do osso
            if (animatable instanceof Entity dono) {
                // Rotation is given in degrees: a pose[0] of 90 becomes π/2 plus the initial X
                // rotation. Indices 3 to 5 are offsets, with X negated.
                final double[] pose = ArmasPorte.poseParaTroca(dono, bone.getName());
                if (pose != null) {
                    guardada.updateRotation(
                            (float) Math.toRadians(pose[0]) + initial.getRotX(),
                            (float) Math.toRadians(pose[1]) + initial.getRotY(),
                            (float) Math.toRadians(pose[2]) + initial.getRotZ());
                    guardada.updateOffset((float) -pose[3], (float) pose[4], (float) pose[5]);
                }
            }
            // Stores the reused copy itself, so these entries are overwritten in place on later
            // frames.
            desenhado.put(bone.getName(), guardada);
        }
        desenhou = !desenhado.isEmpty();
    }

    /**
     * Passes head pitch and m_14177_ of netHeadYaw, both 0 when the state carries no model data.
     */
    private void porte(Entity ae, AnimationState<T> state, Map<String, CoreGeoBone> bones) {
        try {
            final EntityModelData dados = state.getData(DataTickets.ENTITY_MODEL_DATA);
            ArmasPorte.processar(ae, currentAnimation.animation().name(), bones,
                    boneAnimationQueues, overrideEasingTypeFunction.apply(animatable), state.getPartialTick(),
                    dados == null ? 0D : dados.headPitch(),
                    dados == null ? 0D : Mth.m_14177_(dados.netHeadYaw()));
        } catch (final RuntimeException | LinkageError erro) {
            if (!porteFalhou) {
                porteFalhou = true;
                LogUtils.getLogger().error("[armas] o porte falhou (fica a pose do clipe)", erro);
            }
        }
    }

    /**
     * Runs only on the reset after a seek, while RUNNING; every other call goes to super.
     */
    @Override
    protected double adjustTick(double tick) {
        if (!shouldResetTick || seek <= 0D || animationState != State.RUNNING) return super.adjustTick(tick);
        // comeca a animacao no ponto seek, ajustando o offset para a velocidade atual
        final double inicio = seek;
        // The floor avoids dividing by zero when the speed modifier returns 0.
        final double velocidade = Math.max(0.0001D, animationSpeedModifier.apply(animatable));
        // Clearing seek and shouldResetTick makes this a one-time offset.
        seek = 0D;
        shouldResetTick = false;
        // Chosen so that speed × (tick − tickOffset) equals seek: with tick 100, seek 20 and speed
        // 2, the offset is 90 and (100 − 90) × 2 = 20.
        tickOffset = tick - inicio / velocidade;
        return inicio;
    }

    /** Refaz a transicao para que ela termine na pose do clipe no ponto seek, e nao no quadro 0. */
    private void trocaParaOMeio(final Map<String, CoreGeoBone> bones, final double agora) {
        final double duracao = animationSpeedModifier.apply(animatable) * Math.max(agora - tickOffset, 0D);
        final double corte = seek;
        // Molang keyframe values read query.anim_time in seconds, so the seek in ticks is divided
        // by 20 before ponto evaluates them.
        MolangParser.INSTANCE.setValue("query.anim_time", () -> corte / 20D);
        final var easing = overrideEasingTypeFunction.apply(animatable);
        for (final BoneAnimation curva : currentAnimation.animation().boneAnimations()) {
            final BoneAnimationQueue fila = boneAnimationQueues.get(curva.boneName());
            final BoneSnapshot snap = boneSnapshots.get(curva.boneName());
            final CoreGeoBone bone = bones.get(curva.boneName());
            // Bones missing a queue, snapshot or model bone are left as super.process queued them.
            if (fila == null || snap == null || bone == null) continue;
            final var rotacao = curva.rotationKeyFrames();
            final var posicao = curva.positionKeyFrames();
            final var escala = curva.scaleKeyFrames();
            // Only the X keyframes are checked, but all three axes are rebuilt together.
            if (!rotacao.xKeyframes().isEmpty()) {
                fila.rotationXQueue().clear();
                fila.rotationYQueue().clear();
                fila.rotationZQueue().clear();
                // Clears the queues and enqueues one step from the snapshot to the fixed seek pose
                // over transitionLength.
                fila.addNextRotation(null, duracao, transitionLength, snap, bone.getInitialSnapshot(),
                        ponto(rotacao.xKeyframes(), corte, Axis.X, true, easing),
                        ponto(rotacao.yKeyframes(), corte, Axis.Y, true, easing),
                        ponto(rotacao.zKeyframes(), corte, Axis.Z, true, easing));
            }
            if (!posicao.xKeyframes().isEmpty()) {
                fila.positionXQueue().clear();
                fila.positionYQueue().clear();
                fila.positionZQueue().clear();
                fila.addNextPosition(null, duracao, transitionLength, snap,
                        ponto(posicao.xKeyframes(), corte, Axis.X, false, easing),
                        ponto(posicao.yKeyframes(), corte, Axis.Y, false, easing),
                        ponto(posicao.zKeyframes(), corte, Axis.Z, false, easing));
            }
            if (!escala.xKeyframes().isEmpty()) {
                fila.scaleXQueue().clear();
                fila.scaleYQueue().clear();
                fila.scaleZQueue().clear();
                fila.addNextScale(null, duracao, transitionLength, snap,
                        ponto(escala.xKeyframes(), corte, Axis.X, false, easing),
                        ponto(escala.yKeyframes(), corte, Axis.Y, false, easing),
                        ponto(escala.zKeyframes(), corte, Axis.Z, false, easing));
            }
        }
    }

    /** Valor interpolado das keyframes no instante {@code corte}, como um ponto constante. */
    private static AnimationPoint ponto(final List<Keyframe<IValue>> chaves, final double corte,
                                        final Axis eixo, final boolean rotacao, final EasingType easing) {
        // Defaults to the last keyframe with offset equal to corte for a cut past the clip's total
        // length.
        Keyframe<IValue> frame = chaves.get(chaves.size() - 1);
        double offset = corte;
        double acumulado = 0D;
        for (final var candidato : chaves) {
            acumulado += candidato.length();
            // Strict >, so a cut exactly on a boundary picks the next keyframe at offset 0; with
            // lengths 10 and 10 and a cut at 15, the second keyframe is picked at offset 5.
            if (acumulado > corte) {
                frame = candidato;
                offset = corte - (acumulado - candidato.length());
                break;
            }
        }
        double de = frame.startValue().get();
        double para = frame.endValue().get();
        if (rotacao) {
            // valores nao constantes vem em graus; X e Y sao invertidos
            final boolean espelho = eixo == Axis.X || eixo == Axis.Y;
            if (!(frame.startValue() instanceof Constant)) {
                de = Math.toRadians(de);
                if (espelho) de = -de;
            }
            if (!(frame.endValue() instanceof Constant)) {
                para = Math.toRadians(para);
                if (espelho) para = -para;
            }
        }
        // Evaluated once at the offset, then wrapped with equal start and end values and zero
        // length so the queue holds it constant.
        final double valor = EasingType.lerpWithOverride(new AnimationPoint(frame, offset, frame.length(), de, para), easing);
        return new AnimationPoint(null, 0D, 0D, valor, valor);
    }

}
