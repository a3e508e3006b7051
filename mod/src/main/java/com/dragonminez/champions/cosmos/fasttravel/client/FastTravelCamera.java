package com.dragonminez.champions.cosmos.fasttravel.client;

import com.dragonminez.champions.cosmos.fasttravel.FastTravelTimeline;
import com.dragonminez.champions.fight.client.FightCamera;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Cinematic camera for the fast-travel sequence: the call before entering the portal, the
 * chase through the tunnel and the landing after leaving it.
 */
public final class FastTravelCamera {
    private FastTravelCamera() {}

    /** Owner token handed to {@link FightCamera}; {@link #semParede} checks identity against it. */
    private static final Object DONO = new Object();
    private static final int PRIORIDADE = 95;

    /** Whether the given camera owner is this sequence. */
    public static boolean semParede(Object dono) {
        return dono == DONO;
    }

    static void comecar(FastTravelClient.Sessao s) {
        FightCamera.direct(DONO, PRIORIDADE, (now, pt) -> plano(pt));
    }

    static void soltar() {
        FightCamera.release(DONO);
    }

    // --- enquadramentos ---

    /**
     * Orthonormal frame around a direction. The reference up is the world's Y axis, or X when
     * the direction is nearly vertical.
     *
     * @return {@code [f, u, r]}
     */
    static Vec3[] quadro(Vec3 f) {
        // The Y (or X) reference only works if f is unit length. Past |y| = 0.92 the cross product
        // with Y gets short and unstable, and at exactly vertical it is zero, so X is used
        // instead.
        Vec3 ref = Math.abs(f.f_82480_) > 0.92 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // r = f × ref and u = r × f. With a unit f, the three vectors are mutually perpendicular
        // unit vectors.
        Vec3 r = f.m_82537_(ref).m_82541_();
        Vec3 u = r.m_82537_(f).m_82541_();
        return new Vec3[]{f, u, r};
    }

    /**
     * Viewing direction for the arrival: the exit direction tilted upwards by
     * {@link #anguloDaChegada}.
     */
    static Vec3 olharDaChegada(FastTravelClient.Sessao s) {
        Vec3[] q = quadro(s.dirSaida());
        double th = Math.toRadians(anguloDaChegada(s));
        return q[0].m_82490_(Math.cos(th)).m_82549_(q[1].m_82490_(Math.sin(th))).m_82541_();
    }

    /**
     * Tilt in degrees: the planet's angular radius as seen from the glide position (50 when it
     * is unknown) plus 16, clamped to 28..85.
     */
    static double anguloDaChegada(FastTravelClient.Sessao s) {
        double limbo = 50;
        if (s.centro != null && s.glidePes != null && s.raioPlaneta > 1) {
            double d = s.glidePes.m_82554_(s.centro);
            // asin needs a ratio of at most 1, so the angle is only computed outside the planet.
            // Example: radius 100 at distance 200 gives asin(0.5) = 30°.
            if (d > s.raioPlaneta) limbo = Math.toDegrees(Math.asin(s.raioPlaneta / d));
        }
        // Examples: 30 + 16 = 46°. The unknown case gives 50 + 16 = 66°. Very close to the planet
        // the result is capped at 85, short of straight up.
        return Math.max(28, Math.min(85, limbo + 16));
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double k) {
        return a.m_82549_(b.m_82546_(a).m_82490_(k));
    }

