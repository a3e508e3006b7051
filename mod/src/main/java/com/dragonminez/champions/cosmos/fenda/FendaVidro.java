package com.dragonminez.champions.cosmos.fenda;

import com.dragonminez.champions.galactic.cinematic.client.GalacticRift;

import java.util.ArrayList;
import java.util.List;

/**
 * O vidro da fenda, pronto para desenhar: as celulas e as linhas do {@link GalacticRift#vidro} de
 * uma semente, com o perfil e a luz de cada linha, os dois rasgos, os pontos que a fenda inspira,
 * as faiscas do rasgo e as malhas (buraco, membrana e cacos) em vetores planos para a placa.
 * Coordenadas no plano da fenda: x ao longo do rasgo (-L/2..L/2), y atravessado.
 *
 * <p>{@link #contorno} da so a forma do buraco, sem malhas, para o servidor.
 */
public final class FendaVidro {

    /** Largura maxima do buraco, em fracao de L. */
    static final double ABERTURA = 0.075;
    /** A membrana passa um pouco da borda do buraco. */
    static final double MEMBRANA = 1.35;

    public final int semente;
    public final double L;
    /** Escala das larguras: L / 118. */
    public final double k;
    public final List<GalacticRift.Celula> celulas;
    public final List<Linha> linhas = new ArrayList<>();
    /** Os dois rasgos, do centro para cada ponta. */
    public final List<Linha> rasgos = new ArrayList<>();
    /** {raio, angulo, profundidade, fase, velocidade, largura}. */
    public final List<double[]> inspira = new ArrayList<>();
    /** {dx, dy, dz, velocidade, x de partida, vida}. */
    public final List<double[]> faiscas = new ArrayList<>();

    // malha do buraco: posicao, borda (0 centro .. 1 borda) e u ao longo do rasgo
    public float[] bQ, bB, bK;
    public int nBuraco;
    // malha da membrana: posicao, gradiente e borda
    public float[] mQ, mG, mB;
    public int nMembrana;
    // cacos: centro, deslocamento do vertice, inclinacao, voo, giro, {quebra, vel, giroVel, faceta}, borda, u
    public float[] cCentro, cOff, cTilt, cVoo, cGiro, cP, cBorda, cU;
    public int nCacos;
    /** Maior meia-largura do buraco. */
    public float maxB;

    /** Uma linha do vidro com o que o desenho le dela. */
    public static final class Linha {
        public String tipo;
        public double[][] pts;
        /** Os mesmos pontos, afastados para o lado de fora quando a trinca abre. */
        public double[][] ptsB;
        public double[] u;
        public int[][] viz;
        public boolean visivel = true;
        public double[] afina;
        /** Largura relativa por ponto. */
        public double[] perfil;
        /** Luz relativa por ponto. */
        public double[] luz;
        /** Semente propria da linha, em [0, 1). */
        public double sem;
    }

    /** A forma do buraco: o rasgo central e a meia-largura em cada ponto. */
    public static final class Contorno {
        final double[][] eixo;
        final double meia;
        final double abertura;

        Contorno(double[][] eixo, double L) {
            this.eixo = eixo;
            this.meia = L / 2;
            this.abertura = L * ABERTURA;
        }

        /** Meia-largura do buraco na fracao s (-1..1) do comprimento. */
        double largura(double s) {
            double a = Math.max(0, 1 - s * s);
            return abertura * Math.sqrt(a);
        }

        /** y do rasgo em x (interpolado entre os pontos do eixo, ordenado por x). */
        double yEm(double x) {
            if (x <= eixo[0][0]) return eixo[0][1];
            for (int i = 1; i < eixo.length; i++) {
                if (x <= eixo[i][0]) {
                    double[] a = eixo[i - 1], b = eixo[i];
                    double f = (x - a[0]) / Math.max(1e-9, b[0] - a[0]);
                    return a[1] + (b[1] - a[1]) * f;
                }
            }
            return eixo[eixo.length - 1][1];
        }

        /** O ponto (x, y) do plano da fenda cai dentro do buraco? */
        public boolean noBuraco(double x, double y) {
            if (Math.abs(x) > meia) return false;
            return Math.abs(y - yEm(x)) <= largura(x / meia);
        }
    }

    private FendaVidro(int semente, double L, GalacticRift.Vidro v) {
        this.semente = semente;
        this.L = L;
        this.k = L / 118.0;
        this.celulas = v.celulas;
    }

    /** A forma do buraco de uma semente, sem malhas. */
    public static Contorno contorno(int semente, double L) {
        return new Contorno(eixo(GalacticRift.vidro(semente, L)), L);
    }

