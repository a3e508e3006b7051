package com.dragonminez.champions.realidades.cliente.cena;

/**
 * A câmera cinematográfica.
 *
 * <p>Cada plano leva o olho de um ponto a outro (ou numa órbita) enquanto o foco caminha na mesma curva,
 * o campo de visão é interpolado junto e, quando pedido, um ruído lento mexe o foco.</p>
 */
public final class Camera {

    /** {olhoX, olhoY, olhoZ, focoX, focoY, focoZ, fov, índice do plano, tremor aplicado}. */
    public final double[] s = new double[9];

    // buffers reutilizados, de modo que avaliar um quadro não aloca
    private final double[] tmp = new double[4];
    private final double[] a = new double[4];
    private final double[] b = new double[4];

    /**
     * Resolve a câmera no tempo {@code t}. {@code false} quando não há plano ativo ou um ponto não resolve.
     */
    public boolean avaliar(Roteiro roteiro, Palco palco, double t) {
        // A negative index means no shot covers t.
        int idx = roteiro.plano(t);
        if (idx < 0) return false;
        Roteiro.Plano pl = roteiro.planos.get(idx);

        // A shot with zero or negative length is treated as already finished, with f = 1.
        double f = pl.ate() > pl.de() ? (t - pl.de()) / (pl.ate() - pl.de()) : 1.0;
        double u = pl.curva().em(f);

        if (pl.orbita() != null) {
            Roteiro.Orbita o = pl.orbita();
            if (!Palco.resolver(palco, o.centro(), tmp, a)) return false;
            // centros cujo nome termina em "~" escalam raio e altura pela escala do palco
            double esc = o.centro().nome().endsWith("~") ? palco.escala(o.centro().nome()) : 1.0;
            double ang = Math.toRadians(Curva.mix(o.a0(), o.a1(), u));
            double raio = Curva.mix(o.r0(), o.r1(), u) * esc;
            double altura = Curva.mix(o.h0(), o.h1(), u) * esc;
            // o ângulo 0 fica à frente do centro, segundo a guinada dele
            double fx = Palco.frenteX(a[3]), fz = Palco.frenteZ(a[3]);
            double lx = -fz, lz = fx;
            s[0] = a[0] + (fx * Math.cos(ang) + lx * Math.sin(ang)) * raio;
            s[1] = a[1] + altura;
            s[2] = a[2] + (fz * Math.cos(ang) + lz * Math.sin(ang)) * raio;
        } else {
            if (!Palco.resolver(palco, pl.olho(), tmp, a)) return false;
            // Without olho2 the eye stays fixed on olho. The same rule applies to foco2 below.
            if (!Palco.resolver(palco, pl.olho2(), tmp, b)) System.arraycopy(a, 0, b, 0, 4);
            s[0] = Curva.mix(a[0], b[0], u);
            s[1] = Curva.mix(a[1], b[1], u);
            s[2] = Curva.mix(a[2], b[2], u);
        }

        // o foco usa a mesma curva do olho
        if (!Palco.resolver(palco, pl.foco(), tmp, a)) return false;
        if (!Palco.resolver(palco, pl.foco2(), tmp, b)) System.arraycopy(a, 0, b, 0, 4);
        s[3] = Curva.mix(a[0], b[0], u);
        s[4] = Curva.mix(a[1], b[1], u);
        s[5] = Curva.mix(a[2], b[2], u);

        double vivo = pl.vivo();
        if (vivo > 0) {
            // o tremor cresce com a distância entre olho e foco
            double dist = Math.sqrt((s[3] - s[0]) * (s[3] - s[0]) + (s[4] - s[1]) * (s[4] - s[1])
                    + (s[5] - s[2]) * (s[5] - s[2]));
            // The shake amplitude is vivo × distance, never less than vivo: vivo 0.02 at distance
            // 10 gives 0.2. The vertical shake uses 0.6 of that.
            double corpo = vivo * Math.max(1.0, dist);
            // Each axis uses its own rates and offsets, so the three axes do not move in step.
            s[3] += (Curva.ruido(t * 0.63 + 3.1) + 0.35 * Curva.ruido(t * 1.9 + 7.7)) * corpo;
            s[4] += (Curva.ruido(t * 0.71 + 11.3) + 0.35 * Curva.ruido(t * 2.1 + 1.9)) * corpo * 0.6;
            s[5] += (Curva.ruido(t * 0.59 + 5.5) + 0.35 * Curva.ruido(t * 1.7 + 9.1)) * corpo;
        }

        s[6] = Curva.mix(pl.fov0(), pl.fov1(), u);
        s[7] = idx;
        // The tremor value is only stored here and is not applied to the eye.
        s[8] = pl.tremor();
        return true;
    }

    public double olhoX() {
        return s[0];
    }

    public double olhoY() {
        return s[1];
    }

    public double olhoZ() {
        return s[2];
    }

    public double focoX() {
        return s[3];
    }

    public double focoY() {
        return s[4];
    }

    public double focoZ() {
        return s[5];
    }

    public double fov() {
        return s[6];
    }

    public int corte() {
        return (int) s[7];
    }

    public double tremor() {
        return s[8];
    }
}
