/*
 * Computes the camera position and focus for a cinematic at a given elapsed tick, from the
 * attacker, victim, axis and a scale clamped to 1–3. Frames are built around the fighters and the
 * estimated or given hand position, then chosen by fixed tick ranges. The sequence runs from an
 * impact opening to a gesture shot, a hand charge shot, a face shot, a wide shot, an orbit around
 * the victim, and a beam shot. It then moves through reveal, effort and boost framings and ends
 * back on the opening impact framing. Cuts between frames use blend, and the orbit uses hermite.
 */
package com.dragonminez.champions.combat;

import net.minecraft.world.phys.Vec3;

public final class ChampionsCinematicCameraPath {
    /**
     * A camera placement: where the camera sits and the point it looks at.
     */
    public record Frame(Vec3 position, Vec3 focus) {}
    private ChampionsCinematicCameraPath() {}

    public static Frame sample(
            double elapsed, Vec3 attacker, Vec3 victim, Vec3 axis, double scale) {
        return sample(elapsed, attacker, victim, axis, scale, null);
    }

    /** `hands`: posicao das maos, usada no plano de carga quando finita e a ate 4*s blocos
     * do atacante. Caso contrario, usa uma estimativa ao lado do corpo. */
    public static Frame sample(
            double elapsed, Vec3 attacker, Vec3 victim, Vec3 axis, double scale, Vec3 hands) {
        // Every offset below is multiplied by s, so a larger scale moves the camera out by up to
        // three times.
        double s = Math.max(1.0, Math.min(3.0, scale));
        // The horizontal perpendicular of axis, used to place the camera beside the line between
        // the fighters.
        Vec3 side = new Vec3(-axis.f_82481_, 0.0, axis.f_82479_);
        // Foco no rosto do atacante, um pouco acima da origem.
        var attackerFace = attacker.m_82520_(0.0, 0.25 * s, 0.0);
        // The horizontal direction from victim to attacker. It falls back to axis when the two
        // share the same horizontal point, so handSide stays defined.
        Vec3 handAxis = new Vec3(attacker.f_82479_ - victim.f_82479_, 0.0,
                attacker.f_82481_ - victim.f_82481_);
        handAxis = handAxis.m_82556_() < 0.0001 ? axis : handAxis.m_82541_();
        Vec3 handSide = new Vec3(-handAxis.f_82481_, 0.0, handAxis.f_82479_);
        Vec3 handOrigin = attacker.m_82549_(handSide.m_82490_(0.22 * s))
                .m_82520_(0.0, -0.3 * s, 0.0);
        // So aceita a mao informada se for finita e proxima do atacante.
        if (hands != null && Double.isFinite(hands.m_82556_())
                && hands.m_82557_(attacker) <= 16.0 * s * s) handOrigin = hands;

        // O impacto enquadra o par inteiro, nao o rosto do atingido.
        Frame impact = new Frame(victim.m_165921_(attacker, 0.45)
                .m_82549_(side.m_82490_(3.8 * s)).m_82549_(axis.m_82490_(0.6 * s))
                .m_82520_(0.0, 0.35 * s, 0.0), victim.m_165921_(attacker, 0.45));
        Frame gesture = new Frame(attacker.m_82546_(axis.m_82490_(1.4 * s))
                .m_82549_(side.m_82490_(1.4 * s)).m_82520_(0.0, 0.18 * s, 0.0),
                attackerFace);
        Frame charge = new Frame(handOrigin.m_82549_(handAxis.m_82490_(1.4 * s))
                .m_82549_(handSide.m_82490_(1.8 * s)).m_82520_(0.0, 0.08 * s, 0.0), handOrigin);
        Frame face = new Frame(attacker.m_82546_(handAxis.m_82490_(1.15 * s))
                .m_82549_(handSide.m_82490_(1.2 * s)).m_82520_(0.0, 0.25 * s, 0.0),
                attackerFace);
        Frame wide = new Frame(victim.m_82549_(side.m_82490_(7.0 * s))
                .m_82520_(0.0, 1.35 * s, 0.0), victim);
        // The blend progress (elapsed−4)/10 reaches 1 at tick 14, moving from the impact framing
        // to the gesture framing.
        if (elapsed < 30.0) return blend(impact, gesture, (elapsed - 4.0) / 10.0);
        if (elapsed < 64.0) { // carga: a camera assenta sobre as maos
            // Over ticks 30–42 the charge camera slides in along handAxis, from 0.32*s away to its
            // resting spot.
            double settle = ChampionsCinematicTimeline.smootherstep((elapsed - 30.0) / 12.0);
            return new Frame(charge.position.m_82549_(handAxis.m_82490_(
                    0.32 * s * (1.0 - settle))), charge.focus);
        }
        if (elapsed < 82.0) return blend(charge, face, (elapsed - 64.0) / 8.0);
        if (elapsed < 96.0) return blend(face, wide, (elapsed - 82.0) / 14.0);
        // Orbits from tick 96 to 141, moving from the wide position to 0.8*s further along axis.
        // The tangents lift the path at the start and drop it at the end.
        double burst = ChampionsCinematicTimeline.smootherstep((elapsed - 96.0) / 45.0);
        Vec3 orbitEnd = wide.position.m_82549_(axis.m_82490_(0.8 * s));
        Frame burstFrame = new Frame(hermite(wide.position, orbitEnd,
                axis.m_82490_(0.4 * s).m_82520_(0.0, 0.3 * s, 0.0),
                axis.m_82490_(0.4 * s).m_82520_(0.0, -0.3 * s, 0.0), burst), victim);
        if (elapsed < 141.0) return burstFrame; // orbita em torno da vitima
        Vec3 focus = victim.m_165921_(attacker, 0.34);
        // handSide is negated when its m_82526_ with side is negative, so the beam camera is
        // placed from side's half rather than flipping with the fighters' relative position.
        Vec3 beamSide = handSide.m_82526_(side) < 0.0 ? handSide.m_82490_(-1.0) : handSide;
        Frame beam = new Frame(focus.m_82549_(beamSide.m_82490_(7.7 * s))
                .m_82520_(0.0, 1.5 * s, 0.0), focus);
        // From tick 153 the shots run in order: reveal until 198, a blend to effort over 198–208,
        // effort held until 216, a blend to boost reveal over 216–232, then to the impact end over
        // 232–260, and finally back to the opening impact framing over 260–274.
        if (elapsed >= 153.0) {
            // power grows over ticks 153–260 and pushes the reveal camera outward and upward while
            // its focus drifts toward the victim.
            double power = ChampionsCinematicTimeline.smootherstep((elapsed - 153.0) / 107.0);
            Frame reveal = new Frame(beam.position.m_82549_(
                    beamSide.m_82490_(1.45 * s * power))
                    .m_82520_(0.0, 0.4 * s * power, 0.0),
                    beam.focus.m_165921_(victim, 0.12 * power));

            Frame effort = new Frame(attacker.m_82549_(beamSide.m_82490_(5.0 * s))
                    .m_82549_(handAxis.m_82490_(1.45 * s)).m_82520_(0.0, 0.58 * s, 0.0),
                    attacker.m_165921_(handOrigin, 0.28));
            Frame boostReveal = new Frame(beam.position.m_82549_(beamSide.m_82490_(1.85 * s))
                    .m_82520_(0.0, 0.52 * s, 0.0), attacker.m_165921_(victim, 0.4));
            Frame burstFocus = new Frame(boostReveal.position
                    .m_82549_(beamSide.m_82490_(0.72 * s)).m_82520_(0.0, 0.16 * s, 0.0),
                    boostReveal.focus.m_165921_(victim, 0.1));
            Frame impactEnd = new Frame(victim.m_165921_(attacker, 0.46)
                    .m_82549_(beamSide.m_82490_(4.5 * s)).m_82549_(axis.m_82490_(0.55 * s))
                    .m_82520_(0.0, 0.48 * s, 0.0), victim.m_165921_(attacker, 0.38));

            if (elapsed < 198.0) return reveal;
            if (elapsed < 208.0) return blend(reveal, effort, (elapsed - 198.0) / 10.0);
            if (elapsed < 216.0) return effort;
            if (elapsed < 232.0) return blend(effort, boostReveal, (elapsed - 216.0) / 16.0);
            if (elapsed < 260.0) return blend(boostReveal, impactEnd, (elapsed - 232.0) / 28.0);
            return blend(impactEnd, impact, (elapsed - 260.0) / 14.0);
        }
        // Between ticks 141 and 153 the orbit's final frame blends into the beam frame over 12
        // ticks.
        double t = (elapsed - 141.0) / 12.0;
        return blend(burstFrame, beam, t);
    }

    private static Frame blend(Frame a, Frame b, double progress) {
        // Eases the progress with smootherstep, then applies the same factor to both position and
        // focus so the camera and its target move together.
        double t = ChampionsCinematicTimeline.smootherstep(progress);
        return new Frame(a.position.m_165921_(b.position, t), a.focus.m_165921_(b.focus, t));
    }

    public static Vec3 hermite(Vec3 from, Vec3 to, Vec3 tangentIn, Vec3 tangentOut, double t) {
        // t is clamped to [0,1]. At t=0 the result is from and at t=1 it is to. At t=0.5 the
        // weights are 0.5 for from, 0.5 for to, 0.125 for tangentIn and −0.125 for tangentOut.
        t = Math.max(0.0, Math.min(1.0, t));
        double t2 = t * t, t3 = t2 * t;
        return from.m_82490_(2.0 * t3 - 3.0 * t2 + 1.0)
                .m_82549_(to.m_82490_(-2.0 * t3 + 3.0 * t2))
                .m_82549_(tangentIn.m_82490_(t3 - 2.0 * t2 + t))
                .m_82549_(tangentOut.m_82490_(t3 - t2));
    }
}
