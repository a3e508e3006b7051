package com.dragonminez.champions.sagarof.cena.logica;

import net.minecraft.world.phys.Vec3;

/**
 * Origem + base horizontal ortonormal (yaw em graus, 0 => frente = +Z,
 * direita = (-frente.z, 0, frente.x)). Traduz offsets locais
 * (avanço, altura, lateral) para o mundo e de volta.
 */
public record Base(Vec3 origem, Vec3 frente, Vec3 direita) {

    public static Base de(Vec3 origem, double yaw) {
        var f = direcao(yaw);
        // For yaw 0, frente is (0,0,1) and direita is (-1,0,0).
        return new Base(origem, f, new Vec3(-f.f_82481_, 0.0, f.f_82479_));
    }

    /** Yaw em graus => direção horizontal unitária. */
    public static Vec3 direcao(double yaw) {
        var r = Math.toRadians(yaw);
        // A yaw of 90 gives (-1,0,0).
        return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
    }

    /** A guinada de uma direção horizontal (inversa de direcao). */
    public static double yaw(Vec3 direcao) {
        // atan2 returns -180..180. Height is ignored, so any horizontal direction maps back to the
        // yaw that direcao gives.
        return Math.toDegrees(Math.atan2(-direcao.f_82479_, direcao.f_82481_));
    }

    /** A guinada MIRANDO deste ponto para o outro (no plano do chão). */
    public static double yaw(Vec3 de, Vec3 para) {
        return yaw(para.m_82546_(de));
    }

    public Vec3 mundo(double avanco, double altura, double lateral) {
        return origem.m_82549_(dir(avanco, altura, lateral));
    }

    public Vec3 mundo(Vec3 local) {
        return mundo(local.f_82479_, local.f_82480_, local.f_82481_);
    }

    public Vec3 dir(double avanco, double altura, double lateral) {
        return frente.m_82490_(avanco).m_82549_(direita.m_82490_(lateral))
                .m_82520_(0.0, altura, 0.0);
    }

    public Vec3 dir(Vec3 local) {
        return dir(local.f_82479_, local.f_82480_, local.f_82481_);
    }

    /** Mundo => local (avanço, altura, lateral): o inverso exato. */
    public Vec3 local(Vec3 mundo) {
        return dirLocal(mundo.m_82546_(origem));
    }

    /** Direção no mundo => local, SEM origem. */
    public Vec3 dirLocal(Vec3 d) {
        // Plain dot products. This is the exact inverse of dir only because frente and direita are
        // unit vectors at right angles. Height passes through unchanged.
        return new Vec3(
                d.f_82479_ * frente.f_82479_ + d.f_82481_ * frente.f_82481_, // avanço
                d.f_82480_,                                                   // altura
                d.f_82479_ * direita.f_82479_ + d.f_82481_ * direita.f_82481_); // lateral
    }
}