    /** O rasgo inteiro, da ponta esquerda a direita, ordenado por x. */
    private static double[][] eixo(GalacticRift.Vidro v) {
        List<double[]> pts = new ArrayList<>();
        for (GalacticRift.Linha l : v.linhas) {
            if ("rasgo".equals(l.tipo)) for (double[] p : l.pts) pts.add(new double[]{p[0], p[1]});
        }
        if (pts.isEmpty()) pts.add(new double[]{0, 0});
        pts.sort((a, b) -> Double.compare(a[0], b[0]));
        return pts.toArray(new double[0][]);
    }

    /** Monta o vidro de uma semente com comprimento L (pesado: chamar fora da thread de desenho). */
    public static FendaVidro de(int semente, double L) {
        GalacticRift.Vidro v = GalacticRift.vidro(semente, L);
        FendaVidro vd = new FendaVidro(semente, L, v);
        GalacticRift.Sorteio r = new GalacticRift.Sorteio(semente ^ 0x5EED);
        for (GalacticRift.Linha g : v.linhas) {
            Linha l = new Linha();
            l.tipo = g.tipo;
            l.pts = g.pts;
            l.u = g.u;
            l.viz = g.viz;
            l.visivel = g.visivel;
            l.afina = g.afina;
            l.sem = r.next();
            int n = g.pts.length;
            l.perfil = new double[n];
            l.luz = new double[n];
            l.ptsB = new double[n][];
            double[] ruido = recortada(r, 8, 0.25, 0.6);
            for (int i = 0; i < n; i++) {
                double f = n <= 1 ? 0 : (double) i / (n - 1);
                double rr = ruido[Math.min(8, (int) Math.round(f * 8))];
                l.perfil[i] = Math.max(0.2, ("rasgo".equals(g.tipo) ? 1.4 : 1.0) * (1 - 0.6 * f) + rr);
                l.luz[i] = Math.max(0, Math.min(1, 0.6 + 0.4 * (1 - f) + rr));
                double[] p = g.pts[i];
                double d = 0.006 * L * (1 + rr);
                double y = p.length > 1 ? p[1] : 0;
                l.ptsB[i] = new double[]{p[0], y + Math.signum(y == 0 ? 1 : y) * d};
            }
            vd.linhas.add(l);
            if ("rasgo".equals(l.tipo)) vd.rasgos.add(l);
        }
        // sempre dois rasgos
        while (vd.rasgos.size() < 2) {
            Linha l = new Linha();
            l.tipo = "rasgo";
            l.pts = new double[][]{{0, 0}, {(vd.rasgos.isEmpty() ? -1 : 1) * L / 2, 0}};
            l.ptsB = l.pts;
            l.u = new double[]{0, 0.55};
            l.viz = new int[][]{{-1, -1}, {-1, -1}};
            l.perfil = new double[]{1, 1};
            l.luz = new double[]{1, 1};
            vd.rasgos.add(l);
        }
        for (int i = 0; i < 48; i++) {
            vd.inspira.add(new double[]{L * r.entre(0.15, 0.6), r.entre(0, Math.PI * 2), L * r.entre(-0.1, 0.1),
                    r.next(), r.entre(0.6, 1.4), r.entre(0.5, 1.0)});
        }
        for (int i = 0; i < 64; i++) {
            double a = r.entre(0, Math.PI * 2), e = r.entre(-0.6, 0.6);
            vd.faiscas.add(new double[]{Math.cos(a) * Math.cos(e), Math.sin(a) * Math.cos(e), Math.sin(e),
                    L * r.entre(0.05, 0.25), L * r.entre(-0.45, 0.45), r.entre(0.6, 2.0)});
        }
        vd.malhas(new Contorno(eixo(v), L));
        return vd;
    }

