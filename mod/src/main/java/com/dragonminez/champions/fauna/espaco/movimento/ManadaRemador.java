package com.dragonminez.champions.fauna.espaco.movimento;

/**
 * Remador de grupo: o bando segue uma {@link Curva} em {@linkplain FormacaoManada formação}
 * atrás do líder, e pode levar um <b>susto</b> disparado num instante.
 *
 * <p>O líder é travado à curva sobre a própria {@link Manada}; as vagas dos demais membros
 * são calculadas na formação ao longo da mesma rota.</p>
 *
 * <p><b>O susto</b> é função pura do instante: disparado num {@code agoraMs}, ele sobe
 * suavemente por {@value #SUSTO_SOBE_S} s, fica no máximo por {@value #SUSTO_FICA_S} s e
 * volta em {@value #SUSTO_VOLTA_S} s. Cada vaga foge pra um lado levemente diferente.</p>
 */
public final class ManadaRemador implements Movimento.Grupo {

    /** Tempos do envelope do susto, em segundos (subida → patamar → retorno). */
    public static final double SUSTO_SOBE_S = 8.0;
    public static final double SUSTO_FICA_S = 4.0;
    public static final double SUSTO_VOLTA_S = 12.0;

    private final Manada m;
    private final long semente;
    private Curva rota;
    /** Instante (ms) que corresponde a {@code tSeg=0} da rota. */
    private long zeroMs;

    private double amplitudeSusto = 0.8; // recuo, em espaços

    // --- estado do susto em vigor ---
    private boolean susto;
    private long sustoMs;
    private double spx, spy, spz;

    private final double[] posicao = new double[3];
    private final double[] frente = new double[3];

    public ManadaRemador(ParamManada p, long semente) {
        this.m = new Manada(p, semente);
        this.semente = semente;
        // Until rota(...) is called, vagaComSusto returns false and passo does not pin the leader.
        m.vagas(this::vagaComSusto);
        m.dono(this);
    }

    public Manada manada() {
        return m;
    }

    /** Define a rota e o instante-zero (milissegundos). */
    public void rota(Curva novaRota, long novoZeroMs) {
        this.rota = novaRota;
        this.zeroMs = novoZeroMs;
    }

    public Curva rota() {
        return rota;
    }

    /** Recuo do susto, em espaços (nunca negativo). */
    public void amplitudeSusto(double emEspacos) {
        this.amplitudeSusto = Math.max(0, emEspacos);
    }

    /** Dispara o susto num instante, com a ameaça no ponto {@code (x, y, z)}. Retriggerar re-dispara. */
    public void assustar(double x, double y, double z, long agoraMs) {
        // Re-triggering replaces the threat point and restarts the envelope from zero.
        this.susto = true;
        this.sustoMs = agoraMs;
        this.spx = x;
        this.spy = y;
        this.spz = z;
    }

    /** Envelope do susto em {@code τ} segundos desde o disparo (0 fora da janela). */
    public static double envelopeSusto(double tau) {
        if (tau <= 0) return 0.0;
        if (tau < SUSTO_SOBE_S) return suave(tau / SUSTO_SOBE_S);
        tau -= SUSTO_SOBE_S;
        if (tau < SUSTO_FICA_S) return 1.0;
        tau -= SUSTO_FICA_S;
        // Example: τ=16 leaves 4 s of return, giving 1 − suave(1/3) = 1 − 7/27 ≈ 0.74.
        if (tau < SUSTO_VOLTA_S) return 1.0 - suave(tau / SUSTO_VOLTA_S);
        return 0.0;
    }

    private static double suave(double x) {
        double c = Math.max(0, Math.min(1, x));
        // Smoothstep 3c²−2c³ has zero slope at 0 and 1, so the envelope has no kinks at phase
        // boundaries.
        return c * c * (3 - 2 * c);
    }

