package com.dragonminez.champions.fauna.espaco.entidade;

import net.minecraft.world.phys.Vec3;

/**
 * Piloto simples: velocidade-alvo proporcional à distância, com aceleração e giro limitados por passo.
 */
public final class PilotoSimples implements Piloto {

    public static final PilotoSimples INSTANCIA = new PilotoSimples();

    /** Velocidade máxima de cruzeiro (blocos/tick). */
    public static final double CRUZEIRO_MAX = 1.5D;

    /** Variação máxima de velocidade por passo. */
    public static final double ACEL = 0.08D;

    /** Giro máximo do corpo por passo (graus). */
    public static final float GIRO = 12.0F;

    private PilotoSimples() {}

    @Override
    public void passo(FaunaEspacoEntity c, Intencao i, int passos) {
        // Zero or negative passos changes nothing, velocity included.
        if (passos <= 0) return;
        // Centro do corpo, a meia altura da caixa.
        Vec3 pos = c.m_20182_().m_82520_(0, c.m_20206_() / 2.0, 0);
        // The requested speed is clamped to 0..CRUZEIRO_MAX; for example 2.0 becomes 1.5 and -1
        // becomes 0.
        double vMax = Math.max(0.0D, Math.min(CRUZEIRO_MAX, i.velocidade));

        Vec3 vec;
        switch (i.tipo) {
            case IR -> vec = chegar(pos, i.ponto, vMax);
            case SEGUIR -> {
                if (i.alvo == null || !i.alvo.m_6084_()) {
                    vec = Vec3.f_82478_;
                    break;
                }
                Vec3 a = i.alvo.m_20182_().m_82520_(0, i.alvo.m_20206_() / 2.0, 0);
                Vec3 d = pos.m_82546_(a);
                double len = d.m_82553_();
                // Aims at the point raio blocks from the target on the line toward the body. If
                // body and target coincide, it aims at the target itself.
                Vec3 ponto = len < 1.0E-4 ? a : a.m_82549_(d.m_82490_(i.raio / len)); // ponto a raio de distância
                vec = chegar(pos, ponto, vMax);
            }
            case FUGIR -> {
                Vec3 d = pos.m_82546_(i.ponto);
                // With the body exactly on the flee point there is no direction, so +X is used.
                vec = (d.m_82556_() < 1.0E-6) ? new Vec3(vMax, 0, 0) : d.m_82541_().m_82490_(vMax);
            }
            case ORBITAR -> {
                Vec3 r = pos.m_82546_(i.ponto);
                Vec3 h = new Vec3(r.f_82479_, 0, r.f_82481_);
                if (h.m_82556_() < 1.0E-6) h = new Vec3(1, 0, 0);
                Vec3 radial = h.m_82541_();
                // Perpendicular to the radial in the horizontal plane; a radial of +X gives a
                // tangent of +Z.
                Vec3 tangente = new Vec3(-radial.f_82481_, 0, radial.f_82479_); // gira no plano horizontal
                // Aims at the circle plus a tangent lead of at least 2 blocks, which becomes 0.35
                // times raio once raio is above about 5.7. Height stays at the centre's y.
                Vec3 alvo = i.ponto.m_82549_(radial.m_82490_(i.raio))
                        .m_82549_(tangente.m_82490_(Math.max(2.0D, i.raio * 0.35D)));
                vec = chegar(pos, new Vec3(alvo.f_82479_, i.ponto.f_82480_, alvo.f_82481_), vMax);
            }
            default -> vec = Vec3.f_82478_; // PARADO/REGRA: sem desejo de voo aqui
        }

        Vec3 desejo = vec;
        Vec3 v = c.velocidadePropria();
        // Velocity moves at most ACEL per step toward the wish, so going from rest to 1.5 takes 19
        // steps.
        for (int k = 0; k < passos; k++) {
            Vec3 dv = desejo.m_82546_(v);
            double l = dv.m_82553_();
            v = (l <= ACEL) ? desejo : v.m_82549_(dv.m_82490_(ACEL / l));
        }

        // The displacement applies the final velocity to every one of the passos.
        Vec3 delta = v.m_82490_(passos);
        // If the full destination is refused, the body stops completely for this call rather than
        // moving part of the way.
        if (!c.podeIr(c.m_20182_().m_82549_(delta))) {
            v = Vec3.f_82478_;
            delta = Vec3.f_82478_;
        }
        // Move uma única vez, com o deslocamento de todos os passos.
        c.mover(delta, v);
        if (v.m_165925_() > 1.0E-4) {
            float alvoYaw = Orientacao.yawPara(v.f_82479_, v.f_82481_);
            // Turning is capped at GIRO per step; for example, 3 passos allow 36 degrees.
            c.virar(alvoYaw, GIRO * passos);
        }
    }

    /** Velocidade-alvo até o ponto, reduzindo ao se aproximar. */
    static Vec3 chegar(Vec3 de, Vec3 para, double vMax) {
        Vec3 d = para.m_82546_(de);
        double len = d.m_82553_();
        // Within 0.05 blocks the point counts as reached and the wish is zero.
        if (len < 0.05) return Vec3.f_82478_;
        // Speed slows in proportion to distance: 4 blocks away gives 1.0, and 10 blocks gives vMax
        // when that is below 2.5.
        double v = Math.min(vMax, len * 0.25);
        return d.m_82490_(v / len);
    }
}
