/*
 * Computes a fixed 240-tick cinematic from tick constants: `attacker` and `victim` give each
 * body's position per tick, and `head` gives the dragon head's point on a precomputed path. The
 * path comes from the static block, which samples nine curve stretches into a point array with
 * cumulative arc lengths. `distance` maps ticks to arc length through three phases, the last one a
 * monotone cubic through marks taken at the stretch boundaries. A side vector is carried along the
 * path by minimal rotations and stored per 0.02 of arc length for `right`. The static fields and
 * block must run in source order, because the path and the definition read B, P96 and the marks
 * computed before them.
 */
package com.dragonminez.champions.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

/**
 * Coreografía del ultimate Dragon Fist: posiciones de atacante y víctima por tick, la ruta del
 * dragón (polilínea parametrizada por longitud de arco, con marco lateral transportado) y la
 * definición de la línea de tiempo con planos, cues y pistas escalares.
 */
public final class ChampionsDragonFistRework {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private ChampionsDragonFistRework() {}

    // ===== TIMELINE (ticks) =====
    public static final int AURA = 24;
    /**
     * These ticks serve both as cue times in `definition` and as phase boundaries in the piecewise
     * samplers, so moving one shifts both. The samplers' if-chains assume the values keep
     * increasing.
     */
    public static final int ARRANCA = 42;
    public static final int GANCHO = 50;
    public static final int POSTURA = 62;
    public static final int SOLTA = 84;
    public static final int MANIFESTA = 85;
    public static final int SOCO = 96;
    public static final int SAI = 101;
    public static final int ENROLA = 112;
    public static final int ENROLADO = 134;
    public static final int RUGIDO = 140;
    public static final int PUNHO = 150;
    public static final int SOBE = 152;
    public static final int CLIMAX = 156;
    public static final int CHAO = 178;
    public static final int RECOVERY = 200;
    public static final int DURATION = 240;
    public static final double T0 = 60.0; // inicio del avance de la cabeza por la ruta

    /**
     * ALCANCE is how far the fist sits ahead of the attacker along DIR_VOO. It places CONTATO and
     * is used by `flightFist`.
     */
    public static final double ALCANCE = 1.85, PEITO = 1.1;
    /**
     * Offset added to the hovering victim position to give P96, the point the fist reaches at
     * SOCO.
     */
    public static final Vec3 PEITO_SOCO = new Vec3(-0.06, 1.05, 0.0);
    /**
     * The victim is lifted to this point by tick 64. `hoverApex` then bobs around it until SOCO.
     */
    public static final Vec3 APICE = new Vec3(0.5, 3.9, 0.0);

    /**
     * Only its x is read: it is where the victim's fall ends, at CHAO and after.
     */
    public static final Vec3 C = new Vec3(2.8, 0.0, 0.0);
    /**
     * Samples per stretch. With nine stretches and shared joints skipped, the path has 401 + 8 ×
     * 400 = 3601 points.
     */
    private static final int PASSOS = 400;
    /**
     * POINTS and LENGTHS are parallel arrays. LENGTHS[i] is the cumulative arc length up to
     * POINTS[i], starting at 0 and never decreasing.
     */
    private static final Vec3[] POINTS;
    private static final double[] LENGTHS;

    // ===== POLILÍNEA =====

    public static final Vec3 A0 = new Vec3(-6.0, 0.0, 0.0); // atacante plantado (pre-engarce)
    /**
     * The attacker's stance from tick 61 until SOLTA, and the start of the flight toward CONTATO.
     */
    public static final Vec3 BASE = new Vec3(-3.4, 0.0, 0.0);
    public static final Vec3 POUSO = new Vec3(-2.2, 0.0, 0.0); // posición final del atacante tras el golpe

    /**
     * Relies on APICE and PEITO_SOCO being initialized above, since static fields initialize in
     * source order.
     */
    public static final Vec3 P96 = hoverApex(95.999999999).m_82549_(PEITO_SOCO);
    /**
     * Unit direction from BASE raised by 0.9 toward the struck point. It steers the flight, the
     * fist offset and the pass through the victim.
     */
    public static final Vec3 DIR_VOO = P96.m_82546_(BASE.m_82520_(0, 0.9, 0)).m_82541_();
    /**
     * Chosen so that `flightFist` at SOCO equals CONTATO + ALCANCE × DIR_VOO = P96, which puts the
     * fist exactly on the victim's struck point.
     */
    public static final Vec3 CONTATO = P96.m_82546_(DIR_VOO.m_82490_(ALCANCE));

    /**
     * The victim's knocked-back rest point: APICE pushed 0.6 further along the flight direction.
     * Its x also fixes the vertical axis of the helix and the sky spiral.
     */
    public static final Vec3 B = APICE.m_82549_(DIR_VOO.m_82490_(0.6));

    /**
     * The RIGHT table holds one entry every 0.02 of arc length, starting at arc length −2 so the
     * frame is already settled before the path begins.
     */
    private static final double FRAME_STEP = 0.02;
    private static final double FRAME_START = -2.0;
    private static final Vec3[] RIGHT;

    /**
     * Assigned last in the static block, because `definition` reads ROAR_POINT and B. `roar` and
     * `lightPower` depend on it.
     */
    public static final ChampionsUltimateDefinition DEFINITION;

    /**
     * R_ENROLA is the helix radius around the axis at B's x. It also sets q0's x offset and e6's
     * z.
     */
    public static final double R_ENROLA = 1.05, VOLTAS = 1.25;

