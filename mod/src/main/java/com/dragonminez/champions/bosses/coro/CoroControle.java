package com.dragonminez.champions.bosses.coro;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * Controlador de animação do Coro: toca o clipe publicado pelo corpo.
 *
 * Só os clipes em loop ({@code idle}, {@code canto}, {@code silencio}) repetem; os outros são tocados uma
 * vez e seguram o último quadro.
 */
final class CoroControle extends AnimationController<CoroCorpoEntity> {

    /** Clipes tocados em loop; o resto é tocado uma vez e segura o último quadro. */
    private static final Set<String> LACOS = Set.of(
            CoroCorpoEntity.IDLE, CoroCorpoEntity.CANTO, CoroCorpoEntity.SILENCIO);

    /**
     * Built once per clip name and reused on every frame. The loop or hold choice is fixed the
     * first time a name is seen.
     */
    private static final Map<String, RawAnimation> CRU = new HashMap<>();

    CoroControle(CoroCorpoEntity coro) {
        super(coro, "coro", 3, CoroControle::escolher);
    }

    private static PlayState escolher(AnimationState<CoroCorpoEntity> estado) {
        String clipe = estado.getAnimatable().clipe();
        return estado.setAndContinue(CRU.computeIfAbsent(clipe, nome ->
                LACOS.contains(nome)
                        ? RawAnimation.begin().thenLoop(nome)
                        : RawAnimation.begin().thenPlayAndHold(nome)));
    }

    /**
     * Substitui o tique da animação pelo tempo do clipe contado no relógio do cliente, para que a pose
     * siga o tempo do servidor em vez da idade local da entidade.
     */
    @Override
    protected double adjustTick(double tique) {
        // Both flags are read before the super call, so what that call changes cannot affect the
        // test below.
        boolean reiniciar = shouldResetTick;
        boolean rodando = animationState == State.RUNNING;
        double base = super.adjustTick(tique);
        if (currentAnimation == null || (reiniciar && !rodando)) return base;
        // tempoCliente is in seconds and the controller counts ticks: 1.5 s × 20 = 30 ticks.
        double real = tiqueReal(currentAnimation.animation().length(),
                animatable.tempoCliente() * 20.0, LACOS.contains(animatable.clipe()));
        if (animationState == State.TRANSITIONING) {
            // durante a transição o tique não fica abaixo da duração dela
            real = Math.max(real, transitionLength);
        }
        return real;
    }

    /**
     * Tique local do clipe. O clipe em laço dá a volta; o outro fica preso entre zero e o fim.
     */
    static double tiqueReal(double duracao, double tempo, boolean repete) {
        if (repete) {
            // The double modulo keeps negative times inside the clip: tempo -5, duracao 40 gives
            // 35. A duration of zero or less returns 0 instead of NaN.
            return duracao > 0 ? ((tempo % duracao) + duracao) % duracao : 0;
        }
        // A one-shot clip is clamped: tempo 50 with duracao 40 gives 40, and tempo -3 gives 0.
        return Math.max(0, Math.min(tempo, duracao));
    }
}
