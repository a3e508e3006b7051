package com.dragonminez.champions.colheita.amanhecer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Cálculos puros das sombras (a viagem em nanquim): os instantes e a geografia do céu lidos do
 * show ({@link Cfg}), a teia de veias que racha o céu, as placas que se soltam dele, o traço do
 * pincel, a foice e a mão que se fecha, e as curvas simples que o palco lê a cada quadro.
 *
 * <p>Estático, sem Minecraft. O céu é uma esfera de raio {@code ceuR}; direções por azimute e
 * elevação em graus, com o azimute 0 olhando para -z.
 */
public final class AmSombrasCalc {

    private AmSombrasCalc() {
    }

    // ===================================================================================
    // CONFIGURAÇÃO
    // ===================================================================================

    /** Os instantes (s da viagem), as janelas de entrada e a geografia do céu. */
    public static final class Cfg {
        /** c2: a mancha cede ao palco; c5: o cartão sai; c10: as placas param de cair; c12: o fim. */
        public double c2 = 3.0, c5 = 9.0, c10 = 22.0, c12 = 27.0;
        /** As duas janelas {de, até} em que os corpos entram. */
        public double[] r1 = {4.0, 9.0}, r2 = {12.0, 18.0};
        public double luaAz = -24, luaEl = 30, luaR = 38;
        public double webEl = 32, ceuR = 520, fioEl = 12;

        /** Lê do objeto "sombras" do bloco; cada campo ausente fica no padrão. */
        public static Cfg ler(JsonObject o) {
            Cfg c = new Cfg();
            if (o == null) return c;
            c.c2 = num(o, "c2", c.c2);
            c.c5 = num(o, "c5", c.c5);
            c.c10 = num(o, "c10", c.c10);
            c.c12 = num(o, "c12", c.c12);
            c.r1 = par(o, "r1", c.r1);
            c.r2 = par(o, "r2", c.r2);
            c.luaAz = num(o, "luaAz", c.luaAz);
            c.luaEl = num(o, "luaEl", c.luaEl);
            c.luaR = num(o, "luaR", c.luaR);
            c.webEl = num(o, "webEl", c.webEl);
            c.ceuR = num(o, "ceuR", c.ceuR);
            c.fioEl = num(o, "fioEl", c.fioEl);
            return c;
        }
    }

    static double num(JsonObject o, String k, double d) {
        try {
            return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : d;
        } catch (RuntimeException e) {
            return d;
        }
    }