    /**
     * Each S_ value is the arc length at the start of one stretch, in stretch order. S_FIM is the
     * total path length.
     */
    public static final double S_DESCE, S_SUBIDA, S_VOO, S_ATRAVESSA, S_VOLTA, S_ENROLA, S_EMPINA, S_RUGE, S_CEU,
            S_FIM;
    /**
     * The point where the rise ends and the roar stretch begins. The 138–150 shot is framed
     * relative to it.
     */
    public static final Vec3 ROAR_POINT;

    /**
     * Builds the camera shots, the cue list and the named scalar tracks. Each `scalar` call takes
     * (tick, value) pairs.
     */
    private static ChampionsUltimateDefinition definition() {
        ChampionsWave3UltimateChoreography.Shots shots = new ChampionsWave3UltimateChoreography.Shots()
                .shot(0, 20, -4.65, 1.3, 0.62, -4.85, 1.36, 0.5, -6.0, 1.5, 0.0, -6.0, 1.55, 0.0)
                .shot(20, 42, -9.6, 0.55, 2.7, -9.1, 0.7, 2.3, -5.6, 1.3, 0.0, -4.6, 1.4, 0.0)
                .shot(42, 50, -5.0, 1.0, 5.0, -1.7, 1.0, 4.6, -5.0, 1.0, 0.0, -0.8, 1.2, 0.0)
                .shot(50, 62, -1.9, 0.3, 2.6, -2.6, 0.45, 3.3, -0.5, 1.8, 0.0, 0.2, 3.6, 0.0)
                .shot(62, 74, BASE.f_82479_ + 0.95, 0.62, 1.55, BASE.f_82479_ + 0.85, 0.66, 1.4,
                        BASE.f_82479_ - 0.15, 0.85, 0.3, BASE.f_82479_ - 0.15, 0.88, 0.3)
                .shot(74, 84, BASE.f_82479_ + 0.8, 1.12, 1.45, BASE.f_82479_ + 0.72, 1.12, 1.32,
                        BASE.f_82479_, 1.4, 0.05, BASE.f_82479_, 1.44, 0.05)
                .shot(84, 96, -5.3, 0.45, 2.5, -2.9, 2.3, 2.9, -2.4, 1.6, 0.0, 0.1, 4.6, 0.0)
                .shot(96, 108, 3.6, 5.6, 2.6, 3.9, 5.9, 2.9, 0.8, 5.0, 0.0, 1.0, 5.2, 0.0)
                .shot(108, 138, B.f_82479_ - 4.2, B.f_82480_ - 1.7, 3.4, B.f_82479_ + 1.2, B.f_82480_ - 1.2, 5.3,
                        B.f_82479_, B.f_82480_ + 0.9, 0.0, B.f_82479_, B.f_82480_ + 1.0, 0.0)
                .shot(138, 150, ROAR_POINT.f_82479_ - 2.9, ROAR_POINT.f_82480_ - 0.15, -1.9,
                        ROAR_POINT.f_82479_ - 2.6, ROAR_POINT.f_82480_ - 0.1, -1.65,
                        ROAR_POINT.f_82479_ - 0.15, ROAR_POINT.f_82480_ - 0.45, 0.1,
                        ROAR_POINT.f_82479_ - 0.15, ROAR_POINT.f_82480_ - 0.4, 0.1)
                .shot(150, 176, POUSO.f_82479_ - 3.2, 0.5, 1.8, POUSO.f_82479_ - 3.7, 0.4, 2.1,
                        POUSO.f_82479_ + 1.6, 3.0, 0.0, B.f_82479_, 8.0, 0.0)
                .shot(176, 196, -1.6, 2.0, 9.6, -1.1, 2.6, 10.4, 1.6, 3.6, 0.0, 1.8, 3.0, 0.0)
                .shot(196, 214, POUSO.f_82479_ + 1.45, 1.42, 0.85, POUSO.f_82479_ + 1.3, 1.42, 0.72,
                        POUSO.f_82479_, 1.5, 0.0, POUSO.f_82479_, 1.52, 0.0)
                .shot(214, 240, -0.5, 1.6, 6.0, -0.3, 1.7, 5.6, 0.2, 0.9, 0.0, 0.3, 1.0, 0.0);
        // The cut cues from the shots come first. Every later `add` appends to this same list.
        List<ChampionsUltimateTimeline.Cue> cues = shots.cuts();
        // Gameplay cues at the tick constants. For CONTACT the third argument counts 0, 1, 2
        // across GANCHO, SOCO and SAI, which matches the indices `contactWeight` accepts.
        cues.add(new ChampionsUltimateTimeline.Cue(AURA, ChampionsUltimateTimeline.Kind.CHARGE, 0));
        cues.add(new ChampionsUltimateTimeline.Cue(ARRANCA, ChampionsUltimateTimeline.Kind.BOOST, 0));
        cues.add(new ChampionsUltimateTimeline.Cue(GANCHO, ChampionsUltimateTimeline.Kind.CONTACT, 0));
        cues.add(new ChampionsUltimateTimeline.Cue(SOLTA, ChampionsUltimateTimeline.Kind.RELEASE, 0));
        cues.add(new ChampionsUltimateTimeline.Cue(MANIFESTA, ChampionsUltimateTimeline.Kind.MANIFEST, 0));
        cues.add(new ChampionsUltimateTimeline.Cue(SOCO, ChampionsUltimateTimeline.Kind.CONTACT, 1));
        cues.add(new ChampionsUltimateTimeline.Cue(SAI, ChampionsUltimateTimeline.Kind.CONTACT, 2));
        cues.add(new ChampionsUltimateTimeline.Cue(CLIMAX, ChampionsUltimateTimeline.Kind.CLIMAX, 0));
        cues.add(new ChampionsUltimateTimeline.Cue(CHAO, ChampionsUltimateTimeline.Kind.IMPACT, 0));
        cues.add(new ChampionsUltimateTimeline.Cue(RECOVERY, ChampionsUltimateTimeline.Kind.RECOVERY, 0));
        // Sound cues use literal ticks, some of which equal the constants above. Changing a
        // constant does not move its sound.
        cues.add(sound(24, "aura_start", 1.0, 1.0));
        cues.add(sound(25, "ki_burning_charge", 0.85, 1.0));
        cues.add(sound(42, "champions_dash_comet", 0.85, 1.0));
        cues.add(sound(50, "critic_punch1", 1.0, 1.0));
        cues.add(sound(51, "knockback_character", 0.8, 1.0));
        cues.add(sound(64, "champions_explosion_build", 0.65, 1.0));
        cues.add(sound(84, "champions_zanzoken_tight", 0.8, 1.0));
        cues.add(sound(85, "dragon_fist", 0.75, 1.0));
        cues.add(sound(96, "champions_explosion_pop", 0.8, 1.0));
        cues.add(sound(96, "fist_punch", 1.0, 1.0));
        cues.add(sound(96, "critic_punch2", 1.0, 1.0));
        cues.add(sound(101, "champions_explosion_pop", 0.6, 1.0));
        cues.add(sound(138, "dragon_fist", 0.85, 0.9));
        cues.add(sound(148, "champions_explosion_build", 0.8, 1.0));
        cues.add(sound(156, "champions_ultimate_explosion", 1.0, 1.0));
        cues.add(sound(176, "champions_ground_impact", 0.9, 1.0));
        // The track keys are plain strings. "light.intensity" and "dragon.roar" are sampled by
        // name in `lightPower` and `roar`, so renaming one silently turns that sampler into its
        // default.
        return new ChampionsUltimateDefinition("ultimate_dragon_fist",
                new ChampionsUltimateTimeline(DURATION, cues, Map.of(
                        "fov", scalar(0.0, 0.85, 20.0, 0.88, 24.0, 1.05, 40.0, 0.95, 42.0, 1.08, 50.0, 1.0, 62.0, 0.9,
                                82.0, 0.85, 84.0, 1.08, 96.0, 1.08, 104.0, 1.0, 138.0, 0.95, 156.0, 1.08, 178.0, 1.05,
                                200.0, 1.0, 240.0, 1.0),
                        "energy", scalar(0.0, 0.2, 18.0, 0.5, 24.0, 1.1, 40.0, 0.7, 62.0, 0.8, 84.0, 1.3, 96.0, 1.5,
                                140.0, 1.2, 156.0, 1.7, 200.0, 0.3, 240.0, 0.0),
                        "light.intensity", scalar(0.0, 0.0, 24.0, 0.9, 40.0, 0.4, 84.0, 1.0, 96.0, 1.4, 140.0, 1.0,
                                156.0, 1.6, 180.0, 0.8, 200.0, 0.2, 240.0, 0.0),
                        "dragon.reveal", scalar(0.0, 0.0, 85.0, 0.0, 99.0, 1.0, 176.0, 1.0, 202.0, 0.0),
                        "fist.glow", scalar(0.0, 0.0, 62.0, 0.0, 70.0, 0.14, 82.0, 0.3, 84.0, 0.38, 86.0, 0.0),
                        "shockwave.radius", scalar(0.0, 0.0, 24.0, 0.3, 30.0, 2.6, 34.0, 0.0, 84.0, 0.3, 89.0, 2.2,
                                92.0, 0.0),
                        "impact.radius", scalar(0.0, 0.0, 95.9, 0.0, 96.0, 0.5, 99.0, 1.3, 103.0, 0.0),
                        "explosion.radius", scalar(0.0, 0.0, 155.9, 0.0, 156.0, 0.5, 161.0, 1.9, 167.0, 2.2,
                                172.0, 1.6, 178.0, 0.0),
                        "sky.light", scalar(0.0, 0.0, 172.0, 0.0, 182.0, 1.0, 208.0, 1.0, 222.0, 0.0),
                        "dragon.roar", scalar(0.0, 0.0, 136.0, 0.0, 140.0, 1.0, 148.0, 1.0, 153.0, 0.0)),
                        shots.tracks()),
                "ult.dragon_fist_rework", "ult.dragon_fist_rework_reaction", 16.0,
                new ChampionsUltimateDefinition.DragonVisuals(1.0, 30.0));
    }

