package com.dragonminez.champions.ultimates.divinas.diretor;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Where the two fighters stand, and how they turn, when they meet.
 */
public final class Encontro {

    private Encontro() {}

    public static final double INCLINA = 0.5;
    /** Maximum horizontal step of each anchor point. */
    public static final double ANDA = 1.2;
    /** Maximum vertical lift of an anchor point. */
    public static final double SOBE = 0.6;

    public static final double BRACO_PX = Math.sqrt(101.0);

    /**
     * Where each fighter's anchor point moves for the meeting, and where the two arms meet.
     *
     * @param deslocaA how far the caster's anchor point moves
     * @param deslocaV likewise, the target's anchor point
     * @param bracoA   unit direction from the caster's moved anchor towards the meeting point
     * @param bracoV   unit direction from the target's moved anchor towards the meeting point
     * @param folga    distance between the two reach points
     */
    public record Solucao(Vec3 ponto, Vec3 deslocaA, Vec3 deslocaV, Vec3 bracoA, Vec3 bracoV, double folga) {}

    /**
     * The meeting point (midpoint of both reach points) and each anchor point's step.
     * {@code referencia} gives the direction when the two stand on the same vertical line.
     */
    public static Solucao resolver(Vec3 pA, Vec3 pV, double alturaA, double alturaV, Vec3 referencia) {
        Vec3 delta = pV.m_82546_(pA);
        // No horizontal separation: use the horizontal part of `referencia` as direction.
        double h0 = Math.hypot(delta.f_82479_, delta.f_82481_);
        Vec3 dir0 = h0 < 1.0E-4
                ? Ponto.unitario(new Vec3(referencia.f_82479_, 0, referencia.f_82481_), new Vec3(1, 0, 0))
                : new Vec3(delta.f_82479_ / h0, 0, delta.f_82481_ / h0);
        // The lower fighter rises by the height gap beyond the mean height, capped at SOBE.
        double gy = delta.f_82480_;
        double meio = (alturaA + alturaV) * 0.5;
        // Worked example: heights 1.8 and 1.8 with gy = 2.5 give meio 1.8 and an excess of 0.7,
        // capped to 0.6. The caster is lower, so upA = 0.6.
        double sobe = Math.min(SOBE, Math.max(0, Math.abs(gy) - meio));
        double upA = gy > 0 ? sobe : 0;
        double upV = gy < 0 ? sobe : 0;
        // The lift shrinks the gap in either direction: 2.5 - 0.6 leaves rem = 1.9.
        double rem = gy - upA + upV;
        // The remaining height gap is split in proportion to the heights, each within half its own height.
        double yA = Roteiro.lim(rem * alturaA / (alturaA + alturaV), -alturaA * 0.5, alturaA * 0.5);
        double yV = Roteiro.lim(-rem * alturaV / (alturaA + alturaV), -alturaV * 0.5, alturaV * 0.5);
        // |yA| is at most half the height, so the root is never negative for non-negative heights.
        // For 1.8 and 0.9 the reach is about 1.56.
        double raA = Math.sqrt(alturaA * alturaA - yA * yA);
        double raV = Math.sqrt(alturaV * alturaV - yV * yV);
        // Each fighter covers half of the remaining horizontal gap, capped at ANDA.
        double cA = Roteiro.lim((h0 - (raA + raV)) * 0.5, -ANDA, ANDA);
        Vec3 deslocaA = dir0.m_82490_(cA).m_82520_(0, upA, 0);
        Vec3 deslocaV = dir0.m_82490_(-cA).m_82520_(0, upV, 0);
        Vec3 ancoraA = pA.m_82549_(deslocaA);
        Vec3 ancoraV = pV.m_82549_(deslocaV);
        Vec3 maoA = ancoraA.m_82549_(dir0.m_82490_(raA)).m_82520_(0, yA, 0);
        Vec3 maoV = ancoraV.m_82549_(dir0.m_82490_(-raV)).m_82520_(0, yV, 0);
        Vec3 ponto = maoA.m_165921_(maoV, 0.5);
        return new Solucao(ponto, deslocaA, deslocaV, Ponto.unitario(ponto.m_82546_(ancoraA), dir0),
                Ponto.unitario(ponto.m_82546_(ancoraV), dir0.m_82490_(-1)), maoA.m_82554_(maoV));
    }

    /** Euler angles (x, y, z) of {@code q} for a Z-Y-X rotation order, in radians. */
    public static Vector3f zyx(Quaternionf q) {
        double st = 2 * ((double) q.w * q.y - (double) q.z * q.x);
        // Rounding can push st just past ±1, outside the domain of asin, so it is clamped to ±π/2.
        float y = (float) (Math.abs(st) >= 1 ? Math.copySign(Math.PI / 2, st) : Math.asin(st));
        float x, z;
        if (Math.abs(st) > 0.9999995) {
            // Gimbal lock: fold the whole remaining rotation into z.
            x = 0;
            z = (float) Math.atan2(-2 * (q.x * q.y - q.w * q.z), 1 - 2 * (q.x * q.x + q.z * q.z));
        } else {
            x = (float) Math.atan2(2 * (q.w * q.x + q.y * q.z), 1 - 2 * (q.x * q.x + q.y * q.y));
            z = (float) Math.atan2(2 * (q.w * q.z + q.x * q.y), 1 - 2 * (q.y * q.y + q.z * q.z));
        }
        return new Vector3f(x, y, z);
    }

    /**
     * Turns the local rotation ({@code wx, wy, wz}) under {@code base} so that {@code aponta} points
     * at {@code alvo}; {@code t} blends from the original rotation (0) to the full turn (1).
     * Returns the original angles when either direction is degenerate.
     */
    public static Vector3f giro(Quaternionf base, float wx, float wy, float wz, Vector3f aponta, Vector3f alvo, float t) {
        // The angles go in as (z, y, x), matching the order that zyx() reads back.
        Quaternionf loja = new Quaternionf().rotationZYX(wz, wy, wx);
        Quaternionf bruto = new Quaternionf(base).mul(loja);
        Vector3f b = bruto.transform(new Vector3f(aponta));
        // Degenerate directions return the input angles unchanged, whatever t is.
        if (b.lengthSquared() < 1.0E-8F || alvo.lengthSquared() < 1.0E-8F) return new Vector3f(wx, wy, wz);
        // The world-space turn is applied to bruto, then undone by base's conjugate, giving a
        // local rotation again.
        Quaternionf alvoLoja = new Quaternionf(base).conjugate()
                .mul(new Quaternionf().rotationTo(b.normalize(), new Vector3f(alvo).normalize()))
                .mul(bruto);
        // t ≥ 1 skips the slerp, and a negative t is treated as 0.
        Quaternionf alvoE = t >= 1 ? alvoLoja : new Quaternionf(loja).slerp(alvoLoja, Math.max(0, t));
        return zyx(alvoE.normalize());
    }
}