    static double[] par(JsonObject o, String k, double[] d) {
        try {
            if (!o.has(k) || !o.get(k).isJsonArray()) return d;
            JsonArray a = o.getAsJsonArray(k);
            return a.size() >= 2 && a.get(1).getAsDouble() > a.get(0).getAsDouble()
                    ? new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble()} : d;
        } catch (RuntimeException e) {
            return d;
        }
    }

    static double clamp(double v, double a, double b) {
        return v < a ? a : (v > b ? b : v);
    }

    static double ss(double u) {
        double x = clamp(u, 0, 1);
        return x * x * (3 - 2 * x);
    }

    /** Direção unitária no céu: azimute e elevação em graus (azimute 0 = -z, positivo = +x). */
    public static double[] dirCeu(double az, double el) {
        double a = Math.toRadians(az), e = Math.toRadians(el);
        return new double[]{Math.sin(a) * Math.cos(e), Math.sin(e), -Math.cos(a) * Math.cos(e)};
    }

    // ===================================================================================
    // CURVAS DO QUADRO
    // ===================================================================================

    /** Quanto a plateia pesa nas veias: a fração dos que seguram, suavizada. */
    public static double kConta(double fracao) {
        return ss(clamp(fracao, 0, 1));
    }

    /** A frente das veias (0..1): a média de quem segura, acelerada pela contagem. */
    public static double frente(double med, double kC) {
        return clamp(med * (0.45 + 0.55 * kC), 0, 1);
    }

    /** Onde o fio corta o céu, em graus de azimute: varre de um lado ao outro até c10. */
    public static double fioX(double t, Cfg c) {
        double u = clamp((t - c.c2) / Math.max(0.1, c.c10 - c.c2), 0, 1);
        return -40 + 80 * ss(u) + 1.5 * Math.sin(t * 2.1);
    }

    /** Quantas placas ainda estão no céu em t: todas até c10, nenhuma em c12. */
    public static int placasNoCeu(double t, Cfg c) {
        if (t < c.c10) return Integer.MAX_VALUE;
        double u = clamp((t - c.c10) / Math.max(0.1, c.c12 - c.c10), 0, 1);
        return (int) Math.round(PLACAS_MAX * (1 - ss(u)));
    }

    /** A mancha que cresce enquanto o guardião perde vida (vida 1 = cheia). */
    public static double manchaPelaVida(double vida) {
        return 0.42 * ss((0.75 - clamp(vida, 0, 1)) / 0.5);
    }

    // ===================================================================================
    // GEOMETRIA
    // ===================================================================================

    /** As veias: polilinhas no céu (pontos na esfera), da frente da teia para fora. */
    public static final class Veias {
        public final List<double[][]> linhas = new ArrayList<>();
    }

    static final int RAIOS_TEIA = 12, ANEIS_TEIA = 5, PASSOS = 16;
    static final int PLACAS_MAX = 15 * 9;

    public static Veias veias(Cfg c) {
        Veias V = new Veias();
        AmMotor.Mulberry R = new AmMotor.Mulberry(777);
        // raios da teia, tortos
        for (int i = 0; i < RAIOS_TEIA; i++) {
            double ang = i * 2 * Math.PI / RAIOS_TEIA + (R.proximo() - 0.5) * 0.2;
            double[][] L = new double[PASSOS + 1][];
            for (int k = 0; k <= PASSOS; k++) {
                double r = 58.0 * k / PASSOS;
                double torto = Math.sin(k * 0.9 + i) * 1.6;
                L[k] = ponto(c, Math.cos(ang) * r + torto, c.webEl + Math.sin(ang) * r * 0.7);
            }
            V.linhas.add(L);
        }
        // anéis
        for (int j = 1; j <= ANEIS_TEIA; j++) {
            double r = 58.0 * j / (ANEIS_TEIA + 1);
            double[][] L = new double[RAIOS_TEIA * 2 + 1][];
            for (int k = 0; k <= RAIOS_TEIA * 2; k++) {
                double ang = k * Math.PI / RAIOS_TEIA;
                double cede = 0.9 + 0.1 * Math.cos(k * 1.7 + j);
                L[k] = ponto(c, Math.cos(ang) * r * cede, c.webEl + Math.sin(ang) * r * 0.7 * cede);
            }
            V.linhas.add(L);
        }
        return V;
    }

    static double[] ponto(Cfg c, double az, double el) {
        double[] d = dirCeu(az, el);
        return new double[]{d[0] * c.ceuR, d[1] * c.ceuR, d[2] * c.ceuR};
    }

    /** Fitas: posição (3), direção da fita (3), aD = {lado, u, v, largura} (4) e índices (6 por quad). */
    public record Fitas(float[] position, float[] aDir, float[] aD, int[] index) {
    }

    /** As fitas das veias da teia, mais largas perto do centro. */
    public static Fitas teia(Veias V, Cfg c) {
        return fitasDe(V.linhas, 2.4, 0.6);
    }

    static Fitas fitasDe(List<double[][]> linhas, double w0, double w1) {
        int nv = 0, ni = 0;
        for (double[][] L : linhas) { nv += L.length * 2; ni += (L.length - 1) * 6; }
        float[] pos = new float[nv * 3], dir = new float[nv * 3], ad = new float[nv * 4];
        int[] idx = new int[ni];
        int v = 0, i = 0;
        for (double[][] L : linhas) {
            int base = v;
            for (int k = 0; k < L.length; k++) {
                double[] a = L[Math.max(0, k - 1)], b = L[Math.min(L.length - 1, k + 1)];
                double tx = b[0] - a[0], ty = b[1] - a[1], tz = b[2] - a[2];
                double tl = Math.max(1e-9, Math.sqrt(tx * tx + ty * ty + tz * tz));
                double u = k / (double) (L.length - 1);
                double w = w0 + (w1 - w0) * u;
                for (int lado = -1; lado <= 1; lado += 2) {
                    pos[v * 3] = (float) L[k][0]; pos[v * 3 + 1] = (float) L[k][1]; pos[v * 3 + 2] = (float) L[k][2];
                    dir[v * 3] = (float) (tx / tl); dir[v * 3 + 1] = (float) (ty / tl); dir[v * 3 + 2] = (float) (tz / tl);
                    ad[v * 4] = lado; ad[v * 4 + 1] = (float) u; ad[v * 4 + 2] = (lado + 1) * 0.5f; ad[v * 4 + 3] = (float) w;
                    v++;
                }
            }
            for (int k = 0; k + 1 < L.length; k++) {
                int p0 = base + k * 2, p1 = p0 + 1, p3 = p0 + 2, p2 = p0 + 3;
                idx[i++] = p0; idx[i++] = p1; idx[i++] = p3; idx[i++] = p1; idx[i++] = p2; idx[i++] = p3;
            }
        }
        return new Fitas(pos, dir, ad, idx);
    }

    /** As linhas do horizonte (fitas) e os dois preenchimentos pretos abaixo delas (morros). */
    public static final class Linhas {
        public Fitas fitas;
        public float[][] preencheP = new float[2][];
        public int[][] preencheI = new int[2][];
    }

    public static Linhas linhas() {
        Linhas L = new Linhas();
        List<double[][]> cumes = new ArrayList<>();
        for (int m = 0; m < 2; m++) {
            int n = 48;
            double r = 900 - m * 260;
            double[][] C = new double[n + 1][];
            float[] p = new float[(n + 1) * 2 * 3];
            for (int k = 0; k <= n; k++) {
                double a = Math.toRadians(-80 + 160.0 * k / n);
                double h = 40 + 35 * Math.sin(k * 0.37 + m * 2) + 18 * Math.sin(k * 1.13 + m);
                double x = Math.sin(a) * r, z = -Math.cos(a) * r;
                C[k] = new double[]{x, h, z};
                p[k * 6] = (float) x; p[k * 6 + 1] = -20f; p[k * 6 + 2] = (float) z;
                p[k * 6 + 3] = (float) x; p[k * 6 + 4] = (float) h; p[k * 6 + 5] = (float) z;
            }
            int[] idx = new int[n * 6];
            for (int k = 0; k < n; k++) {
                int p0 = k * 2, p1 = k * 2 + 2, p2 = k * 2 + 3, p3 = k * 2 + 1;
                idx[k * 6] = p0; idx[k * 6 + 1] = p1; idx[k * 6 + 2] = p3;
                idx[k * 6 + 3] = p1; idx[k * 6 + 4] = p2; idx[k * 6 + 5] = p3;
            }
            L.preencheP[m] = p;
            L.preencheI[m] = idx;
            cumes.add(C);
        }
        L.fitas = fitasDe(cumes, 1.4, 1.4);
        return L;
    }

    /**
     * As placas do céu: quads na esfera em volta da teia; por vértice, o centro da placa e
     * a = {limiar de soltura (mais cedo perto da teia), três sorteios}.
     */
    public static final class Placas {
        public int n;
        public int[] index;
        public float[] pos, centro, a;
    }

    public static Placas placas(Veias V, Cfg c) {
        Placas P = new Placas();
        int cols = 15, lins = 9;
        P.n = cols * lins;
        P.pos = new float[P.n * 4 * 3];
        P.centro = new float[P.n * 4 * 3];
        P.a = new float[P.n * 4 * 4];
        P.index = new int[P.n * 6];
        AmMotor.Mulberry R = new AmMotor.Mulberry(9091);
        int k = 0;
        for (int j = 0; j < lins; j++) for (int i = 0; i < cols; i++, k++) {
            double az0 = -60 + 8 * i, el0 = c.webEl - 36 + 8 * j;
            double[][] cs = {ponto(c, az0, el0), ponto(c, az0 + 8, el0), ponto(c, az0 + 8, el0 + 8), ponto(c, az0, el0 + 8)};
            double[] ce = ponto(c, az0 + 4, el0 + 4);
            double dist = Math.hypot(az0 + 4, el0 + 4 - c.webEl) / 60.0;
            double s = clamp(dist * 0.8 + R.proximo() * 0.2, 0, 1);
            double ar = R.proximo(), br = R.proximo(), cr = R.proximo();
            int b0 = k * 4;
            for (int q = 0; q < 4; q++) {
                int v = b0 + q;
                for (int e = 0; e < 3; e++) {
                    P.pos[v * 3 + e] = (float) cs[q][e];
                    P.centro[v * 3 + e] = (float) ce[e];
                }
                P.a[v * 4] = (float) s; P.a[v * 4 + 1] = (float) ar; P.a[v * 4 + 2] = (float) br; P.a[v * 4 + 3] = (float) cr;
            }
            P.index[k * 6] = b0; P.index[k * 6 + 1] = b0 + 1; P.index[k * 6 + 2] = b0 + 3;
            P.index[k * 6 + 3] = b0 + 1; P.index[k * 6 + 4] = b0 + 2; P.index[k * 6 + 5] = b0 + 3;
        }
        return P;
    }

    /** O traço do pincel: quads (4 vértices cada) com normal e aU = {u, v, pressão 0..30}. */
    public record Pincel(float[] position, float[] normal, float[] aU, int vertices) {
    }

    public static Pincel pincel() {
        int n = 40;
        float[] pos = new float[n * 4 * 3], nor = new float[n * 4 * 3], au = new float[n * 4 * 3];
        int v = 0;
        for (int k = 0; k < n; k++) {
            double u0 = k / (double) n, u1 = (k + 1) / (double) n;
            double[][] P = {traco(u0, -1), traco(u0, 1), traco(u1, 1), traco(u1, -1)};
            double[] us = {u0, u0, u1, u1}, vs = {0, 1, 1, 0};
            for (int q = 0; q < 4; q++, v++) {
                pos[v * 3] = (float) P[q][0]; pos[v * 3 + 1] = (float) P[q][1]; pos[v * 3 + 2] = (float) P[q][2];
                nor[v * 3] = 0; nor[v * 3 + 1] = 0; nor[v * 3 + 2] = 1;
                au[v * 3] = (float) us[q]; au[v * 3 + 1] = (float) vs[q];
                au[v * 3 + 2] = (float) (30 * Math.sin(Math.PI * us[q]));
            }
        }
        return new Pincel(pos, nor, au, v);
    }

    /** Um ponto do traço: uma curva em S no plano z = 0, de largura que incha no meio. */
    static double[] traco(double u, int lado) {
        double x = -30 + 60 * u, y = 8 * Math.sin(u * Math.PI * 2);
        double w = 0.4 + 2.6 * Math.sin(Math.PI * u);
        double dx = 60, dy = 8 * Math.PI * 2 * Math.cos(u * Math.PI * 2);
        double l = Math.hypot(dx, dy);
        return new double[]{x - dy / l * w * lado, y + dx / l * w * lado, 0};
    }

    /** Uma malha simples: posição (3), a (2 por vértice) e índices (6 por quad). */
    public static final class Molde {
        public float[] pos, a;
        public int[] index;
    }

    /** A foice: a lâmina em crescente e o cabo. */
    public static Molde foice() {
        List<double[]> cima = new ArrayList<>(), baixo = new ArrayList<>();
        int n = 24;
        for (int k = 0; k <= n; k++) {
            double a = Math.toRadians(20 + 140.0 * k / n);
            double w = 1.6 * Math.sin(Math.PI * k / n) + 0.05;
            cima.add(new double[]{Math.cos(a) * 10, Math.sin(a) * 10 + 30, 0});
            baixo.add(new double[]{Math.cos(a) * (10 - w), Math.sin(a) * (10 - w) * 0.8 + 30, 0});
        }
        // o cabo, reto até o chão
        cima.add(new double[]{0.5, 30, 0}); baixo.add(new double[]{-0.5, 30, 0});
        cima.add(new double[]{0.5, 0, 0}); baixo.add(new double[]{-0.5, 0, 0});
        return faixa(cima, baixo);
    }

    static Molde faixa(List<double[]> A, List<double[]> B) {
        int m = A.size();
        Molde M = new Molde();
        M.pos = new float[m * 2 * 3];
        M.a = new float[m * 2 * 2];
        for (int k = 0; k < m; k++) {
            for (int s = 0; s < 2; s++) {
                double[] p = (s == 0 ? A : B).get(k);
                int v = k * 2 + s;
                M.pos[v * 3] = (float) p[0]; M.pos[v * 3 + 1] = (float) p[1]; M.pos[v * 3 + 2] = (float) p[2];
                M.a[v * 2] = (float) (k / (double) (m - 1)); M.a[v * 2 + 1] = s;
            }
        }
        M.index = new int[(m - 1) * 6];
        for (int k = 0; k + 1 < m; k++) {
            int p0 = k * 2, p3 = k * 2 + 1, p1 = k * 2 + 2, p2 = k * 2 + 3;
            int i = k * 6;
            M.index[i] = p0; M.index[i + 1] = p1; M.index[i + 2] = p3;
            M.index[i + 3] = p1; M.index[i + 4] = p2; M.index[i + 5] = p3;
        }
        return M;
    }

    /**
     * A mão no plano z = 0: a palma e cinco dedos, cada um uma faixa de quads; em {@code a}, o
     * dedo (0 = palma, 1..5) e a altura ao longo do dedo (0..1).
     */
    public static Molde mao() {
        List<float[]> P = new ArrayList<>(), A = new ArrayList<>();
        List<Integer> I = new ArrayList<>();
        // palma: 2 x 2 quads
        caixa(P, A, I, -1.6, 0, 3.2, 3.0, 0);
        double[][] dedos = {{-1.6, 3.0, 0.75, 2.2}, {-0.75, 3.0, 0.72, 3.0}, {0.05, 3.0, 0.72, 3.2},
                {0.85, 3.0, 0.7, 2.8}, {1.65, 1.2, 0.7, 2.0}};
        for (int d = 0; d < dedos.length; d++) caixa(P, A, I, dedos[d][0], dedos[d][1], dedos[d][2], dedos[d][3], d + 1);
        Molde M = new Molde();
        M.pos = new float[P.size() * 3];
        M.a = new float[A.size() * 2];
        for (int k = 0; k < P.size(); k++) {
            System.arraycopy(P.get(k), 0, M.pos, k * 3, 3);
            System.arraycopy(A.get(k), 0, M.a, k * 2, 2);
        }
        M.index = I.stream().mapToInt(Integer::intValue).toArray();
        return M;
    }

    /** Uma faixa de 4 quads empilhados (x, y, largura, altura) do dedo d. */
    static void caixa(List<float[]> P, List<float[]> A, List<Integer> I, double x, double y, double w, double h, int d) {
        int segs = 4, base = P.size();
        for (int k = 0; k <= segs; k++) {
            double yy = y + h * k / segs;
            P.add(new float[]{(float) x, (float) yy, 0});
            P.add(new float[]{(float) (x + w), (float) yy, 0});
            A.add(new float[]{d, (float) (k / (double) segs)});
            A.add(new float[]{d, (float) (k / (double) segs)});
        }
        for (int k = 0; k < segs; k++) {
            int p0 = base + k * 2, p1 = p0 + 1, p3 = p0 + 2, p2 = p0 + 3;
            I.add(p0); I.add(p1); I.add(p3); I.add(p1); I.add(p2); I.add(p3);
        }
    }

    /**
     * A mão no instante: os dedos dobram em direção à palma pelo {@code curl} (0 aberta, 1
     * fechada), com um tremor pelo tempo {@code tt}; {@code engrossa} empurra cada vértice para
     * fora do centro (o aro). Escreve x,y de cada vértice em {@code xy}.
     */
    public static void maoEm(Molde M, double curl, double tt, double engrossa, float[] xy) {
        int n = Math.min(M.pos.length / 3, xy.length / 2);
        double cx = 0, cy = 2.5;
        for (int v = 0; v < n; v++) {
            double x = M.pos[v * 3], y = M.pos[v * 3 + 1];
            int dedo = (int) M.a[v * 2];
            double h = M.a[v * 2 + 1];
            if (dedo > 0) {
                double base = dedo == 5 ? 1.2 : 3.0;
                double ang = clamp(curl, 0, 1) * 2.2 * h + 0.04 * Math.sin(tt * 7 + dedo);
                double dy = y - base;
                // dobra em volta da base do dedo, para dentro da palma (-z vira -y na tela)
                y = base + dy * Math.cos(ang);
                x = x + (dedo == 5 ? dy * Math.sin(ang) * 0.6 : 0);
            }
            if (engrossa > 0) {
                double dx = x - cx, dy2 = y - cy, l = Math.max(1e-6, Math.hypot(dx, dy2));
                x += dx / l * engrossa * 0.05;
                y += dy2 / l * engrossa * 0.05;
            }
            xy[v * 2] = (float) x;
            xy[v * 2 + 1] = (float) y;
        }
    }
}
