/*
 * Extends the GeckoLib animation controller so playback time follows a cinematic clock whenever
 * that clock gives a finite value, and captures weapon poses for players. The public constructor
 * builds a clock that returns ChampionsCinematicClientState.animationTime for entities whose pose
 * that state owns, or for living entities ChampionsCinematicNpcPose calls neutral, and NaN for
 * anything else. The package constructor wraps any clock so a finite death animation time wins
 * over it. adjustTick swaps the normal tick for that time. process routes bone snapshots through
 * ArmasVooBase when ArmasPorte.vooDePe is true for a Player.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.armas.cliente.ArmasPorte;
import com.dragonminez.champions.armas.cliente.ArmasVooBase;
import com.dragonminez.champions.duel.client.DuelCinematicClient;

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

/** Animation controller that follows the cinematic clock when one applies and captures weapon flight poses. */
public final class ChampionsCinematicAnimationController<T extends GeoAnimatable> extends AnimationController<T> {
    /**
     * Wrapped clock used by adjustTick; NaN means no cinematic time, and any finite value is used
     * directly as the tick.
     */
    private final DoubleSupplier cinematicClock;
    /**
     * Created on the first armed frame and kept afterwards; unarmed frames only call limpar on it.
     */
    private ArmasVooBase vooArmas;

    public ChampionsCinematicAnimationController(
            T animatable,
            String name,
            int transitionLength,
            AnimationStateHandler<T> animationHandler) {
        // NaN is the no-clock signal, so plain entities keep GeckoLib's own timing.
        this(animatable, name, transitionLength, animationHandler, () -> animatable instanceof Entity entity
                && (ChampionsCinematicClientState.ownsPose(entity)
                || entity instanceof LivingEntity living && ChampionsCinematicNpcPose.isNeutral(living))
                ? ChampionsCinematicClientState.animationTime(entity, Minecraft.m_91087_().m_91296_())
                : Double.NaN);
    }

    /**
     * Takes any clock source; the death-time check is layered on top of it regardless of the
     * source.
     */
    ChampionsCinematicAnimationController(
            T animatable,
            String name,
            int transitionLength,
            AnimationStateHandler<T> animationHandler,
            DoubleSupplier cinematicClock) {
        super(animatable, name, transitionLength, animationHandler);
        // A running death animation takes precedence over the supplied clock.
        this.cinematicClock = () -> {
            double death = animatable instanceof Entity entity
                    ? DuelCinematicClient.deathAnimationTime(entity)
                    : Double.NaN;
            return Double.isFinite(death) ? death : cinematicClock.getAsDouble();
        };
        // Instruction keyframes are passed on as cues only for Entity animatables; other
        // animatables drop them.
        setCustomInstructionKeyframeHandler(event -> {
            if (animatable instanceof Entity entity) {
                ChampionsCinematicClientState.animationCue(entity, event.getKeyframeData().getInstructions());
            }
        });
    }

    /**
     * Gives false before any armed frame has created the capture object; otherwise the result
     * comes from copiar.
     */
    public boolean copiarVooArmas(double[][] destino) {
        return vooArmas != null && vooArmas.copiar(destino);
    }

    @Override
    public void process(
            CoreGeoModel<T> model,
            AnimationState<T> animationState,
            Map<String, CoreGeoBone> modelRendererList,
            Map<String, BoneSnapshot> boneSnapshots,
            double seekTime,
            boolean crashWhenCantFindBone) {
        // Anything that is not a Player is never treated as armed.
        boolean armado = this.animatable instanceof Player p && ArmasPorte.vooDePe(p);
        if (!armado) {
            if (vooArmas != null) vooArmas.limpar();
            super.process(model, animationState, modelRendererList, boneSnapshots, seekTime, crashWhenCantFindBone);
            return;
        }
        if (vooArmas == null) vooArmas = new ArmasVooBase();
        // Super processes the snapshots given by vooArmas.instantaneos rather than the shared map.
        // capturar must run after super so it reads the animation, queues and easing that super
        // just updated.
        super.process(model, animationState, modelRendererList, vooArmas.instantaneos(boneSnapshots), seekTime, crashWhenCantFindBone);
        vooArmas.capturar(
                this.currentAnimation == null ? null : this.currentAnimation.animation(),
                modelRendererList,
                this.boneAnimationQueues,
                this.overrideEasingTypeFunction.apply(this.animatable),
                seekTime,
                this.transitionLength);
    }

    @Override
    protected double adjustTick(double currentTick) {
        // super.adjustTick clears this flag, so it is read before the call.
        boolean reset = this.shouldResetTick;
        double tick = super.adjustTick(currentTick);
        // Example with a 40-tick animation: a clock of 12.5 resumes at 12.5, a clock of -3 resumes
        // at 0, and a clock of 45 or NaN keeps the normal restart tick.
        if (reset && this.currentAnimation != null && getAnimationState() == State.RUNNING) {
            // On reset, resume from the cinematic clock while it still lies inside the current animation.
            double synchronized_ = this.cinematicClock.getAsDouble();
            return Double.isFinite(synchronized_) && synchronized_ < this.currentAnimation.animation().length()
                    ? Math.max(0.0, synchronized_) : tick;
        }
        // During a timed transition the ordinary tick drives the blend, so the clock is not
        // applied.
        if (reset || this.currentAnimation == null
                || (transitionLength > 0.0 && getAnimationState() == State.TRANSITIONING)) {
            return tick;
        }

        // In steady playback every frame follows the clock, and NaN falls back to the normal tick.
        double synchronized_ = this.cinematicClock.getAsDouble();
        return Double.isFinite(synchronized_) ? Math.max(0.0, synchronized_) : tick;
    }
}