    static FightCamera.Plan plano(float pt) {
        FastTravelClient.Sessao s = FastTravelClient.sessao();
        Minecraft mc = Minecraft.m_91087_();
        // Returns null when there is no active cinematic session, after a skip, or with no local
        // player.
        if (s == null || s.fim || !s.cine || s.pulou || mc.f_91074_ == null) return null;
        LocalPlayer p = mc.f_91074_;
        boolean rm = FightCamera.reducedMotion();
        Vec3 corpo = FastTravelClient.corpo(p, pt);
        double t = s.tv(pt);

        // --- the call: the camera stands behind and beside the hero and pushes in ---
        if (!s.entrou()) {
            Vec3[] q = quadro(s.dir);
            Vec3 f = q[0], u = q[1], r = q[2];
            // The push eases in over the first 1.42 of the timeline and then holds at 1. At full
            // push the eye is 4.0 back, 1.65 right and 0.7 up.
            double push = FastTravelTimeline.sm(0, 1.42, Math.min(t, 1.42));
            // Anchored at the hold point, raised by half the player height.
            Vec3 base = s.hold.m_82520_(0, p.m_20206_() * 0.5, 0);
            Vec3 eye = base
                    .m_82546_(f.m_82490_(4.8 - 0.8 * push))
                    .m_82549_(r.m_82490_(2.0 - 0.35 * push))
                    .m_82549_(u.m_82490_(0.95 - 0.25 * push));
            // focus moves from the hero towards the portal
            double k = 0.38 + 0.42 * FastTravelTimeline.sm(1.42, 1.86, t);
            Vec3 focus = lerp(corpo, s.portal, k);
            // FOV narrows slightly before the peak, then punches out at it
            float fov = (float) (1.0
                    - 0.05 * FastTravelTimeline.sm(1.02, 1.42, t)
                    + (rm ? 0 : 0.12 * FastTravelTimeline.soco(t, 1.42, 0.04, 0.22)));
            // The steady 0.12 tremor is cut at 1.42, where the peak's punch takes over.
            float shake = rm
                    ? 0
                    : (float) (0.90 * FastTravelTimeline.soco(t, 1.42, 0.03, 0.35)
                            + 0.12 * FastTravelTimeline.sm(1.02, 1.42, t)
                                    * (t < 1.42 ? 1 : 0));
            return new FightCamera.Plan(eye, focus, fov, 1, 1f, shake);
        }

        // --- inside the tunnel: chase-cam with a slight sway ---
        if (!s.saiu()) {
            Vec3[] q = quadro(s.dir);
            Vec3 f = q[0], u = q[1], r = q[2];
            double tt = s.tt(pt);
            Vec3 eye =
                    corpo.m_82546_(f.m_82490_(5.6)).m_82549_(u.m_82490_(1.25)).m_82549_(r.m_82490_(0.35 + (rm ? 0 : 0.25 * Math.sin(tt * 1.7))));
            Vec3 focus = corpo.m_82549_(f.m_82490_(40.0));
            return new FightCamera.Plan(
                    eye, focus, rm ? 1.06f : 1.14f, s.teleportou ? 4 : 2, 1f, rm ? 0 : 0.12f);
        }

        // --- landing: behind the hero, looking along the exit direction tilted upwards ---
        Vec3[] q = quadro(s.dirSaida());
        Vec3 m = q[0], u = q[1], r = q[2];
        double sx = s.sx(pt);
        double th = Math.toRadians(anguloDaChegada(s));
        Vec3 olhar = m.m_82490_(Math.cos(th))
                .m_82549_(u.m_82490_(Math.sin(th)))
                .m_82541_();
        // This is u rotated by the same th, so it stays perpendicular to olhar.
        Vec3 cimaDoOlhar = u.m_82490_(Math.cos(th))
                .m_82546_(m.m_82490_(Math.sin(th)))
                .m_82541_();
        // The eye sits 7.5 back along the view, 1.9 above it and 1.2 to the right.
        Vec3 atras = olhar.m_82490_(-7.5)
                .m_82549_(cimaDoOlhar.m_82490_(1.9))
                .m_82549_(r.m_82490_(1.2));
        Vec3 eye = corpo.m_82549_(atras);
        Vec3 focus = eye.m_82549_(olhar.m_82490_(40.0));
        if (!rm) {
            // Swing from in front of the hero around his right side to the spot behind him,
            // turning the aim from the hero to the arrival direction. Skipped under reduced motion.
            Vec3 frente = m.m_82490_(6.2).m_82549_(u.m_82490_(0.9)).m_82549_(r.m_82490_(2.2));
            double k = FightCamera.smoother((float) FastTravelTimeline.sm(0.22, 1.05, sx));
            // The bulge 6.5·sin(πk) is 0 at both ends and 6.5 at k = 0.5. The path therefore arcs
            // out to the right but still starts at frente and ends exactly at atras.
            Vec3 off = frente.m_82490_(1 - k).m_82549_(atras.m_82490_(k)).m_82549_(r.m_82490_(6.5 * Math.sin(Math.PI * k)));
            eye = corpo.m_82549_(off);
            Vec3 aoHeroi = corpo.m_82546_(eye).m_82541_();
            // Weighting by k² keeps the aim on the hero longer. At k = 0.5 the arrival direction
            // is only a quarter of the blend.
            Vec3 olha = aoHeroi.m_82490_(1 - k * k).m_82549_(olhar.m_82490_(k * k));
            if (olha.m_82556_() < 1e-6) olha = olhar; // degenerate blend, keep the arrival direction
            focus = eye.m_82549_(olha.m_82541_().m_82490_(40.0));
        }
        float fov = (float) (1.0 + (rm ? 0 : 0.09 * FastTravelTimeline.soco(sx, 0, 0.03, 0.28)));
        float shake = rm
                ? 0
                : (float) (0.60 * FastTravelTimeline.soco(sx, 0, 0.03, 0.30)
                        + 0.30 * FastTravelTimeline.soco(sx, 0.8, 0.03, 0.25));
        // the plan's weight fades out at the end of the landing, handing control back
        float peso = (float) (1 - FastTravelTimeline.sm(2.0, 2.4000000000000004, sx));
        return new FightCamera.Plan(eye, focus, fov, 3, peso, shake);
    }
}