    // ===== SAMPLERS =====

    private static Vec3 hoverApex(double t) {
        // A vertical bob of ±0.1 with a 32-tick period. The phase is zero at tick 64, so the lift
        // in `victim` hands over with no jump.
        return APICE.m_82520_(0, 0.1 * Math.sin(Math.PI * (t - 64.0) / 16.0), 0);
    }

    /**
     * The victim moves in the x–y plane only; z is always 0. Each branch starts where the previous
     * one ends.
     */
    public static Vec3 victim(double t) {
        // NaN or infinite ticks are treated as tick 0, which returns the origin.
        if (!Double.isFinite(t)) {
            t = 0;
        }
        if (t < 44.0) {
            return Vec3.f_82478_;
        }
        // A small −0.05 x dip that eases in over 44–49 and back out over 49–50.
        if (t < GANCHO) {
            return new Vec3(-0.05 * pr(t, 44.0, 49.0) * (1 - pr(t, 49.0, GANCHO)), 0, 0);
        }
        if (t < 64.0) {
            // u runs over 14 ticks. x uses a quadratic ease-out and y a cubic one, so both reach
            // APICE at tick 64. For example, u = 0.5 gives x at 0.75 and y at 0.875 of APICE.
            double u = c01((t - GANCHO) / 14.0), e = 1 - (1 - u) * (1 - u) * (1 - u); // ease-out
            return new Vec3(APICE.f_82479_ * (1 - (1 - u) * (1 - u)), APICE.f_82480_ * e, 0);
        }
        if (t < SOCO) {
            return hoverApex(t);
        }
        if (t < 106.0) {
            // Starts from the hover position at SOCO and eases cubically to B over 10 ticks.
            double u = c01((t - SOCO) / 10.0), e = 1 - (1 - u) * (1 - u) * (1 - u);
            return hoverApex(SOCO).m_165921_(B, e);
        }
        if (t < SOBE) {
            // A ±0.035 tremble around B until SOBE.
            return B.m_82520_(0, 0.035 * Math.sin((t - 106.0) * 0.9), 0);
        }
        Vec3 b1 = B.m_82520_(0.3, 0.4, 0); // catapulta
        if (t < 158.0) {
            // Starts from the tremble value frozen at SOBE, so there is no jump, and eases to b1
            // by tick 158.
            return B.m_82520_(0, 0.035 * Math.sin((SOBE - 106) * 0.9), 0).m_165921_(b1, pr(t, SOBE, 158.0));
        }
        if (t < CHAO) {
            // x goes linearly from b1 to C while y falls as b1.y × (1 − u²). At u = 0.5, y is 0.75
            // × b1.y, and at tick 178 it is 0.
            double u = (t - 158.0) / 20.0;
            return new Vec3(b1.f_82479_ + (C.f_82479_ - b1.f_82479_) * u, b1.f_82480_ * (1 - u * u), 0);
        }
        // One 0.22 half-sine bounce over CHAO..CHAO+6, then the victim rests on the ground at C.
        return new Vec3(C.f_82479_, t < CHAO + 6 ? 0.22 * Math.sin(Math.PI * (t - CHAO) / 6.0) : 0, 0);
    }

