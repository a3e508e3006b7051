package com.dragonminez.champions.galactic.cinematic.client;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A fenda da invasão: o vidro de {@link GalacticRift#vidro} (o rasgo, as estrias e os anéis) no
 * plano da fenda, aceso aos poucos pela ordem de abertura de cada linha ({@code u}) e desenhado
 * em fitas de brilho e núcleo nas cores da facção. Aberta (ruptura), as células do vidro
 * aparecem como cacos que, com {@code cacos}, voam para fora.
 */
public final class GalacticRiftRenderer {

    /** O quadro de câmera de um desenho; os pontos vão relativos a {@code olho}. */
    public record Quadro(double[] olho, Matrix4f vista, Vector3f dir, Vector3f cima, double porPx, int h,
                         int fundo) {}

    /** Segundos que a fenda leva para se abrir inteira. */
    static final double ABRE_S = 1.9;

    private final double[] c, x, y, z;
    private final double L;
    private final GalacticCinematicTimeline.Faccao faccao;
    private final boolean cacos;
    private final GalacticRift.Vidro vidro;
    private final GalacticDraw.Fitas brilho = new GalacticDraw.Fitas();
    private final GalacticDraw.Fitas nucleo = new GalacticDraw.Fitas();

    /** A fenda faz parte do mundo (testa profundidade); fora dele, desenha por cima. */
    public boolean noMundo;

    public GalacticRiftRenderer(double[] c, double[] x, double[] y, double[] z, double L, int semente,
                                GalacticCinematicTimeline.Faccao faccao, boolean cacos) {
        this.c = c;
        this.x = x;
        this.y = y;
        this.z = z;
        this.L = L;
        this.faccao = faccao;
        this.cacos = cacos;
        this.vidro = GalacticRift.vidro(semente, L);
    }

    /** Ponto do plano da fenda (a ao longo de x, b de y, d de z) no mundo. */
    public double[] mundo(double a, double b, double d) {
        return GalacticRift.add(c, GalacticRift.add(GalacticRift.mul(x, a),
                GalacticRift.add(GalacticRift.mul(y, b), GalacticRift.mul(z, d))));
    }

    /**
     * A fenda no tempo {@code t}: {@code espera} é o brilho extra da espera, {@code largura} o
     * alargamento relativo das fitas; {@code abertura} e {@code clarao} negativos seguem o tempo.
     */
    public void desenhar(float t, Quadro q, float espera, float largura, float abertura, float clarao) {
        double abre = abertura >= 0 ? abertura : GalacticRift.sm(0.0, ABRE_S, t);
        double flash = clarao >= 0 ? clarao : 0.0;
        linhas(q, abre, 1.0 + Math.max(0, espera) + flash, 1.0 + Math.max(0, largura), t, 0.0);
    }

    /** Como {@link #desenhar}, com um pulso de clarão sobre a fenda. */
    public void desenharComClarao(float t, Quadro q, float espera, float largura, float pulso) {
        desenhar(t, q, espera, largura, -1f, Math.max(0f, pulso));
    }

    /** A fenda rompida: todas as linhas acesas por {@code abertura} e os cacos do vidro. */
    public void desenharAberta(float t, Quadro q, float abertura, float clarao) {
        double k = Math.max(0, Math.min(1, abertura));
        linhas(q, 1.0, k * (1.0 + Math.max(0, clarao)), 1.0 + 0.5 * k, t, k);
    }

    private void linhas(Quadro q, double abre, double intensidade, double largura, float t, double quebra) {
        if (q == null || abre <= 0.001 || intensidade <= 0.001) return;
        boolean antes = GalacticDraw.semProfundidade;
        if (!noMundo) GalacticDraw.semProfundidade = true;
        try {
            brilho.comecar(q.vista(), q.olho(), q.porPx());
            nucleo.comecar(q.vista(), q.olho(), q.porPx());
            float br = GalacticDraw.r(faccao.brilho()), bg = GalacticDraw.g(faccao.brilho()), bb = GalacticDraw.b(faccao.brilho());
            float nr = GalacticDraw.r(faccao.miolo()), ng = GalacticDraw.g(faccao.miolo()), nb = GalacticDraw.b(faccao.miolo());
            for (GalacticRift.Linha l : vidro.linhas) {
                if (!l.visivel) continue;
                // Only the stretch already opened is drawn: points whose opening order u is reached.
                int n = 0;
                while (n < l.pts.length && l.u[n] <= abre) n++;
                if (n < 2) continue;
                double[][] pts = new double[n][];
                for (int i = 0; i < n; i++) pts[i] = rel(l.pts[i][0], l.pts[i][1], 0, q);
                double base = "rasgo".equals(l.tipo) ? 0.012 : "estria".equals(l.tipo) ? 0.006 : 0.004;
                double w = base * L * largura;
                double[] afina = l.afina;
                double a = Math.min(1.0, intensidade);
                brilho.fita(pts, i -> w * 3.0 * (afina == null ? 1 : afina[Math.min(i, afina.length - 1)]),
                        i -> 0.45 * a, br, bg, bb, false, false);
                nucleo.fita(pts, i -> w * (afina == null ? 1 : afina[Math.min(i, afina.length - 1)]),
                        i -> Math.min(1.0, 0.9 * intensidade), nr, ng, nb, false, true);
            }
            if (quebra > 0.001) cacos(q, t, quebra, br, bg, bb);
            brilho.desenhar(true);
            nucleo.desenhar(true);
        } finally {
            GalacticDraw.semProfundidade = antes;
        }
    }

    /** As células do vidro como contornos; com {@code cacos} elas voam para fora girando. */
    private void cacos(Quadro q, float t, double quebra, float r, float g, float b) {
        for (GalacticRift.Celula cel : vidro.celulas) {
            if (cel.poly == null || cel.poly.length < 3) continue;
            // Cells break loose in the order they opened; quebra above 0 marks a cell that flies.
            double solta = cacos && cel.quebra > 0 ? Math.max(0, t - cel.u * ABRE_S) : 0;
            double[] desloc = GalacticRift.mul(cel.voo, cel.vel * solta * 0.2);
            double ang = cel.giroVel * solta * 0.3;
            double cs = Math.cos(ang), sn = Math.sin(ang);
            double[][] pts = new double[cel.poly.length][];
            for (int i = 0; i < cel.poly.length; i++) {
                double dx = cel.poly[i][0] - cel.centro[0], dy = cel.poly[i][1] - cel.centro[1];
                double px = cel.centro[0] + dx * cs - dy * sn, py = cel.centro[1] + dx * sn + dy * cs;
                double[] p = GalacticRift.add(mundo(px, py, 0), GalacticRift.add(GalacticRift.mul(x, desloc[0]),
                        GalacticRift.add(GalacticRift.mul(y, desloc[1]), GalacticRift.mul(z, desloc[2]))));
                pts[i] = GalacticRift.sub(p, q.olho());
            }
            double a = quebra * (0.25 + 0.35 * cel.faceta) * Math.max(0, 1 - solta * 0.25);
            if (a <= 0.01) continue;
            brilho.fita(pts, i -> 0.003 * L, i -> a, r, g, b, true, false);
        }
    }

    private double[] rel(double a, double b, double d, Quadro q) {
        return GalacticRift.sub(mundo(a, b, d), q.olho());
    }
}
