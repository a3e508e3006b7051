/*
 * Plays a recorded Trecho back from inicioMs and reports hits on a target. avancar maps the
 * current time onto recorded time and fires each passed action once. It tests punches against a
 * sphere ahead of the echo and ki blasts with FormasLivres.linha3d, then checks contact with the
 * path position. golpe caps the hit count, spaces hits apart and requires a positive multiplier,
 * taking all limits from RelojoeiroAjustes.
 */
package com.dragonminez.champions.bosses.relojoeiro;

import com.dragonminez.champions.bossfight.FormasLivres;

import java.util.ArrayList;
import java.util.List;

public final class EcoReplay {

    public static final int GOLPE_SOCO = 0;
    public static final int GOLPE_KI = 1;
    public static final int GOLPE_CAMINHO = 2;

    public record Golpe(int tipo, double mult, long t) {}

    private final EcoRegistro.Trecho trecho;
    private final RelojoeiroAjustes ajustes;

    public final long inicioMs;
    public final long fimMs;
    private int proximaAcao;

    private int dados;
    /**
     * This starts far in the past so the interval never blocks the first hit; a quarter of
     * Long.MIN_VALUE keeps agora - ultimoGolpeMs from overflowing.
     */
    private long ultimoGolpeMs = Long.MIN_VALUE / 4;

    private final double[] posAtual = new double[3];

    public EcoReplay(EcoRegistro.Trecho trecho, long inicioMs, RelojoeiroAjustes ajustes) {
        this.trecho = trecho;
        this.ajustes = ajustes;
        this.inicioMs = inicioMs;
        // Playback lasts as long as the recorded range, so de 1000 to ate 4000 started at 10000
        // ends at 13000.
        this.fimMs = inicioMs + (trecho.ate - trecho.de);
    }

    public EcoRegistro.Trecho trecho() {
        return trecho;
    }

    public int dados() {
        return dados;
    }

    public boolean fim(long agora) {
        return agora >= fimMs;
    }

    /**
     * With the example above, 11500 maps to 2500, and anything past 13000 maps to 4000.
     */
    public long passadoEm(long agora) {
        return trecho.de + Math.max(0, Math.min(fimMs - inicioMs, agora - inicioMs));
    }

    public void avancar(long agora, double ox, double oy, double oz, boolean podeApanhar,
                        List<Golpe> saida) {
        if (trecho.vazio()) {
            return;
        }
        long passado = passadoEm(agora);

        List<EcoRegistro.Acao> acoes = trecho.acoes;
        // proximaAcao only moves forward, so each action fires at most once; actions passed while
        // podeApanhar is false are used up without hitting.
        while (proximaAcao < acoes.size() && acoes.get(proximaAcao).t() <= passado) {
            EcoRegistro.Acao acao = acoes.get(proximaAcao++);
            if (!podeApanhar) {
                continue;
            }
            // The echo's position at the action's own time is the origin for both tests.
            trecho.posicao(acao.t(), posAtual);
            if (acao.tipo() == GOLPE_SOCO && pegaSoco(ox, oy, oz, acao)) {
                golpe(new Golpe(GOLPE_SOCO, ajustes.ecoDanoSoco, agora), agora, saida);
            } else if (acao.tipo() == GOLPE_KI
                    && FormasLivres.linha3d(ox, oy, oz,
                        posAtual[0], posAtual[1] + 1.3, posAtual[2],
                        acao.dx(), acao.dy(), acao.dz(),
                        ajustes.ecoKiAlcance, ajustes.ecoKiLargura)) {
                golpe(new Golpe(GOLPE_KI, ajustes.ecoDanoKi, agora), agora, saida);
            }
        }

        // Path contact is tested on every call rather than once, so only golpe's interval and cap
        // limit how often it hits.
        if (podeApanhar && ajustes.ecoRaioCaminho > 0) {
            trecho.posicao(passado, posAtual);
            double dx = ox - posAtual[0];
            double dy = oy - posAtual[1];
            double dz = oz - posAtual[2];
            if (dx * dx + dy * dy + dz * dz
                    <= ajustes.ecoRaioCaminho * ajustes.ecoRaioCaminho) {
                golpe(new Golpe(GOLPE_CAMINHO, ajustes.ecoDanoCaminho, agora), agora, saida);
            }
        }
    }

    /**
     * The sphere of radius ecoRaioSoco sits half a radius along the action direction: radius 2 and
     * direction (1,0,0) put its center 1 ahead.
     */
    private boolean pegaSoco(double ox, double oy, double oz, EcoRegistro.Acao acao) {
        double r = ajustes.ecoRaioSoco;
        double cx = posAtual[0] + acao.dx() * (r * 0.5);
        double cy = posAtual[1] + acao.dy() * (r * 0.5);
        double cz = posAtual[2] + acao.dz() * (r * 0.5);
        double dx = ox - cx;
        double dy = oy - cy;
        double dz = oz - cz;
        return dx * dx + dy * dy + dz * dz <= r * r;
    }

    /**
     * Refused hits leave the counter and timer unchanged. The negated test also refuses a NaN
     * multiplier.
     */
    private void golpe(Golpe lance, long agora, List<Golpe> saida) {
        if (dados >= ajustes.ecoGolpesMax) {
            return;
        }
        if (agora - ultimoGolpeMs < ajustes.ecoIntervaloGolpeMs) {
            return;
        }
        if (!(lance.mult() > 0)) {
            return;
        }
        dados++;
        ultimoGolpeMs = agora;
        saida.add(lance);
    }

    /**
     * Picks at most maxPontos evenly spaced samples, each as time since de, x, y and z rounded to
     * one decimal, and yaw rounded. At least two are taken when available. 10 samples with
     * maxPontos 4 pick indexes 0, 3, 6 and 9.
     */
    public static List<double[]> amostrar(EcoRegistro.Trecho t, int maxPontos) {
        List<double[]> resultado = new ArrayList<>();
        int m = t.t.length;
        if (m == 0 || maxPontos <= 0) {
            return resultado;
        }
        int passos = Math.min(m, Math.max(2, maxPontos));
        for (int i = 0; i < passos; i++) {
            int k = (passos == 1) ? 0 : (int) Math.round((double) (i * (m - 1)) / (passos - 1));
            resultado.add(new double[] {
                t.t[k] - t.de,
                round1(t.x[k]), round1(t.y[k]), round1(t.z[k]),
                Math.round(t.yaw[k])
            });
        }
        return resultado;
    }

    private static double round1(double v) {
        return Math.round(v * 10.0) / 10.0;
    }
}