    /**
     * Every branch ends at the next branch's start. For example, at ARRANCA+19 = 61 the arc
     * reaches x = −0.4 + (−3.4 + 0.4) = −3.4 and y = 0, which is BASE.
     */
    public static Vec3 attacker(double t) {
        if (!Double.isFinite(t)) {
            t = 0;
        }
        if (t < ARRANCA) {
            return A0;
        }
        // Dashes x from −6 to −0.55 over 7 ticks, with a 0.15 half-sine hop.
        if (t < ARRANCA + 7) {
            double u = pr(t, ARRANCA, ARRANCA + 7);
            return new Vec3(A0.f_82479_ + (-0.55 - A0.f_82479_) * u, 0.15 * Math.sin(Math.PI * u), 0);
        }
        if (t < ARRANCA + 11) {
            return new Vec3(-0.55, 0, 0).m_165921_(new Vec3(-0.4, 0.9, 0), pr(t, ARRANCA + 7, ARRANCA + 11));
        }
        if (t < ARRANCA + 19) {
            // Smootherstep moves x toward BASE, while y descends from 0.9 with an added 0.7 arc
            // that dies out as u reaches 1.
            double u = c01((t - (ARRANCA + 11)) / 8.0), e = ChampionsCinematicTimeline.smootherstep(u);
            return new Vec3(-0.4 + (BASE.f_82479_ + 0.4) * e, 0.9 * (1 - u) + 0.7 * Math.sin(Math.PI * u) * (1 - u), 0);
        }
        if (t < SOLTA) {
            return BASE;
        }
        if (t < SOCO) {
            // Moves along the straight line from BASE to CONTATO using the quadratic `flight`
            // progress.
            return BASE.m_165921_(CONTATO, flight(t));
        }
        Vec3 p0 = CONTATO.m_82549_(DIR_VOO.m_82490_(0.15)); // tras el golpe: leve empuje y vuelta a POUSO
        if (t < SOCO + 8) {
            // A 0.15 push past CONTATO along DIR_VOO, eased over ticks 98–102. It ends at p0.
            return CONTATO.m_82549_(DIR_VOO.m_82490_(0.15 * pr(t, SOCO + 2, SOCO + 6)));
        }
        if (t < SOCO + 26) {
            // A cubic curve from p0 up and back to POUSO, taking 18 ticks from SOCO+8.
            return bezier(p0, p0.m_82520_(-0.9, 0.5, 0), POUSO.m_82520_(0, 1.6, 0), POUSO,
                    pr(t, SOCO + 8, SOCO + 26));
        }
        return POUSO;
    }

    // Progreso del vuelo entre SOLTA y SOCO (aceleración cuadrática).
    public static double flight(double t) {
        // Clamped to 0..1. For example, t = 90 gives u = 6/12 = 0.5, which returns 0.25. It is 0
        // at SOLTA and 1 at SOCO.
        double u = c01((t - SOLTA) / (SOCO - SOLTA));
        return u * u;
    }

