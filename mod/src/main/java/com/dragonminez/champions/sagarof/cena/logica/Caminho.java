package com.dragonminez.champions.sagarof.cena.logica;

import java.util.function.DoubleFunction;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.phys.Vec3;

/**
 * A trilha de um ator: waypoints por Catmull-Rom (passa POR cada
 * ponto, curva suave), REAMOSTRADA pelo comprimento de arco — {@code em(d)}
 * anda a distância d ao longo da curva, sem o salto de velocidade das curvas por índice.
 */
public final class Caminho {

    /**
     * Arc length is the sum of chords between these samples, so more steps per segment give a
     * closer length.
     */
    private static final int PASSOS = 24;

    private final Vec3[] pontos;
    private final double[] acumulado;
    private final Vec3[] amostras;

    private Caminho(Vec3[] pontos) {
        if (pontos.length < 2) throw new IllegalArgumentException("caminho: dois pontos no mínimo");
        this.pontos = pontos;
        // With 3 points this gives 2 * 24 + 1 = 49 samples, and the last one lands exactly on the
        // final point.
        int n = (pontos.length - 1) * PASSOS + 1;
        this.amostras = new Vec3[n];
        this.acumulado = new double[n];
        for (int k = 0; k < n; k++) {
            amostras[k] = cru(k / (double) PASSOS);
            acumulado[k] = k == 0 ? 0 : acumulado[k - 1] + amostras[k].m_82554_(amostras[k - 1]);
        }
    }

    public static Caminho por(Vec3... pontos) {
        return new Caminho(pontos.clone());
    }

    /**
     * Trajetória no tempo: Hermite pelos pontos, com tangentes de Catmull-Rom
     * e tangente zero nos extremos. Um tempo por ponto; antes do primeiro e
     * depois do último tempo fica parada no ponto da ponta.
     */
    public static DoubleFunction<Vec3> noTempo(
            double[] t, Vec3[] p) {
        // Times must rise strictly. The scan in the lambda relies on that, and on tt being below
        // the last time, to stop.
        if (t.length != p.length || t.length < 2)
            throw new IllegalArgumentException("caminho no tempo: um tick por ponto");
        final double[] ts = t.clone();
        final Vec3[] ps = p.clone();
        // Tangentes Catmull-Rom pelos vizinhos; zero nos extremos.
        final Vec3[] tan = new Vec3[ps.length];
        for (int i = 0; i < ps.length; i++) {
            // Tangents are in units per tick. Multiplying by h below turns them into per-segment
            // units for Hermite.
            tan[i] = (i == 0 || i == ps.length - 1)
                    ? Vec3.f_82478_
                    : ps[i + 1].m_82546_(ps[i - 1]).m_82490_(1.0 / (ts[i + 1] - ts[i - 1]));
        }
        return tt -> {
            if (tt <= ts[0]) return ps[0];
            if (tt >= ts[ts.length - 1]) return ps[ps.length - 1];
            int i = 0;
            while (tt >= ts[i + 1]) i++;
            double h = ts[i + 1] - ts[i];
            double u = (tt - ts[i]) / h;
            double u2 = u * u;
            double u3 = u2 * u;
            // Hermite: 2u³-3u²+1, u³-2u²+u, -2u³+3u², u³-u².
            return ps[i].m_82490_(2 * u3 - 3 * u2 + 1)
                    .m_82549_(tan[i].m_82490_(h * (u3 - 2 * u2 + u)))
                    .m_82549_(ps[i + 1].m_82490_(-2 * u3 + 3 * u2))
                    .m_82549_(tan[i + 1].m_82490_(h * (u3 - u2)));
        };
    }

    private Vec3 cru(double g) {
        // The clamp makes g equal to the last index use the last segment with u = 1, not run off
        // the array.
        int i = Math.max(0, Math.min(pontos.length - 2, (int) Math.floor(g)));
        double u = g - i;
        double u2 = u * u;
        double u3 = u2 * u;
        Vec3 p0 = pontos[i];
        Vec3 p1 = pontos[i + 1];
        // The missing neighbours at the ends are mirrored (2*p0 - p1), so the curve still passes
        // through the end points.
        Vec3 p_0 = i > 0 ? pontos[i - 1] : p0.m_82490_(2).m_82546_(p1);
        Vec3 p2 = i + 2 < pontos.length ? pontos[i + 2] : p1.m_82490_(2).m_82546_(p0);

        // This is the Catmull-Rom cubic in matrix form. At u = 0 it gives p0 and at u = 1 it gives
        // p1.
        return p0.m_82490_(2)
                .m_82549_(p1.m_82546_(p_0).m_82490_(u))
                .m_82549_(p_0.m_82490_(2).m_82546_(p0.m_82490_(5)).m_82549_(p1.m_82490_(4))
                        .m_82546_(p2).m_82490_(u2))
                .m_82549_(p0.m_82490_(3).m_82546_(p_0).m_82546_(p1.m_82490_(3)).m_82549_(p2)
                        .m_82490_(u3))
                .m_82490_(0.5);
    }

    /** Comprimento total da curva. */
    public double comprimento() {
        return acumulado[acumulado.length - 1];
    }

    /** Posição a {@code metros} do início. Antes do início e depois do fim,
     *  CONTINUA em linha reta na direção da ponta. */
    public Vec3 em(double metros) {
        int n = acumulado.length;
        // Past either end the motion keeps going straight along the end chord, so a position never
        // freezes.
        if (metros <= 0)
            return amostras[0].m_82549_(amostras[0].m_82546_(amostras[1]).m_82541_()
                    .m_82490_(-metros));
        if (metros >= acumulado[n - 1])
            return amostras[n - 1].m_82549_(amostras[n - 1].m_82546_(amostras[n - 2]).m_82541_()
                    .m_82490_(metros - acumulado[n - 1]));
        int lo = 0;
        int hi = n - 1;
        // Invariant: acumulado[lo] <= metros < acumulado[hi]. That also keeps seg above zero.
        while (hi - lo > 1) {
            int meio = (lo + hi) / 2;
            if (acumulado[meio] <= metros) lo = meio;
            else hi = meio;
        }
        double seg = acumulado[hi] - acumulado[lo];
        return amostras[lo].m_165921_(amostras[hi], (metros - acumulado[lo]) / seg);
    }

    /** Direção horizontal unitária a {@code metros} (componente vertical zerada). */
    public Vec3 direcao(double metros) {
        // A chord of 1 metre around the point. Near the ends it uses the straight extension, so it
        // still works there.
        Vec3 corda = em(metros + 0.5).m_82546_(em(metros - 0.5));
        return new Vec3(corda.f_82479_, 0.0, corda.f_82481_).m_82541_();
    }

    /**
     * Vista como LUGAR de ator: o tempo da cena vira distância pela função
     * dada; a guinada segue a direção do caminho.
     */
    public Ator.Lugar lugar(DoubleUnaryOperator indiceds) {
        return new Ator.Lugar() {
            public Vec3 pos(double t) { return em(indiceds.applyAsDouble(t)); }

            public double yaw(double t) {
                return Base.yaw(direcao(indiceds.applyAsDouble(t)));
            }
        };
    }

    /** Ponto a avanço/altura/lateral do caminho em {@code metros}, na base da direção ali. */
    public Vec3 ao(double metros, double avanco, double altura, double lateral) {
        Vec3 d = direcao(metros);
        // lateral = (-d.z, 0, d.x): a direita do yaw.
        return em(metros).m_82549_(d.m_82490_(avanco))
                .m_82520_(-d.f_82481_ * lateral, altura, d.f_82479_ * lateral);
    }
}