    /**
     * Deslocamento de fuga de uma vaga, da ameaça pra fora no plano horizontal,
     * com variação determinística por vaga e leve componente vertical pela elevação relativa.
     * Função pura do instante — nada acumulativo.
     */
    public static void desvioSusto(int k, double vx, double vy, double vz,
                                   double ameacaX, double ameacaY, double ameacaZ,
                                   double tauSeg, double espaco, double amplitude, long semente, double[] saida) {
        double env = envelopeSusto(tauSeg);
        if (env <= 0) {
            saida[0] = 0;
            saida[1] = 0;
            saida[2] = 0;
            return;
        }

        double dx = vx - ameacaX;
        double dz = vz - ameacaZ;
        double l = Math.sqrt(dx * dx + dz * dz);
        if (l < 1.0E-6) {
            // vaga em cima da ameaça: ângulo áureo por vaga dá um lado estável
            double ang = (k + 1) * 2.399963229728653;
            dx = Math.cos(ang);
            dz = Math.sin(ang);
            l = 1.0;
        }
        // variação por vaga: ±20% na escala da fuga
        long h = semente * 0x9E3779B97F4A7C15L + (long) k * -4658895280553007687L;
        h ^= h >>> 31;
        double variacao = 0.8 + 0.4 * ((h >>> 11) * 0x1.0p-53);

        double amp = amplitude * espaco * variacao * env;
        saida[0] = (dx / l) * amp;
        // The divisor is at least 1 so a small espaco cannot inflate the ratio. The ratio is
        // clamped to ±1, so lift never exceeds 0.12·amp.
        saida[1] = 0.12 * amp * Math.max(-1.0, Math.min(1.0, (vy - ameacaY) / Math.max(1.0, espaco))); // eleva pouco
        saida[2] = (dz / l) * amp;
    }

    /**
     * Posição da vaga {@code k} do bando na rota dada (0 = líder, sobre a própria curva),
     * somada ao desvio do susto quando houver.
     *
     * @param tSusto segundos desde o disparo; ≤ 0 = sem susto.
     */
    public static void desenho(Curva rota, double tSeg, int k, double espaco, long semente,
                               double tSusto, double ameacaX, double ameacaY, double ameacaZ,
                               double amplitude, double[] saida) {
        if (k == 0) {
            rota.posicao(tSeg, saida);
        } else {
            FormacaoManada.naRota(rota, tSeg, k, espaco, semente, saida);
        }
        if (tSusto > 0) {
            double[] d = new double[3];
            desvioSusto(k, saida[0], saida[1], saida[2],
                    ameacaX, ameacaY, ameacaZ, tSusto, espaco, amplitude, semente, d);
            saida[0] += d[0];
            saida[1] += d[1];
            saida[2] += d[2];
        }
    }

    private double tempo(Contexto ctx) {
        // Before zeroMs this is negative.
        return (ctx.agoraMs - zeroMs) / 1000.0;
    }

    private double tauSusto(Contexto ctx) {
        if (!susto) return 0.0;
        // If agoraMs precedes sustoMs, tau is negative, the envelope is 0 and desenho skips the
        // offset.
        double tau = (ctx.agoraMs - sustoMs) / 1000.0;
        // The full window is 24 s. Clearing the flag stops later ticks from recomputing an expired
        // susto.
        if (tau > SUSTO_SOBE_S + SUSTO_FICA_S + SUSTO_VOLTA_S) {
            susto = false;
            return 0.0;
        }
        return tau;
    }

    private boolean vagaComSusto(int k, Contexto ctx, double[] saida) {
        if (rota == null) return false;
        double espaco = m.parametros().espaco;
        desenho(rota, tempo(ctx), k, espaco, semente, tauSusto(ctx), spx, spy, spz, amplitudeSusto, saida);
        return true;
    }

    @Override
    public void passo(Contexto ctx) {
        int l = m.lider();
        // A negative lider() means there is no leader to pin.
        if (rota != null && l >= 0) {
            double t = tempo(ctx);
            // o líder é travado na pose da rota, já com o desvio do susto aplicado
            desenho(rota, t, 0, m.parametros().espaco, semente,
                    tauSusto(ctx), spx, spy, spz, amplitudeSusto, posicao);
            // Facing comes from the bare curve, without the susto offset.
            rota.frente(t, frente);
            m.travar(l, posicao[0], posicao[1], posicao[2], frente[0], frente[1], frente[2]);
        }
        // The leader is pinned before the Manada steps, so this tick sees the pinned pose.
        m.passo(ctx);
    }
}