    // Puño del atacante: a ALCANCE por delante en la dirección del vuelo.
    public static Vec3 flightFist(double t) {
        // The static block samples this at SOLTA, when the attacker is still at BASE, to end the
        // climb stretch at the fist.
        return attacker(t).m_82549_(DIR_VOO.m_82490_(ALCANCE));
    }

    public static Vec3 impact() {
        // One unit above the victim at CLIMAX. That tick falls in the SOBE..158 easing toward b1.
        return victim(CLIMAX).m_82520_(0, 1, 0);
    }

    /**
     * Indices 0 to 2 give weights 0.10, 0.20 and 0.10. Any other index gives 0.
     */
    public static double contactWeight(int passIndex) {
        switch (passIndex) {
            case 0:
                return 0.10;
            case 1:
                return 0.20;
            case 2:
                return 0.10;
            default:
                return 0;
        }
    }

    // ===== PERFIL DE DISTANCIA =====
    public static double distance(double t) {
        // Piecewise arc length: 0 before T0, then linear up to S_VOO at SOLTA, then the quadratic
        // `flight` up to S_ATRAVESSA at SOCO, then the cubic. Each joint matches in value.
        if (!Double.isFinite(t)) {
            t = 0;
        }
        if (t <= SOLTA) {
            // For example, t = 72 gives (72 − 60)/24 = 0.5, so the head is halfway to S_VOO.
            return S_VOO * c01((t - T0) / (SOLTA - T0));
        }
        if (t <= SOCO) {
            return S_VOO + (S_ATRAVESSA - S_VOO) * flight(t);
        }
        // At tick 96 the cubic returns S_ATRAVESSA, which continues the flight phase. Past tick
        // 200 its linear extension is capped at S_FIM.
        return Math.min(S_FIM, pchip(t));
    }

    // Cabeza del dragón en el tick t.
    public static Vec3 head(double t) {
        return onPath(distance(t));
    }

    /**
     * Negative s extends the path in a straight line backward from its first point, along the
     * direction toward the point 0.05 ahead. `smoothTangent` and the frame start at −2 rely on
     * this.
     */
    public static Vec3 point(double s) {
        if (s >= 0) {
            return onPath(s);
        }
        Vec3 p0 = onPath(0), t0 = onPath(0.05).m_82546_(p0).m_82541_();
        return p0.m_82549_(t0.m_82490_(s));
    }

    /**
     * Clamps s to the path's ends, then finds the pair of samples around s and interpolates
     * between them linearly.
     */
    private static Vec3 onPath(double s) {
        if (s <= 0) {
            return POINTS[0];
        }
        if (s >= S_FIM) {
            return POINTS[POINTS.length - 1];
        }
        int lo = 0, hi = LENGTHS.length - 1; // búsqueda binaria (LENGTHS es creciente)
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (LENGTHS[mid] <= s) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        // Two consecutive samples can be equal, which makes span 0. Dividing by 1 in that case
        // avoids NaN and returns POINTS[lo].
        double span = LENGTHS[hi] - LENGTHS[lo];
        return POINTS[lo].m_165921_(POINTS[hi], (s - LENGTHS[lo]) / (span == 0 ? 1 : span));
    }

    /**
     * A central chord over ±1.4 of arc length smooths out kinks at joints. c is held just below
     * S_FIM, so near the end the forward point clamps to the last sample. A very short chord falls
     * back to a ±0.001 chord.
     */
    public static Vec3 smoothTangent(double s) {
        double c = Math.min(s, S_FIM - 0.001);
        Vec3 chord = point(c + 1.4).m_82546_(point(c - 1.4));
        return chord.m_82556_() < 1e-6 ? point(c + 0.001).m_82546_(point(c - 0.001)).m_82541_() : chord.m_82541_();
    }

    public static Vec3 right(double s) {
        // Picks the nearest table entry; for example, s = 1.0 gives index (1 + 2)/0.02 = 150,
        // clamped to the table. It then removes the entry's component along the current tangent
        // and normalizes, so the result is perpendicular to `smoothTangent(s)`.
        int i = (int) Math.max(0, Math.min(RIGHT.length - 1, Math.round((s - FRAME_START) / FRAME_STEP)));
        Vec3 tg = smoothTangent(s);
        Vec3 rt = RIGHT[i];
        return rt.m_82546_(tg.m_82490_(rt.m_82526_(tg))).m_82541_();
    }

    public static final double[] TRAIL_WINDOW = new double[] {42.0, 50.0, 1.5, 3.0, 4.5};

    /**
     * The fade-in and fade-out times both scale with sectionDistancePx. For example, 0 gives a
     * fade-in over 84.5–87 and a fade-out over 176–182.
     */
    public static double reveal(double sectionDistancePx, double t) {
        double arrive = MANIFESTA + 13.0 * sectionDistancePx / 211.25;
        double leave = 176.0 + 20.0 * sectionDistancePx / 211.25;
        return pr(t, arrive - 0.5, arrive + 2.0) * (1.0 - pr(t, leave, leave + 6.0));
    }

    public static double roar(double t) {
        // Returns 0 where the track has no value.
        return DEFINITION.timeline().sample("dragon.roar", t, 0.0);
    }

    /**
     * The lock is 1 before SOLTA and fades to 0 over SOLTA+2..+6. It rises back to 1 over
     * SOCO−4..SOCO, then fades out by SOCO+4. The max keeps whichever term is larger.
     */
    public static double fistLock(double t) {
        // Ancla el puño a la ruta: se suelta tras SOLTA y vuelve a fijarse alrededor de SOCO.
        if (!Double.isFinite(t) || t < SOLTA) {
            return 1.0;
        }
        return Math.max(1.0 - pr(t, SOLTA + 2.0, SOLTA + 6.0), pr(t, SOCO - 4.0, SOCO)
                * (1.0 - pr(t, SOCO, SOCO + 4.0)));
    }

