package com.dragonminez.champions.ultimates.divinas.diretor;

import net.minecraft.world.phys.Vec3;

/**
 * Keeps a camera position out of a box around a body.
 */
public final class LenteForaDoCorpo {

    private LenteForaDoCorpo() {}

    public static final double TOLERANCIA = 1.25;

    public static final double ALTURA = 1.8;
    public static final double LARGURA = 0.6;

    public static final double FOLGA = 0.8;

    public static final double RECUO = 2.0;

    private static final double TETO_DA_FOLGA = 1.6;

    /** Whether the given size is large enough for the position to be pushed out. */
    public static boolean vale(double horizontal, double vertical) {
        return horizontal > 2.25 || vertical > 0.75;
    }

    /**
     * Pushes {@code pos} out of the box around {@code fogeDe}, away from {@code casa}. Sizes of 64
     * or more leave the position unchanged.
     */
    public static Vec3 afastar(Vec3 pos, Vec3 casa, Vec3 fogeDe, double horizontal, double vertical) {
        // Positions are left alone unless a size passes vale() and both sizes are below 64.
        if (!(vale(horizontal, vertical) && horizontal < 64 && vertical < 64)) return pos;
        // Worked example: horizontal 2.7 gives 0.8 × 1.5 = 1.2. Horizontal 3.6 or more reaches the
        // cap of 1.6.
        double folga = Math.min(TETO_DA_FOLGA,
                FOLGA * Math.max(1, horizontal / ALTURA));
        double oque = vertical / 2 + folga;
        double ro = horizontal + folga;
        double f = entrou(pos, fogeDe, oque, ro, folga);
        if (f <= 0) return pos;
        // Move away from `casa` by twice the penetration depth.
        Vec3 dir = pos.m_82546_(casa);
        double h = dir.m_82553_();
        Vec3 dentro = h < 1.0E-4 ? pos : pos.m_82549_(dir.m_82490_(RECUO * f / h));
        // Keep the result from ending up just above the box's floor.
        if (dentro.f_82480_ < fogeDe.f_82480_ + 0.15) {
            dentro = new Vec3(dentro.f_82479_,
                    Math.max(pos.f_82480_, Math.min(pos.f_82480_ + f, fogeDe.f_82480_ + 0.15)),
                    dentro.f_82481_);
        }
        // The region is a vertical cylinder of radius oque around fogeDe, from folga below its y
        // to ro above it.
        return lado(dentro, dir, fogeDe, oque, ro, folga);
    }

    /** How deep the position is inside the box around {@code fogeDe}; 0 when it is outside. */
    static double entrou(Vec3 pos, Vec3 fogeDe, double oque, double ro, double folga) {
        // This is the smallest of the horizontal depth, depth below the top and depth above the
        // bottom. Any one negative gives 0.
        return Math.max(0, Math.min(oque - Math.hypot(pos.f_82479_ - fogeDe.f_82479_,
                pos.f_82481_ - fogeDe.f_82481_),
                Math.min(fogeDe.f_82480_ + ro - pos.f_82480_, pos.f_82480_ - (fogeDe.f_82480_ - folga))));
    }

    /** Moves a position still inside the box to the nearest of its top or side surface. */
    private static Vec3 lado(Vec3 pos, Vec3 dir, Vec3 casa,
                             double oque, double altura, double folga) {
        if (entrou(pos, casa, oque, altura, folga) <= 0) return pos;
        double dx = pos.f_82479_ - casa.f_82479_;
        double dz = pos.f_82481_ - casa.f_82481_;
        double hh = Math.hypot(dx, dz);
        // The top surface is closer than the side.
        if (casa.f_82480_ + altura - pos.f_82480_ < oque - hh) {
            return new Vec3(pos.f_82479_, casa.f_82480_ + altura, pos.f_82481_);
        }
        if (hh < 1.0E-3) {
            // On the axis: use the push direction instead.
            dx = dir.f_82479_;
            dz = dir.f_82481_;
            hh = Math.hypot(dx, dz);
            // If the push direction is also vertical, +X is used.
            if (hh < 1.0E-3) { dx = 1; dz = 0; hh = 1; }
        }
        return new Vec3(casa.f_82479_ + dx / hh * oque, pos.f_82480_,
                casa.f_82481_ + dz / hh * oque);
    }
}
