package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmPuxaoCalc;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * O rasgo das fendas: a geometria no plano de cada fenda (o buraco de borda irregular e os
 * talhos da garra) e os pincéis que a levam ao mundo ou a um palco. O vidro e a garra são
 * desenhados pela {@link AmJanela}; sem o shader dela, pelos triângulos simples do pincel.
 */
public final class AmRasgo {

    private AmRasgo() {
    }

    /** Os raios dos anéis do buraco aberto de uma fenda de raio 3 (o último é a borda). */
    public static final double[] ANEIS = {0.6, 1.2, 1.8, 2.4, 3.0};
    /** Pontos no contorno do buraco e segmentos por talho. */
    static final int N_CONTORNO = 48, N_TALHO = 48;
    /** Teto de triângulos simples por quadro. */
    static final int MAX_TRIS = 4096;
    static int tris;

    // ── vetores ───────────────────────────────────────────────────────

    public static double[] add(double[] a, double[] b) { return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]}; }

    public static double[] sub(double[] a, double[] b) { return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]}; }

    public static double[] mul(double[] a, double k) { return new double[]{a[0] * k, a[1] * k, a[2] * k}; }

    public static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }

    public static double len(double[] a) { return Math.sqrt(dot(a, a)); }

    public static double[] norm(double[] a) {
        double l = len(a);
        return l < 1e-12 ? new double[]{0, 0, 0} : mul(a, 1.0 / l);
    }

    public static double[] lerp(double[] a, double[] b, double k) {
        return new double[]{a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k};
    }

    static double[] cruz(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    // ── o plano da fenda ──────────────────────────────────────────────

    /** O quadro do plano: centro c e eixos u (direita), v (cima) e n (normal). */
    public record QuadroV(double[] c, double[] u, double[] v, double[] n) {
    }

    /**
     * O plano da fenda st. Com {@code olho}, a normal aponta para ele (modo 1: também na
     * vertical); senão, com {@code para}, para esse ponto; senão, para a formação.
     */
    public static QuadroV quadroDe(AmPuxaoCalc.St st, double[] olho, double[] para, int modo) {
        double[] alvo = olho != null ? olho : para;
        if (alvo == null) {
            AmPuxaoCalc.Plano P = AmPuxaoCalc.quadroPlano(st);
            return new QuadroV(st.F.clone(), P.u(), P.v(), P.n());
        }
        double[] d = sub(alvo, st.F);
        if (modo != 1 || olho == null) d[1] = 0;
        double[] n = norm(d);
        if (len(n) < 0.5) n = new double[]{0, 0, 1};
        double[] cima = Math.abs(n[1]) > 0.98 ? new double[]{0, 0, 1} : new double[]{0, 1, 0};
        double[] u = norm(cruz(cima, n));
        double[] v = cruz(n, u);
        return new QuadroV(st.F.clone(), u, v, n);
    }

    /** O ponto (x, y) do plano, afastado {@code off} na normal. */
    public static double[] noPlano(QuadroV Q, double[] xy, double off) {
        double[] c = Q.c(), u = Q.u(), v = Q.v(), n = Q.n();
        return new double[]{c[0] + u[0] * xy[0] + v[0] * xy[1] + n[0] * off,
                c[1] + u[1] * xy[0] + v[1] * xy[1] + n[1] * off,
                c[2] + u[2] * xy[0] + v[2] * xy[1] + n[2] * off};
    }

    public static double[] pf(QuadroV Q, double x, double y) {
        return noPlano(Q, new double[]{x, y}, 0);
    }

    // ── a geometria ───────────────────────────────────────────────────

    /** Um talho da garra no plano: as bordas esquerda e direita e o eixo, N_TALHO + 1 pontos. */
    public record GeoTalho(AmPuxaoCalc.Talho tal, double[][] esq, double[][] dir, double[][] eixo) {
    }

    /** O rasgo de uma fenda num instante: o plano, o raio aberto do buraco, a semente e a garra. */
    public static final class Vidro {
        public QuadroV Q;
        public double raio;
        public long semente;
        public GeoTalho[] garra;
    }

    /** O vidro da fenda st em t, de frente para o olho. */
    static Vidro vidroDe(AmPuxaoCalc.St st, double t, double[] olho, boolean reduzido) {
        Vidro E = new Vidro();
        E.Q = quadroDe(st, olho, st.q == null ? null : st.q.c(), 0);
        double ab = AmPuxaoCalc.ease((t - st.f.abre) / 0.35);
        double fecha = 1.0 - AmPuxaoCalc.ease((t - (st.f.fecha - 0.5)) / 0.5);
        E.raio = st.raio * ab * fecha;
        E.semente = st.f.semente;
        if ("garra".equals(st.f.forma)) {
            AmPuxaoCalc.Talho[] G = AmPuxaoCalc.garra(st, t, reduzido);
            E.garra = new GeoTalho[G.length];
            for (int i = 0; i < G.length; i++) E.garra[i] = geo(G[i]);
        }
        return E;
    }

    /** A forma do talho: fuso de meio comprimento L, largura larg, inclinado inc, em off. */
    static GeoTalho geo(AmPuxaoCalc.Talho tal) {
        double[][] esq = new double[N_TALHO + 1][], dir = new double[N_TALHO + 1][], eixo = new double[N_TALHO + 1][];
        double si = Math.sin(tal.inc()), co = Math.cos(tal.inc());
        for (int q = 0; q <= N_TALHO; q++) {
            double s = -1.0 + 2.0 * q / N_TALHO;
            double y = s * tal.L();
            double w = tal.larg() * 0.5 * Math.pow(Math.max(0.0, 1.0 - s * s), 0.6);
            double cx = tal.off() + y * si, cy = y * co;
            eixo[q] = new double[]{cx, cy};
            esq[q] = new double[]{cx - w * co, cy + w * si};
            dir[q] = new double[]{cx + w * co, cy - w * si};
        }
        return new GeoTalho(tal, esq, dir, eixo);
    }

    /** O contorno do buraco no plano: um círculo de borda lascada pela semente. */
    public static double[][] contornoBuraco(Vidro E) {
        if (E.raio <= 1e-4) return new double[0][];
        double[][] out = new double[N_CONTORNO][];
        double s = (E.semente % 1000) * 0.013;
        for (int i = 0; i < N_CONTORNO; i++) {
            double a = i * Math.PI * 2 / N_CONTORNO;
            double lasca = 0.10 * Math.sin(a * 5 + s) + 0.06 * Math.sin(a * 11 + s * 2.3) + 0.04 * Math.sin(a * 23 + s * 4.1);
            double r = E.raio * (1.0 + lasca);
            out[i] = new double[]{Math.cos(a) * r, Math.sin(a) * r};
        }
        return out;
    }

    /** Quanto o eixo dos talhos sobe do plano (a boja), com a abertura da garra. */
    public static double bojaGarra(AmPuxaoCalc.St st) {
        return 0.12 * st.raio * AmPuxaoCalc.ease((st.t - st.f.abre) / 0.3);
    }

    /** Ainda cabem n triângulos simples neste quadro. */
    public static boolean pede(int n) {
        if (tris + n > MAX_TRIS) return false;
        tris += n;
        return true;
    }

    // ── os pincéis ────────────────────────────────────────────────────

    /** Para onde o rasgo vai: o olho (no show) e um triângulo de cor por vértice. */
    public abstract static class Pincel {
        public abstract double[] olho();

        public abstract void tri(double[] a, double[] b, double[] c, double[] ca, double[] cb, double[] cc, double alfa);
    }

    /** O mundo: pontos do show para o mundo, relativos à câmera. */
    public static final class Mundo extends Pincel {
        public final double fx, fz, ox, oy, oz;

        Mundo() {
            fx = AmCliente.fx();
            fz = AmCliente.fz();
            Vec3 o = AmCliente.mundo(0, 0, 0);
            ox = o.f_82479_;
            oy = o.f_82480_;
            oz = o.f_82481_;
        }

        public float wx(double[] p) { return (float) (ox - fz * p[0] + fx * p[2] - AmMundo.camX); }

        public float wy(double[] p) { return (float) (oy + p[1] - AmMundo.camY); }

        public float wz(double[] p) { return (float) (oz + fx * p[0] + fz * p[2] - AmMundo.camZ); }

        @Override public double[] olho() { return AmCliente.show(AmMundo.camX, AmMundo.camY, AmMundo.camZ); }

        @Override public void tri(double[] a, double[] b, double[] c, double[] ca, double[] cb, double[] cc, double alfa) {
            ColheitaDraw.tex(AmPalcoLote.branco().rl(), false);
            float al = (float) alfa;
            ColheitaDraw.vt(wx(a), wy(a), wz(a), 0, 0, (float) ca[0], (float) ca[1], (float) ca[2], al);
            ColheitaDraw.vt(wx(b), wy(b), wz(b), 1, 0, (float) cb[0], (float) cb[1], (float) cb[2], al);
            ColheitaDraw.vt(wx(c), wy(c), wz(c), 1, 1, (float) cc[0], (float) cc[1], (float) cc[2], al);
            ColheitaDraw.vt(wx(c), wy(c), wz(c), 1, 1, (float) cc[0], (float) cc[1], (float) cc[2], al);
        }
    }

    /** Um palco: pontos do show para o espaço do palco. */
    public static final class Palco extends Pincel {
        final AmPalcoQuadro q;
        final AmPalcoLote lote = new AmPalcoLote("rasgo_simples", AmPalcoLote.Mistura.ALFA);

        Palco(AmPalcoQuadro q) {
            this.q = q;
        }

        public double[] ps(double[] p) { return q.doShow(p); }

        @Override public double[] olho() {
            return new double[]{q.cam[0] + q.origemShow[0], q.cam[1] + q.origemShow[1], -q.cam[2] + q.origemShow[2]};
        }

        @Override public void tri(double[] a, double[] b, double[] c, double[] ca, double[] cb, double[] cc, double alfa) {
            double[] A = ps(a), B = ps(b), C = ps(c);
            lote.quad(q, A, B, C, C, (ca[0] + cb[0] + cc[0]) / 3, (ca[1] + cb[1] + cc[1]) / 3,
                    (ca[2] + cb[2] + cc[2]) / 3, alfa);
        }
    }

    // ── os passes ─────────────────────────────────────────────────────

    /** As fendas vivas no mundo (fora dos palcos). */
    static void mundo() {
        if (AmCliente.palco() != null) return;
        java.util.List<AmPuxao.Viva> vivas = AmPuxao.vivas();
        tris = 0;
        if (vivas.isEmpty()) return;
        Mundo M = new Mundo();
        double[] olho = M.olho();
        boolean red = AmPuxao.reduzido();
        for (AmPuxao.Viva v : vivas) desenhar(M, v.st(), v.t(), olho, red);
        ColheitaDraw.fim();
        AmJanela.desenharMundo();
    }

    /** As fendas vivas dentro do palco do quadro. */
    static void palco(AmPalcoQuadro q, MultiBufferSource.BufferSource buf) {
        java.util.List<AmPuxao.Viva> vivas = AmPuxao.vivas();
        tris = 0;
        if (vivas.isEmpty()) return;
        Palco P = new Palco(q);
        double[] olho = P.olho();
        boolean red = AmPuxao.reduzido();
        for (AmPuxao.Viva v : vivas) desenhar(P, v.st(), v.t(), olho, red);
        P.lote.desenhar(q);
        AmJanela.desenharPalco(q);
    }

    static void desenhar(Pincel P, AmPuxaoCalc.St st, double t, double[] olho, boolean red) {
        if (st.f.entradaFalse() || t < st.f.abre) return;
        Vidro E = vidroDe(st, t, olho, red);
        AmJanela.vidro(P, st, t, E);
        if (E.garra != null) AmJanela.garra(P, st, t, E);
    }
}