    /**
     * Adds the rendered-minus-authored fist offset to the path point, scaled by the lock. At lock
     * 0 the result is the path point itself.
     */
    public static Vec3 anchored(double t, Vec3 pathPoint, Vec3 renderedFist, Vec3 authoredFist) {
        return pathPoint.m_82549_(renderedFist.m_82546_(authoredFist).m_82490_(fistLock(t)));
    }

    /**
     * Takes the largest of eight pulses rather than their sum, so overlapping pulses never stack.
     * The strongest is 1.0 around SOBE+4 = 156.
     */
    public static double impactPulse(double t) {
        if (!Double.isFinite(t)) {
            return 0;
        }
        double v = pulse(t, AURA, 8, 0.30);
        v = Math.max(v, pulse(t, GANCHO, 7, 0.60));
        v = Math.max(v, pulse(t, SOLTA, 6, 0.35));
        v = Math.max(v, pulse(t, SOCO, 9, 0.80));
        v = Math.max(v, pulse(t, SAI, 7, 0.50));
        v = Math.max(v, pulse(t, RUGIDO, 8, 0.30));
        v = Math.max(v, pulse(t, SOBE + 4, 14, 1.00));
        return Math.max(v, pulse(t, CLIMAX + 22, 8, 0.45));
    }

    public static double lightPower(double t) {
        if (!Double.isFinite(t)) {
            return 0;
        }
        double curve = Math.max(0, Math.min(1, DEFINITION.timeline().sample("light.intensity", t, 0.0)));
        // A Gaussian bump peaking at 0.18 on CLIMAX with width 9. For example, t = 165 gives 0.18
        // × e^−1 ≈ 0.066. It is zeroed beyond 60 ticks away, and the total is capped at 1.
        double climax = Math.abs(t - CLIMAX) > 3.0 * 20.0 ? 0.0 : 0.18 * Math.exp(-Math.pow((t - CLIMAX) / 9.0, 2));
        return Math.min(1.0, curve + climax);
    }

    // ===== HELPERS =====

    public static double pr(double t, double a, double b) {
        // This branch is a hard step: it returns 0 when t is below a and 1 otherwise. A NaN t
        // fails the comparison and so returns 1.
        if (!Double.isFinite(t) || b <= a) {
            return t < a ? 0 : 1;
        }
        return ChampionsCinematicTimeline.smootherstep((t - a) / (b - a));
    }

    private static double c01(double u) {
        return Math.max(0, Math.min(1, u));
    }

    /**
     * Rises to `amount` within 0.55 ticks after `at`, then eases back to 0 by `at` + window.
     */
    private static double pulse(double t, double at, double window, double amount) {
        return amount * pr(t, at, at + 0.55) * (1 - pr(t, at + 0.55, at + window));
    }

    /**
     * A cubic Bézier in Bernstein form, with the parameter clamped to 0..1 so the result stays
     * between the endpoints.
     */
    private static Vec3 bezier(Vec3 s, Vec3 c1, Vec3 c2, Vec3 e, double t) {
        double u = c01(t), v = 1 - u;
        return s.m_82490_(v * v * v).m_82549_(c1.m_82490_(3 * v * v * u))
                .m_82549_(c2.m_82490_(3 * v * u * u)).m_82549_(e.m_82490_(u * u * u));
    }

    // Hermite cúbico monótono (pendientes de Fritsch-Carlson): interpola la distancia sin overshoot.
    private static final double[] PCHIP_X, PCHIP_Y, PCHIP_M;

    /**
     * xs must strictly increase, because h is a divisor. The endpoints take the one-sided secant
     * slope. Interior knots take 0 when the neighbouring secants differ in sign or one is zero,
     * which keeps the curve monotone, and otherwise a weighted harmonic mean.
     */
    private static double[] pchipSlopes(double[] xs, double[] Y) {
        int n = xs.length;
        double[] h = new double[n - 1], dl = new double[n - 1];
        double[] m = new double[n];
        for (int i = 0; i < n - 1; i++) {
            h[i] = xs[i + 1] - xs[i];
            dl[i] = (Y[i + 1] - Y[i]) / h[i];
        }
        for (int i = 0; i < n; i++) {
            if (i == 0) {
                m[i] = dl[0];
            } else if (i == n - 1) {
                m[i] = dl[n - 2];
            } else if (dl[i - 1] * dl[i] <= 0) {
                m[i] = 0;
            } else {
                // With equal spacing and secants 1 and 3, w1 = w2 = 3h and m = 6h / (3h + h) =
                // 1.5, which lies between the two secants.
                double w1 = 2 * h[i] + h[i - 1], w2 = h[i] + 2 * h[i - 1];
                m[i] = (w1 + w2) / (w1 / dl[i - 1] + w2 / dl[i]);
            }
        }
        return m;
    }