    private void malhas(Contorno c) {
        final int N = 96;
        // buraco e membrana: faixas de quads ao longo do rasgo
        List<float[]> bq = new ArrayList<>(), mq = new ArrayList<>();
        List<Float> bb = new ArrayList<>(), bk = new ArrayList<>(), mb = new ArrayList<>();
        List<float[]> mg = new ArrayList<>();
        float max = 0;
        for (int i = 0; i < N; i++) {
            double s0 = -1 + 2.0 * i / N, s1 = -1 + 2.0 * (i + 1) / N;
            double x0 = s0 * c.meia, x1 = s1 * c.meia;
            double y0 = c.yEm(x0), y1 = c.yEm(x1), w0 = c.largura(s0), w1 = c.largura(s1);
            max = (float) Math.max(max, Math.max(w0, w1));
            for (int lado : new int[]{-1, 1}) {
                // triangulos (eixo0, borda0, borda1) e (eixo0, borda1, eixo1)
                double[][] tri = {{x0, y0, 0}, {x0, y0 + lado * w0, 1}, {x1, y1 + lado * w1, 1},
                        {x0, y0, 0}, {x1, y1 + lado * w1, 1}, {x1, y1, 0}};
                for (double[] p : tri) {
                    bq.add(new float[]{(float) p[0], (float) p[1]});
                    bb.add((float) p[2]);
                    bk.add((float) Math.abs(p[0] / c.meia));
                    double y = p[2] > 0 ? c.yEm(p[0]) + (p[1] - c.yEm(p[0])) * MEMBRANA : p[1];
                    mq.add(new float[]{(float) p[0], (float) y});
                    mg.add(new float[]{(float) (p[0] / c.meia), (float) (lado * p[2])});
                    mb.add((float) p[2]);
                }
            }
        }
        maxB = max;
        nBuraco = bq.size();
        bQ = plano(bq, 2);
        bB = plano1(bb);
        bK = plano1(bk);
        nMembrana = mq.size();
        mQ = plano(mq, 2);
        mG = plano(mg, 2);
        mB = plano1(mb);

        // cacos: cada celula em leque a partir do centro
        List<float[]> ce = new ArrayList<>(), of = new ArrayList<>(), ti = new ArrayList<>(), vo = new ArrayList<>(),
                gi = new ArrayList<>(), pp = new ArrayList<>();
        List<Float> bo = new ArrayList<>(), uu = new ArrayList<>();
        for (GalacticRift.Celula cel : celulas) {
            if (cel.poly == null || cel.poly.length < 3 || cel.centro == null) continue;
            float[] centro = {(float) cel.centro[0], (float) cel.centro[1]};
            float[] tilt = vec(cel.tilt, 2);
            float[] voo = vec(cel.voo, 3);
            float[] giro = vec(cel.giro, 3);
            float[] p4 = {(float) (Double.isNaN(cel.quebra) ? -1 : cel.quebra), (float) cel.vel,
                    (float) cel.giroVel, (float) cel.faceta};
            for (int i = 0; i < cel.poly.length; i++) {
                double[] a = cel.poly[i], b = cel.poly[(i + 1) % cel.poly.length];
                double[][] tri = {cel.centro, a, b};
                for (int q = 0; q < 3; q++) {
                    ce.add(centro);
                    of.add(new float[]{(float) (tri[q][0] - cel.centro[0]), (float) (tri[q][1] - cel.centro[1])});
                    ti.add(tilt);
                    vo.add(voo);
                    gi.add(giro);
                    pp.add(p4);
                    bo.add(q == 0 ? 0f : 1f);
                    uu.add((float) cel.u);
                }
            }
        }
        nCacos = ce.size();
        cCentro = plano(ce, 2);
        cOff = plano(of, 2);
        cTilt = plano(ti, 2);
        cVoo = plano(vo, 3);
        cGiro = plano(gi, 3);
        cP = plano(pp, 4);
        cBorda = plano1(bo);
        cU = plano1(uu);
    }

    private static float[] vec(double[] v, int n) {
        float[] out = new float[n];
        if (v != null) for (int i = 0; i < n && i < v.length; i++) out[i] = (float) v[i];
        return out;
    }

    private static float[] plano(List<float[]> l, int n) {
        float[] out = new float[l.size() * n];
        for (int i = 0; i < l.size(); i++) {
            float[] v = l.get(i);
            for (int j = 0; j < n; j++) out[i * n + j] = j < v.length ? v[j] : 0f;
        }
        return out;
    }

    private static float[] plano1(List<Float> l) {
        float[] out = new float[l.size()];
        for (int i = 0; i < out.length; i++) out[i] = l.get(i);
        return out;
    }

    // ---------------------------------------------------------------- ruido

    /** Valor pseudo-aleatorio em [0, 1) de um inteiro. */
    public static double hash1(int n) {
        int h = n * 0x27d4eb2d;
        h ^= h >>> 15;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        return Integer.toUnsignedLong(h) / 4294967296.0;
    }

    /** Ruido de valor 1D, suave, em [-1, 1]. */
    public static double ruido1(double x) {
        double f = Math.floor(x);
        double t = x - f;
        double a = hash1((int) f) * 2 - 1, b = hash1((int) f + 1) * 2 - 1;
        return a + (b - a) * t * t * (3 - 2 * t);
    }

    /** Smoothstep de a a b. */
    public static double ss(double a, double b, double x) {
        return GalacticRift.sm(a, b, x);
    }

    /**
     * Linha recortada por meio-ponto: n+1 desvios com as pontas presas em 0, amplitude inicial amp
     * reduzida por aspereza a cada nivel.
     */
    public static double[] recortada(GalacticRift.Sorteio r, int n, double amp, double aspereza) {
        double[] y = new double[n + 1];
        int passo = n;
        double a = amp;
        while (passo > 1) {
            int meio = passo >> 1;
            for (int i = meio; i < n; i += passo) {
                y[i] = (y[i - meio] + y[Math.min(n, i + meio)]) / 2 + (r.next() * 2 - 1) * a;
            }
            passo = meio;
            a *= aspereza;
        }
        return y;
    }
}
