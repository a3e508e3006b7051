package com.dragonminez.champions.bosses.relojoeiro;

import com.dragonminez.champions.bosses.comum.anim.MolaCritica;

/** Animação procedural do compasso do relojoeiro. */
public final class RelojoeiroCompasso {
    public static final int PENDULOS = 8, OLHOS = 12;

    private static final double RAD = Math.PI / 180.0;

    /** Giro do clipe, em graus, escalado pelo período. */
    public static final double GIRO_DO_CLIPE = 45.0;

    /** Amplitude do escape em movimento. */
    public static final double ESCAPE = 0.35;

    // Estado vivo (radianos) + acento (transiente por golpe).
    /** Compasso: coroa (+ângulo) e ponteiro (−ângulo), simétricos. */
    public double coroa, ponteiro, mostrador;
    public final double[] pendulo = new double[PENDULOS];
    public final double[] olho = new double[OLHOS];

    public long acentosVistosAte = Long.MIN_VALUE;

    /** Molas críticas que suavizam o período e a amplitude do escape. */
    private final MolaCritica periodo = new MolaCritica(), escape = new MolaCritica();

    // Fase contínua do bater, relógio e acento.
    private double batida, relogio;
    /**
     * Starting far in the past puts the envelope at zero, and with acentoForca 0 the first accent
     * is always taken.
     */
    private double acentoEm = -1e9, acentoForca;

    /** Período do bater: 0.36s com {@code pendurado}, 0.5s a partir da fase 2, senão 1.0s. */
    static double periodoDe(int fase, boolean pendurado) {
        return pendurado ? 0.36 : (fase >= 2 ? 0.5 : 1.0);
    }

    /** Recuo do tiquetaque abaixo do repouso. */
    static final double RECUO = 0.09;

    /**
     * Escape do tiquetaque ao longo de um bater: parte do recuo e sobe até passar um pouco do
     * repouso, assenta no repouso, fica no planalto e devolve {@link #RECUO} no último quinto.
     */
    static double escape(double m) {
        // Continuous pieces: −RECUO at 0, 1.04 at 0.16, 1.0 at 0.30, 0.91 at 1.
        if (m < 0.16) {                              // subida a partir do recuo
            double u = 1.0 - m / 0.16;
            return -RECUO + (1.04 + RECUO) * (1.0 - u * u);
        }
        if (m < 0.30) {                              // assenta de 1.04 para o repouso
            double u = (m - 0.16) / 0.14;
            return 1.04 - 0.04 * u * u * (3.0 - 2.0 * u);
        }
        if (m < 0.80) return 1.0;                    // planalto no repouso
        double u = (m - 0.80) / 0.20;                // devolução no último quinto
        return 1.0 - 0.09 * u * u * (3.0 - 2.0 * u);
    }

    /** Tranco do bater: seno amortecido de 5 ciclos, nulo fora de (0, 1). */
    static double tranco(double m) {
        if (m <= 0.0 || m >= 1.0) return 0.0;
        return Math.sin(m * 2.0 * Math.PI * 5.0) * Math.exp(-m * 10.0) * (1.0 - m);
    }

    /** Envelope do acento: ataque curto, cauda lenta (~1s). */
    static double envelope(double dt) {
        if (dt < 0.0 || dt > 1.2) return 0.0;
        // Both branches give 1 at 0.04, and the tail reaches 0 at 1.2.
        return dt < 0.04 ? dt / 0.04 : Math.exp(-(dt - 0.04) / 0.2) * (1.0 - (dt - 0.04) / 1.16);
    }

    /** Acento disparado por um golpe; só substitui o atual se for mais forte que o que resta dele. */
    public void acento(double forca) {
        // Equal strength also replaces it.
        if (forca >= acentoForca * envelope(relogio - acentoEm)) { acentoEm = relogio; acentoForca = forca; }
    }

    /** Um frame: fase do bater, tremor do acento e olhos, em radianos. */
    public void passo(int fase, boolean seca, boolean imantacao, double dt) {
        // Negative dt becomes 0, and long frames are capped at 0.25s so the phase does not jump.
        dt = dt > 0.0 ? dt : 0.0;
        if (dt > 0.25) dt = 0.25;
        relogio += dt;
        double per = periodo.passo(periodoDe(fase, imantacao), 0.3, dt);
        double amp = escape.passo(seca ? 0.0 : ESCAPE, 0.22, dt);
        // Período mínimo.
        if (per < 0.20) per = 0.20;
        batida += dt / per;
        // Subtracting a whole number leaves the fractional phase m unchanged.
        if (batida > 1e6) batida -= 1e6; // mantém a fase limitada
        double m = batida - Math.floor(batida);
        double pulso = tranco(m);
        // Period 1.0 with amplitude 0.35 gives 45 × 0.35 = 15.75° of turn.
        double rot = GIRO_DO_CLIPE * per * RAD * amp;
        // escape(m) − m is −0.09 both at m=0 and as m approaches 1, so wrapping the beat causes no
        // jump.
        double grau = rot * (escape(m) - m);
        coroa = grau;
        ponteiro = -grau;
        double sacudida = acentoForca * envelope(relogio - acentoEm)
                * Math.sin((relogio - acentoEm) * 2.0 * Math.PI * 5.0) * Math.exp(-(relogio - acentoEm) * 6.0);
        mostrador = (0.45 * pulso + 1.10 * sacudida) * RAD;
        for (int i = 0; i < PENDULOS; i++) {
            // The shift is 0.03 of a beat per pendulum, so the last one lags 0.21.
            double di = m - 0.03 * i; if (di < 0.0) di += 1.0; // cada pêndulo atrasado em relação ao anterior
            pendulo[i] = (0.9 * tranco(di) + 1.4 * sacudida) * RAD;
        }
        // Each eye lags 0.018s, so the twelfth starts 0.198s late.
        for (int i = 0; i < OLHOS; i++) olho[i] = 0.45 * acentoForca * envelope(relogio - acentoEm - 0.018 * i);
    }
}