    private static double pchip(double x) {
        double[] xs = PCHIP_X, Y = PCHIP_Y, m = PCHIP_M;
        int n = xs.length;
        // Below the first knot the value is flat. Above the last it extends linearly along the end
        // slope, and `distance` caps that at S_FIM.
        if (x <= xs[0]) {
            return Y[0];
        }
        if (x >= xs[n - 1]) {
            return Y[n - 1] + m[n - 1] * (x - xs[n - 1]);
        }
        int i = 0;
        // A linear scan is enough for nine knots. The earlier checks keep x within the knot range,
        // so i + 1 never runs past the end.
        while (x > xs[i + 1]) {
            i++;
        }
        // The cubic Hermite basis on the unit interval, with the slopes scaled by the interval
        // width h.
        double h = xs[i + 1] - xs[i], t = (x - xs[i]) / h, t2 = t * t, t3 = t2 * t;
        return (2 * t3 - 3 * t2 + 1) * Y[i] + (t3 - 2 * t2 + t) * h * m[i]
                + (-2 * t3 + 3 * t2) * Y[i + 1] + (t3 - t2) * h * m[i + 1];
    }

    /**
     * Sound ids are namespaced by prefixing the mod's resource namespace. The volume and pitch are
     * narrowed to float.
     */
    private static ChampionsUltimateTimeline.Cue sound(int tick, String id, double volume, double pitch) {
        return new ChampionsUltimateTimeline.Cue(tick, ChampionsUltimateTimeline.Kind.SOUND, 0,
                "dragonminez:" + id, (float) volume, (float) pitch);
    }

    /**
     * Reads its arguments as (tick, value) pairs. With an odd count, the last value is dropped by
     * the integer division.
     */
    private static ChampionsUltimateTimeline.ScalarTrack scalar(double... points) {
        ChampionsUltimateTimeline.Key[] keys = new ChampionsUltimateTimeline.Key[points.length / 2];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = new ChampionsUltimateTimeline.Key(
                    points[i * 2], points[i * 2 + 1], ChampionsUltimateTimeline.Easing.SMOOTH);
        }
        return new ChampionsUltimateTimeline.ScalarTrack(keys);
    }

    // Construye la ruta del dragón por tramos, su longitud de arco, el perfil de distancia y el
    // marco lateral transportado a lo largo de la ruta.
    static {
        // `attacker(SOLTA)` is still BASE, so f84 is the fist position when the dragon is
        // released.
        Vec3 f84 = flightFist(SOLTA);
        Vec3 k = P96.m_82549_(DIR_VOO.m_82490_(0.1));
        Vec3 x = P96.m_82549_(DIR_VOO.m_82490_(3.0));
        // The vertical axis for the helix and the spiral, at B's x with z = 0.
        Vec3 eixo = new Vec3(B.f_82479_, 0.0, 0.0);
        double yB = B.f_82480_;
        // Mostly along −z. It is scaled by 0.65·sin²(πu), which is 0 at both ends of the flight
        // stretch, so the bulge leaves the joints at f84 and k unchanged.
        Vec3 ladoVoo = new Vec3(0.0, 0.15, -1.0).m_82541_();
        Vec3 qa = BASE.m_82520_(-3.2, 5.6, 2.4);
        Vec3 qb = BASE.m_82520_(-1.3, 0.75, 0.35);
        Vec3 q0 = new Vec3(eixo.f_82479_ + R_ENROLA, yB + 0.25, 0.0);
        // The control point is set 1.6 back along dq0, so the return curve reaches q0 heading
        // along dq0, into the helix.
        Vec3 dq0 = new Vec3(0.0, 0.15278874536821951, 1.0).m_82541_();
        Vec3 e6 = new Vec3(eixo.f_82479_, yB + 1.45, R_ENROLA);
        Vec3 r = new Vec3(eixo.f_82479_ - 0.55, yB + 2.75, 0.35);
        Vec3 dr = new Vec3(-1.0, -0.35, -0.25).m_82541_();
        Vec3 r2 = r.m_82549_(dr.m_82490_(0.3));
        ROAR_POINT = r;
        // r2's angle and radius around the axis. The sky spiral starts from them, so its u = 0
        // point equals r2.
        double aR2 = Math.atan2(r2.f_82481_, r2.f_82479_ - eixo.f_82479_);
        double rR2 = Math.hypot(r2.f_82481_, r2.f_82479_ - eixo.f_82479_);
        // The stretches run in the order of the S_ marks. Each one's u = 0 point coincides with
        // the previous one's u = 1 point. This lets the sampling loop skip duplicates and keeps
        // the arc length continuous.
        List<DoubleFunction<Vec3>> stretches = List.of(
                // descenso hasta cerca de la base
                u -> bezier(qa, qa.m_82520_(1.6, -1.2, -0.8), qb.m_82492_(1.2, 0.0, 0.0), qb, u),
                // subida hasta el puño al soltar
                u -> bezier(qb, qb.m_82520_(0.9, 0.0, 0.0), f84.m_82546_(DIR_VOO.m_82490_(0.7)), f84, u),
                // vuelo con desvío lateral
                u -> f84.m_165921_(k, u)
                        .m_82549_(ladoVoo.m_82490_(0.65 * Math.pow(Math.sin(Math.PI * u), 2.0))),
                // atraviesa a la víctima
                u -> k.m_165921_(x, u),
                // vuelta hacia el enrollado
                u -> bezier(x, x.m_82549_(DIR_VOO.m_82490_(1.4)), q0.m_82546_(dq0.m_82490_(1.6)), q0, u),
                // hélice alrededor de la víctima
                u -> {
                    // At u = 0 this is q0: x = eixo.x + R_ENROLA, y = yB + 0.25, z = 0. Over the
                    // stretch the helix rises 1.2.
                    double a = 7.853981633974483 * u;
                    return new Vec3(eixo.f_82479_ + R_ENROLA * Math.cos(a), yB + 0.25 + 1.2 * u,
                            eixo.f_82481_ + R_ENROLA * Math.sin(a));
                },
                // se empina hasta el punto del rugido
                u -> bezier(e6, e6.m_82520_(-0.6, 0.6, 0.0), r.m_82546_(dr.m_82490_(0.7)), r, u),
                // rugido
                u -> r.m_165921_(r2, u),
                // espiral hacia el cielo
                u -> {
                    // Over the stretch the radius grows by 1 and the height by 13·u^1.3.
                    double a = aR2 + 8.79645943005142 * u;
                    double rr = rR2 + u;
                    return new Vec3(eixo.f_82479_ + rr * Math.cos(a), r2.f_82480_ + 13.0 * Math.pow(u, 1.3),
                            rr * Math.sin(a));
                });
        List<Vec3> points = new ArrayList<>();
        List<Double> lengths = new ArrayList<>();
        double[] marks = new double[stretches.size()];
        for (int s = 0; s < stretches.size(); s++) {
            // This is the index of the stretch's first point, shared with the previous stretch's
            // last point, so marks[s] is the arc length where stretch s begins.
            int markIndex = points.isEmpty() ? 0 : points.size() - 1;
            // tras el primer tramo se omite el punto inicial, que coincide con el final del anterior
            for (int i = points.isEmpty() ? 0 : 1; i <= PASSOS; i++) {
                Vec3 p = stretches.get(s).apply(i / (double) PASSOS);
                // Each added length is the straight-line distance to the previous sample, so the
                // arc length is the length of the sampled path. The first point starts at 0.
                lengths.add(points.isEmpty() ? 0.0
                        : lengths.get(lengths.size() - 1) + p.m_82554_(points.get(points.size() - 1)));
                points.add(p);
            }
            marks[s] = lengths.get(markIndex);
        }
        POINTS = points.toArray(Vec3[]::new);
        LENGTHS = lengths.stream().mapToDouble(Double::doubleValue).toArray();
        S_DESCE = marks[0];
        S_SUBIDA = marks[1];
        S_VOO = marks[2];
        S_ATRAVESSA = marks[3];
        S_VOLTA = marks[4];
        S_ENROLA = marks[5];
        S_EMPINA = marks[6];
        S_RUGE = marks[7];
        S_CEU = marks[8];
        S_FIM = LENGTHS[LENGTHS.length - 1];
        // The ticks are chosen to match phases: the head starts returning at 104, enters the helix
        // at ENROLA (112), rears up at ENROLADO (134) and is 42% into the sky spiral at 170.
        PCHIP_X = new double[] {96.0, 98.0, 104.0, 112.0, 134.0, 142.0, 152.0, 170.0, 200.0};
        PCHIP_Y = new double[] {S_ATRAVESSA, S_ATRAVESSA + 0.25, S_VOLTA, S_ENROLA, S_EMPINA, S_RUGE,
                S_RUGE + 0.27, S_CEU + (S_FIM - S_CEU) * 0.42, S_FIM};
        PCHIP_M = pchipSlopes(PCHIP_X, PCHIP_Y);

        // Marco lateral por transporte paralelo: gira "right" con la rotación mínima entre tangentes
        // consecutivas (fórmula de Rodrigues) y lo reortogonaliza en cada paso.
        List<Vec3> table = new ArrayList<>();
        // The tangent at −2 comes from the straight backward extension in `point`, so the initial
        // side vector follows the path's start direction.
        Vec3 previous = smoothTangent(FRAME_START);
        Vec3 seed = previous.m_82537_(new Vec3(0.0, 0.0, 1.0));
        // Crossing with +z degenerates when the tangent is close to z. Below a magnitude of 0.03
        // the code crosses with +y instead.
        Vec3 right = (seed.m_82553_() < 0.03 ? previous.m_82537_(new Vec3(0.0, 1.0, 0.0)) : seed).m_82541_();
        // Enough entries to cover arc lengths from −2 to slightly past S_FIM. Larger s clamps to
        // the last entry in `right`.
        int count = (int) Math.floor((S_FIM + FRAME_STEP - FRAME_START) / FRAME_STEP) + 1;
        for (int i = 0; i < count; i++) {
            Vec3 forward = smoothTangent(FRAME_START + i * FRAME_STEP);
            Vec3 axis = previous.m_82537_(forward);
            double sine = axis.m_82553_();
            double cosine = Math.max(-1.0, Math.min(1.0, previous.m_82526_(forward)));
            // The rotation is skipped when consecutive tangents are nearly parallel, since its
            // axis would be undefined. The reprojection below still runs.
            if (sine > 1e-07) {
                axis = axis.m_82490_(1.0 / sine);
                double angle = Math.atan2(sine, cosine);
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                right = right.m_82490_(cos).m_82549_(axis.m_82537_(right).m_82490_(sin))
                        .m_82549_(axis.m_82490_(axis.m_82526_(right) * (1.0 - cos)));
            }
            // Removes any drift along the new tangent and renormalizes, so each stored vector is a
            // unit vector perpendicular to the tangent at its sample.
            right = right.m_82546_(forward.m_82490_(right.m_82526_(forward))).m_82541_();
            table.add(right);
            previous = forward;
        }
        RIGHT = table.toArray(Vec3[]::new);
        // Must come after ROAR_POINT and B are set. The shots read their coordinates, and an
        // unassigned static final would be read as its default of null.
        DEFINITION = definition();
    }

}
